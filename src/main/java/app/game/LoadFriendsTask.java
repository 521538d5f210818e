package app.game;

/** Loads the page of friends of a FriendScreen in the background, and shows it. */
final class LoadFriendsTask extends Thread {
	private FriendScreen screen;

	LoadFriendsTask(FriendScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		FriendScreen.reloadFriends(screen);
		screen.children.removeElement(screen.friendMenu);
		screen.children.removeElement(screen.requestMenu);
		screen.buildFriendMenu();
		screen.addItem(screen.friendMenu);
		if (screen.requestMenu != null) {
			screen.requestMenu.active = false;
		}
		screen.friendMenu.active = true;
		screen.friendMenu.selectFirst();
		GameApp.endBusy();
	}
}
