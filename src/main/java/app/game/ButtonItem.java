/*
 * draws a menu button label centred in the left half of the owner screen, over a filled bar when
 * it is the parent list's selected item; the bar is blue with white text only while that list is
 * active.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ButtonItem extends MenuItem {
	private MenuScreen owner;

	ButtonItem(MenuScreen owner, String text, Font font) {
		super(0, text, font);
		this.owner = owner;
	}

	public final void paintText(Graphics g) {
		if (parent.getSelectedItem() == this) {
			if (parent.active) {
				g.setColor(0x003296D4);
				g.fillRect(owner.width / 50 + 2, y + 1, width, height - 1);
				g.setColor(0x00FFFFFF);
				// x is the inset width / 50 + 2 plus half the rest of the left half: width 200
				// gives 6 + 47 = 53, and anchor 17 centres the text on it.
				g.drawString(text, owner.width / 50 + 2 + (owner.width / 2 - owner.width / 50 - 2) / 2, y + (height - g.getFont().getHeight() >> 1), 17);
				return;
			}

			g.setColor(0x00FFFFFF);
			g.fillRect(owner.width / 50 + 2, y + 1, width, height - 1);
		}

		g.setColor(0);
		g.drawString(text, owner.width / 50 + 2 + (owner.width / 2 - owner.width / 50 - 2) / 2, y + (height - g.getFont().getHeight() >> 1), 17);
	}

	public final void fillBackground(Graphics g, int color) {}
}
