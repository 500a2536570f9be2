final class PlatformLinkJob implements Runnable {


	public final void run() {
		String url = GameScreen.label;
		if (GameBase.midlet.platformRequest(url)) {
			GameBase.pendingLink = -1;
		}
	}
}
