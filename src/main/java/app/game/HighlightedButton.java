/*
 * Menu item that draws its label centred in a box starting at the owning screen's horizontal
 * midpoint. The box is blue with white text when this is the selected item of an active list,
 * white when selected but inactive, and unfilled otherwise. Background fill does nothing.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class HighlightedButton extends MenuItem {
	private MenuScreen owner;

	HighlightedButton(MenuScreen owner, String text, Font font) {
		super(0, text, font);
		this.owner = owner;
	}

	public final void paintText(Graphics g) {
		if (this.parent.getSelectedItem() == this) {
			if (this.parent.active) {
				g.setColor(0x3296D4);
				g.fillRect(this.owner.width / 2, this.y + 1, this.width,
						this.height - 1);
				g.setColor(0xFFFFFF);
				// Anchor 17 is HCENTER|TOP and x is the box centre; the top is centred vertically,
				// e.g. height 30 with a 14-pixel font gives y + 8.
				g.drawString(this.text, this.owner.width / 2 + this.width / 2,
						this.y
								+ (this.height - g.getFont().getHeight() >> 1),
						17);
				return;
			}
			g.setColor(0xFFFFFF);
			g.fillRect(this.owner.width / 2, this.y + 1, this.width,
					this.height - 1);
		}

		g.setColor(0x000000);
		g.drawString(this.text, this.owner.width / 2 + this.width / 2, this.y
				+ (this.height - g.getFont().getHeight() >> 1), 17);
	}

	public final void fillBackground(Graphics g, int color) {
	}
}
