/*
 * Menu item that paints a filled rectangle, blue when selected and grey otherwise, then draws its
 * text through paintText; fillBackground ignores its color argument and always uses the same blue.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public class SelectableItem extends MenuItem {
	public boolean selected;

	public void paintColored(Graphics g) {
		g.setColor(0xD5D5D5);
		g.fillRect(this.x, this.y, this.width, this.height);
		paintText(g);
	}

	public void paintBase(Graphics g) {
		g.setColor(0x59A9DE);
		g.fillRect(this.x, this.y, this.width, this.height);
		paintText(g);
	}

	public void fillBackground(Graphics g, int color) {
		g.setColor(0x59A9DE);
		g.fillRect(this.x, this.y, this.width, this.height);
	}

	public final void paint(Graphics g) {
		if (this.selected) {
			fillBackground(g, this.color);
			paintBase(g);
			paintText(g);
			return;
		}
		paintColored(g);
		paintText(g);
	}
}
