package unnamed;

/**
 * The city's tables: the 39 items (houses 0-16, commerce 17-26, decorations
 * 27-33, wonders 34-36, the HQ 37 and the camera unit 38), the map with its
 * roads and 24 land expansions, the pre-placed buildings and the 35 buffs
 * (kinds 107-141). Each table is handed out by its load call and taken back
 * by its release call, as the loaders walk through them.
 */
public final class TileData {
	/** the first map column of the tables' x values (Board.B) */
	public static final int columnOffset = 0;
	public static final int offsetX = columnOffset, originX = columnOffset;
	public static final int mapWidth = 72, mapHeight = 60;
	public static final int columns = mapWidth, rows = mapHeight;

	// ---- items ----
	public static byte[] itemIds;
	public static byte[][] itemTiles;
	public static int[] xpValues, requiredLevels, prices, durations, speeds, owners, extras, baseValues, counts,
			spriteFrames, iconFrames, layers;
	public static int[] itemSpriteIds;

	// footprint, XP, required level, price, build time (s), finish-now speed (%), contract base,
	// influence range, value (commerce income, decoration or wonder bonus in 1/100 %), cycle (s)
	private static final int[][] ITEMS = {
		// houses
		{ 1, 2, 10, 1, 2000, 30, 100, 50 }, { 1, 2, 12, 1, 2500, 40, 100, 60 }, { 2, 1, 15, 2, 3000, 60, 100, 70 },
		{ 2, 2, 20, 2, 4000, 90, 100, 90 }, { 2, 2, 25, 3, 5000, 120, 100, 110 }, { 2, 2, 30, 3, 6500, 180, 100, 130 },
		{ 2, 3, 35, 4, 8000, 240, 100, 150 }, { 3, 2, 40, 4, 10000, 300, 100, 180 }, { 3, 3, 50, 5, 13000, 420, 100, 220 },
		{ 3, 3, 60, 6, 16000, 600, 100, 260 }, { 3, 3, 70, 7, 20000, 900, 100, 300 }, { 3, 4, 80, 8, 25000, 1200, 100, 350 },
		{ 4, 3, 90, 9, 30000, 1800, 100, 400 }, { 4, 4, 100, 10, 40000, 2400, 100, 500 }, { 4, 4, 120, 12, 50000, 3600, 100, 600 },
		{ 4, 4, 150, 14, 70000, 5400, 100, 800 }, { 4, 4, 200, 16, 100000, 7200, 100, 1000 },
		// commerce
		{ 2, 2, 20, 2, 5000, 120, 100, 2, 10, 60 }, { 2, 2, 25, 3, 7000, 180, 100, 2, 15, 90 }, { 2, 2, 30, 4, 9000, 240, 100, 3, 20, 120 },
		{ 2, 3, 35, 5, 12000, 300, 100, 3, 25, 180 }, { 3, 2, 40, 6, 15000, 420, 100, 3, 30, 240 }, { 3, 3, 50, 8, 20000, 600, 100, 4, 40, 300 },
		{ 3, 3, 60, 10, 26000, 900, 100, 4, 50, 420 }, { 3, 3, 70, 12, 33000, 1200, 100, 5, 60, 600 }, { 4, 3, 85, 14, 42000, 1800, 100, 5, 80, 900 },
		{ 4, 4, 100, 16, 55000, 2400, 100, 6, 100, 1200 },
		// decorations
		{ 1, 1, 5, 1, 500, 10, 100, 1, 500 }, { 1, 1, 8, 2, 800, 20, 100, 1, 700 }, { 1, 1, 10, 3, 1200, 30, 100, 2, 800 },
		{ 2, 1, 15, 4, 2000, 60, 100, 2, 1000 }, { 2, 2, 20, 6, 3500, 120, 100, 2, 1200 }, { 2, 2, 30, 8, 5000, 240, 100, 3, 1500 },
		{ 2, 2, 40, 10, 8000, 360, 100, 3, 2000 },
		// wonders
		{ 3, 3, 100, 5, 50000, 1800, 100, 0, 500 }, { 4, 4, 200, 10, 150000, 3600, 100, 0, 1000 }, { 4, 4, 400, 15, 400000, 7200, 100, 0, 2000 },
		// the HQ and the camera unit
		{ 4, 2, 0, 1, 0, 0, 100 }, { 1, 1, 0, 1, 0, 0, 100 } };

