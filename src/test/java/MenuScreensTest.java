import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Jobs 8-10: the screens the main menu opens. Help (state 12, page 2) with controls (14, page 3) and the gallery
 * (13, page 4); the closing text (22, page 15); info (11, page 6) with the version from the JAD; more games (16), also
 * from the title's keys.
 * Each test starts and ends on the main menu.
 */
public class MenuScreensTest {
   static void atMainMenu() throws Exception {
      if (MidletRunner.canvas == null) MidletRunner.toMainMenu();
      to(7, "main menu");
   }

   /** Waits for the state, then a few frames for its page and touch areas to be set up. */
   static void to(int state, String name) throws Exception {
      assertTrue(name, MidletRunner.waitState(state, 5000));
      MidletRunner.frames(3);
   }

   static int shown(int page, int cell) throws Exception {
      return shown(page, cell, 12);
   }

   static int shown(int page, int cell, int field) throws Exception {
      return ((short[][][]) MidletRunner.field("pageCells"))[page][cell][field];
   }

   /** Queues the title (state 4) and waits until its loading is done and its keys show. */
   static void toTitle(String name) throws Exception {
      GameScreen.requestState(4);
      to(4, name);
      for (int i = 0; i < 300 && shown(17, 5, 14) == 0; i++) MidletRunner.frames(1);
   }

   @Test
   public void helpOpensControlsAndGalleryWhichPageAndLeadBack() throws Exception {
      atMainMenu();
      MidletRunner.tapCell(13, 3);
      to(12, "help");
      MidletRunner.tapCell(2, 3);
      to(14, "controls");
      assertEquals(104, shown(3, 4));
      MidletRunner.tapCell(3, 7); // next page
      assertEquals(105, shown(3, 4));
      MidletRunner.tapCell(3, 6); // previous page, twice: wraps to the last
      MidletRunner.tapCell(3, 6);
      assertEquals(271, shown(3, 4));
      MidletRunner.tapCell(3, 8);
      to(12, "controls -> help");
      MidletRunner.tapCell(2, 4);
      to(13, "gallery");
      assertEquals(114, shown(3, 4)); // the first gallery pages are text alone, drawn from page 3's text cell
      MidletRunner.tapCell(4, 6); // next page
      assertEquals(125, shown(3, 4));
      MidletRunner.tapCell(4, 7);
      to(12, "gallery -> help");
      MidletRunner.tapCell(2, 5);
      to(7, "help -> menu");
   }

   /** The closing text comes after the last stage; its back key leads to info. */
   @Test
   public void closingTextLeadsToInfo() throws Exception {
      atMainMenu();
      GameScreen.requestState(22);
      to(22, "closing text");
      MidletRunner.tapCell(15, 11);
      to(11, "closing text -> info");
      MidletRunner.key(MidletRunner.RIGHT_SOFT);
      to(22, "info -> closing text");
      GameScreen.requestState(7);
      to(7, "menu");
   }

   @Test
   public void infoShowsTheVersionFromTheJad() throws Exception {
      atMainMenu();
      MidletRunner.tapCell(13, 4);
      to(11, "info");
      String version = System.getProperty("midlet.version", "1.0.0");
      assertEquals(-99, shown(6, 3));
      String text = ((String[]) MidletRunner.field("labels"))[0];
      assertTrue(text, text.startsWith("Version " + version + "\n"));
      assertEquals(text, -1, text.indexOf('%'));
      MidletRunner.key(MidletRunner.RIGHT_SOFT);
      to(7, "info -> menu");
   }

   /**
    * The title's two keys (page 17) are labelled by what they open: '#' (cells 2/3) the promotions menu, under the main
    * menu button's text (23); '*' (cells 4/5, shown once the menu has something to resume) its resume (text 2).
    */
   @Test
   public void titleKeysOpenThePromotionsMenuAndItsResume() throws Exception {
      atMainMenu();
      MidletRunner.tapCell(13, 1);
      to(16, "more games");
      MidletRunner.tap(120, 160);
      to(6, "left: something to resume");
      toTitle("title");
      assertEquals("'#' is labelled as the main menu's more games", 23, shown(17, 3));
      assertEquals(23, shown(13, 1, 9));
      assertEquals("'*' is labelled as its resume", "Resume more games", GameCanvas.getText(shown(17, 5)));
      MidletRunner.tapCell(17, 4);
      to(16, "'*': more games, resumed");
      assertEquals(Boolean.FALSE, MidletRunner.field("resumeRequested"));
      MidletRunner.tap(120, 160);
      to(6, "stage map");
      toTitle("title again");
      MidletRunner.tapCell(17, 2);
      to(16, "'#': more games");
      MidletRunner.tap(120, 160);
      to(6, "stage map");
      MidletRunner.tapCell(0, 41);
      to(7, "menu");
   }

   @Test
   public void moreGamesIsLeftByATapOrBySelect() throws Exception {
      atMainMenu();
      MidletRunner.tapCell(13, 1);
      to(16, "more games");
      MidletRunner.tap(120, 160);
      to(6, "tap -> stage map");
      MidletRunner.tapCell(0, 41);
      to(7, "menu");
      MidletRunner.tapCell(13, 1);
      to(16, "more games again");
      MidletRunner.key(MidletRunner.FIRE);
      to(6, "select -> stage map");
      MidletRunner.tapCell(0, 41);
      to(7, "menu");
   }
}
