/*
 * A list row that shows an icon with a nested InnerList label to its right, both centred
 * vertically. Its height follows the taller of the two plus padding above and below, and is
 * recomputed whenever the icon or label is set.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconItem extends MenuItem {
	public Image icon;
	public InnerList label;
	public int iconX = 9;
	public int labelX = 9;
	public int labelGap = 4;
	public int padding = 3;
	public boolean highlighted;
	
	public IconItem() { }

	public IconItem(int y, int width) {
		this.y = y;
		this.width = width;
	}

	public final void setIcon(Image icon) {
		this.icon = icon;
		this.relayout();
	}

	public final void setLabel(InnerList label) {
		this.label = label;
		this.relayout();
		// Needs the icon set first: the label starts after the icon plus the gap, e.g. 9 + 30 + 9
		// = 48, and spans the width minus that and labelGap.
		int labelX = this.iconX + this.icon.getWidth() + this.labelX;
		label.setHeight(this.height);
		label.setBounds(labelX, this.y + ((this.height - label.height) >> 1), this.width- labelX - this.labelGap, this.height);
	}

	private void relayout() {
		int labelH = 0;
		if (this.label != null) {
			labelH = this.label.contentHeight;
		}
		int iconH = 0;
		if (this.icon != null) {
			iconH = this.icon.getHeight();
		}
		if (labelH > iconH) {
			// The taller content plus padding on both sides: icon 30, label 20 and padding 3 give
			// 36.
			this.height = labelH + this.padding + this.padding;
		} else {
			this.height = iconH + this.padding + this.padding;
		}
	}

	public final void paintText(Graphics g) {
		if (this.highlighted) {
			UiUtil.fillHighlight(g, 0x989898, this.iconX - 2, this.y
					+ ((this.height- this.icon.getHeight()) >> 1) - 2, this.icon
					.getWidth() + 4, this.icon.getHeight() + 4);
		}
		super.paintText(g);
		g.drawImage(this.icon, this.iconX, this.y
				+ ((this.height - this.icon.getHeight()) >> 1),
				0);

		// Recentred on every paint because the row's public y can be changed after setLabel.
		this.label.originY = this.y
				+ ((this.height - this.label.height) >> 1);
		this.label.paint(g);
	}

	public final void onShow() {
		this.label.onShow();
	}
	
	public final void onPointerReleased() {
		if (this.label != null) {
			this.label.onPointerReleased();
		}
	}
}
