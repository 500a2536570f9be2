import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * Job 4: stage 0 (segments 0, 25, 1, 12, 69) plays: the player waits out the countdown, runs, jumps by key, counts
 * rings, the segments scroll in one after another, and the goal in the last segment ends the stage (results, 15).
 */
public class PlayTest {
   @Test
   public void stageZeroRunsThroughItsSegmentsToTheGoal() throws Exception {
      MidletRunner.toStageMap();
      assertTrue("loading, then play", MidletRunner.startStage(0));
      int startX = Sprite.player.posX;
      while (GameScreen.dragging) Thread.sleep(5);
      assertEquals("the player waits out the countdown", startX, Sprite.player.posX);

      assertTrue("runs on by itself", MidletRunner.runTo(200, 5000));
      assertEquals("three rings of the first segment counted", 3, Sprite.player.params[5]);

      MidletRunner.key(MidletRunner.UP);
      assertEquals("jumps by key", 16, Sprite.player.state);
      int jumpY = Sprite.player.posY;
      MidletRunner.frames(3);
      assertTrue("rises", Sprite.player.posY < jumpY);

      Vector codes = new Vector();
      long end = System.currentTimeMillis() + 25000;
      while (GameScreen.gameState == 10 && System.currentTimeMillis() < end) {
         Integer code = new Integer(GameMap.currentMap.levelId);
         if (!codes.contains(code)) codes.addElement(code);
         Thread.sleep(5);
      }
      assertEquals("segments in order", "[0, 25, 1, 12, 69]", codes.toString());
      assertTrue("the goal ends the stage", MidletRunner.waitState(15, 3000));
      assertTrue("reached the goal box (x 3120)", Sprite.player.posX >> 8 >= 3120);
   }
}
