package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A label with a framed box for the value the player types (through InputForm). */
public final class InputField extends SelectableItem {
	public String label;
	private int labelWidth;
	private int boxWidth;

	public InputField(String label, Font font, int width) {
		this.label = label;
		this.font = font;
		this.text = "";
		// The label takes its text width plus a 4 px gap. With no label, the box starts at x.
		labelWidth = label == null ? 0 : font.stringWidth(label) + 4;
		this.width = width;
		boxWidth = width - labelWidth;
		// Leaves a 3 px margin above and below the text.
		height = font.getHeight() + 6;
	}

	/** the width of the value's box */
	public final void setWidth(int width) {
		boxWidth = width;
		this.width = labelWidth + width;
	}

	/** starts the box where another field's label of this width ends */
	public final void align(int otherWidth) {
		// labelWidth only grows. For example, otherWidth 120 with boxWidth 80 gives labelWidth 40,
		// if it was smaller.
		labelWidth = Math.max(labelWidth, otherWidth - boxWidth);
		this.width = labelWidth + boxWidth;
	}

	public final void paintText(Graphics g) {
		g.setFont(font);
		if (label != null) {
			g.setColor(0);
			g.drawString(label, x, y + 3, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0xFFFFFF);
		g.fillRect(x + labelWidth, y, boxWidth, height);
		g.setColor(selected ? 0x2E94D4 : 0x808080);
		g.drawRect(x + labelWidth, y, boxWidth - 1, height - 1);
		g.setColor(0);
		g.drawString(text == null ? "" : text, x + labelWidth + 3, y + 3, Graphics.TOP | Graphics.LEFT);
	}
}
