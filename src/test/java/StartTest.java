/*
 * Boots the MIDlet, declines sound at the prompt, pages past the title and goes from the stage map
 * to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the MIDlet starts, loads, asks for sound, shows the title and reaches the menus. */
public class StartTest {
   @Test
   public void bootsThroughSoundPromptAndTitleToTheMainMenu() throws Exception {
      MidletRunner.start();
      assertTrue("sound prompt", MidletRunner.waitState(3, 20000));
      // Right soft declines sound, so both flags are expected to be off.
      MidletRunner.key(MidletRunner.RIGHT_SOFT);
      assertTrue("title", MidletRunner.waitState(4, 5000));
      assertEquals(Boolean.FALSE, MidletRunner.field("musicEnabled"));
      assertEquals(Boolean.FALSE, MidletRunner.field("soundEffectsEnabled"));
      long end = System.currentTimeMillis() + 20000;
      while (GameScreen.gameState == 4 && System.currentTimeMillis() < end) MidletRunner.key(MidletRunner.FIRE);
      assertTrue("stage map", MidletRunner.waitState(6, 5000));
      MidletRunner.frames(5);
      MidletRunner.tapCell(0, 41);
      assertTrue("main menu", MidletRunner.waitState(7, 5000));
   }
}
