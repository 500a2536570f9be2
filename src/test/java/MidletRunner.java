import org.microemu.app.Headless;

/**
 * Starts the real MIDlet GloftSONJ inside MicroEmulator, headless, in this JVM (one MIDlet per JVM: surefire forks a
 * JVM per test class), and drives it with key and pointer events as the emulator hands them to the canvas.
 */
final class MidletRunner {
   static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

   static GameScreen canvas;

   /** Starts the MIDlet as the start command does (the built JAD), on a 240x320 screen with a memory record store. */
   static GameScreen start() throws Exception {
      Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
            "--propertiesjad", System.getProperty("midlet.jad"), "GloftSONJ"});
      long end = System.currentTimeMillis() + 20000;
      while (GameCanvas.canvasBase == null && System.currentTimeMillis() < end) Thread.sleep(20);
      canvas = (GameScreen) GameCanvas.canvasBase;
      return canvas;
   }

   /** Waits until the game is in the given state; false on time-out. */
   static boolean waitState(int state, long ms) throws InterruptedException {
      long end = System.currentTimeMillis() + ms;
      while (GameScreen.gameState != state && System.currentTimeMillis() < end) Thread.sleep(10);
      return GameScreen.gameState == state;
   }

   static void frames(int n) throws InterruptedException {
      int t = GameCanvas.animTick + n;
      long end = System.currentTimeMillis() + 5000L * n;
      while (GameCanvas.animTick < t && System.currentTimeMillis() < end) Thread.sleep(5);
   }

   /** Presses and releases a key, a few frames apart. */
   static void key(int code) throws InterruptedException {
      canvas.keyPressed(code);
      frames(2);
      canvas.keyReleased(code);
      frames(2);
   }

   static void tap(int x, int y) throws InterruptedException {
      canvas.pointerPressed(x, y);
      frames(2);
      canvas.pointerReleased(x, y);
      frames(2);
   }

   /** A static field of GameScreen that the game keeps private. */
   static Object field(String name) throws Exception {
      java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   /**
    * Boots past the sound prompt (answered yes) and the title to the stage map (state 6), with the given progress
    * (levelSolved from the first stage on) in place when the map is built.
    */
   static GameScreen toStageMap(int... progress) throws Exception {
      start();
      waitState(3, 20000);
      key(LEFT_SOFT);
      waitState(4, 5000);
      int[] solved = (int[]) field("levelSolved");
      long end = System.currentTimeMillis() + 20000;
      while (GameScreen.gameState == 4 && System.currentTimeMillis() < end) {
         System.arraycopy(progress, 0, solved, 0, progress.length);
         key(FIRE);
      }
      waitState(6, 5000);
      return canvas;
   }

   /** From the stage map, the back icon leads to the main menu (state 7). */
   static GameScreen toMainMenu() throws Exception {
      toStageMap();
      frames(5);
      tapCell(0, 41);
      waitState(7, 5000);
      frames(5);
      return canvas;
   }

   /** Taps the centre of a UI page's cell. */
   static void tapCell(int page, int cell) throws InterruptedException {
      int[] r = canvas.getBounds(page, cell);
      tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
   }

   /** From the stage map, taps a stage's button (page 0 cell) until its story or detail opens; skips the story. */
   static void openDetail(int cell) throws InterruptedException {
      for (int i = 0; i < 3 && GameScreen.menuIndex == 0; i++) {
         tapCell(0, cell);
         frames(6);
      }
      if (GameScreen.menuIndex == 2) key(LEFT_SOFT);
      frames(2);
   }

   /**
    * From the stage map, starts a stage of world 1 (0-6): opens its detail, presses play (page 1 cell 31) and waits
    * for loading (5), then play (10). Runs the game at 100 frames a second to drive it fast.
    */
   static boolean startStage(int stage) throws Exception {
      GameSettings.fpsLimit = 100;
      openDetail(1 + stage);
      tapCell(1, 31);
      return waitState(5, 3000) && waitState(10, 20000) && GameScreen.currentStage == stage;
   }

   /**
    * Plays as a good player does until the stage ends or the time is out: jumps (key 2) whenever a standing enemy is
    * less than 60 px ahead, so that it lands on it. False on time-out.
    */
   static boolean playWell(long ms) throws InterruptedException {
      long end = System.currentTimeMillis() + ms;
      while (GameScreen.gameState == 10 && System.currentTimeMillis() < end) {
         Sprite[] near = GameMap.mergedDrawList;
         for (int i = 0; near != null && i < GameMap.mergedDrawCount && i < near.length; i++) {
            Sprite s = near[i];
            int ahead = s == null ? -1 : (s.posX - Sprite.player.posX) >> 8;
            if (ahead > 0 && ahead < 60 && s.type == 68 && s.state == 1 && Sprite.player.state != 16) key(UP);
         }
         Thread.sleep(5);
      }
      return GameScreen.gameState != 10;
   }

   /** Waits until the player has run to x (pixels); false on time-out. */
   static boolean runTo(int x, long ms) throws InterruptedException {
      long end = System.currentTimeMillis() + ms;
      while (Sprite.player.posX >> 8 < x && System.currentTimeMillis() < end) Thread.sleep(2);
      return Sprite.player.posX >> 8 >= x;
   }
}