	/** the items' sprites, their icons and their shop pictures: one placeholder id each */
	private static final int ITEM_SPRITES = 0x10300, ITEM_ICONS = 0x10330;
	// the items' names are texts 300 to 338
	private static final int ITEM_NAMES = 300;

	public static void loadItems() {
		itemIds = new byte[ITEMS.length];
		for (int i = 0; i < itemIds.length; i++) {
			itemIds[i] = (byte)i;
		}
	}

	public static void releaseItems() {
		itemIds = null;
	}

	// the column c of every item; owners only for houses, extras to counts only as far as the rows go
	private static int[] column(int c, int first, int last) {
		// values has last + 1 entries, and an index past a row's end reads 0. Rows differ in
		// length: houses 8, commerce 10, decorations and wonders 9, the HQ and camera unit 7.
		// Column 8 of house 0 is 0, while for commerce 17 it is 10.
		int[] values = new int[last + 1];
		for (int i = first; i <= last; i++) {
			values[i] = c < ITEMS[i].length ? ITEMS[i][c] : 0;
		}
		return values;
	}

	public static void enterStage1() {
		itemTiles = new byte[ITEMS.length][];
		for (int i = 0; i < ITEMS.length; i++) {
			itemTiles[i] = new byte[] { (byte)ITEMS[i][0], (byte)ITEMS[i][1] };
		}
	}

	public static void leaveStage1() {
		itemTiles = null;
	}

	public static void enterStage2() {
		// Columns 2 to 6 exist in every row, so all 39 items get XP, level, price, build time and
		// speed.
		xpValues = column(2, 0, 38);
	}

	public static void leaveStage2() {
		xpValues = null;
	}

	public static void enterStage3() {
		requiredLevels = column(3, 0, 38);
	}

	public static void leaveStage3() {
		requiredLevels = null;
	}

	public static void enterStage4() {
		prices = column(4, 0, 38);
	}

	public static void leaveStage4() {
		prices = null;
	}

	public static void enterStage5() {
		durations = column(5, 0, 38);
	}

	public static void leaveStage5() {
		durations = null;
	}

	public static void enterStage6() {
		speeds = column(6, 0, 38);
	}

	public static void leaveStage6() {
		speeds = null;
	}

	public static void enterStage7() {
		// Column 7 of houses 0-16 is their contract base, e.g. 50 for house 0.
		owners = column(7, 0, 16);
	}

	public static void leaveStage7() {
		owners = null;
	}

	public static void enterStage8() {
		// For items 17-36 the same column 7 is the influence range. The houses' entries are zeroed
		// so houses have no range; wonders already have 0.
		extras = column(7, 0, 36);
		for (int i = 0; i <= 16; i++) {
			extras[i] = 0;
		}
	}

	public static void leaveStage8() {
		extras = null;
	}

	public static void enterStage9() {
		// Holds values for items 17-36; houses read 0. Commerce 17 makes 10, and decoration 27's
		// 500 is 5 % in units of 1/100 %.
		baseValues = column(8, 0, 36);
	}

	public static void leaveStage9() {
		baseValues = null;
	}

	public static void enterStage10() {
		// Only commerce rows have a cycle, e.g. 60 s for item 17, so the array ends at 26.
		counts = column(9, 0, 26);
	}

	public static void leaveStage10() {
		counts = null;
	}

