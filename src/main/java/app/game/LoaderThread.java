package app.game;

final class LoaderThread extends Thread {

	LoaderThread(AppState m3g) {

		this.game = m3g;
	}

	public final void run() {
		if (AppState.currentUser == null) {
			AppState.loginWithRetry();
		}
		if (AppState.currentUser == null) {
			AppState.endBusy();
			return;
		}
		game.offline = new XmlReader();
	}

	private AppState game;
}
