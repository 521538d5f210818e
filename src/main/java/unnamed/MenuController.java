package unnamed;

/**
 * The main menu's way into the community client and the operator's order:
 * state is -1 until the game is activated; url is the more-games address.
 */
public final class MenuController {
	public static int state = -1;
	public static String url;
	private static int page = -1;

	/** 0 the community portal, 10 the activation page, -1 closed */
	public static void setPage(int newPage) {
		page = newPage;
	}

	public static void openUrl(String address, boolean exit) {
		GameMidlet.openUrl(address);
	}

	public static void openGame() {
	}

	public static void openGameList() {
	}

	/** the operator's order has answered */
	public static void finishUpload() {
	}
}
