/*
 * Background login: it retries login if no user is set, and only once a user exists builds a
 * MainView into loginPage; otherwise it ends the busy state.
 */
package app.game;

final class LoaderThread extends Thread {

	LoaderThread(GameApp game) {

		this.game = game;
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
