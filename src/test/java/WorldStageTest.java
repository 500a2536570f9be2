import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * A stage of world 2 (stage 7: theme 1, pack /3; segments 0, 67, 75, 27, 72, 73, 79, 116, 81, 80, 74, 69 over three
 * segment lists, segmentListIndex 0-2) loads, scrolls from segment to segment, finds rings in every list and ends at the
 * goal in 69: results (state 15).
 */
public class WorldStageTest {
   @Test
   public void worldTwoStagePlaysThroughItsSegmentsToTheGoal() throws Exception {
      // world 1 cleared, two stars a stage: world 2 is open
      MidletRunner.toStageMap(0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23);
      assertTrue(MidletRunner.waitState(6, 5000));
      MidletRunner.frames(5);

      GameSettings.fpsLimit = 100;
      MidletRunner.tapCell(0, 35); // the right arrow: world 2
      MidletRunner.frames(12);
      assertEquals(1, GameScreen.currentWorld);
      MidletRunner.openDetail(1 + 7 + GameScreen.currentWorld); // its first stage
      MidletRunner.tapCell(1, 31);
      assertTrue("loading", MidletRunner.waitState(5, 3000));
      assertTrue("play", MidletRunner.waitState(10, 20000));
      assertEquals(7, GameScreen.currentStage);

      Vector codes = new Vector();
      int rings = 0;
      long end = System.currentTimeMillis() + 60000;
      while (GameScreen.gameState == 10 && System.currentTimeMillis() < end) {
         Integer code = new Integer(GameMap.currentMap.segmentCode);
         if (!codes.contains(code)) codes.addElement(code);
         if (Player2.segmentListIndex == 2) rings = Math.max(rings, Sprite.player.params[5]);
         Thread.sleep(5);
      }
      assertEquals("segments in order", "[0, 67, 75, 27, 72, 73, 79, 116, 81, 80, 74, 69]", codes.toString());
      assertTrue("rings in the last segment list too", rings > 0);
      assertTrue("the goal ends the stage", MidletRunner.waitState(15, 3000));
      assertTrue("reached the goal box (x 15310)", Sprite.player.posX >> 8 >= 15310);
   }
}
