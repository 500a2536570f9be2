import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 3: the stage map (state 6). Boots with a save where world 1 is cleared with two stars a stage, world 2 up to
 * its fifth stage with one star (19 stars), so stage 2-6 and world 3 are locked.
 */
public class StageMapTest {
   static int[] solved;

   @BeforeClass
   public static void boot() throws Exception {
      // world 1 cleared with two stars a stage, world 2 up to its fifth stage
      MidletRunner.toStageMap(0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x21, 0x21, 0x21, 0x21, 0x21);
      solved = (int[]) MidletRunner.field("levelSolved");
      assertTrue("stage map", MidletRunner.waitState(6, 5000));
      MidletRunner.frames(5);
   }

   static int selected() throws Exception {
      return ((int[]) MidletRunner.field("pageSelection"))[0];
   }

   static int cell(int page, int cell, int f) throws Exception {
      return ((short[][][]) MidletRunner.field("pageCells"))[page][cell][f];
   }

   static int intField(String name) throws Exception {
      return ((Integer) MidletRunner.field(name)).intValue();
   }

   /** Presses a direction key and reports whether the player token glided (moved over several frames). */
   static boolean step(int key) throws Exception {
      boolean glided = false;
      MidletRunner.canvas.keyPressed(key);
      for (int i = 0; i < 4; i++) {
         MidletRunner.frames(1);
         glided |= intField("walkStepX") != 0 || intField("walkStepY") != 0;
      }
      MidletRunner.canvas.keyReleased(key);
      MidletRunner.frames(4);
      return glided;
   }

   @Test
   public void movesBetweenStagesAndWorldsOpensStoryAndDetailAndStartsTheStage() throws Exception {
      assertEquals(0, GameScreen.currentWorld);
      assertEquals(0, selected());
      assertTrue("token glides to the next stage", step(MidletRunner.RIGHT));
      assertEquals(1, selected());
      for (int i = 2; i <= 6; i++) step(MidletRunner.RIGHT);
      assertEquals(6, selected());
      step(MidletRunner.RIGHT); // past the last stage: the next world
      assertEquals(1, GameScreen.currentWorld);
      assertEquals(7, selected());

      MidletRunner.tapCell(0, 34);
      MidletRunner.frames(5);
      assertEquals("left arrow", 0, GameScreen.currentWorld);
      MidletRunner.tapCell(0, 35);
      MidletRunner.frames(5);
      assertEquals("right arrow", 1, GameScreen.currentWorld);
      assertEquals("world 2 is open", 0, GameScreen.menuIndex);

      // stage 2-6 (index 12) is open, 2-7 (13) locked: neither keys nor a tap select it
      MidletRunner.tapCell(0, 14);
      MidletRunner.frames(6);
      assertEquals(12, selected());
      assertEquals("locked look", 6, cell(0, 15, 6));
      step(MidletRunner.RIGHT);
      assertEquals(12, selected());
      MidletRunner.tapCell(0, 15);
      MidletRunner.frames(4);
      assertEquals(12, selected());
      assertEquals(0, GameScreen.menuIndex);

      // world 3 is locked: its message (page 16) shows and no stage can be opened
      MidletRunner.tapCell(0, 35);
      MidletRunner.frames(5);
      assertEquals(2, GameScreen.currentWorld);
      assertEquals("locked-world message", 3, GameScreen.menuIndex);
      assertEquals("both the stage and the stars are missing", 0, GameScreen.worldGatePhase);
      String message = ((String[]) MidletRunner.field("labels"))[1];
      assertTrue(message, message.indexOf("26") >= 0);
      for (int i = message.indexOf('\n'); i > 0; i = message.indexOf('\n', i + 1)) {
         assertEquals("each break follows its line's last space: " + message, ' ', message.charAt(i - 1));
      }
      MidletRunner.key(MidletRunner.FIRE);
      MidletRunner.tapCell(0, 17);
      MidletRunner.frames(5);
      assertEquals(3, GameScreen.menuIndex);
      MidletRunner.tapCell(0, 34);
      MidletRunner.frames(5);
      assertEquals(1, GameScreen.currentWorld);
      assertEquals(0, GameScreen.menuIndex);

      // stage 2-6: the first tap focuses it, the next opens its story (page 12), fire pages, left soft skips
      for (int i = 0; i < 3 && GameScreen.menuIndex == 0; i++) {
         MidletRunner.tapCell(0, 14);
         MidletRunner.frames(6);
      }
      assertEquals("story popup", 2, GameScreen.menuIndex);
      assertEquals(12, GameScreen.currentStage);
      assertEquals(0, intField("storyPage"));
      MidletRunner.key(MidletRunner.FIRE);
      assertEquals(1, intField("storyPage"));
      MidletRunner.key(MidletRunner.LEFT_SOFT);
      MidletRunner.frames(2);
      assertEquals("stage detail", 1, GameScreen.menuIndex);
      assertEquals("story marked as shown", 0x20, solved[12]);

      // the detail (page 1) shows the three goals, none met yet
      String[] labels = (String[]) MidletRunner.field("labels");
      for (int goal = 0; goal < 3; goal++) {
         assertEquals("goal star " + goal, 12, cell(1, 12 + goal * 6, 6));
         assertEquals(goal - 89, cell(1, 13 + goal * 6, 12));
         assertTrue("goal text " + goal, labels[10 + goal] != null && labels[10 + goal].length() > 0);
      }

      MidletRunner.tapCell(1, 31);
      assertTrue("loading", MidletRunner.waitState(5, 3000));
      assertTrue("in the stage", MidletRunner.waitState(10, 20000));
      assertEquals(12, GameScreen.currentStage);
   }

   static boolean call(String name, int arg) throws Exception {
      Method m = GameScreen.class.getDeclaredMethod(name, int.class);
      m.setAccessible(true);
      return ((Boolean) m.invoke(null, arg)).booleanValue();
   }

   /** Unlock rule: a stage opens once the one before it is cleared; a world once the last stage before it is and enough stars. */
   @Test
   public void unlockRule() throws Exception {
      // as laid out when the map was entered with the boot save
      for (int c = 1; c <= 7; c++) assertNotEquals("stage cell " + c, 6, cell(0, c, 6));
      for (int c = 9; c <= 14; c++) assertNotEquals("stage cell " + c, 6, cell(0, c, 6));
      assertEquals(6, cell(0, 15, 6));
      assertEquals(6, cell(0, 18, 6));
      assertEquals("stars", 19, intField("starTotal"));

      java.lang.reflect.Field f = GameScreen.class.getDeclaredField("levelSolved");
      f.setAccessible(true);
      int[] saved = (int[]) f.get(null);
      int[] s = new int[saved.length];
      f.set(null, s);
      try {
         s[3] = 0x20;
         assertFalse("story shown is not cleared", call("isStageCleared", 3));
         s[3] = 0x04;
         assertTrue("any goal clears", call("isStageCleared", 3));
         s[6] = 0x01;
         assertTrue("world 1 leads on once its last stage is cleared", call("canAdvance", 0));
         for (int i = 7; i < 14; i++) s[i] = 0x01;
         s[7] = 0x07; // 2 + 3 + 6 = 11 stars
         assertFalse("world 2 leads on with 12 stars", call("canAdvance", 1));
         s[8] = 0x03; // 12
         assertTrue(call("canAdvance", 1));
         s[13] = 0;
         assertFalse("last stage of world 2 uncleared", call("canAdvance", 1));
         for (int i = 0; i < s.length; i++) s[i] = 7;
         assertFalse("no world after the last", call("canAdvance", 3));
      } finally {
         f.set(null, saved);
      }
   }
}
