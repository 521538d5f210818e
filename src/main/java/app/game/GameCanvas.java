package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The community client's canvas and frame loop. Keys and the pointer are
 * kept in statics for the frame: pressedAction and actionCode hold the key
 * pressed this frame (1 up, 2 left, 5 right, 6 down, 8 fire, 99 and 98 the
 * left and right soft keys), gameAction and rawAction the key held.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static int width, height, initialHeight;
	public static boolean paused, stopped;
	public static Graphics graphics;
	public static long frameStart, frameTime;
	public static int frameCount;
	public static int softKeyLeft = -6, softKeyRight = -7;
	public static int pressedAction, actionCode, gameAction, rawAction, heldFrames;
	public static int pointX, pointY, lastX, lastY, contentPointY = -1;
	public static boolean pointerDown, pointerUp, pointerHeld, dragging;
	public static int dragStartY, dragDeltaY;
	private static Page screen;
	// the key pressed since the last frame, handed to the next frame
	private static int nextAction;
	private static final int FRAME_MS = 50;

	public GameCanvas() {
		setFullScreenMode(GameApp.fullScreen);
		width = getWidth();
		height = getHeight();
		initialHeight = 0;
	}

	public static void setScreen(Page page) {
		screen = page;
	}

	public void run() {
		while (!stopped) {
			frameStart = System.currentTimeMillis();
			// A key event that arrives during a frame waits in nextAction, so each press is seen
			// by exactly one frame.
			pressedAction = actionCode = nextAction;
			nextAction = 0;
			if (!paused && screen != null) {
				screen.moveNext();
				repaint();
				serviceRepaints();
				frameCount++;
			}
			// Cleared after the frame, so no handler sees the same press, pointer down or pointer
			// up twice.
			pressedAction = actionCode = 0;
			pointerDown = pointerUp = false;
			// Counts the frames a key stays down. Both press and release reset it to 0.
			if (gameAction != 0) {
				heldFrames++;
			}
			frameTime = System.currentTimeMillis() - frameStart;
			try {
				// Targets 50 ms per frame but always sleeps at least 10 ms, even after a slow
				// frame. For example, 35 ms of work leads to a 15 ms sleep.
				Thread.sleep(Math.max(10, FRAME_MS - frameTime));
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		graphics = g;
		width = getWidth();
		height = getHeight();
		if (screen != null) {
			screen.paintIfReady(g);
		}
	}

	protected void sizeChanged(int w, int h) {
		width = w;
		height = h;
	}

	// the client's code for a key: a game action, or 99/98 for the soft keys
	private int codeOf(int keyCode) {
		// The soft keys are tested first because their codes are not game actions. getGameAction
		// throws IllegalArgumentException for an invalid key code, which maps to 0.
		if (keyCode == softKeyLeft) {
			return 99;
		}
		if (keyCode == softKeyRight) {
			return 98;
		}
		try {
			return getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	protected void keyPressed(int keyCode) {
		nextAction = gameAction = rawAction = codeOf(keyCode);
		heldFrames = 0;
	}

	protected void keyReleased(int keyCode) {
		gameAction = rawAction = 0;
		heldFrames = 0;
	}

	protected void pointerPressed(int px, int py) {
		pointX = lastX = px;
		pointY = lastY = py;
		dragStartY = py;
		// dragDeltaY holds the latest pointer Y, not a difference.
		dragDeltaY = py;
		pointerDown = pointerHeld = true;
		dragging = false;
	}

	protected void pointerDragged(int px, int py) {
		lastX = px;
		lastY = py;
		dragDeltaY = py;
		dragging = true;
	}

	protected void pointerReleased(int px, int py) {
		lastX = px;
		lastY = py;
		pointerUp = true;
		pointerHeld = dragging = false;
	}
}
