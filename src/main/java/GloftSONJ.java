/*
 * MIDlet lifecycle entry point that starts and resumes the game screen, pauses it, and signals
 * exit through static GameCanvas state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSONJ extends MIDlet {
   private static GameScreen game = null;
   public static GloftSONJ instance = null;

   public GloftSONJ () { instance = this; }

   public void startApp () {
      // Builds and initializes only on the first start; later starts just resume the same screen.
      if (game == null) {
         game = new GameScreen (this, Display.getDisplay(this));
         game.init();
      }
      game.resumeGame();
   }

   public void pauseApp () { GameCanvas.pauseGame(); }

   public void destroyApp (boolean unconditional) {
      if (game != null) GameCanvas.exitCode = -1;
   }
}
