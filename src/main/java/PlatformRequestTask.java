final class PlatformRequestTask implements Runnable {
   public void run () {
      // platformRequest returns true when the MIDlet must exit before the request is handled
      if (GameEngine.midlet.platformRequest(GameScreen.label)) {
         GameEngine.exitCode = -1;
      }
   }
}
