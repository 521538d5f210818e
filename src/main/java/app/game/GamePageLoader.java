package app.game;

/** Loads the page of a player's games of a PlayerPage in the background, and shows it. */
final class GamePageLoader extends Thread {
	private PlayerPage screen;

	GamePageLoader(PlayerPage screen) {
		this.screen = screen;
	}

	/**
	 * Runs off the UI thread. Only the game menu is added back and activated before endBusy.
	 */
	public final void run() {
		PlayerPage.loadGames(screen);
		screen.children.removeElement(screen.friendMenu);
		screen.children.removeElement(screen.gameMenu);
		screen.buildGameMenu();
		screen.addItem(screen.gameMenu);
		if (screen.friendMenu != null) {
			screen.friendMenu.active = false;
		}
		screen.gameMenu.active = true;
		screen.gameMenu.selectFirst();
		GameApp.endBusy();
	}
}
