final class PlatformRequestTask implements Runnable {
   public void run () {
      // platformRequest returns true when the MIDlet must exit before the request is handled
      try {
         if (GameCanvas.midlet.platformRequest(GameScreen.supportUrl)) {
            GameCanvas.exitCode = -1;
         }
      } catch (Exception e) {
      }
   }
}
