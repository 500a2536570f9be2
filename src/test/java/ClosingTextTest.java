import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The last stage (4-7, index 27: special and timed, 300 s) ends when its time runs out; its results (resultsLeadToEnding) lead by
 * their next key (page 11 cell 3) to the closing text (state 22, page 15, text 48), whose back key (cell 11) leaves
 * for the about page (state 11).
 */
public class ClosingTextTest {
   @Test
   public void theLastStagesResultsOpenTheClosingTextAndItsBackKeyLeaves() throws Exception {
      int[] cleared = new int[27];
      java.util.Arrays.fill(cleared, 0x27); // stages 1-1 to 4-6 cleared with three stars
      MidletRunner.toStageMap(cleared);
      MidletRunner.frames(5);
      GameSettings.fpsLimit = 100;
      for (int w = 1; w <= 3; w++) {
         MidletRunner.tapCell(0, 35); // the right arrow
         MidletRunner.frames(12);
      }
      assertEquals("world 4", 3, GameScreen.currentWorld);
      MidletRunner.openDetail(31); // stage 4-7
      MidletRunner.frames(4);
      MidletRunner.key(MidletRunner.FIRE);
      assertTrue("play", MidletRunner.waitState(10, 20000));
      assertEquals(27, GameScreen.currentStage);
      assertEquals("300 s on the clock", 300000L, GameScreen.elapsedTime);
      while (GameScreen.countdownRunning) Thread.sleep(5); // the countdown
      MidletRunner.frames(10);

      GameScreen.elapsedTime = 500; // set-up: half a second left
      assertTrue("time up: results", MidletRunner.waitState(15, 15000));
      MidletRunner.frames(5);
      assertTrue(((Boolean) MidletRunner.field("resultsLeadToEnding")).booleanValue());
      MidletRunner.key(MidletRunner.FIRE); // ends the goal rows' reveal
      MidletRunner.tapCell(11, 3);
      assertTrue("the closing text", MidletRunner.waitState(22, 20000));
      MidletRunner.frames(5);
      assertEquals(48, StageMapTest.cell(15, 1, 12));
      MidletRunner.tapCell(15, 11);
      assertTrue("back: the about page", MidletRunner.waitState(11, 20000));
   }
}