	public static void enterStage11() {
		spriteFrames = new int[ITEMS.length];
		iconFrames = new int[ITEMS.length];
		for (int i = 0; i < ITEMS.length; i++) {
			// Ids run consecutively from each base: sprites 0x10300-0x10326 and icons
			// 0x10330-0x10356, both below the buff sprites at 0x10360.
			spriteFrames[i] = ITEM_SPRITES + i;
			iconFrames[i] = ITEM_ICONS + i;
		}
	}

	public static void leaveStage11() {
		spriteFrames = null;
		iconFrames = null;
	}

	public static void enterStage12() {
		layers = new int[ITEMS.length];
		for (int i = 0; i < ITEMS.length; i++) {
			// Holds text ids 300 to 338, the items' names, in item order.
			layers[i] = ITEM_NAMES + i;
		}
	}

	public static void leaveStage12() {
		layers = null;
	}

	/** the shop's pictures, while the shop builds itself */
	public static void loadItemSprites() {
		itemSpriteIds = new int[ITEMS.length];
		for (int i = 0; i < ITEMS.length; i++) {
			// These are the same ids as iconFrames.
			itemSpriteIds[i] = ITEM_ICONS + i;
		}
	}

	public static void releaseItemSprites() {
		itemSpriteIds = null;
	}

	// ---- the land: the owned land is x 36-51, y 24-39; the 24 areas of 8x8 around it, x 12-67 and
	// y 16-47, are for sale ----
	public static byte[][] areaTable, selectionRects;
	public static byte[][] spawnPoints;
	public static int[][] tileGrid;
	private static byte[][] cellValues;

	static {
		areaTable = new byte[24][];
		int n = 0;
		// the signs are sold four at a time, the areas nearest the owned land first
		for (int d = 1; n < 24; d++) {
			for (int ax = 12; ax <= 60; ax += 8) {
				for (int ay = 16; ay <= 40; ay += 8) {
					if (Math.max(36 - ax, Math.max(ax - 44, 0)) / 8 + Math.max(24 - ay, Math.max(ay - 32, 0)) / 8 == d) {
						areaTable[n++] = new byte[] { (byte)ax, (byte)ay, 8, 8 };
					}
				}
			}
		}
		// Both names refer to the same array.
		selectionRects = areaTable;
		// Indexed [y][x], whereas cellValues is [x][y].
		tileGrid = new int[rows][columns];
	}

	/** the map's roads (1) and plots (2) */
	public static void loadMap() {
		// Only roads are set: column 46 for y 30-34 and row 30 for x 43-46, meeting at (46, 30).
		// Every other cell is 0.
		cellValues = new byte[columns][rows];
		for (int y = 30; y <= 34; y++) {
			cellValues[46][y] = 1;
		}
		for (int x = 43; x <= 46; x++) {
			cellValues[x][30] = 1;
		}
	}

	public static int getCellValue(int x, int y) {
		// Valid only between loadMap and releaseMap.
		return cellValues[x][y];
	}

	/** the map's fixed objects: none stand on this map */
	public static void loadMapLayers() {
	}

	public static void loadMapObjects() {
	}

	public static int getCellIndex(int x, int y) {
		// Row-major over 72 columns: (46, 30) → 2206.
		return y * columns + x;
	}

	/** the kind of the fixed object at a cell index, -1 for none */
	public static int getCellKind(int index) {
		return -1;
	}

	/** the object a cell belongs to, -1 for none */
	public static int getCellLink(int index) {
		return -1;
	}

	/** the terrain tile that blocks building, -1 for free ground */
	public static int getTileIndex(int value) {
		// Every nonzero value, roads included, is its own tile index and blocks building.
		return value == 0 ? -1 : value;
	}

	/** frees the tables only the map's loading needed */
	public static void releaseMap() {
		cellValues = null;
	}

	/** the for-sale signs, one at the middle of each area */
	public static void loadSpawns() {
		spawnPoints = new byte[24][];
		for (int i = 0; i < 24; i++) {
			// Needs areaTable from the static block. The +3 puts the sign for the area at (12, 16)
			// on (15, 19).
			spawnPoints[i] = new byte[] { (byte)(areaTable[i][0] + 3), (byte)(areaTable[i][1] + 3) };
		}
	}

