import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Engine base of the game canvas: the frame loop, the off-screen frame, input state,
 * resource packs, texts, save data and small number helpers. GameScreen extends it.
 */
public abstract class GameCanvas extends Canvas {
   static MIDlet midlet;
   static Display display;
   static GameCanvas canvasBase;

   // --- screen ---
   static int screenWidth, screenHeight;
   /** Graphics of the off-screen frame; every draw of a frame goes here. */
   static Graphics graphics;
   private static Image frame;

   // --- loop state ---
   /** Writing -1 ends the loop and the MIDlet. */
   static int exitCode;
   /** True for the frame after the canvas is shown again (play pauses, menus redraw). */
   static boolean forceRedraw;
   static boolean soundDisabled;
   /** Milliseconds of the last frame, the ms clock since start, and the frame counter. */
   static int frameTime, currentTime, animTick;
   static Random random = new Random();
   private static boolean suspended;
   private static long clockStart = System.currentTimeMillis(), lastFrame;
   private static volatile int frames, shownFrame = -2;

   // --- numbers: angles run from "up" toward +x, a full circle is angleScale ---
   static final int angleScale = 1 << GameSettings.angleShift;
   static final int quarterAngle = angleScale >> 2;

   GameCanvas(Object midlet, Object display) {
      GameCanvas.midlet = (MIDlet) midlet;
      GameCanvas.display = (Display) display;
      canvasBase = this;
      setFullScreenMode(true);
      screenWidth = getWidth();
      screenHeight = getHeight();
   }

   /** Called once after construction: starts the loop thread. */
   void init() {
      new GameThread().start();
   }

   /** Called on every startApp. */
   void resumeGame() {
      display.setCurrent(this);
      lastFrame = 0;
      suspended = false;
   }

   /** Called on pauseApp: no frames run until resumeGame. */
   static void pauseGame() {
      suspended = true;
   }

   /** One whole frame into graphics; GameScreen overrides it. */
   void update() {}

   static void runLoop() {
      while (exitCode != -1) {
         long now = System.currentTimeMillis();
         if (suspended) {
            lastFrame = 0;
            sleep(50);
            continue;
         }
         int period = 1000 / GameSettings.fpsLimit;
         frameTime = lastFrame == 0 ? period : (int) (now - lastFrame);
         lastFrame = now;
         currentTime = (int) (now - clockStart);
         animTick++;
         frames++;
         if (shownFrame == frames - 1) forceRedraw = true;
         int r = releaseCount;
         released = r != releaseSeen;
         releaseSeen = r;
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(0);
         canvasBase.update();
         canvasBase.repaint();
         canvasBase.serviceRepaints();
         released = false;
         forceRedraw = false;
         sleep(period - (int) (System.currentTimeMillis() - now));
      }
      midlet.notifyDestroyed();
   }

   private static void sleep(int ms) {
      try {
         Thread.sleep(ms > 0 ? ms : 1);
      } catch (InterruptedException e) {
      }
   }

