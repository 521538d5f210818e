package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

import app.game.GameApp;

/**
 * The main menu's way into the community client and the operator's order:
 * the portal's settings come from the JAD (CM-AppId, CM-Key, CM-EncodeKey,
 * CM-Level, CM-Count, CM-MoreGames); state is -1 until the game is activated.
 */
public final class MenuController {
	public static int state = -1;
	/** the more-games address */
	public static String url;
	private static int appId;
	private static String key, encodeKey;
	private static ActivationChecker checker;

	/** reads the portal's settings of the JAD */
	static void init() {
		GameMidlet midlet = GameMidlet.getInstance();
		appId = number(midlet.getAppProperty("CM-AppId"));
		key = midlet.getAppProperty("CM-Key");
		encodeKey = midlet.getAppProperty("CM-EncodeKey");
		url = midlet.getAppProperty("CM-MoreGames");
		PlayerData.level = number(midlet.getAppProperty("CM-Level"));
		PlayerData.count = number(midlet.getAppProperty("CM-Count"));
		NetworkClient.pendingCount = key == null ? 0 : 1;
	}

	private static int number(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** 0 the community portal, 10 the activation (the operator's order), -1 closed */
	public static void setPage(int page) {
		if (page == 0) {
			openGame();
		} else if (page == 10 && checker == null) {
			checker = new ActivationChecker();
			new Thread(checker).start();
		}
	}

	public static void openUrl(String address, boolean exit) {
		if (address != null) {
			GameMidlet.openUrl(address);
		}
	}

	/** the community client, full screen; its 返回游戏 hands the display back */
	public static void openGame() {
		handKeys();
		GameApp.startGame(GameMidlet.getInstance(), null);
	}

	/** the recommended games */
	public static void openGameList() {
		handKeys();
		GameApp.startOffline(GameMidlet.getInstance());
	}

	static void handKeys() {
		GameApp.setAppKeys(appId, key, encodeKey);
		GameApp.setSoftKeys(-6, -7);
	}

	/** the operator's order has answered: its message is shown over the game */
	public static void finishUpload() {
		state = ActivationChecker.activated ? 1 : -1;
		Alert alert = new Alert(TextAccess.getText(22), checker.getResultMessage(), null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(GameMidlet.getInstance()).setCurrent(alert, Game.getCanvas());
		checker = null;
	}
}
