import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 4: stage 0 (segments 0, 25, 1, 12, 69) plays: the player waits out the countdown, runs, jumps by key, counts
 * rings, the segments scroll in one after another, every frame paints the whole view (the stage background first),
 * and the goal in the last segment ends the stage (results, 15); played again from the results, its HUD counts anew.
 */
public class PlayTest {
   /** Marks the whole off-screen frame magenta, lets the game draw two frames and counts what is still magenta. */
   static int markedPixelsAfterTwoFrames() throws Exception {
      java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("frame");
      f.setAccessible(true);
      Image frame = (Image) f.get(null);
      Graphics g = frame.getGraphics();
      g.setColor(0xFF00FF);
      g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
      MidletRunner.frames(2);
      int[] rgb = new int[frame.getWidth() * frame.getHeight()];
      frame.getRGB(rgb, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
      int marked = 0;
      for (int i = 0; i < rgb.length; i++) if ((rgb[i] & 0xFFFFFF) == 0xFF00FF) marked++;
      return marked;
   }

   @Test
   public void stageZeroRunsThroughItsSegmentsToTheGoal() throws Exception {
      MidletRunner.toStageMap();
      assertTrue("loading, then play", MidletRunner.startStage(0));
      int startX = Sprite.player.posX;
      while (GameScreen.countdownRunning) Thread.sleep(5);
      assertEquals("the player waits out the countdown", startX, Sprite.player.posX);

      assertTrue("runs on by itself", MidletRunner.runTo(420, 5000));
      assertEquals("the first segment's two rows of five +10 rings counted", 100, Sprite.player.params[5]);

      MidletRunner.key(MidletRunner.UP);
      assertEquals("jumps by key", 16, Sprite.player.state);
      int jumpY = Sprite.player.posY;
      MidletRunner.frames(3);
      assertTrue("rises", Sprite.player.posY < jumpY);

      Vector codes = new Vector();
      long end = System.currentTimeMillis() + 25000;
      int checkX = 0;
      while (GameScreen.gameState == 10 && System.currentTimeMillis() < end) {
         Integer code = new Integer(GameMap.currentMap.segmentCode);
         if (!codes.contains(code)) codes.addElement(code);
         if (Sprite.player.posX >> 8 >= checkX) {
            assertEquals("each frame paints the whole view, nothing of the last one stays (x " + checkX + ")", 0,
                  markedPixelsAfterTwoFrames());
            checkX += 400;
         }
         Thread.sleep(5);
      }
      assertEquals("segments in order", "[0, 25, 1, 12, 69]", codes.toString());
      assertTrue("the goal ends the stage", MidletRunner.waitState(15, 3000));
      assertTrue("reached the goal box (x 6350)", Sprite.player.posX >> 8 >= 6350);

      MidletRunner.key(MidletRunner.FIRE); // ends the results' reveal
      MidletRunner.tapCell(11, 3); // plays the stage again
      assertTrue("again", MidletRunner.waitState(10, 5000));
      while (GameScreen.countdownRunning) Thread.sleep(5);
      assertTrue(MidletRunner.runTo(1300, 5000));
      assertNotEquals("the HUD's clock runs again", "00:00", ((String[]) MidletRunner.field("labels"))[-82 + 99]);
   }
}
