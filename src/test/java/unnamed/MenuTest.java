package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start-up screens and the main menu's own entries, as a player goes through them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * These are the key codes of keypad 5 and 8, and of the left and right soft keys.
	 */
	private static final int FIRE = 53, DOWN = 56, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * One MIDlet serves all the tests, which run in name order and each continue from where the
	 * last stopped.
	 */
	@BeforeClass
	public static void start() {
		Phone.start("unnamed.DCmDollars");
	}

	@Test
	public void a_splashThenTitleThenTheMenu() {
		Phone.waitForNode(8);
		Phone.waitForNode(4);
		Phone.press(FIRE);
		Phone.waitForNode(24);
		Phone.press(FIRE);
		Phone.waitForNode(0);
		assertEquals(0, Screen.getSoftKey(1));
		assertEquals(12, Screen.getSoftKey(3));
	}

	@Test
	public void b_optionsSwitchTheSoundOffAndKeepIt() {
		// The sound setting toggles between 3 and 0 on each press of fire.
		assertEquals(3, Screen.getSoundSetting());
		down(2);
		Phone.press(FIRE);
		Phone.waitForNode(1);
		Phone.press(FIRE);
		assertEquals(0, Screen.getSoundSetting());
		Phone.press(RIGHT_SOFT);
		Phone.waitForNode(0);
		// the menu keeps 设置 selected
		Phone.press(FIRE);
		Phone.waitForNode(1);
		assertEquals(0, Screen.getSoundSetting());
		Phone.press(FIRE);
		assertEquals(3, Screen.getSoundSetting());
		Phone.press(RIGHT_SOFT);
		Phone.waitForNode(0);
	}

	@Test
	public void c_theIntroductionAndAboutOpenAndComeBack() {
		// from 设置: 更多游戏, 游戏圈圈, 精品推荐, 游戏介绍 (the help page, as the JAD's level is 2)
		down(4);
		Phone.press(FIRE);
		Phone.waitForNode(7);
		// its title and its four lines
		Phone.waitUntil("the help page's title and lines", () -> Phone.textLines() >= 5, 5000);
		Phone.press(RIGHT_SOFT);
		Phone.waitForNode(0);
		// The next entry below 游戏介绍 opens node 3.
		down(1);
		Phone.press(FIRE);
		Phone.waitForNode(3);
		Phone.press(RIGHT_SOFT);
		Phone.waitForNode(0);
	}

	@Test
	public void d_exitEndsTheMidlet() {
		// From the main menu the right soft key exits.
		Phone.press(RIGHT_SOFT);
		Phone.waitUntil("the MIDlet's end", () -> GameMidlet.getInstance().destroyed, 5000);
	}

	private static void down(int times) {
		for (int i = 0; i < times; i++) {
			Phone.press(DOWN);
		}
	}
}
