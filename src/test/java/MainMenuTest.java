import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Job 2: the main menu (state 7, page 13) opens each screen by a tap on its button, and quits the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
   static void atMainMenu() throws Exception {
      if (MidletRunner.canvas == null) MidletRunner.toMainMenu();
      to(7, "main menu");
   }

   /** Waits for the state, then a few frames for its page and touch areas to be set up. */
   static void to(int state, String name) throws Exception {
      assertTrue(name, MidletRunner.waitState(state, 5000));
      MidletRunner.frames(3);
   }

   /** Taps a menu button, waits for its screen, then leaves it again. */
   @Test
   public void a_buttonsOpenTheirScreensAndLeadBack() throws Exception {
      atMainMenu();
      MidletRunner.tapCell(13, 2);
      to(8, "options");
      MidletRunner.tapCell(7, 8);
      to(7, "options -> menu");
      MidletRunner.tapCell(13, 3);
      to(12, "help");
      MidletRunner.tapCell(2, 5);
      to(7, "help -> menu");
      MidletRunner.tapCell(13, 4);
      to(11, "info");
      MidletRunner.key(MidletRunner.RIGHT_SOFT);
      to(7, "info -> menu");
      MidletRunner.tapCell(13, 1);
      to(16, "more games");
      MidletRunner.key(MidletRunner.RIGHT_SOFT);
      to(6, "more games -> stage map");
      MidletRunner.tapCell(0, 41);
      to(7, "stage map -> menu");
      MidletRunner.tapCell(13, 8);
      to(6, "play -> stage map");
      MidletRunner.tapCell(0, 41);
      to(7, "stage map -> menu");
   }

   /** Quit is the fifth button: the list shows four, so scroll down first; yes in the dialog ends the MIDlet. */
   @Test
   public void b_quitConfirmedEndsTheMidlet() throws Exception {
      atMainMenu();
      int[] down = (int[]) MidletRunner.field("downArrowBounds"); // {l, t, r, b} of the list's down arrow
      MidletRunner.tap((down[0] + down[2]) / 2, (down[1] + down[3]) / 2);
      assertEquals(1, ((int[]) MidletRunner.field("pageScroll"))[13]);
      MidletRunner.tapCell(13, 4); // the last visible slot now holds quit
      assertEquals(Boolean.TRUE, MidletRunner.field("dialogOpen"));
      assertEquals(21, ((Integer) MidletRunner.field("dialogTextId")).intValue());
      MidletRunner.tapCell(5, 4);
      long end = System.currentTimeMillis() + 5000;
      while (MIDletBridge.getMIDletContext(GameCanvas.midlet) != null && System.currentTimeMillis() < end) Thread.sleep(20);
      assertEquals(-1, GameCanvas.exitCode);
      assertNull("notifyDestroyed ended the MIDlet", MIDletBridge.getMIDletContext(GameCanvas.midlet));
   }
}
