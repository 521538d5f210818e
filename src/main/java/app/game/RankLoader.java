package app.game;

/** Loads the page of a leaderboard of a RankPage in the background, and shows it. */
final class RankLoader extends Thread {
	private RankPage screen;

	RankLoader(RankPage screen) {
		this.screen = screen;
	}

	public final void run() {
		RankPage.fetchPage(screen);
		screen.children.removeElement(screen.menu);
		RankPage.rebuildPage(screen);
		screen.addItem(screen.menu);
		screen.menu.active = true;
		screen.menu.selectFirst();
		GameApp.endBusy();
	}
}
