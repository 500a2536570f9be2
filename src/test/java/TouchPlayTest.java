import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 4 by touch: in play the screen is one tap area that sends '5' (jump) on release, under the pause and '#'
 * buttons; the player (who runs by itself) jumps by a tap, and a tap on the pause button pauses instead.
 */
public class TouchPlayTest {
   @Test
   public void aTapJumpsAndThePauseButtonPauses() throws Exception {
      MidletRunner.toStageMap();
      assertTrue("loading, then play", MidletRunner.startStage(0));
      while (GameScreen.countdownRunning) Thread.sleep(5);
      assertTrue("runs on by itself", MidletRunner.runTo(200, 5000));

      MidletRunner.canvas.pointerPressed(120, 200);
      MidletRunner.frames(3);
      assertTrue("no jump while the pointer is down", Sprite.player.state != 16);
      MidletRunner.canvas.pointerReleased(120, 200);
      for (int i = 0; i < 4 && Sprite.player.state != 16; i++) MidletRunner.frames(1);
      assertEquals("jumps on the tap's release", 16, Sprite.player.state);
      int jumpY = Sprite.player.posY;
      MidletRunner.frames(3);
      assertTrue("rises", Sprite.player.posY < jumpY);

      MidletRunner.tapCell(10, 25);
      assertTrue("the pause button pauses (9)", MidletRunner.waitState(9, 3000));
   }
}
