package app.game;

/** Loads the page of a player's games of a TaPage in the background, and shows it. */
final class GamePageLoader extends Thread {
	private TaPage screen;

	GamePageLoader(TaPage screen) {
		this.screen = screen;
	}

	public final void run() {
		TaPage.loadGames(screen);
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
