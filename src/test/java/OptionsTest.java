import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Job 7: the options screen (state 8, page 7) turns sound and music off and on and keeps them in the record, opens the
 * support link through platformRequest, clears the progress after the reset dialog (33), and leads back.
 */
public class OptionsTest {
   static String requested;

   @Test
   public void togglesAreSavedSupportLinkOpensAndResetClearsProgress() throws Exception {
      MidletRunner.toMainMenu();
      int[] solved = (int[]) MidletRunner.field("levelSolved");
      solved[0] = 7; // a stage cleared with three stars: the reset button shows
      final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
      MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
            new Class[] {MicroEmulator.class}, new InvocationHandler() {
               public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) throws Throwable {
                  if (m.getName().equals("platformRequest")) {
                     requested = (String) a[0];
                     return Boolean.FALSE;
                  }
                  return m.invoke(emulator, a);
               }
            }));
      MidletRunner.tapCell(13, 2);
      assertTrue("options", MidletRunner.waitState(8, 5000));
      MidletRunner.frames(3);

      MidletRunner.tapCell(7, 4); // sound (the flag of ids 0..8)
      assertEquals(Boolean.FALSE, MidletRunner.field("musicEnabled"));
      assertEquals(0, GameCanvas.loadRecord("sonic")[0]);
      assertEquals(1, GameCanvas.loadRecord("sonic")[1]);
      MidletRunner.tapCell(7, 5); // music (the flag of ids 9 and up)
      assertEquals(Boolean.FALSE, MidletRunner.field("soundEffectsEnabled"));
      assertEquals(0, GameCanvas.loadRecord("sonic")[1]);
      MidletRunner.tapCell(7, 4);
      MidletRunner.tapCell(7, 5);
      assertEquals(Boolean.TRUE, MidletRunner.field("musicEnabled"));
      assertEquals(Boolean.TRUE, MidletRunner.field("soundEffectsEnabled"));
      byte[] record = GameCanvas.loadRecord("sonic");
      assertEquals(1, record[0]);
      assertEquals(1, record[1]);

      MidletRunner.tapCell(7, 3); // support: a dialog, yes opens the link
      assertEquals(249, ((Integer) MidletRunner.field("dialogTextId")).intValue());
      assertEquals(Boolean.TRUE, MidletRunner.field("dialogOpen"));
      MidletRunner.key(MidletRunner.LEFT_SOFT);
      MidletRunner.frames(3);
      assertNotNull("the suite's support link", requested);
      assertEquals(GloftSONJ.instance.getAppProperty("URL-SUPPORT"), requested);

      MidletRunner.tapCell(7, 6); // reset progress: a dialog, yes clears it
      assertEquals(33, ((Integer) MidletRunner.field("dialogTextId")).intValue());
      MidletRunner.key(MidletRunner.LEFT_SOFT);
      MidletRunner.frames(3);
      assertEquals(0, solved[0]);
      assertEquals(0, GameCanvas.loadRecord("sonic")[2]);
      assertEquals(8, GameScreen.gameState);

      MidletRunner.tapCell(7, 8); // back
      assertTrue("back to the menu", MidletRunner.waitState(7, 5000));
   }
}
