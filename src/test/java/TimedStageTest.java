import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A timed stage (cellFlags bit 0x80000: stage 5, segments 0, 42, 22, 20, 101, ... and no goal segment 69) counts its
 * clock down from 150 s and ends when the time runs out: the player runs on, then the results (state 15) follow.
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
      assertTrue(MidletRunner.runTo(1500, 10000));
      assertTrue("the clock runs down", GameScreen.elapsedTime < 150000L);

      GameScreen.elapsedTime = 500; // half a second left: the clock stops at 0 or below
      assertTrue("time up: results", MidletRunner.waitState(15, 10000));
      assertTrue("the clock ran out", GameScreen.elapsedTime < 0);
   }
}