   protected void paint(Graphics g) {
      g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   /** Called at the end of GameScreen's constructor: creates the off-screen frame. */
   static void setup() {
      frame = Image.createImage(screenWidth, screenHeight);
      graphics = frame.getGraphics();
   }

   /** GameScreen maps the keys itself, so the base keeps no key bindings. */
   static void bindKey(boolean flag, int keyCode, int index) {
   }

   /** Last call of hideNotify: redraw everything on the next frame and restart the frame clock. */
   static void onHide() {
      lastFrame = 0;
      shownFrame = frames;
   }

   /** Last call of showNotify: redraw everything once and restart the frame clock. */
   void resumeCanvas() {
      lastFrame = 0;
      shownFrame = frames;
   }

   /** Drops the pointer and key state (touch overlay reset on showNotify). */
   static void clearInput() {
      pointerDown = false;
      keyFrame = frames - 2;
   }

   static void requestRepaint() {
      if (canvasBase != null) canvasBase.repaint();
   }

   // --- input: events come from the UI thread; the loop takes one release per frame ---
   private static int pointerX = -1, pointerY = -1, pressX, pressY;
   private static volatile boolean pointerDown;
   private static boolean released;
   private static volatile int releaseCount;
   private static int releaseSeen;
   private static volatile int keyFrame = -2, inputFrame = -2;

   protected void keyPressed(int keyCode) {
      keyFrame = inputFrame = frames;
   }

   protected void keyReleased(int keyCode) {
      inputFrame = frames;
   }

   protected void pointerPressed(int x, int y) {
      pointerX = pressX = x;
      pointerY = pressY = y;
      pointerDown = true;
      inputFrame = frames;
   }

   protected void pointerDragged(int x, int y) {
      pointerX = x;
      pointerY = y;
      inputFrame = frames;
   }

   protected void pointerReleased(int x, int y) {
      pointerX = x;
      pointerY = y;
      pointerDown = false;
      releaseCount++;
      inputFrame = frames;
   }

   /** True on the frame of a completed tap, and around a fresh key press (GameScreen finds the key edge). */
   static boolean isInputReady() {
      return released || frames - keyFrame <= 1;
   }

   /** The pointer (held down, or released this frame) lies in r = {x, y, w, h}. */
   static boolean isPointerIn(int[] r) {
      return isPointerInArea(r[0], r[1], r[2], r[3]);
   }

   static boolean isPointerInArea(int x, int y, int w, int h) {
      return (pointerDown || released) && pointerX >= x && pointerY >= y && pointerX < x + w && pointerY < y + h;
   }

   static boolean isPointerPressed() {
      return pointerDown;
   }

   /** The pointer is held and has moved more than dist pixels since it went down. */
   static boolean isPointerDragged(int dist) {
      return pointerDown && (Math.abs(pointerX - pressX) > dist || Math.abs(pointerY - pressY) > dist);
   }

   static boolean wasReleased() {
      return released;
   }

   /** Keys drive the menu cursor while the pointer is not held. */
   static boolean isPointerUp() {
      return !pointerDown;
   }

   /** Any key or pointer event this frame or the last. */
   static boolean hasInput() {
      return frames - inputFrame <= 1;
   }

   // --- drawing ---
   static void setClip(Graphics g, int x, int y, int w, int h, boolean b) {
      g.setClip(x, y, w, h);
   }

   static void setClip(Graphics g, int x, int y, int w, int h) {
      g.setClip(x, y, w, h);
   }

   static void restoreClip(Graphics g, int x, int y, int w, int h) {
      g.setClip(x, y, w, h);
   }

   /** Fills in the current Graphics colour. */
   static void fillRect(Graphics g, int x, int y, int w, int h, boolean b) {
      g.fillRect(x, y, w, h);
   }

   private static int drawColor;
   private static int[] colorRow = new int[0];

   static void setDrawColor(int argb) {
      drawColor = argb;
   }

   /** Fills with the setDrawColor colour, blending by its alpha. */
   static void fillRect(Graphics g, int x, int y, int w, int h) {
      int a = drawColor >>> 24;
      if (a == 0xFF) {
         g.setColor(drawColor);
         g.fillRect(x, y, w, h);
         return;
      }
      if (a == 0 || w <= 0 || h <= 0) return;
      if (colorRow.length < w) colorRow = new int[w];
      if (colorRow[0] != drawColor)
         for (int i = 0; i < colorRow.length; i++) colorRow[i] = drawColor;
      for (int i = 0; i < h; i++) g.drawRGB(colorRow, 0, w, x, y + i, w, 1, true);
   }

   static void drawImage(Graphics g, RgbImage img, int x, int y) {
      g.drawImage(img.image, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /** Render-effect flags: 0x2000 while an effect is set up, 0x20 << kind for each kind switched on. */
   static int effectFlags;

   static void beginEffect() {
      effectFlags |= 0x2000;
   }

   static void setEffect(int kind, int value) {
      if (value != 0) effectFlags |= 0x20 << kind;
      else effectFlags &= ~(0x20 << kind);
   }

   static void endEffect() {
      effectFlags &= ~0xff7e0;
   }

   // --- numbers ---
   /** Random int in lo..hi inclusive. */
   static int randomBetween(int lo, int hi) {
      return lo + Math.abs(random.nextInt()) % (hi - lo + 1);
   }

   /** atan2(dx, dy): the angle from "up" toward +x, 0..angleScale-1. */
   static int angleOf(int dx, int dy) {
      int ax = Math.abs(dx), ay = Math.abs(dy);
      if (ax == 0 && ay == 0) return 0;
      double t = ax <= ay ? (double) ax / ay : (double) ay / ax;
      // atan(t) on 0..1 within 0.004 rad
      int a = (int) (t * (Math.PI / 4 + 0.273 * (1 - t)) * angleScale / (2 * Math.PI) + 0.5);
      if (ax > ay) a = quarterAngle - a;
      if (dy < 0) a = 2 * quarterAngle - a;
      if (dx < 0) a = angleScale - a;
      return a & (angleScale - 1);
   }

   /** sin(a) * 1024. */
   static int sinOf(int a) {
      return (int) Math.floor(Math.sin(a * 2 * Math.PI / angleScale) * 1024 + 0.5);
   }

   // --- resource packs: u16 count, then count x (u32 length, bytes), little-endian ---
   static String currentPath;
   private static byte[][] pack;

   private static byte[][] openPack(String path) throws IOException {
      InputStream in = GameCanvas.class.getResourceAsStream(path);
      if (in == null) throw new IOException("no pack " + path);
      try {
         DataInputStream d = new DataInputStream(in);
         byte[][] e = new byte[readLE(d, 2)][];
         for (int i = 0; i < e.length; i++) {
            e[i] = new byte[readLE(d, 4)];
            d.readFully(e[i]);
         }
         return e;
      } finally {
         in.close();
      }
   }

   private static int readLE(DataInputStream d, int n) throws IOException {
      int v = 0;
      for (int i = 0; i < n; i++) v |= d.readUnsignedByte() << (8 * i);
      return v;
   }

   /** Opens pack path as the current pack; currentPath keeps the very String given. */
   static void loadPack(String path) {
      try {
         pack = openPack(path);
      } catch (IOException e) {
         throw new RuntimeException(e.getMessage());
      }
      currentPath = path;
   }

   static void finishLoad() {
      pack = null;
      currentPath = null;
   }

   static byte[] readResource(int i) {
      return pack[i];
   }

   /** Entry i as little-endian shorts. */
   static Object readShorts(int i) {
      byte[] b = pack[i];
      short[] s = new short[b.length / 2];
      for (int k = 0; k < s.length; k++) s[k] = readShort(b, 2 * k);
      return s;
   }

   /** Opens path and reads its entries 0 and 1 (not used further). */
   static void readResourceIndex(String path) {
      loadPack(path);
      readResource(0);
      readResource(1);
      finishLoad();
   }

   /** Loads the text table from entry index of pack path: u16 count, count x (u16 length, bytes). */
   static void loadTexts(String path, int index) throws Exception {
      loadPack(path);
      byte[] d = readResource(index);
      finishLoad();
      texts = new String[readShort(d, 0) & 0xFFFF];
      for (int i = 0, p = 2; i < texts.length; i++) {
         int n = readShort(d, p) & 0xFFFF;
         texts[i] = new String(d, p + 2, n, textEncoding);
         p += 2 + n;
      }
   }

   /** Reads the sound table pack; no caller uses its entries. */
   static void readSoundTable(String path) throws Exception {
      openPack(path);
   }

   static short readShort(byte[] b, int off) {
      return (short) ((b[off] & 0xFF) | (b[off + 1] << 8));
   }

   static byte readByte(byte[] b, int off) {
      return b[off];
   }

   // --- texts ---
   static String textEncoding = "UTF-8";
   private static String[] texts = new String[0];

   static String getText(int id) {
      return id >= 0 && id < texts.length ? texts[id] : "";
   }

   static String replaceAll(String s, String find, String repl) {
      StringBuffer b = new StringBuffer();
      int p = 0, q;
      while ((q = s.indexOf(find, p)) >= 0) {
         b.append(s.substring(p, q)).append(repl);
         p = q + find.length();
      }
      return b.append(s.substring(p)).toString();
   }

   // --- save data: record 1 of a record store ---
   static byte[] loadRecord(String name) {
      try {
         RecordStore rs = RecordStore.openRecordStore(name, false);
         try {
            return rs.getRecord(1);
         } finally {
            rs.closeRecordStore();
         }
      } catch (Exception e) {
         return null;
      }
   }

   static void saveBytes(String name, byte[] data) throws Exception {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      try {
         if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
         else rs.setRecord(1, data, 0, data.length);
      } finally {
         rs.closeRecordStore();
      }
   }

   // --- media types: index <-> MIME string ---
   private static Vector mediaTypes = new Vector();

   /** Index of MIME type mime, added when add is set and it is new; -1 if unknown. */
   static int mediaTypeIndex(String mime, boolean add) {
      int i = mediaTypes.indexOf(mime);
      if (i < 0 && add) {
         mediaTypes.addElement(mime);
         i = mediaTypes.size() - 1;
      }
      return i;
   }

   static String getMediaType(int i) {
      return (String) mediaTypes.elementAt(i);
   }
}
