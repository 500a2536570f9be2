/**
 * Asks the platform to open GameScreen.supportUrl, setting GameCanvas.exitCode to -1 when
 * platformRequest returns true; failures are ignored.
 */
final class PlatformLinkJob implements Runnable {


	public final void run() {
		String url = GameScreen.supportUrl;
		try {
			if (GameCanvas.midlet.platformRequest(url)) {
				GameCanvas.exitCode = -1;
			}
		} catch (Exception e) {
		}
	}
}
