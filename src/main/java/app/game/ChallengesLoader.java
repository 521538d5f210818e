package app.game;

/** Loads the page of challenges of a ChallengeScreen in the background, and shows it. */
final class ChallengesLoader extends Thread {
	private ChallengeScreen screen;

	ChallengesLoader(ChallengeScreen screen) {
		this.screen = screen;
	}

	/**
	 * Runs off the UI thread. Both menus are removed before the rebuild, so children never holds
	 * two copies. endBusy comes only after the new menu is active.
	 */
	public final void run() {
		ChallengeScreen.reloadChallenges(screen);
		screen.children.removeElement(screen.challengeMenu);
		screen.children.removeElement(screen.recordMenu);
		screen.buildChallengeMenu();
		screen.addItem(screen.challengeMenu);
		if (screen.recordMenu != null) {
			screen.recordMenu.active = false;
		}
		screen.challengeMenu.active = true;
		screen.challengeMenu.selectFirst();
		GameApp.endBusy();
	}
}
