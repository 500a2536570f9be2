import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A timed stage (cellFlags bit 0x80000: stage 5, segments 0, 42, 22, 20, 101, ... and no goal segment 69) counts its
 * clock down from 150 s, each segment's time pickup adds 6 s, and it ends when the time runs out: the player runs on,
 * then the results (state 15) follow.
 */
public class TimedStageTest {
   @Test
   public void timedStageEndsWhenItsTimeRunsOut() throws Exception {
      MidletRunner.toStageMap(0x21, 0x21, 0x21, 0x21, 0x21); // stages 1-5 cleared: stage 6 (index 5) is open
      assertTrue(MidletRunner.waitState(6, 5000));
      MidletRunner.frames(5);

      assertTrue("loading, then play", MidletRunner.startStage(5));
      assertTrue(GameScreen.currentFlagC);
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
}
