package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The city's jobs, played with the phone's keys from a new city: the tutorial first, then the tools. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityTest {
	/**
	 * Key codes are the keypad characters ('5', '2', '8', '4', '6'); -6 and -7 are the soft keys.
	 */
	private static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * All tests share one city and run in name order; each relies on the money and buildings left
	 * by the ones before.
	 */
	@BeforeClass
	public static void start() {
		Phone.startGame();
		Phone.press(FIRE);
		Phone.waitForNode(15);
		Phone.waitUntil("the tutorial's first dialog", () -> CityScreen.getState() == 2 && Tutorial.getState() == 2, 20000);
	}

	/** the map cell under the cursor */
	static int[] cursor() {
		Camera camera = Rules.getPlayer().getWorld().getCamera();
		// 16 is a cell's size in pixels; the b test relies on it too.
		return new int[] {camera.cellX(MapCursor.getFocusX(), 16), camera.cellY(MapCursor.getFocusY(), 16)};
	}

	/** moves the cursor, or the building being placed, to the cell with 2/4/6/8 */
	static void moveTo(int x, int y) {
		// In placement (mode 2) the keys move the building, not the cursor, so its cell is read
		// instead. After 40 presses the method fails rather than loop forever.
		for (int i = 0; i < 40; i++) {
			GameUnit ghost = ToolBox.mode == 2 ? ToolBox.getMenu().getSelected() : null;
			int[] at = ghost != null ? new int[] {ghost.getCellX(), ghost.getCellY()} : cursor();
			if (at[0] != x) {
				Phone.press(at[0] < x ? RIGHT : LEFT);
			} else if (at[1] != y) {
				Phone.press(at[1] < y ? DOWN : UP);
			} else {
				return;
			}
		}
		fail("the cursor does not reach " + x + "," + y);
	}

	static void waitForStep(int step) {
		Phone.waitUntil("tutorial step " + step, () -> Tutorial.getState() == step, 10000);
	}

	/** opens the tool bar and chooses the tool: 0 shop, 1 plots, 2 roads, 3 demolish, 4 missions */
	static void tool(int rights) {
		Phone.press(LEFT_SOFT);
		for (int i = 0; i < rights; i++) {
			Phone.press(RIGHT);
		}
		Phone.press(FIRE);
	}

	/** a static field the game keeps private */
	static Object field(Class c, String name) {
		try {
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			// Only static fields can be read here, since there is no instance.
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void a_theTutorialLeadsThroughEveryStepToItsEnd() {
		playTheTutorial();
	}

	/** plays a new city's tutorial from its first dialog to its end */
	static void playTheTutorial() {
		Phone.press(LEFT_SOFT);
		Phone.press(LEFT_SOFT);
		waitForStep(4);
		// 44,28 is the HQ.
		moveTo(44, 28);
		Phone.press(LEFT_SOFT);
		// two plots, 1000 each
		waitForStep(5);
		Phone.press(LEFT_SOFT);
		tool(1);
		moveTo(48, 32);
		Phone.press(FIRE);
		moveTo(48, 33);
		Phone.press(FIRE);
		// Worked example: the city starts with 10,000, and two plots at 1000 each leave 8000.
		assertEquals(8000, Rules.getMoney());
		// the first house, on them
		waitForStep(8);
		Phone.press(LEFT_SOFT);
		tool(0);
		Phone.waitUntil("the shop", () -> CityScreen.getState() == 29, 5000);
		Phone.press(FIRE);
		moveTo(48, 32);
		Phone.press(LEFT_SOFT);
		// The house costs 2000 and gives 10 XP.
		assertEquals(6000, Rules.getMoney());
		assertEquals(10, Rules.getXp());
		// two roads, free
		waitForStep(12);
		Phone.press(LEFT_SOFT);
		tool(2);
		moveTo(47, 34);
		Phone.press(FIRE);
		moveTo(48, 34);
		Phone.press(FIRE);
		// the house is being built: fire on it, and Yes finishes it
		waitForStep(15);
		Phone.press(LEFT_SOFT);
		moveTo(48, 33);
		Phone.press(FIRE);
		Phone.waitUntil("the finish-now question", () -> ToolBox.mode == 6, 5000);
		Phone.press(FIRE);
		// rent it out
		waitForStep(18);
		Phone.press(LEFT_SOFT);
		waitForStep(19);
		Phone.press(FIRE);
		Phone.waitUntil("the contract screen", () -> CityScreen.getState() == 28, 5000);
		Phone.press(FIRE);
		// a decoration beside it
		waitForStep(21);
		// The first contract costs 50: 6000 - 50 = 5950.
		assertEquals(5950, Rules.getMoney());
		Phone.press(LEFT_SOFT);
		tool(0);
		Phone.waitUntil("the shop", () -> CityScreen.getState() == 29, 5000);
		Phone.press(RIGHT);
		Phone.press(FIRE);
		moveTo(47, 33);
		Phone.press(LEFT_SOFT);
		// the rent is ready: fire on the house collects it
		waitForStep(26);
		// The decoration costs 500.
		assertEquals(5450, Rules.getMoney());
		Phone.press(LEFT_SOFT);
		moveTo(48, 33);
		Phone.press(FIRE);
		waitForStep(28);
		assertTrue(Rules.getMoney() > 5450);
		Phone.press(LEFT_SOFT);
		waitForStep(30);
		assertTrue(Tutorial.isFinished());
	}

	/** a number the city's HUD shows: bannerA the money, bannerB the level, sliderWidget the XP */
	static Object hud(String name) {
		return shown((TextItem)field(HudLayout.class, name));
	}

	/** the number a label shows */
	static int shown(TextItem label) {
		try {
			java.lang.reflect.Field value = TextItem.class.getDeclaredField("value");
			value.setAccessible(true);
			return value.getInt(label);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void b_theCursorMovesInTileStepsAndTheHudShowsMoneyLevelAndXp() {
		int[] at = cursor();
		Phone.press(RIGHT);
		assertEquals(at[0] + 1, cursor()[0]);
		assertEquals(at[1], cursor()[1]);
		// a held key repeats
		Phone.hold(RIGHT, 900);
		assertTrue(cursor()[0] >= at[0] + 4);
		// at the screen's edge the view scrolls: the cursor goes further than the screen reaches
		Phone.hold(UP, 3000);
		// The cursor ends more than a screen's height of cells above its start, which shows the
		// view scrolled.
		assertTrue(cursor()[1] < at[1] - Screen.getHeight() / 16);
		assertEquals(Rules.getMoney(), hud("bannerA"));
		assertEquals(Rules.getLevel(), hud("bannerB"));
		assertEquals(Rules.getXp(), hud("sliderWidget"));
		// # is a cheat, which this build does not have
		Phone.press(35);
		assertEquals(Rules.getMoney(), hud("bannerA"));
		// The tutorial ends with 5555; later tests count from this.
		assertEquals(5555, Rules.getMoney());
		moveTo(48, 33);
	}

	@Test
	public void c_theToolBarChoosesATool() {
		Phone.press(LEFT_SOFT);
		assertTrue(CityScreen.isMenuActive());
		for (int i = 0; i < 5; i++) {
			Phone.press(RIGHT);
		}
		// menuIndex wraps: five rights from 0 return to 0.
		assertEquals(0, field(CityScreen.class, "menuIndex"));
		Phone.press(LEFT);
		assertEquals(4, field(CityScreen.class, "menuIndex"));
		Phone.press(RIGHT_SOFT);
		assertFalse(CityScreen.isMenuActive());
		// demolish, then Done leaves it
		tool(3);
		assertEquals(5, ToolBox.mode);
		Phone.press(RIGHT_SOFT);
		assertEquals(0, ToolBox.mode);
	}

	@Test
	public void d_aPlotCosts1000() {
		tool(1);
		moveTo(49, 32);
		Phone.press(FIRE);
		assertEquals(4555, Rules.getMoney());
		assertNotNull(PlotGrid.getMarkedCell(49, 32));
		assertEquals(4555, hud("bannerA"));
		Phone.press(RIGHT_SOFT);
	}

	@Test
	public void e_aRoadIsFreeAndOverAPlotRefundsIt() {
		tool(2);
		moveTo(49, 34);
		Phone.press(FIRE);
		assertEquals(4555, Rules.getMoney());
		// Kind 1 is a road cell.
		assertEquals(1, PlotGrid.getCells()[49][34].getKind());
		moveTo(49, 32);
		Phone.press(FIRE);
		// The road over 49,32 replaces the plot and refunds its 1000.
		assertEquals(5555, Rules.getMoney());
		assertNull(PlotGrid.getMarkedCell(49, 32));
		Phone.press(RIGHT_SOFT);
	}

	static void openShop() {
		tool(0);
		Phone.waitUntil("the shop", () -> CityScreen.getState() == 29, 5000);
	}

	@Test
	public void f_theShopSellsWhatTheLevelAllowsAndPlacingPaysAndBuilds() {
		tool(1);
		moveTo(50, 32);
		Phone.press(FIRE);
		moveTo(50, 33);
		Phone.press(FIRE);
		Phone.press(RIGHT_SOFT);
		// Two plots: 5555 - 2000 = 3555.
		assertEquals(3555, Rules.getMoney());
		openShop();
		// the tabs: the tutorial left the decorations open; then wonders, locked at level 1, and houses
		assertEquals(27, ShopMenu.getSelectedSlot());
		Phone.press(RIGHT);
		assertEquals(34, ShopMenu.getSelectedSlot());
		// Soft key -1 marks the locked wonders; 20 marks the house, which can be bought.
		assertEquals(-1, Screen.getSoftKey(1));
		Phone.press(RIGHT);
		assertEquals(0, ShopMenu.getSelectedSlot());
		assertEquals(20, Screen.getSoftKey(1));
		// buying enters placement; on a road the house may not stand
		Phone.press(FIRE);
		assertEquals(2, ToolBox.mode);
		moveTo(49, 33);
		assertFalse(PlotGrid.canPlacePiece(ToolBox.getMenu().getSelected()));
		Phone.press(LEFT_SOFT);
		assertTrue(CityScreen.hasDialog());
		Phone.press(LEFT_SOFT);
		// Cancel leaves
		Phone.press(RIGHT_SOFT);
		assertEquals(0, ToolBox.mode);
		assertEquals(3555, Rules.getMoney());
		// on the two plots it pays, gives its XP and starts building
		openShop();
		Phone.press(FIRE);
		moveTo(50, 32);
		assertTrue(PlotGrid.canPlacePiece(ToolBox.getMenu().getSelected()));
		Phone.press(LEFT_SOFT);
		// Worked example: the house costs 2000 (3555 → 1555), and its 25 XP raise the tutorial's
		// 35 total... from 10 to 35.
		assertEquals(1555, Rules.getMoney());
		assertEquals(35, Rules.getXp());
		// Behaviour 3 is a building still under construction.
		assertEquals(3, PlotGrid.pieceAt(50, 33).getBehavior());
		// the next house costs 2500: not enough money
		openShop();
		Phone.press(DOWN);
		assertEquals(1, ShopMenu.getSelectedSlot());
		Phone.press(FIRE);
		assertTrue(CityScreen.hasDialog());
		assertNotEquals(2, ToolBox.mode);
		Phone.press(LEFT_SOFT);
		Phone.press(RIGHT_SOFT);
	}

	@Test
	public void g_onlyBuildingsJoinedToTheHqByRoadWork() {
		GameUnit house = PlotGrid.pieceAt(50, 33);
		// the house on 50,32 has no road to the HQ: it shows the no-road icon, and fire on it does nothing
		assertNotNull(house.findAbility(123));
		moveTo(50, 33);
		Phone.press(FIRE);
		assertEquals(0, ToolBox.mode);
		// a road from 49,34, which joins the HQ's roads, to 50,34 beside it
		tool(2);
		moveTo(50, 34);
		Phone.press(FIRE);
		Phone.press(RIGHT_SOFT);
		assertNull(house.findAbility(123));
	}

	@Test
	public void h_fireOnABuildingSiteOffersToFinishIt() {
		GameUnit house = PlotGrid.pieceAt(50, 33);
		moveTo(50, 33);
		Phone.press(FIRE);
		// Right soft is No: the site stays under construction (3) and nothing is paid.
		assertEquals(6, ToolBox.mode);
		Phone.press(RIGHT_SOFT);
		assertEquals(0, ToolBox.mode);
		assertEquals(3, house.getBehavior());
		Phone.press(FIRE);
		int price = house.getReward();
		Phone.press(LEFT_SOFT);
		assertEquals(1555 - price, Rules.getMoney());
		assertNotEquals(3, house.getBehavior());
		// a finished house waits for tenants
		Phone.waitUntil("the house's wait for tenants", () -> house.findAbility(138) != null, 5000);
	}

	@Test
	public void i_demolishingSellsABuildingFor80PercentAndAPlotForItsPrice() {
		int money = Rules.getMoney();
		tool(3);
		// the tutorial's decoration, 500: No keeps it, Yes sells it for 400
		moveTo(47, 33);
		Phone.press(FIRE);
		Phone.press(RIGHT_SOFT);
		assertNotNull(PlotGrid.pieceAt(47, 33));
		Phone.press(FIRE);
		Phone.press(LEFT_SOFT);
		assertNull(PlotGrid.pieceAt(47, 33));
		// The decoration cost 500 and sells for 80 %, 400.
		assertEquals(money + 400, Rules.getMoney());
		Phone.press(RIGHT_SOFT);
		// a plot, then a second that the money does not reach (the message ends the tool)
		tool(1);
		moveTo(51, 36);
		Phone.press(FIRE);
		moveTo(51, 37);
		Phone.press(FIRE);
		assertTrue(CityScreen.hasDialog());
		// Only one plot is paid; the second's failure opens a dialog and ends the tool.
		assertEquals(money + 400 - 1000, Rules.getMoney());
		Phone.press(LEFT_SOFT);
		tool(3);
		moveTo(51, 36);
		Phone.press(FIRE);
		// A plot is refunded in full, 1000.
		assertEquals(money + 400, Rules.getMoney());
		assertNull(PlotGrid.getMarkedCell(51, 36));
		Phone.press(RIGHT_SOFT);
	}

	@Test
	public void j_landNextToTheCityIsForSale() {
		moveTo(31, 35);
		Phone.press(FIRE);
		assertEquals(9, ToolBox.mode);
		// 4,000,000 for the first area: not enough money
		int money = Rules.getMoney();
		Phone.press(LEFT_SOFT);
		assertTrue(CityScreen.hasDialog());
		assertEquals(money, Rules.getMoney());
		Phone.press(LEFT_SOFT);
		// with the money a long game earns it is bought: the land is the city's, the sign goes
		Rules.addMoney(4000000);
		Phone.press(FIRE);
		Phone.press(LEFT_SOFT);
		// Money is unchanged after adding 4,000,000, so the price is exactly 4,000,000.
		assertEquals(money, Rules.getMoney());
		assertFalse(PlotGrid.isSlotLocked(31, 35));
		assertFalse(PlotGrid.pieceAt(31, 35).isActive());
	}

	@Test
	public void k_aHouseIsRentedOut() {
		GameUnit house = PlotGrid.pieceAt(50, 33);
		int money = Rules.getMoney();
		moveTo(50, 33);
		Phone.press(FIRE);
		Phone.waitUntil("the contract screen", () -> CityScreen.getState() == 28, 5000);
		// with 5 money the first contract, 50, shows 资金不足！; its OK closes it, and the screen answers again
		Rules.addMoney(5 - money);
		Phone.press(FIRE);
		assertTrue(CityScreen.hasDialog());
		Phone.press(LEFT_SOFT);
		assertFalse(CityScreen.hasDialog());
		Rules.addMoney(money - 5);
		Phone.press(DOWN);
		assertEquals(1, ContractPanel.getSelected());
		Phone.press(UP);
		// the first contract: 50 for a minute
		Phone.press(FIRE);
		Phone.waitUntil("the city", () -> CityScreen.getState() == 2, 5000);
		assertEquals(money - 50, Rules.getMoney());
		assertNotNull(house.findAbility(111));
		assertNull(house.findAbility(138));
		// fire on it shows its contract; No closes it
		Phone.press(FIRE);
		assertEquals(7, Screen.getSoftKey(3));
		Phone.press(RIGHT_SOFT);
		assertEquals(44, Screen.getSoftKey(1));
	}

	@Test
	public void l_theHqShowsTheCitysWorth() {
		moveTo(44, 28);
		Phone.press(FIRE);
		Phone.waitUntil("the HQ's screen", () -> CityScreen.getState() == 30, 5000);
		// cash, the buildings' value, the land's and decorations' value, and their total
		TextItem[] rows = (TextItem[])field(MenuPanel.class, "gauges");
		assertEquals(Rules.getMoney(), shown(rows[0]));
		// rows[1] is at least the 2000 of the tutorial's house.
		assertTrue(shown(rows[1]) >= 2000);
		assertEquals(shown(rows[0]) + shown(rows[1]) + shown(rows[2]), shown(rows[3]));
		Phone.press(RIGHT_SOFT);
		Phone.waitUntil("the city", () -> CityScreen.getState() == 2, 5000);
	}

	@Test
	public void m_aPrePlacedBuildingIsRestoredForItsPrice() {
		// roads from the HQ's to the old house on 51,27
		tool(2);
		for (int x = 47; x <= 51; x++) {
			moveTo(x, 30);
			Phone.press(FIRE);
		}
		moveTo(51, 29);
		Phone.press(FIRE);
		Phone.press(RIGHT_SOFT);
		GameUnit house = PlotGrid.pieceAt(51, 28);
		assertNotNull(house.findAbility(134));
		int money = Rules.getMoney();
		moveTo(51, 28);
		Phone.press(FIRE);
		assertEquals(10, ToolBox.mode);
		Phone.press(RIGHT_SOFT);
		assertEquals(0, ToolBox.mode);
		Phone.press(FIRE);
		Phone.press(LEFT_SOFT);
		// Restoring the house on 51,28 costs 1500; ability 134 marks an unrestored building and
		// 138 a wait for tenants.
		assertEquals(money - 1500, Rules.getMoney());
		assertNull(house.findAbility(134));
		assertNotNull(house.findAbility(138));
		// the old shop on 38,33 costs 4000: not enough money
		tool(2);
		for (int x = 45; x >= 40; x--) {
			moveTo(x, 33);
			Phone.press(FIRE);
		}
		Phone.press(RIGHT_SOFT);
		moveTo(39, 33);
		Phone.press(FIRE);
		assertEquals(10, ToolBox.mode);
		Phone.press(LEFT_SOFT);
		assertTrue(CityScreen.hasDialog());
		assertEquals(money - 1500, Rules.getMoney());
		assertNotNull(PlotGrid.pieceAt(39, 33).findAbility(134));
		Phone.press(LEFT_SOFT);
	}

	@Test
	public void n_aMissionCardCompletedByItsPlayPaysItsReward() {
		tool(4);
		Phone.waitUntil("the missions", () -> CityScreen.getState() == 26, 5000);
		// the third card is not complete: fire shows what it asks
		Phone.press(RIGHT);
		Phone.press(RIGHT);
		Phone.press(FIRE);
		assertTrue(CityScreen.hasDialog());
		Phone.press(LEFT_SOFT);
		// 房东, two contracts signed: its reward screen, and Back gives its 40,000
		Phone.press(LEFT);
		Phone.press(LEFT);
		claimReward(40000);
		// 装点城市 asks for two decorations: the tutorial's 花坛 was the first, a second one completes it
		openShop();
		// The shop reopens on the tab last used, so this steps until the decorations slot, 27.
		while (ShopMenu.getSelectedSlot() != 27) {
			Phone.press(RIGHT);
		}
		Phone.press(FIRE);
		moveTo(47, 33);
		Phone.press(LEFT_SOFT);
		tool(4);
		Phone.waitUntil("the missions", () -> CityScreen.getState() == 26, 5000);
		claimReward(35000);
	}

	/** the mission card shown is complete: its reward screen, Back pays the reward, and Back leaves */
	static void claimReward(int reward) {
		// Soft key 46 marks a completed card.
		assertEquals(46, Screen.getSoftKey(1));
		int money = Rules.getMoney();
		Phone.press(LEFT_SOFT);
		Phone.press(RIGHT_SOFT);
		assertEquals(money + reward, Rules.getMoney());
		Phone.press(RIGHT_SOFT);
		Phone.waitUntil("the city", () -> CityScreen.getState() == 2, 5000);
	}

	@Test
	public void o_theRentIsCollectedAtTheContractsEndOrLost() {
		GameUnit house = PlotGrid.pieceAt(50, 33);
		// The contract from the k test runs a minute, so 70 s covers it.
		Phone.waitUntil("the contract's end", () -> house.findAbility(139) != null, 70000);
		int money = Rules.getMoney(), xp = Rules.getXp();
		moveTo(50, 33);
		Phone.press(FIRE);
		assertTrue(Rules.getMoney() > money);
		assertTrue(Rules.getXp() > xp);
		assertNotNull(house.findAbility(138));
		// a second contract, whose rent is not collected: the clock is moved on past the hour's grace
		Phone.press(FIRE);
		Phone.waitUntil("the contract screen", () -> CityScreen.getState() == 28, 5000);
		Phone.press(FIRE);
		Phone.waitUntil("the city", () -> CityScreen.getState() == 2, 5000);
		TimerState contract = house.findAbility(111);
		// Moving a timer to one tick before its limit lets the game end it on its next update.
		contract.setElapsed(contract.getLimit() - 1);
		Phone.waitUntil("the contract's end", () -> house.findAbility(139) != null, 5000);
		TimerState grace = house.findAbility(139);
		grace.setElapsed(grace.getLimit() - 1);
		Phone.waitUntil("the rent's loss", () -> house.findAbility(140) != null, 5000);
		// the first time, a hint
		Phone.waitUntil("the hint", () -> CityScreen.hasDialog(), 5000);
		Phone.press(LEFT_SOFT);
		Phone.press(FIRE);
		assertNotNull(house.findAbility(138));
	}

	@Test
	public void p_theCitySavesItselfEveryMinute() {
		byte[] saved = Screen.loadRecord("gamedata").toByteArray();
		// A save is seen as a change in the record's bytes; 65 s is just over the minute.
		Phone.waitUntil("a save", () -> !java.util.Arrays.equals(saved, Screen.loadRecord("gamedata").toByteArray()), 65000);
	}

	@Test
	public void q_anInterruptionOpensThePauseMenu() {
		int money = Rules.getMoney();
		// The MIDlet lifecycle calls of the emulator simulate an interruption; on resume the game
		// shows the pause menu, node 6.
		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		Phone.pause(500);
		try {
			org.microemu.MIDletBridge.getMIDletAccess().startApp();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Phone.waitForNode(6);
		Phone.press(FIRE);
		Phone.waitForNode(15);
		Phone.waitUntil("the city", () -> CityScreen.getState() == 2, 5000);
		assertEquals(money, Rules.getMoney());
		// the pause key opens it too
		Phone.press(RIGHT_SOFT);
		Phone.waitForNode(6);
		Phone.press(FIRE);
		Phone.waitForNode(15);
	}

	@Test
	public void r_theMissionCard地产大亨NamesTheBuildingItsCountSees() {
		// mission 16 opens at level 23
		Rules.addXp(50 * 23 * 22 - Rules.getXp());
		Phone.waitUntil("the level-up screen", () -> CityScreen.getState() == 27, 5000);
		Phone.press(FIRE);
		Phone.waitUntil("the city", () -> CityScreen.getState() == 2, 5000);
		// 第一家商店 is still open: buildings no mission counts (5, 15, 19) move no mission's count, that one's neither
		int[] counters = (int[]) field(MissionManager.class, "counters");
		int[] before = counters.clone();
		MissionManager.onEvent(BuffManager.prepareItem(5));
		MissionManager.onEvent(BuffManager.prepareItem(15));
		MissionManager.onEvent(BuffManager.prepareItem(19));
		assertArrayEquals(before, counters);
		GameUnit flats = BuffManager.prepareItem(13);
		MissionManager.onEvent(flats);
		MissionManager.onEvent(flats);
		// the third completes it, and its card (text 79) names that building
		assertTrue(MissionManager.tryUnlock(16));
		assertTrue(TextAccess.getText(79).contains(TextAccess.getText(flats.getLayer())));
	}
}
