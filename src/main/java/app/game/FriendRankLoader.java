package app.game;

/** Loads the page of the friends ranking of a RankScreen in the background, and shows it. */
final class FriendRankLoader extends Thread {
	private RankScreen screen;

	FriendRankLoader(RankScreen screen) {
		this.screen = screen;
	}

	/**
	 * Runs off the UI thread. Both widgets are removed, and only the friend widget is added back
	 * and activated before endBusy.
	 */
	public final void run() {
		RankScreen.loadFriendData(screen);
		screen.children.removeElement(screen.friendWidget);
		screen.children.removeElement(screen.rankWidget);
		RankScreen.rebuildFriendPage(screen);
		screen.addItem(screen.friendWidget);
		if (screen.rankWidget != null) {
			screen.rankWidget.active = false;
		}
		screen.friendWidget.active = true;
		screen.friendWidget.selectFirst();
		GameApp.endBusy();
	}
}
