/*
 * a modal confirm/cancel box: setMessage wraps the message into an inner list followed by two
 * buttons, and choosing one stores result 1 or 2, calls the onResult hook and clears
 * GameApp.screens[1] to close the box.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public class Dialog extends MenuScreen {
	private InnerList content;
	public int result = 0;
	public String confirmLabel = "确定";
	public String cancelLabel = "取消";
	public Dialog() {
		layout((byte) 1);
		innerX = x;
		innerY = y;
		innerWidth = width;
		innerHeight = height;

		try {
			// construction blocks the calling thread for 600 ms.
			Thread.sleep(600L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public final void setMessage(String msg) {
		// message lines may use ten-elevenths of the inner width: e.g. 220 px gives 200.
		int maxWidth = innerWidth * 10 / 11;

		// long messages get the larger layout
		if (UiUtil.font.stringWidth(msg) > maxWidth) {
			layout((byte) 4);
		} else {
			layout((byte) 1);
		}

		innerX = x;
		innerY = y;
		innerWidth = width;
		innerHeight = height;
		content = InnerList.createTextList(msg, maxWidth, UiUtil.font);
		content.font = UiUtil.font;

		Button ok = Button.createFitted(confirmLabel, UiUtil.font);
		content.addItem(ok);
		// the buttons join visibleItems, confirm first, so selection 0 maps to result 1 in
		// onItemEvent.
		content.visibleItems.addElement(content.itemList.lastElement());

		MenuItem cancel = Button.createFitted(cancelLabel, UiUtil.font);
		content.appendInline(cancel);
		cancel.x += 10;
		content.visibleItems.addElement(content.itemList.lastElement());

		content.active = true;
		content.selectedIndex = 0;
		addItem(content);
		// the list's x is (innerX + innerWidth) / 4, since + binds tighter than >>; e.g. innerX 20
		// and innerWidth 200 give 55.
		content.setBounds(innerX + innerWidth >> 2, innerY + 20, innerWidth, innerHeight);
	}

	public final void paintContent(Graphics g) {
		g.setClip(x, y, width, height);
		g.setColor(0x00FFFFFF);
		g.fillRect(x, y, width, height);
		g.setColor(0x0059A9DE);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(0);
	}

	public final void update() {
		super.update();
		content.update();

		// actions 8, 99 and 98 close the box without setting result or calling onResult.
		if (GameCanvas.pressedAction == 8 || GameCanvas.pressedAction == 99 || GameCanvas.pressedAction == 98) {
			GameApp.screens[1] = null;
		}
	}

	public final void onItemEvent(Object source, int event) {
		if (source == content) {
			if (content.selectedIndex == 0) {
				result = 1;
			} else {
				result = 2;
			}
			onResult();
			GameApp.screens[1] = null;
		}
	}

	public void onResult() {}

	public final void paint(Graphics g) {
		super.paint(g);
	}
}
