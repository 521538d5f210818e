package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The city's jobs, played with the phone's keys from a new city: the tutorial first, then the tools. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityTest {
	private static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@BeforeClass
	public static void start() {
		Phone.startGame();
		Phone.press(FIRE);
		Phone.waitForNode(15);
		Phone.waitUntil("the tutorial's first dialog", () -> GameScreen3.getState() == 2 && GameController.getState() == 2, 20000);
	}

	/** the map cell under the cursor */
	private static int[] cursor() {
		Camera camera = Rules.getPlayer().getWorld().getCamera();
		return new int[] {camera.cellX(Camera2.getFocusX(), 16), camera.cellY(Camera2.getFocusY(), 16)};
	}

	/** moves the cursor, or the building being placed, to the cell with 2/4/6/8 */
	private static void moveTo(int x, int y) {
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

	private static void waitForStep(int step) {
		Phone.waitUntil("tutorial step " + step, () -> GameController.getState() == step, 10000);
	}

	/** opens the tool bar and chooses the tool: 0 shop, 1 plots, 2 roads, 3 demolish, 4 missions */
	private static void tool(int rights) {
		Phone.press(LEFT_SOFT);
		for (int i = 0; i < rights; i++) {
			Phone.press(RIGHT);
		}
		Phone.press(FIRE);
	}

	@Test
	public void a_theTutorialLeadsThroughEveryStepToItsEnd() {
		Phone.press(LEFT_SOFT);
		Phone.press(LEFT_SOFT);
		waitForStep(4);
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
		assertEquals(8000, Rules.getMoney());
		// the first house, on them
		waitForStep(8);
		Phone.press(LEFT_SOFT);
		tool(0);
		Phone.waitUntil("the shop", () -> GameScreen3.getState() == 29, 5000);
		Phone.press(FIRE);
		moveTo(48, 32);
		Phone.press(LEFT_SOFT);
		assertEquals(6000, Rules.getMoney());
		assertEquals(10, Rules.getXp());
		// two roads, free
		waitForStep(12);
		Phone.press(LEFT_SOFT);
		tool(1);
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
		Phone.waitUntil("the contract screen", () -> GameScreen3.getState() == 28, 5000);
		Phone.press(FIRE);
		// a decoration beside it
		waitForStep(21);
		assertEquals(5950, Rules.getMoney());
		Phone.press(LEFT_SOFT);
		tool(0);
		Phone.waitUntil("the shop", () -> GameScreen3.getState() == 29, 5000);
		Phone.press(RIGHT);
		Phone.press(FIRE);
		moveTo(47, 33);
		Phone.press(LEFT_SOFT);
		// the rent is ready: fire on the house collects it
		waitForStep(26);
		assertEquals(5450, Rules.getMoney());
		Phone.press(LEFT_SOFT);
		moveTo(48, 33);
		Phone.press(FIRE);
		waitForStep(28);
		assertTrue(Rules.getMoney() > 5450);
		Phone.press(LEFT_SOFT);
		waitForStep(30);
		assertTrue(GameController.isGameOver());
	}
}
