package app.game;

/** Loads the page of a player's friends' activity of a TaPage in the background, and shows it. */
final class FriendPageLoader extends Thread {
	private TaPage screen;

	FriendPageLoader(TaPage screen) {
		this.screen = screen;
	}

	public final void run() {
		TaPage.reloadFriends(screen);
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
