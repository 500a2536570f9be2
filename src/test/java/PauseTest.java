import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 6: play (state 10) pauses (state 9, page 8) by the left soft key, by the pause button (page 10 cell 25) and when
 * the game is hidden; the pause menu resumes, restarts after its dialog (49), opens the options and returns, and quits
 * to the stage map after its dialog (41); the stage left, the help leads back to the main menu.
 */
public class PauseTest {
   static void to(int state, String name) throws Exception {
      assertTrue(name, MidletRunner.waitState(state, 15000));
      MidletRunner.frames(3);
   }

   @Test
   public void pausesByKeyButtonAndHideAndItsMenuLeadsOn() throws Exception {
      MidletRunner.toStageMap();
      MidletRunner.frames(5);
      MidletRunner.tapCell(0, 42); // the first stage
      MidletRunner.tapCell(0, 42);
      MidletRunner.frames(5);
      MidletRunner.key(MidletRunner.FIRE); // its start page: play
      to(10, "play");
      MidletRunner.frames(30);

      MidletRunner.key(MidletRunner.LEFT_SOFT);
      to(9, "paused by the soft key");
      MidletRunner.tapCell(8, 20); // resume
      to(10, "resumed");
      GameSettings.fpsLimit = 100;
      while (GameScreen.countdownRunning) Thread.sleep(5); // the resume's countdown: the restart comes while running

      MidletRunner.canvas.hideNotify();
      MidletRunner.canvas.showNotify();
      to(9, "paused on hide");
      MidletRunner.tapCell(8, 22); // restart: a dialog, yes restarts the stage
      assertEquals(49, ((Integer) MidletRunner.field("dialogTextId")).intValue());
      MidletRunner.key(MidletRunner.LEFT_SOFT);
      to(10, "restarted");
      int startX = Sprite.player.posX;
      while (GameScreen.countdownRunning) Thread.sleep(5);
      assertEquals("the new player waits out the countdown", startX, Sprite.player.posX);
      assertTrue("runs on past the first segment", MidletRunner.runTo(1300, 5000));
      assertEquals("on the ground", 279, Sprite.player.posY >> 8);

      MidletRunner.tapCell(10, 25);
      to(9, "paused by the button");
      int[] down = (int[]) MidletRunner.field("downArrowBounds"); // {l, t, r, b} of the list's down arrow
      MidletRunner.tap((down[0] + down[2]) / 2, (down[1] + down[3]) / 2);
      MidletRunner.tapCell(8, 22); // the last visible slot now holds options
      to(8, "options");
      MidletRunner.tapCell(7, 8);
      to(9, "options -> pause");

      MidletRunner.tapCell(8, 21); // quit: a dialog, yes leads to the stage map
      assertEquals(41, ((Integer) MidletRunner.field("dialogTextId")).intValue());
      MidletRunner.key(MidletRunner.LEFT_SOFT);
      to(6, "stage map");

      MidletRunner.tapCell(0, 41);
      to(7, "main menu");
      MidletRunner.tapCell(13, 3);
      to(12, "help, with no stage behind it");
      MidletRunner.tapCell(2, 5);
      to(7, "help -> main menu");
   }
}
