import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Rules the play rests on, in stage 0: the player falls where there are no tiles and stands on solid ones (ground rows
 * 28-31, top at y 280); an enemy (segment 25's first two at x 1640 and 1770) is defeated when jumped on and hurts
 * when run into, taking the rings.
 */
public class ActorRulesTest {
   @Test
   public void playerFallsLandsAndMeetsEnemies() throws Exception {
      MidletRunner.toStageMap();
      assertTrue(MidletRunner.startStage(0));
      assertEquals("starts 10 px over the ground", 270, Sprite.player.posY >> 8);
      assertTrue(MidletRunner.runTo(100, 8000));
      assertEquals("fell onto the ground", 279, Sprite.player.posY >> 8);
      assertEquals("stands (state 0)", 0, Sprite.player.state);
      MidletRunner.key(MidletRunner.UP);
      MidletRunner.frames(30);
      assertEquals("lands again after a jump", 279, Sprite.player.posY >> 8);

      assertTrue(MidletRunner.runTo(1565, 8000));
      MidletRunner.key(MidletRunner.UP);
      assertTrue(MidletRunner.runTo(1680, 5000));
      assertEquals("enemy jumped on: defeated", 1, Sprite.player.params[8]);
      assertEquals("not hurt", 0, Sprite.player.params[14]);
      assertEquals("rings of two segments", 200, Sprite.player.params[5]);

      assertTrue(MidletRunner.runTo(1790, 5000));
      assertEquals("enemy run into: hurts", 1, Sprite.player.params[14]);
      assertEquals("no kill", 1, Sprite.player.params[8]);
      assertEquals("the rings are lost", 0, Sprite.player.params[5]);
   }
}
