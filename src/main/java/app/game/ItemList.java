/*
 * Keeps MenuItems in one Vector with y positions in content coordinates, grows contentHeight as
 * rows are added, and paints the part under scrollY, with a 5 px scrollbar when the content is
 * taller than the view. Selection is a short index that clampSelection keeps in range and
 * scrollToSelection brings into view. Paint records the highlighted row as hoverItem, which key
 * handling then consults. Keys move the selection, pointer presses and releases hit-test rows
 * through handlePointer, and a release reports to the listener with id 1. Dragging inside the list
 * sets scrollY from the position saved at the press.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ItemList extends Widget {
	public int originY;
	public int originX;
	public int innerWidth;
	public int width;
	public int height;
	public int viewHeight;
	/**
	 * The constructor sets this to the same Vector as itemList, so both names refer to one list.
	 */
	public Vector visibleItems;
	public int contentHeight;
	private int savedScrollY;
	public int scrollY;
	/**
	 * -1 means nothing is selected.
	 */
	public short selectedIndex = -1;
	public byte itemGap = 0;
	public Font font;
	public byte padLeft = 0;
	public byte padRight = 0;
	public boolean clipEnabled = true;
	private boolean scrollEnabled = true;
	public byte padTop = 0;
	public byte padBottom = 0;
	public boolean centered = true;
	public Vector itemList;
	public boolean overflowing;
	private static Font defaultFont = UiUtil.smallFont;
	public byte align = 0;
	public boolean closeOnEmpty;
	public boolean wrapAround = true;
	public boolean active = true;
	public boolean allowNone = true;
	/**
	 * Copied from centered once, at construction; later changes to centered do not update it.
	 */
	public boolean useHighlight = this.centered;
	private int highlightColor = 0x59a9de;
	/**
	 * Set during painting to the selected row when it is highlighted, and to null otherwise; key
	 * and pointer handlers read it.
	 */
	public MenuItem hoverItem = null;

	private MenuItem createItem(String msg) {
		MenuItem item = new MenuItem();
		item.text = msg;
		item.width = this.font.stringWidth(msg);
		item.height = this.font.getHeight();

		return item;
	}

	public ItemList() {
		// Sets every key code to -1, which Widget.fireAction drops until the fields are assigned.
		resetIndices();
		this.font = defaultFont;
		this.visibleItems = this.itemList = new Vector();
	}

	public final void clampSelection() {
		if (this.visibleItems.size() == 0) {
			return;
		}

		if (this.selectedIndex < 0) { // 选中-1
			if (this.closeOnEmpty) {
				this.active = false;
				this.selectedIndex = -1;
				return;
			} else if (!this.allowNone) { // 不允许为空，不允许选中-1，则选中第0个
				this.selectedIndex = 0;
				return;
			}
		} else if (this.selectedIndex <= this.visibleItems.size() - 1) { // 索引小于最大索引，无需纠正
			return; // 正常则返回
		} else if (this.wrapAround) {
			this.selectedIndex = 0;
			return;
		}

		// Reached for a negative index when neither flag returned, or for an index past the end
		// without wrapAround; both land on the last item, so with 5 items -1 becomes 4 and UP from
		// the first row wraps to the bottom.
		this.selectedIndex = (short) (this.visibleItems.size() - 1);
	}

	public final void setBounds(int x, int y, int w, int h) {
		this.originX = x;
		this.originY = y;
		setWidth(w);
		setHeight(h);
	}

	public final void setWidth(int w) {
		this.width = w;
		// 右侧留出 5 像素给滚动条
		this.innerWidth = this.width - 5 - this.padLeft - this.padRight;
	}

	public final void setHeight(int h) {
		this.height = h;
		this.viewHeight = this.height - this.padTop - this.padBottom;
	}

	private void paintItems(Graphics g, int x, int y, int w, int h, boolean highlight) {
		if (this.itemList.size() == 0) {
			return;
		}

		if (this.clipEnabled) {
			UiUtil.saveState(g);
			g.setClip(x, y, w, h);
		}
		// From here on, drawing uses content coordinates: an item at y 120 with scrollY 100 lands
		// 20 px below the top of the clip.
		g.translate(x, y - this.scrollY);

		if (this.active && this.selectedIndex != -1 && highlight
				&& this.visibleItems.size() > 0) {
			// hoverItem is refreshed here, so it follows selectedIndex only after a paint with
			// highlighting on.
			this.hoverItem = (MenuItem) this.visibleItems.elementAt(this.selectedIndex);

			if (UiUtil.isRowVisible(this.scrollY, h, this.hoverItem.y, this.hoverItem.height)) {
				MenuItem hover = this.hoverItem;
				if (this.centered) {
					g.setColor(0xebebeb);
					// While the scrollbar is shown, the highlight band stops short of it.
					if (this.overflowing) {
						g.fillRect(this.padLeft, hover.y, this.innerWidth
								- this.padLeft - 1, hover.height);
					} else {
						g.fillRect(this.padLeft, hover.y, this.width, hover.height);
					}
				} else {
					hover.fillBackground(g, this.highlightColor);
				}
			}
		} else {
			this.hoverItem = null;
		}

		for (int i = 0; i < this.itemList.size(); i++) {
			MenuItem item = (MenuItem) this.itemList.elementAt(i);
			if (UiUtil.isRowVisible(this.scrollY, h, item.y, item.height)) {
				paintItem(item, g);
			}
		}

		// Undoes the translate exactly, so drawing after this is unaffected.
		g.translate(-x, -y + this.scrollY);

		if (this.clipEnabled) {
			UiUtil.restoreState(g);
		}
	}

	public final void paintList(Graphics g) {
		int drawH = this.contentHeight;
		// Recomputed on every paint from contentHeight and viewHeight.
		this.overflowing = this.contentHeight > this.viewHeight;
		int drawX = this.originX + this.padLeft;
		int scrollBarX = this.originX + this.width - 5;
		if (this.overflowing) {
			drawH = this.viewHeight;
		}

		if (this.overflowing) {
			paintItems(g, drawX, this.originY + this.padTop, this.innerWidth,
					drawH, this.scrollEnabled);
		} else {
			paintItems(g, drawX, this.originY + this.padTop, this.width, drawH,
					this.scrollEnabled);
		}

		if (this.overflowing) {
			if (this.clipEnabled) {
				UiUtil.saveState(g);
			}
			int barY = this.originY + this.padTop;
			int barH = this.viewHeight;
			int scroll = this.scrollY;
			int content = this.contentHeight;
			int view = this.viewHeight;
			if (content != 0 && content >= view) {
				// Clamps the scroll used for the thumb, so the thumb never runs past the end of
				// the bar.
				if (scroll + view > content) {
					scroll = content - view;
				}

				g.setClip(scrollBarX, barY, 5, barH);
				g.setColor(0xd2d2d2);
				g.fillRect(scrollBarX, barY, 5, barH);

				// Thumb size and position scale with view over content: view 100 and content 400
				// give a 25 px thumb; scroll 150 puts it 37 px down, and scroll 350 is clamped to
				// 300, putting it at 75.
				int thumbH = barH * view / content;
				int thumbY = scroll * barH / content;
				g.setColor(0x6c6c6c);
				g.fillRect(scrollBarX, barY + thumbY, 5, thumbH);
			}
			if (this.clipEnabled) {
				UiUtil.restoreState(g);
			}
		}
	}

	/**
	 * Centered lists draw the selected row with paintOnWhite over the grey band; other lists use
	 * paintBase for the selected row and paintColored for the rest.
	 */
	public void paintItem(MenuItem item, Graphics g) {
		g.setFont(this.font);
		if (this.centered) {
			if (this.hoverItem == item) { // 选中的列表项
				item.paintOnWhite(g);
			} else {
				item.paintText(g);
			}
		} else if (this.hoverItem == item) {
			item.paintBase(g);
		} else {
			item.paintColored(g);
		}
	}

	public final void addItem(MenuItem item) {
		// The gap goes only between items: gap 2 and height 20 give y 0, 22 and 44, and
		// contentHeight 64.
		if (this.itemList.size() > 0) {
			this.contentHeight += this.itemGap;
		}

		item.y = this.contentHeight;
		this.itemList.addElement(item);
		this.contentHeight += item.height;
		item.parent = this;
	}

	public final MenuItem insertFirst(String msg, int align) {
		MenuItem item = createItem(msg);
		item.color = 0;
		MenuItem first = item;
		ItemList list = this;
		// Every existing row moves down by the new row's height, plus one gap when rows already
		// exist.
		int offset = first.height;
		int i;
		if (list.itemList.size() > 0) {
			offset += list.itemGap;
		}

		for (i = 0; i < list.itemList.size(); i++) {
			((MenuItem) list.itemList.elementAt(i)).y += offset;
		}

		list.itemList.insertElementAt(first, 0);
		list.contentHeight += offset;
		first.parent = list;

		return item;
	}

	public final void centerItem(MenuItem item) {
		item.x = (this.innerWidth - item.width) >> 1;
	}

	public final MenuItem addText(String msg) {
		MenuItem item = createItem(msg);
		addItem(item);

		return item;
	}

	public final MenuItem addTextFont(String msg, Font font) {
		MenuItem item = addText(msg);
		item.color = 0;
		item.font = font;

		return item;
	}

	public final MenuItem addTextWithAlign(String msg, int align) {
		MenuItem item = addText(msg);
		// The align argument is stored as the item's colour.
		item.color = align;

		return item;
	}

	public final MenuItem addTitle(String msg, Font font) {
		MenuItem item = createItem(msg);
		item.color = 0x59a9de;
		item.font = font;
		appendInline(item);

		return item;
	}

	public final MenuItem addInline(String msg, int align, Font font) {
		MenuItem item = createItem(msg);
		item.color = align;
		item.font = font;

		if (this.itemList.size() > 0) {
			MenuItem last = (MenuItem) this.itemList.lastElement();
			// Stays on the last row when it still fits within innerWidth, and otherwise starts a
			// new row.
			if (last.x + last.width + item.width <= this.innerWidth) {
				appendInline(item);
			} else {
				addItem(item);
			}
		} else {
			addItem(item);
		}

		return item;
	}

	public final MenuItem addWrapped(String msg, int align) {
		MenuItem item = createItem(msg);
		item.color = 0;

		if (this.itemList.size() > 0) {
			MenuItem last = (MenuItem) this.itemList.lastElement();
			if (last.x + last.width + item.width > this.innerWidth) {
				// 找到当前行剩余宽度能容纳的字符数，其余部分另起一行
				int w = last.x + last.width;
				// If no character reaches innerWidth, n stays 0, so the inline piece is empty and
				// the whole text goes to the next row.
				int n = 0;

				for (int i = 0; i < msg.length(); i++) {
					char ch = msg.charAt(i);
					w += this.font.charWidth(ch);
					if (w >= this.innerWidth) {
						n = i;
						break;
					}
				}

				item = createItem(msg.substring(0, n));
				item.color = 0;
				appendInline(item);
				addTextWithAlign(msg.substring(n), 0);
			} else {
				appendInline(item);
			}
		} else {
			appendInline(item);
		}

		// Returns only the piece placed on the current row.
		return item;
	}

	public final MenuItem addIfFits(String msg, int align) {
		MenuItem item = createItem(msg);
		item.color = align;

		if (this.itemList.size() > 0) {
			MenuItem last = (MenuItem) this.itemList.lastElement();
			if (last.x + last.width + item.width <= this.innerWidth) {
				appendRight(item);
			} else {
				addItem(item);
			}
		} else {
			addItem(item);
		}

		return item;
	}

	public final MenuItem addRightAligned(String msg, int align) {
		MenuItem item = createItem(msg);
		item.color = align;
		appendRight(item);

		return item;
	}

	public final MenuItem addInlineAligned(String msg, int align) {
		MenuItem item = createItem(msg);
		item.color = align;
		appendInline(item);

		return item;
	}

	public final void appendItem(MenuItem item) {
		// Adds the item without setting x, y or contentHeight; callers position it themselves.
		this.itemList.addElement(item);
		item.parent = this;
	}

	public final MenuItem appendRight(MenuItem item) {
		if (this.itemList.size() > 0) {
			MenuItem last = (MenuItem) this.itemList.lastElement();
			// Right-aligned on the last row, whatever that row already holds.
			item.x = this.innerWidth - item.width;
			item.y = last.y;
			appendItem(item);
		} else {
			addItem(item);
		}

		return item;
	}

	public final void appendInline(MenuItem item) {
		if (this.itemList.size() > 0) {
			MenuItem last = (MenuItem) this.itemList.lastElement();
			item.x = last.x + last.width;
			item.y = last.y;
			appendItem(item);
		} else {
			addItem(item);
		}
	}

	public void paint(Graphics g) {
		if (UiUtil.inRect(GameCanvas.lastX, GameCanvas.lastY,
				this.originX, this.originY, this.innerWidth, this.viewHeight)) {
			// A press without a drag records the scroll position that the next drag is measured
			// from.
			if (GameCanvas.pointerHeld && !GameCanvas.dragging) {
				this.savedScrollY = this.scrollY;
			}

			if (GameCanvas.dragging && this.overflowing) {
				int content = this.contentHeight;
				int view = this.viewHeight;
				int base = this.savedScrollY;
				int newScroll;
				if (content != 0 && content >= view) {
					// The new scroll comes from ScrollRange.scroll, given the saved base, the drag
					// distance, and the view and content heights.
					newScroll = ScrollRange.scroll(false, base,
							GameCanvas.dragStartY - GameCanvas.dragDeltaY, view, content);
				} else {
					newScroll = base;
				}
				this.scrollY = newScroll;
				UiUtil.log("###" + this.scrollY + "  PointY:" + GameCanvas.pointY + " ###startY:" +
						GameCanvas.dragStartY + " ###LastY:" + GameCanvas.dragDeltaY);
			}
		}
		paintList(g);
	}

	public final void fireSelection(boolean wantRelease) {
		fireAction(wantRelease, this.selectedIndex);
	}

	public final void fireAction(boolean wantRelease, int keyCode) {
		// -2 is replaced with the current selection index before the call reaches
		// Widget.fireAction.
		if (keyCode == -2) {
			fireSelection(wantRelease);
		} else {
			super.fireAction(wantRelease, keyCode);
		}
	}

	public final void confirmSelection() {
		fireSelection(true);
	}

	public void update() {
		if (!this.active) {
			return;
		}
		handleKey();
		handleKeys();
	}

	protected void handleKeys() {
		if (this.hoverItem != null) {
			this.hoverItem.update();
		}
		// primaryKeys picks which GameCanvas action field drives the list, as in Widget.handleKey.
		int keyCode = this.primaryKeys ? GameCanvas.pressedAction
				: GameCanvas.actionCode;
		if (keyCode == Canvas.UP || keyCode == Canvas.DOWN) {
			moveSelection(keyCode);
		} else if (GameCanvas.heldFrames > 6) {
			int gameAction;
			if (this.primaryKeys) {
				gameAction = GameCanvas.gameAction;
			} else {
				gameAction = GameCanvas.rawAction;
			}
			keyCode = gameAction;
			moveSelection(keyCode);
		}
		if (this.useHighlight) {
			// LEFT fires rightKey and RIGHT fires leftKey; both are -1 unless assigned, and
			// Widget.fireAction drops -1.
			switch (keyCode) {
			case Canvas.LEFT:
				fireAction(false, this.rightKey);
				break;
			case Canvas.RIGHT:
				fireAction(false, this.leftKey);
				return;
			default:
				break;
			}
		}
	}

	private void moveSelection(int keyCode) {
		switch (keyCode) {
		case Canvas.UP:
		case Canvas.DOWN:
			if (keyCode == Canvas.UP) {
				// UP is refused while the highlighted row is not selectable, and DOWN while it is
				// not enabled; stepping off either end is resolved by clampSelection.
				if (this.hoverItem != null && !this.hoverItem.isSelectable()) {
					return;
				}
				this.selectedIndex--;
			} else {
				if (this.hoverItem != null && !this.hoverItem.isEnabled()) {
					return;
				}
				this.selectedIndex++;
			}
			scrollToSelection();
		}
	}

	public final void selectIndex(int idx) {
		if (idx == -1) {
			// For -1, selects row 0 just long enough to scroll it into view, then clears the
			// selection.
			this.selectedIndex = 0;
			scrollToSelection();
			this.selectedIndex = -1;
		} else {
			this.selectedIndex = (short) idx;
			scrollToSelection();
		}
	}

	public final void scrollToSelection() {
		clampSelection();
		if (!this.active || this.selectedIndex == -1
				|| this.visibleItems.size() <= 0) {
			return;
		}
		MenuItem item = (MenuItem) this.visibleItems.elementAt(this.selectedIndex);
		int itemTop = item.y - this.scrollY;
		int itemBottom = item.y + item.height - this.scrollY;
		boolean topVisible = UiUtil.inView(itemTop, this.viewHeight);
		boolean bottomVisible = UiUtil.inView(itemBottom, this.viewHeight);
		boolean needScrollUp = true;
		boolean needScrollDown = true;

		// If one edge shows, only the hidden edge is scrolled to. If neither shows, the item is
		// above the view when its bottom is negative and below it when its top is past viewHeight.
		// Example: viewHeight 100, scrollY 0 and an item at y 110 with height 20 is below, so
		// scrollY becomes 130 - 100 = 30.
		if (topVisible || bottomVisible) {
			needScrollUp = !topVisible;
			needScrollDown = !bottomVisible;
		} else {
			needScrollUp = (itemBottom < 0);
			needScrollDown = (this.viewHeight < itemTop);
		}

		if (needScrollUp) {
			this.scrollY = itemTop + this.scrollY;
		}
		if (needScrollDown) {
			this.scrollY = itemBottom + this.scrollY - this.viewHeight;
		}
	}

	public void onShow() {
		// Clears the selection so handlePointer picks it fresh from the pointer position; a miss
		// leaves it at -1 and the method returns.
		this.hoverItem = null;
		this.selectedIndex = -1;
		handlePointer();
		UiUtil.log("::::::::::CM_list selIdx:" + this.selectedIndex);
		if(this.selectedIndex==-1){
			return;
		}
		MenuItem baseItem = getSelectedItem();
			if (baseItem instanceof TextAreaListItem || baseItem instanceof IconItem) {
			// 将指针坐标转换为列表内容坐标
			GameCanvas.pointX = GameCanvas.pointX - this.originX - this.padLeft;
			GameCanvas.pointY = GameCanvas.pointY - this.originY - this.padTop;
			// These lines rewrite the shared GameCanvas pointer fields, so code reading them
			// afterwards sees list-relative values; contentPointY also adds scrollY to give
			// content coordinates.
			GameCanvas.contentPointY=GameCanvas.pointY  + this.scrollY;
			UiUtil.log(".............item pointerPressed");
			baseItem.onShow();
			}else{
				UiUtil.log("baseItem pressed...");
			}
	}

	public void onPointerReleased() {
		this.hoverItem = null;
		this.selectedIndex = -1;
		handlePointer();
		if(this.selectedIndex==-1){
			return;
		}
		MenuItem baseItem = getSelectedItem();
			if (baseItem instanceof TextAreaListItem || baseItem instanceof IconItem) {
			GameCanvas.pointX = GameCanvas.pointX - this.originX - this.padLeft;
			GameCanvas.pointY = GameCanvas.pointY - this.originY - this.padTop;
			GameCanvas.contentPointY=GameCanvas.pointY  + this.scrollY;
			UiUtil.log(".............item pointerReleased");
			baseItem.onPointerReleased();
			}
		if (this.selectedIndex == -1) {
			return;
		}

		// Reports a completed tap to the listener directly with id 1, bypassing the wantRelease
		// check in Widget.fireAction.
		if (this.listener != null) {
			UiUtil.log("...menuAction...");
			this.listener.onItemEvent(this, 1);
		}
	}

	public boolean isScrollable() {
		// Uses the raw pointer position, without taking out the graphics translation that
		// handlePointer subtracts.
		int pointX=GameCanvas.pointX  ;
		int pointY=GameCanvas.pointY  ;
		if (UiUtil.inRect(pointX, pointY,
				this.originX, this.originY, this.innerWidth, this.viewHeight)) {
			return true;
		}
		UiUtil.log("yOff:"+this.scrollY +" MyCanvas.graphics.getTranslateY():"+GameCanvas.graphics.getTranslateY());
		return false;
	}

	public void handlePointer() {
		short pIdx = -1;
		if(this.hoverItem!=null){
			UiUtil.log("  "+this.hoverItem);
			this.hoverItem.onShow();
		}
		// Pointer position relative to the list origin, with the current graphics translation
		// taken out.
		int pointX = GameCanvas.pointX - GameCanvas.graphics.getTranslateX() - this.originX;
		int pointY = GameCanvas.pointY - GameCanvas.graphics.getTranslateY() - this.originY;
		if (!UiUtil.inRect(pointX, pointY, 0, 0, this.innerWidth,
				this.viewHeight)) {
			return;
		}
		// Now in content coordinates; the first matching row wins.
		pointY += this.scrollY;
		for (short i = 0; i < this.visibleItems.size(); i++) {
			MenuItem vitem = (MenuItem) this.visibleItems.elementAt(i);
			// Centered lists hit-test the whole row band from padLeft, while other lists ask the
			// item itself.
			if (this.centered) {
				if (UiUtil.inRect(pointX, pointY, this.padLeft,
						vitem.y, this.innerWidth, vitem.height)) {
					pIdx = i;
					break;
				}
			} else if (vitem.containsPoint(pointX, pointY)) {
				pIdx = i;
				break;
			}
		}
		UiUtil.log("********************************************pIdx:"+pIdx+"      selIdx:"+this.selectedIndex);
		if (pIdx != -1) {
			boolean fire = this.selectedIndex != pIdx;
			if (pIdx == -1) {
				this.selectedIndex = 0;
				clampSelection();
				this.selectedIndex = -1;
				return;
			}
			// Clamped before firing; fireSelection(true) passes wantRelease true, which
			// Widget.fireAction returns on without calling the listener.
			this.selectedIndex = pIdx;
			clampSelection();
			if (fire) {
				fireSelection(true);
			}
			else{
				fireSelection(true);
			}
		}
	}

	public final void removeSelected() {
		if (this.selectedIndex >= 0 && this.selectedIndex < this.itemList.size()) {
			MenuItem item = (MenuItem) this.itemList.elementAt(this.selectedIndex);
			ItemList list = this;
			if (list.itemList.size() != 0) {
				int removedIndex = list.itemList.indexOf(item);
				list.itemList.removeElement(item);
				// Later rows move up by the removed height, plus one gap if rows remain: removing
				// the middle of rows at 0, 22 and 44 (height 20, gap 2) moves the last row to 22
				// and cuts contentHeight from 64 to 42.
				int shift = item.height;
				if (list.itemList.size() > 0) {
					shift += list.itemGap;
				}

				list.contentHeight -= shift;

				for (int i = removedIndex; i < list.itemList.size(); i++) {
					((MenuItem) list.itemList.elementAt(i)).y -= shift;
				}

				// Scroll moves back by the same amount, but not below 0.
				list.scrollY -= shift;
				if (list.scrollY < 0) {
					list.scrollY = 0;
				}
			}
		}

		// Keeps the index in range after the last row is removed.
		if (this.selectedIndex >= this.itemList.size()) {
			this.selectedIndex--;
		}
	}

	public final boolean isAtTop() {
		if (this.scrollY == 0) {
			return true;
		}
		return false;
	}

	public final boolean isAtBottom() {
		if (this.scrollY + this.viewHeight >= this.contentHeight) {
			return true;
		}
		return false;
	}

	public final MenuItem getSelectedItem() {
		if (this.selectedIndex >= 0 && this.selectedIndex < this.itemList.size()) {
			return (MenuItem) this.itemList.elementAt(this.selectedIndex);
		} else {
			return null;
		}
	}

	public final void selectFirst() {
		if (this.itemList.size() > 0) {
			selectIndex(0);
		}
	}
}
