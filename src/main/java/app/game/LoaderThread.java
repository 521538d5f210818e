package app.game;

final class LoaderThread extends Thread {

	LoaderThread(GameApp m3g) {

		this.game = m3g;
	}

	public final void run() {
		if (GameApp.currentUser == null) {
			GameApp.loginWithRetry();
		}
		if (GameApp.currentUser == null) {
			GameApp.endBusy();
			return;
		}
		game.loginPage = new MainView();
	}

	private GameApp game;
}
