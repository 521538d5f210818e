/*
 * A menu row that hosts an InnerList of text and buttons. attachContent makes the row as tall as
 * the content plus a gap above and below, and places the list indent px from the left, leftPadding
 * px short of the right edge. paintText re-centres the content on the row's current y every time
 * it paints. Show and pointer-release events are passed on to the content.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class TextAreaListItem extends MenuItem
{
    public InnerList content;
    public int indent = 9;
    public int leftPadding = 4;
    public int gap = 3;

    public final void attachContent(InnerList contentList)
    {
        this.content = contentList;
        int contentHeight = 0;
        if (this.content != null)
        {
            contentHeight = this.content.contentHeight;
        }
        // For example, contentHeight 40 and gap 3 give a row height of 46.
        this.height = contentHeight + this.gap + this.gap;
        int leftIndent = this.indent;
        if (contentList != null)
        {
            contentList.setHeight(this.height);
            // The list is positioned from the row's y at the time of the call. If the row moves
            // later, attachContent must be called again, although paintText also re-centres the
            // list when it draws.
            contentList.setBounds(leftIndent, this.y + (this.height - contentList.height >> 1),
                    this.width - leftIndent - this.leftPadding, this.height);
        }
    }

    public final void paintText(Graphics g)
    {
        super.paintText(g);
        // Offset = (rowHeight - contentHeight) >> 1. A 46 px row holding 40 px of content is drawn
        // 3 px down from the row's top.
        this.content.originY = this.y + (this.height - this.content.height >> 1);
        this.content.paint(g);
    }

    public final void onShow()
    {
        UiUtil.log(">>>>>>>>>>>>>>>>>>>>>>>CM_TextAreaListItem pointerPressed>>>>>>>>>>>");
        if (this.content != null)
        {
            this.content.onShow();
        }
    }

    public final void onPointerReleased()
    {
        UiUtil.log(">>>>>>>>>>>>>>>>>>>>>>>CM_TextAreaListItem pointerReleased>>>>>>>>>>>");
        if (this.content != null)
        {
            this.content.onPointerReleased();
        }
    }
}
