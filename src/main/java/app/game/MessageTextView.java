/*
 * Bordered text box whose text scrolls. setText wraps the string into an InnerList inset 2 pixels
 * inside the item, the paint methods draw background, frame and text, and update forwards
 * scrolling to that list.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class MessageTextView extends SelectableItem {
	private InnerList textList;

	public MessageTextView(int w, int h) {
		this.width = w;
		this.height = h;
	}

	public final void setText(String longText) {
		if (longText == null) {
			textList = null;
			return;
		}
		text = longText;
		// The wrap width leaves room for both 2-pixel insets plus 5 more; parent must already be
		// set because its font is used.
		textList = InnerList.createTextList(longText, width - 5 - 2 - 2,
				parent.font);
		textList.setBounds(x + 2, y + 2, width - 2 - 2,
				height - 2 - 2);
	}

	public final void paintText(Graphics g) {
		if (textList != null) {
			g.setColor(0);
			textList.paint(g);
		}
	}

	public final void paintColored(Graphics g) {
		g.setColor(16777215);
		g.fillRect(x + 2, y + 2, width - 2 - 2, height - 2 - 2);
		g.setColor(13158600);
		g.drawRect(x + 2, y + 2, width - 2 - 2 - 1, height - 2 - 2 - 1);
		paintText(g);
	}

	public final void paintBase(Graphics g) {
		UiUtil.fillBackground(g, UiUtil.backgroundColors[0], x + 2, y + 2, width - 2 - 2,
				height - 2 - 2);
		g.setColor(16777215);
		g.fillRect(x + 2, y + 2, width - 2 - 2, height - 2 - 2);
		g.setColor(5876190);
		g.drawRect(x + 2, y + 2, width - 2 - 2 - 1, height - 2 - 2 - 1);
		g.drawRect(x + 2 + 1, y + 2 + 1, width - 2 - 2 - 3,height - 2 - 2 - 3);
		paintText(g);
	}

	public final void update() {
		if (textList != null) {
			textList.update();
		}
	}

	/**
	 * While the text overflows, this is true only once it is scrolled to the bottom; short or
	 * absent text is always enabled.
	 */
	public final boolean isEnabled() {
		if (textList != null && textList.overflowing) {
			return textList.isAtBottom();
		}
		return true;
	}

	/**
	 * While the text overflows, this is true only at the top; otherwise it is always true.
	 */
	public final boolean isSelectable() {
		if (textList != null && textList.overflowing) {
			return textList.isAtTop();
		}
		return true;
	}
}
