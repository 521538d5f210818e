/*
 * background start-up: logs in if no user is set, then loads modules and builds the main page; if
 * login still fails it only ends the busy state.
 */
package app.game;

final class MainPageLoader extends Thread {
	private GameApp owner;

	MainPageLoader(GameApp owner) {
		this.owner = owner;
	}

	public final void run() {
		if (GameApp.currentUser == null) {
			GameApp.loginWithRetry();
		}

		if (GameApp.currentUser != null) {
			GameApp.loadModules();
			UiUtil.log("before new CM_Base_Main_Page");
			owner.mainPage = new DynamicPage();
			UiUtil.log("after new CM_Base_Main_Page");
		} else {
			GameApp.endBusy();
		}
	}
}
