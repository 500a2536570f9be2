import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside promotions menu (state 16 of GameScreen), an ad service that is not rebuilt.
 * It paints a plain screen saying what it stands in for and is left by the select (25) or back (26) action, or a tap.
 */
public final class Hud {
   private static int width, height;
   private static boolean opened, paused, tapped;

   public static void show(Object midlet, Object canvas, int w, int h) {
      width = w;
      height = h;
   }

   /** The menu is available, so the title screen's link and the resume prompt can be reached. */
   public static boolean hasSave() { return true; }

   /** True once the menu has been opened and left, so resumeGame() has something to resume. */
   public static boolean canResume() { return opened; }

   public static void startGame(String loadingText) { paused = tapped = false; }

   public static void resumeGame() { paused = tapped = false; }

   /** Returns true when the menu is left. */
   public static boolean update(int action) {
      if (paused || (action != 25 && action != 26 && !tapped)) return false;
      opened = true;
      tapped = false;
      return true;
   }

   public static void paint(Graphics g) {
      g.setClip(0, 0, width, height);
      g.setColor(0x000000);
      g.fillRect(0, 0, width, height);
      g.setColor(0xFFFFFF);
      g.setFont(Font.getDefaultFont());
      g.drawString("Promotions menu", width / 2, height / 2 - 20, Graphics.HCENTER | Graphics.TOP);
      g.drawString("(stand-in)", width / 2, height / 2, Graphics.HCENTER | Graphics.TOP);
   }

   public static void setPaused(boolean p) { paused = p; }

   /** Touch events the canvas hands on; a release counts as a tap on the menu. */
   public static void onPress(int x, int y) {}

   public static void onRelease(int x, int y) { tapped = true; }

   public static void onMove(int x, int y) {}
}
