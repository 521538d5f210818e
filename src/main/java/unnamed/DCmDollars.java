package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's MIDlet: it stages the start-up over the first frames (texts,
 * caches, fonts, menu sprites), then hands update, paint, keys and pause to
 * the flow script, whose callbacks are GameFlow.
 */
public final class DCmDollars extends GameMidlet {
	/** the flow script's resource id */
	private static final int FLOW = 0x10000;
	/** the time a frame is given when the clock went backwards */
	public static final int CLOCK_BACK_DELTA = 0;

	private static FontRenderer titleFont, menuFont, textFont;
	private ScriptPlayer flow;
	private int startStep;

	public static FontRenderer getTitleFont() {
		return titleFont;
	}

	public static FontRenderer getMenuFont() {
		return menuFont;
	}

	public static FontRenderer getTextFont() {
		return textFont;
	}

	/** a screen too small for the large fonts */
	public static boolean isSmallScreen() {
		// Below 176 pixels of width the small-screen fonts are used.
		return Screen.getWidth() < 176;
	}

	public static boolean isGradientEnabled() {
		return true;
	}

	public static boolean useSecondaryFont() {
		return isSmallScreen();
	}

	public final void update(int time) {
		if (flow != null) {
			flow.update(time);
			return;
		}
		// One start step runs per frame, so the loading bar is painted between steps. The
		// post-increment moves the bar on after each step.
		switch (startStep++) {
			case 0:
				TextAccess.initText();
				ResourceCache.initialize(0);
				MenuController.init();
				break;
			case 1:
				ImageCache.loadFrameTables();
				break;
			case 2:
				// The fonts must exist before OptionMenu or the overlay draws with them.
				titleFont = new FontRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFFFF, 0x203040);
				menuFont = new FontRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFFFF, 0x203040);
				textFont = new FontRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
				OptionMenu.setFonts(textFont, menuFont, titleFont);
				break;
			case 3:
				Image2 arrows = new Image2(ImageCache.loadSprites(new int[] { 65642, 65642, 65642 }));
				OptionMenu.setArrowSprites(arrows, arrows.clone());
				break;
			default:
				// This runs once; after it, update always returns early through the flow.
				flow = new ScriptPlayer(FLOW, new GameFlow(this));
		}
	}

	public final void paint(Graphics g) {
		if (flow == null) {
			// After steps 1 to 4 the bar reads 25, 50, 75 and 100; paint caps anything above 100.
			paint(g, startStep * 25);
			return;
		}
		flow.paint(g);
		flow.paintState(g);
	}

	public final void handleKey(int key, int state) {
		if (flow != null) {
			flow.handleKey(key, state);
		}
	}

	public final void onStateChange(int state) {
		// Only state 0 pauses the flow; other states pass nothing on.
		if (state == 0 && flow != null) {
			flow.pause();
		}
	}

	/** draws the labels of the soft keys shown, left and right at the bottom */
	public final void renderOverlay(Graphics g) {
		// No soft key labels are drawn until step 2 has made the fonts.
		if (menuFont == null) {
			return;
		}
		g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
		int y = Screen.getHeight() - 2;
		// -1 means no soft key in that slot.
		if (Screen.getSoftKey(1) != -1) {
			menuFont.drawString(g, Screen.getSoftKeyLabel(Screen.getSoftKey(1)), 2, y, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (Screen.getSoftKey(3) != -1) {
			menuFont.drawString(g, Screen.getSoftKeyLabel(Screen.getSoftKey(3)), Screen.getWidth() - 2, y,
					Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/** the loading screen: a bar filled to percent, none for -1 */
	public static void paint(Graphics g, int percent) {
		int w = Screen.getWidth();
		int h = Screen.getHeight();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		if (percent >= 0) {
			int barW = w * 3 / 4;
			int x = (w - barW) / 2;
			g.setColor(0xFFFFFF);
			g.drawRect(x, h / 2 - 4, barW, 8);
			// The fill sits 2 px inside the border and is barW - 3 wide at 100 percent.
			g.fillRect(x + 2, h / 2 - 2, (barW - 3) * Math.min(percent, 100) / 100, 5);
		}
	}
}
