import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A timed stage (stageFlags bit 0x80000: stage 5, segments 0, 42, 22, 20, 101, ... and no goal segment 69) counts its
 * clock down from 150 s, each segment's time pickup adds 6 s, and it ends when the time runs out: the player runs on,
 * then the results (state 15) follow. A death there opens the retry dialog (49): yes plays the stage again, no leaves it.
 */
public class TimedStageTest {
   @Test
   public void timedStageEndsWhenItsTimeRunsOut() throws Exception {
      startTimedStage();
      assertTrue(GameScreen.timedStage);
      assertEquals("150 s on the clock", 150000L, GameScreen.elapsedTime);
      assertTrue(MidletRunner.runTo(300, 10000));
      assertEquals("the time pickup (x 100) gave 6 s", 6000, Sprite.player.params[13]);
      assertTrue(MidletRunner.runTo(1300, 10000)); // before the next segment's pickup (x 1380)
      assertTrue("the clock runs down", GameScreen.elapsedTime < 156000L);

      long end = System.currentTimeMillis() + 10000; // the second segment's pickup (the next is 1280 px on)
      while (Sprite.player.params[13] < 12000 && System.currentTimeMillis() < end) Thread.sleep(5);
      assertEquals("the second pickup gave 6 s more", 12000, Sprite.player.params[13]);
      GameSettings.fpsLimit = 15;
      GameScreen.elapsedTime = 500; // half a second left: the clock stops at 0 or below
      assertTrue("time up: results", MidletRunner.waitState(15, 10000));
      assertTrue("the clock ran out", GameScreen.elapsedTime < 0);
   }

   @Test
   public void aDeathOpensTheRetryDialogWhoseYesRestartsAndNoLeaves() throws Exception {
      startTimedStage();
      GameSettings.fpsLimit = 30; // the 1.5 s after a hit no longer lasts to the segment's end
      assertTrue("no jumps: an enemy takes the rings, a later one the life", retryAfterDeath());
      MidletRunner.key(MidletRunner.LEFT_SOFT); // yes
      long end = System.currentTimeMillis() + 10000;
      while (Sprite.player.posX >> 8 > 40 && System.currentTimeMillis() < end) Thread.sleep(5);
      assertEquals("the stage again from its start", 40, Sprite.player.posX >> 8);
      assertEquals(10, GameScreen.gameState);
      assertEquals("150 s on the clock", 150000L, GameScreen.elapsedTime);

      assertTrue(retryAfterDeath());
      MidletRunner.key(MidletRunner.RIGHT_SOFT); // no
      assertTrue("the stage map", MidletRunner.waitState(6, 20000));
   }

   /** Starts stage 6 (index 5) from the stage map: booted with stages 1-5 cleared, or back from the results. */
   static void startTimedStage() throws Exception {
      if (MidletRunner.canvas == null) MidletRunner.toStageMap(0x21, 0x21, 0x21, 0x21, 0x21);
      if (GameScreen.gameState == 15) {
         MidletRunner.key(MidletRunner.FIRE); // the first key ends the goal rows' reveal, the second goes on
         MidletRunner.key(MidletRunner.FIRE);
      }
      assertTrue(MidletRunner.waitState(6, 20000));
      MidletRunner.frames(5);
      assertTrue("loading, then play", MidletRunner.startStage(5));
   }

   static boolean retryAfterDeath() throws Exception {
      long end = System.currentTimeMillis() + 60000;
      while (!GameScreen.dialogOpen && System.currentTimeMillis() < end) Thread.sleep(5);
      MidletRunner.frames(3);
      return GameScreen.dialogOpen && GameScreen.gameState == 10 && Sprite.player.state == 20
            && ((Integer) MidletRunner.field("dialogTextId")).intValue() == 49;
   }
}
