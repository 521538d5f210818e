package app.game;

/** Loads the page of a player's friends' activity of a PlayerPage in the background, and shows it. */
final class FriendPageLoader extends Thread {
	private PlayerPage screen;

	FriendPageLoader(PlayerPage screen) {
		this.screen = screen;
	}

	/**
	 * Runs off the UI thread. Both menus leave children but only the friend menu comes back, so
	 * the game menu is hidden.
	 */
	public final void run() {
		PlayerPage.reloadFriends(screen);
		screen.children.removeElement(screen.friendMenu);
		screen.children.removeElement(screen.gameMenu);
		screen.buildFriendMenu();
		screen.addItem(screen.friendMenu);
		if (screen.gameMenu != null) {
			screen.gameMenu.active = false;
		}
		screen.friendMenu.active = true;
		screen.friendMenu.selectFirst();
		GameApp.endBusy();
	}
}
