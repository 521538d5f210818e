/*
 * Plays one game session on the emulated phone, with the tests run in name order so that each
 * picks up the screen the one before left, and their key sequences depend on that. Until c_
 * restarts the MIDlet, the tests read game state directly, because Phone shares the test's classes
 * with the MIDlet. After Phone.restart the MIDlet has classes of its own, so c_ and d_ read its
 * state through Phone.call instead.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing a new city, the pause menu, continuing a saved city and starting over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	private static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@BeforeClass
	public static void start() {
		Phone.startGame();
	}

	@Test
	public void a_playWithNoSaveLoadsTheCityAndTheTutorial() {
		// With no "gamedata" record the menu's action label is text 2; once the city is saved it
		// becomes text 3, as checked after the save and quit in c_.
		assertNull(Screen.loadRecord("gamedata"));
		assertEquals(TextAccess.getText(2), Screen.getPreferences().getActionLabel());
		Phone.press(FIRE);
		Phone.waitForNode(15);
		Phone.waitUntil("the tutorial's first dialog", () -> CityScreen.getState() == 2 && Tutorial.getState() == 2, 20000);
		assertEquals(10000, Rules.getMoney());
	}

	@Test
	public void b_thePauseMenuHasTheSoundOption() {
		Phone.press(LEFT_SOFT);
		Phone.waitUntil("the HQ step", () -> Tutorial.getState() == 3, 5000);
		Phone.press(LEFT_SOFT);
		Phone.waitUntil("the HQ placement", () -> Screen.getSoftKey(3) == 9, 5000);
		Phone.press(RIGHT_SOFT);
		Phone.waitForNode(6);
		Phone.press(DOWN);
		Phone.press(FIRE);
		Phone.waitForNode(5);
		int sound = Screen.getSoundSetting();
		Phone.press(FIRE);
		// Each FIRE toggles the setting between 0 and 3, so the expected value follows from the
		// one read just before the press.
		assertEquals(sound == 0 ? 3 : 0, Screen.getSoundSetting());
		Phone.press(RIGHT_SOFT);
		Phone.waitForNode(6);
		Phone.press(UP);
		Phone.press(FIRE);
		Phone.waitForNode(15);
	}

	@Test
	public void c_aSavedCityContinuesAtItsStep() {
		// back from the pause menu the tutorial shows the HQ again; then the HQ goes to its place,
		// and the tutorial's next step saves the city
		Phone.press(LEFT_SOFT);
		Phone.waitUntil("the HQ placement", () -> Screen.getSoftKey(1) == 22, 5000);
		for (int i = 0; i < 3; i++) {
			Phone.press(UP);
		}
		Phone.press(LEFT);
		Phone.press(LEFT_SOFT);
		Phone.waitUntil("the plots step", () -> Tutorial.getState() == 5, 10000);
		Phone.waitUntil("the save", () -> Screen.loadRecord("gamedata") != null, 5000);
		Phone.press(LEFT_SOFT);
		Phone.waitUntil("the pause key", () -> Screen.getSoftKey(3) == 9, 5000);
		Phone.saveAndQuit();
		assertEquals(TextAccess.getText(3), Screen.getPreferences().getActionLabel());
		// the phone is switched off and on: the game starts anew and continues the saved city
		Phone.press(RIGHT_SOFT);
		Phone.waitUntil("the MIDlet's end", () -> GameMidlet.getInstance().destroyed, 5000);
		Phone.restart("unnamed.DCmDollars");
		Phone.toMenu();
		Phone.press(FIRE);
		Phone.waitForNode(15);
		// From here on, direct calls such as CityScreen.getState() would read the test's own
		// classes, not the restarted MIDlet's.
		Phone.waitUntil("the city", () -> Phone.call("unnamed.CityScreen", "getState").equals(2), 20000);
		// Phone.call returns the boxed result, so the expected value must be a Byte: a Byte never
		// equals an Integer 5.
		assertEquals(Byte.valueOf((byte)5), Phone.call("unnamed.Tutorial", "getState"));
		assertEquals(10000, Phone.call("unnamed.Rules", "getMoney"));
	}

	@Test
	public void d_startingOverAsksThenErasesTheSave() {
		// the restarted game's state is read through Phone.call
		Phone.press(LEFT_SOFT);
		Phone.waitUntil("the pause key", () -> Phone.call("unnamed.Screen", "getSoftKey", 3).equals(9), 5000);
		Phone.saveAndQuit();
		// From the main menu, DOWN then FIRE opens node 27, which asks first: the right soft key
		// goes back with the save kept, and the left one erases it and starts a new city.
		Phone.press(DOWN);
		Phone.press(FIRE);
		Phone.waitForNode(27);
		Phone.press(RIGHT_SOFT);
		Phone.waitForNode(0);
		assertNotNull(Phone.call("unnamed.Screen", "loadRecord", "gamedata"));
		Phone.press(FIRE);
		Phone.waitForNode(27);
		Phone.press(LEFT_SOFT);
		Phone.waitForNode(15);
		assertNull(Phone.call("unnamed.Screen", "loadRecord", "gamedata"));
		Phone.waitUntil("a new city's tutorial", () -> Phone.call("unnamed.Tutorial", "getState").equals((byte)2), 20000);
	}
}
