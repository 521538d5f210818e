package app.game;

/** Loads the page of friends' activity of a DynamicPage in the background, and shows it. */
final class FriendLoader extends Thread {
	private DynamicPage screen;

	FriendLoader(DynamicPage screen) {
		this.screen = screen;
	}

	public final void run() {
		DynamicPage.fetchFriends(screen);
		screen.children.removeElement(screen.dynamicList);
		screen.children.removeElement(screen.friendList);
		DynamicPage.rebuildFriends(screen);
		screen.addItem(screen.friendList);
		if (screen.dynamicList != null) {
			screen.dynamicList.active = false;
		}
		screen.friendList.active = true;
		screen.friendList.selectFirst();
		GameApp.endBusy();
	}
}
