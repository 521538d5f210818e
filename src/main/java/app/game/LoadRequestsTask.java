package app.game;

/** Loads the page of friend requests of a FriendScreen in the background, and shows it. */
final class LoadRequestsTask extends Thread {
	private FriendScreen screen;

	LoadRequestsTask(FriendScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		FriendScreen.loadRequestPage(screen);
		screen.children.removeElement(screen.friendMenu);
		screen.children.removeElement(screen.requestMenu);
		screen.buildRequestMenu();
		screen.addItem(screen.requestMenu);
		if (screen.friendMenu != null) {
			screen.friendMenu.active = false;
		}
		screen.requestMenu.active = true;
		screen.requestMenu.selectFirst();
		GameApp.endBusy();
	}
}
