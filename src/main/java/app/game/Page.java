/*
 * a screen-sized cursor: index changes applied by moveNext reach onIndexChanged, and paintIfReady
 * logs instead of painting while index is -1. Its size is copied from GameCanvas at construction.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public abstract class Page extends Cursor {
	public int pageWidth = GameCanvas.width;
	public int pageHeight = GameCanvas.height;
	public static int pageCount = 0;
	public static int pageLimit = 10;

	public final void moveNext() {
		super.moveNext();
	}

	public final void setIndex(int index) {
		onIndexChanged(index);
	}

	public final void paintIfReady(Graphics g) {
		if (index == -1) {
			UiUtil.log("  myscreen  尚未初始化  !!!!");
		} else {
			paint(g);
		}
	}

	public abstract void onIndexChanged(int index);

	public abstract void paint(Graphics g);
}
