package unnamed;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.GameApp;
import app.game.UserInfo;

/** A test build, whose JAD sets the cheat property (16): the cheats, and with their money and
 * speed a level-up, a business's income and a wonder. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
	/**
	 * Key codes are the keypad characters: 53 '5', 56 '8', 54 '6'; -6 and -7 are the left and
	 * right soft keys.
	 */
	private static final int FIRE = 53, DOWN = 56, RIGHT = 54, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * The methods share one game and run in name order, so each test starts from the city the one
	 * before left.
	 */
	@BeforeClass
	public static void start() throws Exception {
		String jad = new String(Files.readAllBytes(Paths.get("target/dcmdollars.jad")), "UTF-8");
		// Appends property "16" to a copy of the built JAD, so the build under test is never
		// changed.
		Files.write(Paths.get("target/cheat.jad"), (jad + "16: on\n").getBytes("UTF-8"));
		Phone.jad = "target/cheat.jad";
		Phone.startGame();
	}

	@Test
	public void a_theKeySequenceOnTheMainMenuTurnsTheCheatsOn() {
		assertFalse(GameFlow.isCheatEntered());
		// Digit key codes entered on the main menu; the flag must be off before and on after.
		for (int key : new int[] {50, 52, 51, 50, 56, 51, 55, 50, 54, 57}) {
			Phone.press(key);
		}
		assertTrue(GameFlow.isCheatEntered());
		Phone.pause(2500);
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(FIRE);
		Phone.waitForNode(15);
		Phone.waitUntil("the tutorial's first dialog", () -> CityScreen.getState() == 2 && Tutorial.getState() == 2, 20000);
		CityTest.playTheTutorial();
		CityTest.moveTo(48, 33);
		// # gives 5000 and 100 XP: level 2
		int money = Rules.getMoney();
		// Key code 35 is '#'.
		Phone.press(35);
		// This waits rather than asserts, because the money changes on the game's own thread.
		Phone.waitUntil("the cheat's money", () -> Rules.getMoney() == money + 5000, 5000);
		// A level-up screen (state 27) follows and must be closed with fire before the city takes
		// keys again.
		assertEquals(2, Rules.getLevel());
		Phone.waitUntil("the level-up screen", () -> CityScreen.getState() == 27, 5000);
		Phone.press(FIRE);
		Phone.waitUntil("the city", () -> CityScreen.getState() == 2, 5000);
		// the new level reaches the community's board 4 (等级)
		Phone.waitUntil("the level on board 4", () -> GameApp.currentUser != null && levelOnTheBoard() == 2, 20000);
		// * switches the time cheat
		Phone.press(42);
		Phone.waitUntil("the time cheat", () -> CityScreen.isCheatToggled(), 5000);
	}

	/** the player's score on the community's board 4, as the client reads it */
	private static int levelOnTheBoard() {
		// Only the first ten rows are read; a player outside them reads as 0, and the caller keeps
		// polling.
		for (Object row : GameApp.getLeaderboardScores("4", "4", 1, 10)) {
			if (((UserInfo) row).userId.equals(GameApp.currentUser.userId)) {
				return ((UserInfo) row).score;
			}
		}
		return 0;
	}

	@Test
	public void b_aBusinessPaysForTheRentedHousesNearIt() {
		// four plots beside the tutorial's house, joined to the HQ by a road
		CityTest.tool(1);
		// These plots sit next to the tutorial's plots on 48,32 and 48,33.
		for (int[] plot : new int[][] {{49, 32}, {50, 32}, {49, 33}, {50, 33}}) {
			CityTest.moveTo(plot[0], plot[1]);
			Phone.press(FIRE);
		}
		Phone.press(RIGHT_SOFT);
		CityTest.tool(2);
		// A road on 49,34 joins the HQ's roads, as CityTest's road test shows, so the business can
		// work.
		CityTest.moveTo(49, 34);
		Phone.press(FIRE);
		Phone.press(RIGHT_SOFT);
		// the first business, which level 2 unlocks
		CityTest.openShop();
		Phone.press(RIGHT);
		Phone.press(RIGHT);
		Phone.press(RIGHT);
		// Slot 17 must be selected and soft key 20 shown; in CityTest an unlocked item shows 20
		// and a locked one -1.
		assertEquals(17, ShopMenu.getSelectedSlot());
		assertEquals(20, Screen.getSoftKey(1));
		Phone.press(FIRE);
		CityTest.moveTo(49, 32);
		Phone.press(LEFT_SOFT);
		// Worked example: 5555 after the tutorial, +5000 from '#', -4000 for four plots and -5000
		// for the business leaves 1555.
		assertEquals(1555, Rules.getMoney());
		GameUnit shop = PlotGrid.pieceAt(49, 32);
		// at level 2 finishing it now has a price
		Phone.press(FIRE);
		// Mode 6 is the finish-now question; its price must be read while it is open.
		assertEquals(6, ToolBox.mode);
		int price = shop.getReward();
		assertTrue(price > 0);
		Phone.press(LEFT_SOFT);
		// Only a range is asserted, because the business starts paying as soon as it is finished.
		assertTrue(Rules.getMoney() < 1555 && Rules.getMoney() >= 1555 - price);
		Phone.waitUntil("the business's cycle", () -> shop.findAbility(108) != null, 5000);
		// while it runs, fire shows its income
		Phone.press(FIRE);
		assertEquals(1, Screen.getSoftKey(1));
		Phone.press(LEFT_SOFT);
		// the house beside it is rented out, so it counts
		GameUnit house = PlotGrid.pieceAt(48, 33);
		CityTest.moveTo(48, 33);
		Phone.press(FIRE);
		Phone.waitUntil("the contract screen", () -> CityScreen.getState() == 28, 5000);
		Phone.press(FIRE);
		Phone.waitUntil("the city", () -> CityScreen.getState() == 2, 5000);
		Phone.waitUntil("the income icon", () -> shop.findAbility(113) != null, 20000);
		int money = Rules.getMoney();
		CityTest.moveTo(49, 32);
		Phone.press(FIRE);
		// The income is 10 per level of the rented house's contract; a house with three levels
		// pays 30.
		assertEquals(money + 10 * ContractPanel.getLevelCount(house), Rules.getMoney());
		assertNull(shop.findAbility(113));
		// collecting starts the next cycle, which pays the same
		Phone.waitUntil("the next income icon", () -> shop.findAbility(113) != null, 20000);
		money = Rules.getMoney();
		Phone.press(FIRE);
		assertEquals(money + 10 * ContractPanel.getLevelCount(house), Rules.getMoney());
	}

	@Test
	public void c_aWondersBonusGoesWithItWhenItIsDemolished() {
		// # until level 5 and 70,000, closing the level-up screens
		while (Rules.getLevel() < 5 || Rules.getMoney() < 70000) {
			Phone.press(35);
			if (CityScreen.getState() == 27 || CityScreen.getNextState() == 27) {
				Phone.waitUntil("the level-up screen", () -> CityScreen.getState() == 27, 5000);
				Phone.press(FIRE);
				Phone.waitUntil("the city", () -> CityScreen.getState() == 2, 5000);
			}
		}
		// nine plots on 40-42,36-38, and a road to them from the HQ's
		CityTest.tool(1);
		for (int y = 36; y <= 38; y++) {
			for (int x = 40; x <= 42; x++) {
				CityTest.moveTo(x, y);
				Phone.press(FIRE);
			}
		}
		Phone.press(RIGHT_SOFT);
		CityTest.tool(2);
		// These roads run from 46,35 to 43,36, next to the plots on 40-42,36-38.
		for (int[] road : new int[][] {{46, 35}, {45, 35}, {44, 35}, {43, 35}, {43, 36}}) {
			CityTest.moveTo(road[0], road[1]);
			Phone.press(FIRE);
		}
		Phone.press(RIGHT_SOFT);
		// the first wonder, 50,000, finished now: every house gets its 5 %
		CityTest.openShop();
		Phone.press(RIGHT);
		Phone.press(RIGHT);
		// Slot 34 is the wonders tab, which was locked at level 1 in CityTest and is open here at
		// level 5.
		assertEquals(34, ShopMenu.getSelectedSlot());
		Phone.press(FIRE);
		CityTest.moveTo(40, 36);
		Phone.press(LEFT_SOFT);
		// The wonder is read at the 3x3's centre cell, 41,37, though it is placed from its corner,
		// 40,36.
		GameUnit wonder = PlotGrid.pieceAt(41, 37), house = PlotGrid.pieceAt(48, 33);
		// The bonus is in hundredths of a percent: the 5 % shows as +500.
		int bonus = house.getBonusPercent();
		CityTest.moveTo(41, 37);
		Phone.press(FIRE);
		Phone.press(LEFT_SOFT);
		Phone.waitUntil("the wonder's bonus", () -> house.getBonusPercent() == bonus + 500, 5000);
		// demolished, it gives back 40,000 and takes its bonus
		int money = Rules.getMoney();
		CityTest.tool(3);
		Phone.press(FIRE);
		Phone.press(LEFT_SOFT);
		Phone.press(RIGHT_SOFT);
		assertNull(PlotGrid.pieceAt(41, 37));
		// Demolishing pays 80 %: 50,000 × 0.8 = 40,000.
		assertEquals(money + 40000, Rules.getMoney());
		assertEquals(bonus, house.getBonusPercent());
	}

	@Test
	public void d_afterTheCheatsTheCityIsNotSaved() {
		Phone.saveAndQuit();
		// A run with cheats on must leave no "gamedata" record.
		assertNull(Screen.loadRecord("gamedata"));
	}
}
