/*
 * Base for UI parts that turn GameCanvas actions into key codes and pass them to an ActionListener
 * through fireAction. Subclasses override paint, update and the pointer hooks.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Widget {
	public boolean visible = true;
	public ActionListener listener;
	/**
	 * Private and never changed in this class, so fireAction drops every call with wantRelease
	 * true.
	 */
	private boolean isSticky = true;
	public int okKey = 1;
	public int cancelKey = 2;
	public int leftKey = -2;
	public int rightKey = -3;
	private int backKey = -2;
	public boolean primaryKeys = true;
	public Font font;
	
	public void paint(Graphics g) {
		if (font != null) {
			g.setFont(font);
		}
	}

	public void update() {
		handleKey();
	}

	public void onShow() { }
	public void onPointerReleased() {
		if (UiUtil.isLeftSoftPressed()) {
			this.fireAction(false, this.leftKey);
			return;
		}
		if (UiUtil.isRightSoftPressed()) {
			this.fireAction(false, this.rightKey);
		}
	}
	
	public boolean isScrollable() {
		return false;
	}
	
	public void fireAction(boolean wantRelease, int keyCode) {
		// -1 is the value resetIndices assigns to unset key codes, so calls with it are dropped.
		if ((this.isSticky && wantRelease) || this.listener == null || keyCode == -1) {
			return;
		}
		this.listener.onItemEvent(this, keyCode);
	}

	public final void handleKey() {
		int keyCode;
		if (this.primaryKeys) {
			keyCode = GameCanvas.pressedAction;
		} else {
			keyCode = GameCanvas.actionCode;
		}
		// Action 8 sends backKey, 98 sends rightKey and 99 sends leftKey.
		switch (keyCode) {
		case 8:
			fireAction(false, backKey);
			return;
		case 98:
			fireAction(false, rightKey);
			break;
		case 99:
			fireAction(false, leftKey);
			return;
		default:
			break;
		}
	}

	public final void resetIndices() {
		this.cancelKey = -1;
		this.okKey = -1;
		this.leftKey = -1;
		this.rightKey = -1;
	}
}
