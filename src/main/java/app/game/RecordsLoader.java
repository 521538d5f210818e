package app.game;

/** Loads the page of challenge results of a ChallengeScreen in the background, and shows it. */
final class RecordsLoader extends Thread {
	private ChallengeScreen screen;

	RecordsLoader(ChallengeScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		ChallengeScreen.reloadRecords(screen);
		// Both menus come out before the rebuilt record menu goes back in, so it is never listed
		// twice.
		screen.children.removeElement(screen.challengeMenu);
		screen.children.removeElement(screen.recordMenu);
		screen.buildRecordMenu();
		screen.addItem(screen.recordMenu);
		// The challenge menu may not exist yet. Only the record menu ends up active and focused.
		if (screen.challengeMenu != null) {
			screen.challengeMenu.active = false;
		}
		screen.recordMenu.active = true;
		screen.recordMenu.selectFirst();
		GameApp.endBusy();
	}
}
