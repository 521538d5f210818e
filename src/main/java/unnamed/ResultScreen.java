package unnamed;

import app.game.GameApp;

/** The result the game hands to the community after a level-up: the score on the board of the kind. */
public final class ResultScreen implements Runnable {
	public static int score;
	private final int kind;
	private final int value;

	private ResultScreen(int kind, int value) {
		this.kind = kind;
		this.value = value;
	}

	/** uploads the score on a thread of its own, so the city never waits on the network; only when
	 * the JAD carries the community client's key, as for the menu's community entries */
	public static void upload(int kind) {
		if (NetworkClient.pendingCount > 0) {
			new Thread(new ResultScreen(kind, score)).start();
		}
	}

	public void run() {
		MenuController.handKeys();
		if (GameApp.currentUser == null) {
			GameApp.loginWithRetry();
		}
		GameApp.uploadScore(this.value, String.valueOf(this.kind));
	}
}
