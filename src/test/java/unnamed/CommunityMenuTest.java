/*
 * Drives the main menu with key presses against a stub gateway, checking which entries the JAD
 * turns on, that more games sends a request for its address, that the community and the
 * recommended games take over the display and hand it back, and that the operator's order is
 * refused until the gateway reports payment. The tests run in name order on one running game, so
 * each starts from the menu position the one before left, which is why their key counts differ.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.DynamicPage;
import app.game.GameApp;
import app.game.GameCanvas;
import stubs.Gateway;

/** The main menu's way into the community (游戏圈圈, 精品推荐), more games, and the operator's order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommunityMenuTest {
	private static final int FIRE = 53, UP = 50, DOWN = 56, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@BeforeClass
	public static void start() throws Exception {
		// The stub is set as the phone's gateway before the game starts, so the game talks to the
		// stub and not to a network.
		Phone.useGateway(Gateway.start(0));
		Phone.startGame();
	}

	/**
	 * The Displayable now on the MIDlet's display; comparing it with GameCanvas tells whether the
	 * community client or the game holds the screen.
	 */
	private static Object shown() {
		return Display.getDisplay(GameMidlet.getInstance()).getCurrent();
	}

	private static void down(int times) {
		for (int i = 0; i < times; i++) {
			Phone.press(DOWN);
		}
	}

	@Test
	public void a_theJadDecidesTheEntries() {
		assertEquals(2, PlayerData.level);
		assertEquals(2, PlayerData.count);
		assertEquals("http://wap.gamehub.example/more", MenuController.url);
	}

	@Test
	public void b_moreGamesOpensItsAddress() {
		// 开始游戏, 重新开始, 设置, 更多游戏
		down(3);
		Phone.press(FIRE);
		// Phone.lastRequest holds the last address the game asked the phone to open, so the wait
		// ends only once that exact address has been requested.
		Phone.waitUntil("the request", () -> "http://wap.gamehub.example/more".equals(Phone.lastRequest), 5000);
	}

	@Test
	public void c_theGameCircleOpensTheCommunityAndComesBack() {
		down(1);
		Phone.press(FIRE);
		Phone.waitUntil("the community", () -> shown() instanceof GameCanvas, 10000);
		// The community fills the whole screen, while test d asserts that the recommended games do
		// not.
		assertTrue(GameApp.fullScreen);
		// its home page, whose lists load before it takes keys
		Phone.waitUntil("its home page", () -> GameApp.screens[0] instanceof DynamicPage && !Phone.clientLoading(), 20000);
		// Pressed only once the home page is shown and the client has stopped loading, since the
		// page takes no keys before then.
		Phone.press(RIGHT_SOFT);
		Phone.waitUntil("the game", () -> !(shown() instanceof GameCanvas), 5000);
		// the menu goes on working
		Phone.press(UP);
		Phone.press(UP);
		Phone.press(FIRE);
		// Node 1 is the page test e calls the options page; its right soft key leads back to node
		// 0.
		Phone.waitForNode(1);
		Phone.press(RIGHT_SOFT);
		Phone.waitForNode(0);
	}

	@Test
	public void d_recommendedGamesOpenTheOfflineListAndComeBack() {
		down(3);
		Phone.press(FIRE);
		Phone.waitUntil("the recommended games", () -> shown() instanceof GameCanvas, 10000);
		assertFalse(GameApp.fullScreen);
		Phone.waitUntil("their list", () -> GameApp.instance.index == 7 && !Phone.clientLoading(), 20000);
		Phone.press(RIGHT_SOFT);
		Phone.waitUntil("the game", () -> !(shown() instanceof GameCanvas), 5000);
	}

	@Test
	public void e_theOperatorsOrderIsRefusedUnlessPaid() {
		Phone.press(UP);
		Phone.press(UP);
		Phone.press(UP);
		Phone.press(FIRE);
		Phone.waitForNode(1);
		Phone.press(DOWN);
		Phone.press(FIRE);
		Phone.waitUntil("the order's answer", () -> shown() instanceof javax.microedition.lcdui.Alert, 10000);
		assertEquals(-1, MenuController.state);
		assertFalse(ActivationChecker.activated);
		assertTrue(((javax.microedition.lcdui.Alert)shown()).getString().indexOf("115") > 0);
		// The Alert replaced the game's canvas, so the test puts the canvas back itself before the
		// next order.
		Display.getDisplay(GameMidlet.getInstance()).setCurrent(Game.getCanvas());

		// From here the stub answers orders as paid, so the second try ends with state 1 and the
		// game activated.
		Gateway.setPaid(true);
		// the options page opens again at its first entry
		Phone.waitForNode(1);
		Phone.press(DOWN);
		Phone.press(FIRE);
		Phone.waitUntil("the order's answer", () -> MenuController.state == 1, 10000);
		assertTrue(ActivationChecker.activated);
	}
}
