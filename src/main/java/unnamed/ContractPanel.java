package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The rent-contract panel of a house (CityScreen state 53 loads it, 28 shows
 * it): the player picks a contract rank; each rank has its price, duration
 * and rewards, worked out from the house's contract base, XP and bonus.
 */
public final class ContractPanel {
	private static final int RANKS = 4;
	/**
	 * Each of the four rank tables is indexed by rank 0 to 3, so each must hold exactly RANKS
	 * entries.
	 */
	private static final int[] PRICE_FACTOR = { 1, 3, 8, 20 };
	private static final int[] DURATION_MS = { 60000, 300000, 1800000, 7200000 };
	/**
	 * Icons are loaded and released by these ids, slot for slot, so a slot's id must not change
	 * between advance and unload.
	 */
	private static final int[] RANK_ICONS = { 65608, 65609, 65617, 65624 };
	// rank names are texts 290 to 293
	private static final int RANK_TEXT = 290;

	private static Image2[] icons;
	private static int loaded;
	private static int selected;
	private static int[][] values;

	/** the number of load steps */
	public static void init() {
		// Loaded icons and computed values are kept here; only unload and clear free them.
		loaded = 0;
		selected = 0;
	}

	public static boolean isReady() {
		return loaded == RANKS;
	}

	/** loads the next rank's icon; countOnly only counts the steps */
	public static int advance(boolean countOnly) {
		if (countOnly) {
			return RANKS;
		}
		if (icons == null) {
			icons = new Image2[RANKS];
		}
		// Calls after the last icon load nothing and keep returning RANKS, so a loader can poll
		// until isReady.
		if (loaded < RANKS) {
			icons[loaded] = FontRenderer.loadImage(RANK_ICONS[loaded], false);
			loaded++;
		}
		return loaded;
	}

	public static int getProgress() {
		return loaded;
	}

	public static int getTotal() {
		return RANKS;
	}

	public static void unload() {
		if (icons != null) {
			for (int i = 0; i < RANKS; i++) {
				if (icons[i] != null) {
					// Only slots that were loaded are released, so a load cut short releases just
					// what it took.
					FontRenderer.releaseImage(RANK_ICONS[i]);
				}
			}
		}
		icons = null;
		loaded = 0;
	}

	public static void clear() {
		unload();
		selected = 0;
		values = null;
	}

	/** works out each rank's price, duration, money and XP for the house */
	public static void refreshValues(GameUnit unit) {
		values = new int[RANKS][];
		for (int rank = 0; rank < RANKS; rank++) {
			// Each row is price, duration in seconds, money, XP; paint reads them by these
			// positions. With a base of 50, rank 2 gives a price of 400 and 1800 s.
			values[rank] = new int[] { computeTime(rank, unit.getOwner()), getDurationMs(rank) / 1000,
					reward(rank, unit), xp(rank, unit) };
		}
	}

	public static int getSelected() {
		return selected;
	}

	/** the price of a contract of this rank on a house of this contract base */
	public static int computeTime(int rank, int ownerBase) {
		return ownerBase * PRICE_FACTOR[rank];
	}

	public static int getDurationMs(int rank) {
		return DURATION_MS[rank];
	}

	/** the duration of the unit's contract */
	public static int getDuration(GameUnit unit) {
		// The unit's team is used as its contract rank, so it must lie in 0 to 3.
		return getDurationMs(unit.getTeam());
	}

	private static int reward(int rank, GameUnit unit) {
		int rent = 2 * computeTime(rank, unit.getOwner());
		// A bonus of 10000 doubles the rent. With a base of 50 and rank 1, the price is 150, the
		// rent 300, and a bonus of 2500 adds 75 for 375. The division truncates.
		return rent + rent * unit.getBonusPercent() / 10000;
	}

	private static int xp(int rank, GameUnit unit) {
		return unit.getXp() * (rank + 1);
	}

	/** the money the unit's contract pays at its end */
	public static int getRewardAmount(GameUnit unit) {
		return reward(unit.getTeam(), unit);
	}

	/** the XP the unit's contract gives */
	public static int getSlotCount(GameUnit unit) {
		return xp(unit.getTeam(), unit);
	}

	/** the tenants the unit's contract brings: one more each rank */
	public static int getLevelCount(GameUnit unit) {
		return unit.getTeam() + 1;
	}

	public static String getRankText(int rank) {
		return TextAccess.getText(RANK_TEXT + rank);
	}

	public static int getRankIcon(int rank) {
		return RANK_ICONS[rank];
	}

	public static void update(int time) {
		for (int i = 0; icons != null && i < RANKS; i++) {
			if (icons[i] != null) {
				icons[i].update(time);
			}
		}
	}

	/** 2 and 8 choose the rank */
	public static void handleKey(int command, int type, int key) {
		// Only types 0 and 2 move the selection; other types are ignored.
		if (type != 0 && type != 2) {
			return;
		}
		if (key == 50) {
			// Adding RANKS - 1 before the modulo keeps the result non-negative, so from rank 0 the
			// selection wraps to 3.
			selected = (selected + RANKS - 1) % RANKS;
		} else if (key == 56) {
			selected = (selected + 1) % RANKS;
		}
	}

	public static void paint(Renderer canvas) {
		Graphics g = canvas.getGraphics();
		FontRenderer title = DCmDollars.getTitleFont();
		FontRenderer text = DCmDollars.getTextFont();
		int w = Screen.getWidth();
		int rowH = Math.max(text.lineHeight() * 2, 24) + 4;
		int y = title.lineHeight() + 12;
		title.drawString(g, TextAccess.getText(279), w / 2, 4, Graphics.TOP | Graphics.HCENTER);
		// Until refreshValues has run, only the title is drawn.
		for (int rank = 0; rank < RANKS && values != null; rank++) {
			g.setColor(rank == selected ? 0xF0D060 : 0xD0E0F0);
			g.fillRect(4, y, w - 8, rowH - 4);
			if (icons != null && icons[rank] != null) {
				icons[rank].draw(g, 20, y + rowH / 2 - 2);
			}
			int[] v = values[rank];
			// The seconds are shown as whole minutes: 60000 ms gives 60 s, shown as 1.
			text.drawString(g, getRankText(rank) + "  -" + v[0] + "  " + v[1] / 60 + TextAccess.getText(271),
					40, y + 2, Graphics.TOP | Graphics.LEFT);
			text.drawString(g, "+" + v[2] + "  +" + v[3] + TextAccess.getText(277), 40, y + 2 + text.lineHeight(),
					Graphics.TOP | Graphics.LEFT);
			y += rowH;
		}
	}
}
