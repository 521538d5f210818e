package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The lifecycle facade of GameMidlet, and the full-screen canvas the game
 * draws on: keys are buffered as they come and handed to the MIDlet at the
 * start of each frame (state 0 pressed, 1 released, 2 repeated, 3 soft key).
 */
public final class Game {
	private static final int SOFT_KEY_LEFT = -6, SOFT_KEY_RIGHT = -7;
	/** the shortest frame, as a phone's display gives about 30 frames a second */
	private static final int FRAME_MS = 33;

	private static View instance;
	private static Game frameTimer = new Game();
	private static GameMidlet midlet;
	private static final Vector keys = new Vector();
	private int frameTime;
	private int frameCount;
	private static long frameStart;

	static Canvas getCanvas() {
		return instance;
	}

	public static void attach(GameMidlet listener) {
		midlet = listener;
		instance = new View();
	}

	public static void initialize() {
		Screen.loadTexts();
	}

	public static void start(boolean fullScreen) {
		instance.setFullScreenMode(fullScreen);
		Display.getDisplay(midlet).setCurrent(instance);
	}

	/** 0 paused, 1 resumed, 2 a frame's logic done */
	public static void notifyState(int state) {
		if (state != 2) {
			// Pause and resume drop the buffered keys, so presses from before are not delivered
			// after; state 2 keeps them.
			keys.removeAllElements();
		}
	}

	/** draws the frame, then waits out the rest of the frame's time */
	public static void repaint() {
		instance.repaint(0, 0, instance.getWidth(), instance.getHeight());
		instance.serviceRepaints();
		// A frame that took 33 ms or more gets no sleep.
		long wait = frameStart + FRAME_MS - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
		}
		// The next frame's budget is counted from after this wait.
		frameStart = System.currentTimeMillis();
	}

	/** hands the keys buffered since the last frame to the MIDlet */
	public static void beginFrame() {
		// Keys go to the MIDlet oldest first.
		while (keys.size() > 0) {
			int[] key = (int[])keys.elementAt(0);
			keys.removeElementAt(0);
			midlet.handleKey(key[0], key[1]);
		}
	}

	public static Game getFrameTimer() {
		return frameTimer;
	}

	public final void addFrameTime(int ms) {
		frameTime += ms;
		frameCount++;
	}

	public static void stop() {
		Screen.stopMusic();
	}

	public static void release() {
		Screen.clearCache();
	}

	public static void onPause() {
		Screen.stopMusic();
	}

	private static final class View extends Canvas {
		View() {
			setFullScreenMode(true);
		}

		protected void paint(Graphics g) {
			midlet.paint(g);
			midlet.renderOverlay(g);
		}

		protected void keyPressed(int keyCode) {
			queue(keyCode, 0);
		}

		protected void keyReleased(int keyCode) {
			// Soft key releases are dropped; their presses arrive as state 3.
			if (keyCode != SOFT_KEY_LEFT && keyCode != SOFT_KEY_RIGHT) {
				queue(keyCode, 1);
			}
		}

		protected void keyRepeated(int keyCode) {
			queue(keyCode, 2);
		}

		private static void queue(int keyCode, int state) {
			if (state == 0 && (keyCode == SOFT_KEY_LEFT || keyCode == SOFT_KEY_RIGHT)) {
				// The soft key becomes the command Screen maps to slot 1 or 3; with none mapped
				// (-1), the press is dropped.
				keyCode = Screen.getSoftKey(keyCode == SOFT_KEY_LEFT ? 1 : 3);
				state = 3;
				if (keyCode == -1) {
					return;
				}
			}
			keys.addElement(new int[] { keyCode, state });
		}
	}
}
