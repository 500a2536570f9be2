import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The stage detail's carousel (page 1 cells 6-8) chooses the character: its label (cell 11) names the one in front
 * (texts 68, 66, 67 for slots 0-2), Left turns it, and play plays the stage with it: slot 0 sets stage flag 0x40000
 * (sheet 10), slot 2 0x200000 (sheet 42), slot 1 neither (sheet 0). Slots 0 and 2 open once worlds 1 and 2 are
 * cleared; locked, their play key starts nothing.
 */
public class CharacterChoiceTest {
   static int label() throws Exception {
      return StageMapTest.cell(1, 11, 12);
   }

   /** Opens stage 1-1's detail from the stage map (skipping its story) and turns the carousel Left n times. */
   static void openDetailAndTurnLeft(int n) throws Exception {
      MidletRunner.openDetail(1);
      MidletRunner.frames(4);
      assertEquals("the detail", 1, GameScreen.menuIndex);
      for (int i = 0; i < n; i++) {
         MidletRunner.key(MidletRunner.LEFT);
         MidletRunner.frames(8);
      }
   }

   /** Plays the detail's stage (play key) with the character in front; back on the stage map from the pause menu. */
   static void play(int label, boolean flagA, boolean flagB, int sheet, int[] freed) throws Exception {
      assertEquals(label, label());
      MidletRunner.key(MidletRunner.FIRE);
      assertTrue("loading", MidletRunner.waitState(5, 3000));
      assertTrue("play", MidletRunner.waitState(10, 20000));
      assertEquals(flagA, GameScreen.hasFlagA(0));
      assertEquals(flagB, GameScreen.hasFlagB(0));
      assertNotNull("sheet " + sheet, GameScreen.sprites[sheet]);
      for (int i = 0; i < freed.length; i++) assertNull("sheet " + freed[i], GameScreen.sprites[freed[i]]);
      MidletRunner.frames(5);
      MidletRunner.key(MidletRunner.LEFT_SOFT);
      assertTrue("paused", MidletRunner.waitState(9, 5000));
      MidletRunner.frames(3);
      MidletRunner.tapCell(8, 21); // quit, and yes
      MidletRunner.key(MidletRunner.LEFT_SOFT);
      assertTrue("stage map", MidletRunner.waitState(6, 20000));
      MidletRunner.frames(5);
   }

   @Test
   public void leftTurnsTheCarouselAndPlayPlaysTheCharacterInFront() throws Exception {
      MidletRunner.toStageMap(); // a fresh save: the side slots are locked
      MidletRunner.frames(5);
      openDetailAndTurnLeft(0);
      assertEquals(66, label());
      openDetailAndTurnLeft(1);
      assertEquals(68, label());
      MidletRunner.key(MidletRunner.FIRE);
      MidletRunner.frames(20);
      assertEquals("a locked slot starts no stage", 6, GameScreen.gameState);
      assertEquals(1, GameScreen.menuIndex);

      int[] solved = (int[]) MidletRunner.field("levelSolved");
      for (int i = 0; i < 14; i++) solved[i] = 0x27; // worlds 1 and 2 cleared with three stars a stage
      MidletRunner.tapCell(1, 30); // back to the map; the detail opens again with the slots open
      MidletRunner.frames(6);
      openDetailAndTurnLeft(1);
      play(68, true, false, 10, new int[] {0, 42});
      openDetailAndTurnLeft(2);
      play(67, false, true, 42, new int[] {0, 10});
   }
}
