/*
 * Builds a screen off the frame loop. The constructor stores the page code and starts the thread.
 * run marks the app busy, constructs the screen for that code, places it in GameApp.screens[0] and
 * ends the busy state.
 */
package app.game;

/** Builds the screen of a page in the background, as its constructor fetches from the server, and shows it. */
final class ScreenLoader extends Thread {
	private GameApp app;
	private byte page;

	ScreenLoader(GameApp app, byte page) {
		this.app = app;
		this.page = page;
		// Starting here means creating the loader is enough to run it; both fields are set first
		// so run sees them.
		start();
	}

	public final void run() {
		GameApp.beginBusy();
		Widget screen;
		switch (page) {
			case 1:
				screen = new RankingPage();
				break;
			case 2:
				screen = new AchievementScreen();
				break;
			case 3:
				screen = new ChallengeScreen();
				break;
			case 5:
				screen = new FriendScreen();
				break;
			case 6:
				screen = new MessageScreen();
				break;
			case 7:
				// The login page is reused when the app already holds one, instead of building a
				// new MainView.
				screen = app.loginPage != null ? app.loginPage : new MainView();
				break;
			case 8:
				screen = new AccountSettingScreen();
				break;
			case 10:
				screen = new SharingScreen();
				break;
			case 11:
				screen = new RankPage();
				break;
			case 12:
				screen = new RankScreen();
				break;
			case 32:
				screen = new NewChallengeScreen();
				break;
			case 53:
				screen = new SearchResultScreen();
				break;
			case 111:
				screen = new PlayerPage();
				break;
			// Any code not listed, including 0, gets a BattleStatusScreen.
			default:
				screen = new BattleStatusScreen();
		}
		// The screen is stored only after its constructor has returned.
		GameApp.screens[0] = screen;
		GameApp.endBusy();
	}
}
