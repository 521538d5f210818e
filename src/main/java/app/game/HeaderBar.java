/*
 * Paints a white body with a black border and three coloured bands along its top, 12, 11 and 2
 * pixels tall. Key actions 8, 99 or 98, or any pointer release, set GameApp.screens[1] to null.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * A framed white screen with a coloured header strip across its top.
 */
public final class HeaderBar extends MenuScreen {
	/**
	 * The inner area spans the full width and starts 25 pixels down, matching the 12 + 11 + 2 band
	 * heights in paintContent.
	 */
	public HeaderBar() {
		this.layout((byte) 1);
		this.innerX = this.x;
		this.innerY = this.y + 25;
		this.innerWidth = this.width;
		this.innerHeight = this.height - 25;
	}

	public final void paintContent(Graphics g) {
		g.setFont(UiUtil.textFont);
		g.setClip(this.x, this.y, this.width, this.height);
		g.setColor(16777215);
		g.fillRect(this.x, this.y, this.width, this.height);
		g.setColor(0);
		g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
		int top = this.y;
		g.setColor(5876190);
		g.fillRect(this.x, top, this.width, 12);
		top += 12;
		g.setColor(3315412);
		g.fillRect(this.x, top, this.width, 11);
		top += 11;
		g.setColor(4159242);
		g.fillRect(this.x, top, this.width, 2);
	}

	public final void update() {
		if (GameCanvas.pressedAction == 8 || GameCanvas.pressedAction == 99 || GameCanvas.pressedAction == 98) {
			GameApp.screens[1] = null;
		}

	}

	public final void onPointerReleased() {
		GameApp.screens[1] = null;
	}

	public final void paint(Graphics graphics) {
		super.paint(graphics);
	}
}
