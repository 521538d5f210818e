package unnamed;

import java.io.EOFException;

/**
 * The player's economy and level: money, XP, the level it gives, and the
 * cursor unit the camera follows. Reaching a level sends event 1002 (level
 * up) through the cursor unit's world.
 */
public final class Rules {
	private static final int START_MONEY = 10000;

	/**
	 * The cursor unit. init must run before save or addXp, because both dereference it.
	 */
	private static GameUnit player;
	private static int money;
	private static int xp;
	private static int level;
	private static int tileX, tileY;
	private static boolean completed;

	/** creates the cursor unit and starts a new player */
	public static void init() {
		player = GameUnit.obtain((byte)0);
		reset();
	}

	public static void reset() {
		money = START_MONEY;
		xp = 0;
		level = 1;
		tileX = 45;
		tileY = 31;
		completed = false;
	}

	public static DataStream save(DataStream stream) {
		stream.writeInt(money);
		stream.writeInt(xp);
		stream.writeInt(level);
		// This saves the cursor's current tile, not tileX/tileY. Positions are pixels and >> 4
		// divides by the 16-pixel tile, e.g. 728 → 45. The cast comes first because the shift
		// needs an int.
		stream.writeInt((int)player.getPosX() >> 4);
		stream.writeInt((int)player.getPosY() >> 4);
		stream.writeBoolean(completed);
		return stream;
	}

	public static DataStream load(DataStream stream) throws EOFException {
		// A short stream shows up here as ArrayIndexOutOfBoundsException and is reported as
		// EOFException. Fields read before that point keep their new values.
		try {
			money = stream.readInt();
			xp = stream.readInt();
			level = stream.readInt();
			tileX = stream.readInt();
			tileY = stream.readInt();
			completed = stream.readBoolean();
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new EOFException();
		}
		return stream;
	}

	/** the cursor unit */
	public static GameUnit getPlayer() {
		return player;
	}

	/** the cursor's tile, as saved */
	public static int getTileX() {
		return tileX;
	}

	public static int getTileY() {
		return tileY;
	}

	/** adds money; a negative amount takes it */
	public static void addMoney(int amount) {
		// There is no floor: unlike trySpend, a negative amount can take the money below zero.
		money += amount;
		showOnHud();
	}

	/** the city's HUD shows the money, the XP and the level */
	private static void showOnHud() {
		if (CityScreen.isLoaded()) {
			HudLayout.refreshStats();
		}
	}

	public static int getMoney() {
		return money;
	}

	public static boolean canAfford(int cost) {
		return money >= cost;
	}

	/** pays the cost if the money is there */
	public static boolean trySpend(int cost) {
		if (!canAfford(cost)) {
			return false;
		}
		money -= cost;
		showOnHud();
		return true;
	}

	/** the XP at which a level starts */
	private static int levelXp(int level) {
		// Level 1 starts at 0 XP, level 2 at 100, level 3 at 300 and level 5 at 1000.
		return 50 * level * (level - 1);
	}

	public static void addXp(int amount) {
		xp += amount;
		// A loop, so one large gain can cross several levels and send one 1002 event for each. No
		// event is sent while the unit is in no world.
		while (xp >= levelXp(level + 1)) {
			level++;
			if (player.getWorld() != null) {
				player.getWorld().addToHandler(1002, player);
			}
		}
		showOnHud();
	}

	public static int getLevel() {
		return level;
	}

	public static int getXp() {
		return xp;
	}

	/** the XP at which the current level started */
	public static int getLevelXp() {
		return levelXp(level);
	}

	public static int getNextLevelXp() {
		return levelXp(level + 1);
	}

	/** the summary shown on the city's statistics screen */
	public static String getText() {
		return HudLayout.replacePlaceholderInt(TextAccess.getText(266), level);
	}

	/** whether the first-expiry hint has been shown */
	public static boolean isCompleted() {
		return completed;
	}

	public static void setCompleted(boolean value) {
		completed = value;
	}
}