	public static void releaseSpawns() {
		spawnPoints = null;
	}

	// ---- pre-placed buildings: the HQ, and a house and a shop to restore for a price ----
	public static byte[] unitIds;
	public static byte[][] unitPositions;
	public static int[] channelTimes;

	public static void loadUnits() {
		// These are parallel arrays: 37 at (43, 28), 0 at (51, 27) and 17 at (38, 33). The first
		// entry's channel time is -1.
		unitIds = new byte[] { 37, 0, 17 };
		unitPositions = new byte[][] { { 43, 28 }, { 51, 27 }, { 38, 33 } };
		channelTimes = new int[] { -1, 1500, 4000 };
	}

	public static void releaseUnits() {
		unitIds = null;
		unitPositions = null;
		channelTimes = null;
	}

	// ---- buffs 107-141 ----
	public static int[] startPhases, limits, soundEnds, endSounds, soundIds, spriteIds;
	public static byte[] phaseOffsets;

	public static void allocateBuffs() {
		startPhases = new int[35];
		limits = new int[35];
		soundEnds = new int[35];
		endSounds = new int[35];
		soundIds = new int[35];
		spriteIds = new int[35];
		phaseOffsets = new byte[35];
		for (int i = 0; i < 35; i++) {
			// -1 means none. limits, startPhases and phaseOffsets stay 0 unless set.
			soundEnds[i] = endSounds[i] = soundIds[i] = spriteIds[i] = -1;
		}
		// 107 production starts the commerce cycle; 108 the cycle, which ends in the income icon
		buff(107, 1, 113, -1, -1);
		buff(108, 0, 108, -1, -1);
		// 111 a rent contract, which ends in rent ready; 112 keeps the camera unit on the map
		buff(111, 0, 111, -1, -1);
		buff(112, 200, -1, -1, -1);
		// 112 is the only kind with a soundEnds entry, and the entry is its own kind. Its endSound
		// stays -1.
		soundEnds[112 - 107] = 112;
		// 113-122 the income icons, whose collection starts the next cycle
		for (int kind = 113; kind <= 122; kind++) {
			// The sprites run on without gaps: 113-122 take 0x10360-0x10369, 123 takes 0x1036A,
			// and 138-140 take 0x1036B-0x1036D.
			buff(kind, 0, 113, 102, 0x10360 + kind - 113);
		}
		buff(123, 0, -1, 102, 0x1036A);
		buff(125, 0, -1, 125, -1);
		buff(131, 0, -1, 131, -1);
		buff(134, 0, -1, 103, -1);
		buff(135, 0, -1, 135, -1);
		buff(136, 1000, -1, 136, -1);
		buff(137, 1000, -1, 137, -1);
		// 138 needs tenants, 139 rent ready (its grace set when it starts) then lost, 140 rent lost
		buff(138, 0, -1, 102, 0x1036B);
		buff(139, 0, 139, 102, 0x1036C);
		buff(140, 0, -1, 102, 0x1036D);
		buff(141, 0, -1, 141, -1);
	}

	private static void buff(int kind, int limit, int endSound, int soundId, int spriteId) {
		// kind must be 107 to 141, which gives index 0 to 34.
		int i = kind - 107;
		limits[i] = limit;
		endSounds[i] = endSound;
		soundIds[i] = soundId;
		spriteIds[i] = spriteId;
	}

	/** the buff tables are in the buffs now */
	public static void completeInventory() {
		startPhases = limits = soundEnds = endSounds = soundIds = spriteIds = null;
		phaseOffsets = null;
	}

	/** the item catalogue's world loads the items */
	public static void startPanel() {
		loadItems();
	}

	public static void finishPanel() {
		releaseItems();
	}
}
