import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * Job 11: the record store keeps the sound flags, the stage progress and the last stage choice across a restart of
 * the MIDlet. The game runs here on a file record store; a second JVM then starts the MIDlet on the same store and
 * reports what its boot (state 1) read back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
   static File home;

   /** Starts the MIDlet as MidletRunner.start() does, on a file record store under the given home. */
   static void startOnFileStore(File dir) throws Exception {
      System.setProperty("user.home", dir.getPath());
      Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "--rms", "file",
            "--propertiesjad", System.getProperty("midlet.jad"), "GloftSONJ"});
      long end = System.currentTimeMillis() + 20000;
      while (GameCanvas.canvasBase == null && System.currentTimeMillis() < end) Thread.sleep(20);
      MidletRunner.canvas = (GameScreen) GameCanvas.canvasBase;
   }

   /** The restarted MIDlet: prints what boot read, then answers the sound prompt and prints the stage map's focus. */
   public static void main(String[] a) throws Exception {
      startOnFileStore(new File(a[0]));
      MidletRunner.waitState(3, 20000);
      System.out.println("musicEnabled=" + MidletRunner.field("musicEnabled"));
      System.out.println("soundEffectsEnabled=" + MidletRunner.field("soundEffectsEnabled"));
      System.out.println("savedFlag=" + MidletRunner.field("savedFlag"));
      System.out.println("levelSolved=" + java.util.Arrays.toString((int[]) MidletRunner.field("levelSolved")));
      System.out.println("savedWorldSelection=" + java.util.Arrays.toString((int[]) MidletRunner.field("savedWorldSelection")));
      if (a[1].equals("boot")) System.exit(0);
      MidletRunner.key(MidletRunner.RIGHT_SOFT);
      MidletRunner.waitState(4, 5000);
      long end = System.currentTimeMillis() + 20000;
      while (GameScreen.gameState == 4 && System.currentTimeMillis() < end) MidletRunner.key(MidletRunner.FIRE);
      MidletRunner.waitState(6, 5000);
      MidletRunner.frames(3);
      System.out.println("mapFocus=" + ((int[]) MidletRunner.field("pageSelection"))[0]);
      System.exit(0);
   }

   /** Runs main() in a second JVM on the same record store (up to the stage map if asked), returns its key=value lines. */
   static Map<String, String> restart(boolean toMap) throws Exception {
      String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-Dmidlet.jad=" + System.getProperty("midlet.jad"), "-cp",
            cp, "ProgressTest", home.getPath(), toMap ? "map" : "boot").redirectErrorStream(true).start();
      Map<String, String> out = new HashMap<String, String>();
      BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
      for (String line; (line = r.readLine()) != null;) {
         int eq = line.indexOf('=');
         if (eq > 0 && line.substring(0, eq).matches("\\w+")) out.put(line.substring(0, eq), line.substring(eq + 1));
      }
      p.waitFor();
      return out;
   }

   @Test
   public void a_soundFlagsProgressAndStageChoiceSurviveARestart() throws Exception {
      home = File.createTempFile("home", "");
      home.delete();
      home.mkdirs();
      startOnFileStore(home);
      MidletRunner.waitState(3, 20000);
      MidletRunner.key(MidletRunner.LEFT_SOFT); // sound on: both flags on
      MidletRunner.waitState(4, 5000);
      long end = System.currentTimeMillis() + 20000;
      while (GameScreen.gameState == 4 && System.currentTimeMillis() < end) MidletRunner.key(MidletRunner.FIRE);
      assertTrue("stage map", MidletRunner.waitState(6, 5000));
      MidletRunner.frames(3);
      int[] solved = (int[]) MidletRunner.field("levelSolved");
      for (int i = 0; i < 7; i++) solved[i] = 3; // the first world's seven stages cleared with two stars
      MidletRunner.tapCell(0, 41);
      assertTrue("main menu", MidletRunner.waitState(7, 5000));
      MidletRunner.frames(3);
      MidletRunner.tapCell(13, 8); // play: the map again, all its stages open
      assertTrue("stage map again", MidletRunner.waitState(6, 5000));
      MidletRunner.frames(3);
      MidletRunner.tapCell(0, 3); // choose the third stage
      MidletRunner.frames(10);
      assertEquals(2, ((int[]) MidletRunner.field("pageSelection"))[0]);
      MidletRunner.tapCell(0, 41);
      assertTrue("main menu", MidletRunner.waitState(7, 5000));
      MidletRunner.frames(3);
      MidletRunner.tapCell(13, 2);
      assertTrue("options", MidletRunner.waitState(8, 5000));
      MidletRunner.frames(3);
      MidletRunner.tapCell(7, 4); // sound off, music stays on; saved
      assertEquals(Boolean.FALSE, MidletRunner.field("musicEnabled"));

      Map<String, String> after = restart(true);
      assertEquals(after.toString(), "false", after.get("musicEnabled"));
      assertEquals("true", after.get("soundEffectsEnabled"));
      assertTrue(after.get("levelSolved"), after.get("levelSolved").startsWith("[3, 3, 3, 3, 3, 3, 3, 0,"));
      assertTrue(after.get("savedWorldSelection"), after.get("savedWorldSelection").startsWith("[2,"));
      assertEquals("the map shows the last choice", "2", after.get("mapFocus"));
   }

   /** Rule: every field saveSettings() writes is read back into the same field by boot, none swapped or shifted. */
   @Test
   public void b_bootReadsBackEachFieldSaveSettingsWrote() throws Exception {
      int[] solved = (int[]) MidletRunner.field("levelSolved");
      int[] choices = (int[]) MidletRunner.field("savedWorldSelection");
      java.lang.reflect.Field f = GameScreen.class.getDeclaredField("soundEffectsEnabled");
      f.setAccessible(true);
      f.set(null, Boolean.FALSE);
      f = GameScreen.class.getDeclaredField("musicEnabled");
      f.setAccessible(true);
      f.set(null, Boolean.TRUE);
      for (int i = 0; i < solved.length; i++) solved[i] = i + 1;
      for (int i = 0; i < choices.length; i++) choices[i] = 60 + i;
      GameScreen.savedFlag = true;
      GameScreen.saveSettings();

      Map<String, String> after = restart(false);
      assertEquals(after.toString(), "true", after.get("musicEnabled"));
      assertEquals("false", after.get("soundEffectsEnabled"));
      assertEquals("true", after.get("savedFlag"));
      assertEquals(java.util.Arrays.toString(solved), after.get("levelSolved"));
      assertEquals(java.util.Arrays.toString(choices), after.get("savedWorldSelection"));
      delete(home);
   }

   static void delete(File f) {
      File[] in = f.listFiles();
      if (in != null) for (File c : in) delete(c);
      f.delete();
   }
}
