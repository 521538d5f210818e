/*
 * a nested list of text lines and inline buttons. update scrolls by 4 px on actions 6 and 1 while
 * the content overflows, steps the selection on 2 and 5 and reports the selected index to the
 * listener on 8; handlePointer turns a touch into list coordinates and selects the item under it.
 * createTextList builds one from word-wrapped text, one item per line.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class InnerList extends ItemList {
    private boolean wrapText = true;

    public InnerList() {
        resetIndices();
        centered = false;
        useHighlight = false;
        visibleItems = new Vector();
        font = UiUtil.smallFont;
        useHighlight = false;
    }

    public final void update() {
        int action = GameCanvas.pressedAction;
        // cases 2 and 5 recheck pressedAction, so the selection steps only on that code even when
        // the switch reads gameAction.
        if (wrapText) {
            action = GameCanvas.gameAction;
        }

        switch (action) {
            case 6:
                if (overflowing) {
                    scrollY = ScrollRange.scroll(wrapAround, scrollY, 4, viewHeight, contentHeight);
                }
                break;
            case 1:
                if (overflowing) {
                    scrollY = ScrollRange.scroll(allowNone, scrollY, -4, viewHeight, contentHeight);
                }
                break;
            case 2:
            case 5:
                if (GameCanvas.pressedAction == 2) {
                    selectedIndex--;
                } else if (GameCanvas.pressedAction == 5) {
                    selectedIndex++;
                }
                scrollToSelection();
                break;
            case 8:
                if (listener != null) {
                    listener.onItemEvent(this, selectedIndex);
                }
                break;
        }
    }

    public final void handlePointer() {
        if (hoverItem != null) {
            UiUtil.log("  " + hoverItem);
            hoverItem.onShow();
        }

        int localX, localY;
        // a set contentPointY is used without the graphics translation and reset to -1 so it
        // counts once; this branch checks the scrolled y against the view, the other checks the
        // raw y before adding scrollY. E.g. pointY 150, translate 0, originY 100, scrollY 40: raw
        // 50, content y 90.
        if (GameCanvas.contentPointY != -1) {
            localX = GameCanvas.pointX - originX;
            localY = GameCanvas.contentPointY - originY + scrollY;
            GameCanvas.contentPointY = -1;
            if (!UiUtil.inRect(localX, localY, 0, 0, innerWidth, viewHeight)) {
                return;
            }
        } else {
            localX = GameCanvas.pointX - GameCanvas.graphics.getTranslateX() - originX;
            int rawY = GameCanvas.pointY - GameCanvas.graphics.getTranslateY() - originY;
            if (!UiUtil.inRect(localX, rawY, 0, 0, innerWidth, viewHeight)) {
                return;
            }
            localY = rawY + scrollY;
        }

        short hit = -1;
        short i = 0;
        while (i < visibleItems.size()) {
            MenuItem item = (MenuItem) visibleItems.elementAt(i);
            // centred lists match a full-width row from padLeft at the item's y; others use each
            // item's own bounds, and the first hit wins.
            if (centered) {
                if (UiUtil.inRect(localX, localY, padLeft, item.y, innerWidth, item.height)) {
                    hit = i;
                    break;
                }
            } else if (item.containsPoint(localX, localY)) {
                hit = i;
                break;
            }
            i++;
        }

        if (hit != -1) {
            // changed is taken before selectIndex: a tap on a new item confirms it, a tap on the
            // already selected one fires the selection.
            boolean changed = selectedIndex != hit;
            selectIndex(hit);
            if (changed) {
                confirmSelection();
            } else {
                fireSelection(true);
            }
        }
    }

    public static final InnerList createTextList(String text, int maxWidth, Font font) {
        InnerList list = new InnerList();
        list.font = font;
        String[] lines = UiUtil.wrapText(text, font, maxWidth);
        for (int i = 0; i < lines.length; i++) {
            list.addText(lines[i]).font = font;
        }
        return list;
    }

    public final void onShow() {
        clearSelection();
        super.onShow();
    }

    public final void onPointerReleased() {
        clearSelection();
        super.onPointerReleased();
    }

    /**
     * drops both selection and hover item before the parent handles show or pointer release.
     */
    private void clearSelection() {
        selectIndex(-1);
        hoverItem = null;
    }
}
