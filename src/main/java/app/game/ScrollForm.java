package app.game;

import javax.microedition.lcdui.Canvas;

/**
 * A scrolling list of rows (TextAreaListItem, IconItem) whose own buttons the
 * player reaches: the selected row's buttons are active, left and right move
 * between them, fire reports the row to the listener.
 */
public final class ScrollForm extends ItemList {
	public ScrollForm() {
		useHighlight = false;
	}

	public final void update() {
		super.update();
		if (!active) {
			return;
		}
		MenuItem row = getSelectedItem();
		for (int i = 0; i < itemList.size(); i++) {
			ItemList buttons = buttonsOf((MenuItem)itemList.elementAt(i));
			if (buttons != null) {
				buttons.active = itemList.elementAt(i) == row;
			}
		}
		ItemList buttons = buttonsOf(row);
		if (buttons != null) {
			if (buttons.selectedIndex == -1) {
				buttons.selectIndex(0);
			}
			int key = primaryKeys ? GameCanvas.pressedAction : GameCanvas.actionCode;
			if (key == Canvas.LEFT || key == Canvas.RIGHT) {
				buttons.update();
			}
		}
	}

	private static ItemList buttonsOf(MenuItem row) {
		if (row instanceof TextAreaListItem) {
			return ((TextAreaListItem)row).content;
		}
		return row instanceof IconItem ? ((IconItem)row).label : null;
	}
}
