package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The device preferences the first-run screens set: the input mode (4 is
 * touch, where the game is not saved) and the option flags the flow script's
 * branches read (2 help on the first run).
 */
public final class Preferences {
	private int inputMode;
	private boolean[] options = new boolean[6];

	public final int getInputMode() {
		return inputMode;
	}

	public final boolean getOption(int option) {
		return options[option];
	}

	/** non-zero once the screen is done: the input mode chosen */
	public final int update(int time) {
		return inputMode == 0 ? 1 : inputMode;
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
	}

	public final void handleKey(int key, int state) {
	}

	public final void reset() {
		for (int i = options.length; --i >= 0;) {
			options[i] = false;
		}
	}

	/** the label of the main menu's first entry: continue when a city is saved, else start */
	public final String getActionLabel() {
		return TextAccess.getText(Screen.loadRecord("gamedata") != null ? 3 : 2);
	}
}
