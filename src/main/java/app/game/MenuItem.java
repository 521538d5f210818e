/*
 * Base widget holding a text label, position, size and color, drawn as plain text at x, y. paint
 * draws in the item's own color and paintBase forces white. A pointer release inside its bounds
 * reports event 1 to the listener.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuItem extends Widget
{

    public MenuItem()
    {
        state = 0;
        color = 0x1FF01;
        // Only the no-argument constructor gives a 5-pixel left offset.
        x = 5;
    }

    public MenuItem(String s)
    {
        state = 0;
        color = 0x1FF01;
        text = s;
    }

    public MenuItem(int i, String s, Font font1)
    {
        state = 0;
        color = 0x1FF01;
        color = i;
        font = font1;
        text = s;
        // Size is taken from the font here and is not recomputed if text changes later.
        width = font1.stringWidth(text);
        height = font1.getHeight();
    }

    public void paintBase(Graphics g)
    {
        paintOnWhite(g);
    }

    public void paintColored(Graphics g)
    {
        // 0x1FF01 marks "no color set", keeping the current graphics color
        if(color != 0x1FF01)
            g.setColor(color);
        paintText(g);
    }

    public void paintText(Graphics g)
    {
        // Anchor 0 is treated by MIDP as TOP|LEFT, so text is drawn from its top-left corner.
        if(font != null)
            g.setFont(font);
        if(text != null)
            g.drawString(text, x, y, 0);
    }

    public final void paintOnWhite(Graphics g)
    {
        g.setColor(0xffffff);
        paintText(g);
    }

    public void paint(Graphics g)
    {
        paintColored(g);
    }

    public void fillBackground(Graphics g, int i)
    {
        g.setColor(i);
        g.fillRect(x, y, width, height);
    }

    public final boolean containsPoint(int i, int j)
    {
        return UiUtil.inRect(i, j, x, y, width, height);
    }

    public boolean isSelectable()
    {
        return true;
    }

    public boolean isEnabled()
    {
        return true;
    }

    public void onShow()
    {
    }

    public void onPointerReleased()
    {
        if(UiUtil.inRect(GameCanvas.pointX, GameCanvas.pointY, x, y, width, height))
        {
            UiUtil.log("**********baseItem has pressed*********************");
            if(listener != null)
                listener.onItemEvent(this, 1);
        }
    }

    /**
     * True when the last pointer position falls on this item, the same test onPointerReleased
     * uses.
     */
    public final boolean isScrollable()
    {
        return UiUtil.inRect(GameCanvas.pointX, GameCanvas.pointY, x, y, width, height);
    }

    public int color;
    public int x;
    public int y;
    public String text;
    public int width;
    public int height;
    public ItemList parent;
    /**
     * FriendScreen switches on state when a row is selected.
     */
    public byte state;
}
