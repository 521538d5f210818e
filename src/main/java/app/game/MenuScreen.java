/*
 * Base class for framed menu screens. It fixes the inner content rectangle, paints the top and
 * bottom bars in one of several layouts and draws the two soft-key labels. It turns soft-key
 * action codes and taps in the bottom 25 px into opening the home menu, stopping the game or
 * onBack. addItem makes every child report to onItemEvent. onShow, onPointerReleased and
 * focusFirst pass focus among children that are SelectableItem, ItemList or IconItem.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public class MenuScreen extends ContainerPanel implements ActionListener
{
    /**
     * okKey (0) and cancelKey (1) index this array. Setting element 0 to "" turns off the menu
     * key, and setting element 1 to "返回游戏" makes the right key stop the game instead of calling
     * onBack.
     */
    public String[] menuLabels = new String[]
    { "菜单", "上一级" };
    public byte layoutMode;
    public String title = "";

    public MenuScreen()
    {
        UiUtil.log("..........father init");
        this.innerX = 4;
        this.innerY = 28;
        // Insets the content area 4 px on each side and leaves room for both bars. On a 240x320
        // screen it gives innerWidth 232 and innerHeight 264.
        this.innerWidth = width - 4 - 4;
        this.innerHeight = height - 25 - 25 - 3 - 3;
        this.okKey = 0;
        this.cancelKey = 1;
    }

    public void paintContent(Graphics g)
    {
        paintLayout(g);
        // Shift binds looser than minus, so this is (25 - fontHeight) >> 1. A 15 px font gives
        // height - 25 + 5, which centres the text vertically in the bottom 25 px bar.
        int softY = (height - 25) + (25 - g.getFont().getHeight() >> 1);
        g.setColor(16777215);
        // Anchor 20 is TOP|LEFT and anchor 24 is TOP|RIGHT, so the left label starts 9 px from the
        // left edge and the right label ends 9 px from the right edge.
        g.drawString(this.menuLabels[this.okKey], 9, softY, 20);
        g.drawString(this.menuLabels[this.cancelKey], width - 9, softY, 24);
        int okY = (height - 25) + (25 - g.getFont().getHeight() >> 1);
        g.setColor(16777215);
        g.drawString(this.menuLabels[this.okKey], 9, okY, 20);
        paintSoftKeys(g);
    }

    protected final void paintSoftKeys(Graphics g)
    {
        int rightY = (height - 25) + (25 - g.getFont().getHeight() >> 1);
        g.setColor(16777215);
        g.drawString(this.menuLabels[this.cancelKey], width - 9, rightY, 24);
    }

    protected final void paintLayout(Graphics g)
    {
        // Modes 1 and 2 and the default all draw a 12 px bar plus an 11 px bar at both top and
        // bottom, which is why the body fill starts at y 23 and is height - 46 tall. Mode 1 and
        // the default draw the close icon. Mode 2 draws the title instead, and mode 3 omits the
        // top bars.
        switch (this.layoutMode)
        {
            case 1:
                this.paintDefault(g);
                return;
            case 2:
                g.setClip(this.x, this.y, width, height);
                g.setColor(16777215);
                g.fillRect(this.x, this.y, width, height);
                int top = this.y;
                g.setColor(5876190);
                g.fillRect(this.x, top, width, 12);
                top += 12;
                g.setColor(3315412);
                g.fillRect(this.x, top, width, 11);
                g.setFont(UiUtil.font);
                g.setColor(16777215);
                // Replaced with "" because Graphics.drawString throws on a null string.
                if (this.title == null)
                {
                    this.title = "";
                }
                // Anchor 17 is TOP|HCENTER, centring the title horizontally, and its y, (25 -
                // fontHeight) >> 1, centres it in the 23 px top band.
                g.drawString(this.title, width / 2, 25 - g.getFont().getHeight() >> 1, 17);
                int bottom = (this.y + height) - 11;
                g.setColor(3315412);
                g.fillRect(this.x, bottom, width, 11);
                bottom -= 12;
                g.setColor(5876190);
                g.fillRect(this.x, bottom, width, 12);
                g.setColor(12703200);
                g.fillRect(this.x, 23, width, height - 46);
                g.setColor(16777215);
                g.fillRect(this.innerX, this.innerY, this.innerWidth, this.innerHeight);
                return;
            case 3:
                g.setClip(this.x, this.y, width, height);
                g.setColor(16777215);
                g.fillRect(this.x, this.y, width, height);
                int barY = (this.y + height) - 11;
                g.setColor(3315412);
                g.fillRect(this.x, barY, width, 11);
                barY -= 12;
                g.setColor(5876190);
                g.fillRect(this.x, barY, width, 12);
                g.setColor(12703200);
                g.fillRect(this.x, 23, width, height - 46);
                g.setColor(16777215);
                // Mode 3 starts the white content fill at y instead of innerY and makes it height
                // - 28 tall.
                g.fillRect(this.innerX, this.y, this.innerWidth, (height - 25) - 3);
                return;
            default:
                this.paintDefault(g);
        }
    }

    private void paintDefault(Graphics g)
    {
        g.setClip(this.x, this.y, width, height);
        g.setColor(16777215);
        g.fillRect(this.x, this.y, width, height);
        int top = this.y;
        g.setColor(5876190);
        g.fillRect(this.x, top, width, 12);
        top += 12;
        g.setColor(3315412);
        g.fillRect(this.x, top, width, 11);
        g.drawImage(GameApp.iconClose, 2, 25 - GameApp.iconClose.getHeight() >> 1, 20);
        int bottom = (this.y + height) - 11;
        g.setColor(3315412);
        g.fillRect(this.x, bottom, width, 11);
        bottom -= 12;
        g.setColor(5876190);
        g.fillRect(this.x, bottom, width, 12);
        g.setColor(12703200);
        g.fillRect(this.x, 23, width, height - 46);
        g.setColor(16777215);
        g.fillRect(this.innerX, this.innerY, this.innerWidth, this.innerHeight);
    }

    public void onItemEvent(Object sender, int id)
    {
    }

    public void update()
    {
        super.update();
        // Action 99 opens a new HomeMenu in screens[1], but only while the left label is
        // non-empty. Action 98 either stops the game or calls onBack, depending on the right
        // label.
        if (GameCanvas.actionCode == 99)
        {
            if (!this.menuLabels[0].equals(""))
            {
                HomeMenu menu = new HomeMenu();
                GameApp.screens[1] = menu;
                return;
            }
        }
        else if (GameCanvas.actionCode == 98)
        {
            if ("返回游戏".equals(this.menuLabels[1]))
            {
                GameApp.stopGame();
                return;
            }
            this.onBack();
        }
    }

    public final void addItem(Widget item)
    {
        // Setting listener here routes every child's events to this screen's onItemEvent.
        item.listener = this;
        this.children.addElement(item);
    }

    public final ItemList createMenuPanel(String leftLabel, String rightLabel, int x, int y,
            int panelWidth, int panelHeight, int startX)
    {
        ItemList menu;
        (menu = new ValueSpinner()).align = 1;
        menu.font = UiUtil.smallFont;
        menu.setBounds(x, y, panelWidth, panelHeight);
        menu.centered = false;
        ButtonItem leftButton;
        (leftButton = new ButtonItem(this, leftLabel, font)).width = this.width / 2 - this.width / 50 - 2;
        leftButton.height = panelHeight;
        leftButton.y = y;
        menu.addItem(leftButton);
        // The left button's x is set after addItem, so startX wins over whatever x the list gave
        // it.
        leftButton.x = startX;
        HighlightedButton rightButton;
        (rightButton = new HighlightedButton(this, rightLabel, font)).width = this.width / 2 - this.width / 50 - 2;
        rightButton.height = panelHeight;
        rightButton.y = y;
        menu.appendInline(rightButton);
        // Moves the right button 4 px further right than the position appendInline chose.
        rightButton.x += 4;
        menu.active = true;
        menu.selectIndex(0);
        // The panel is added to children here, so callers must not add it again.
        this.addItem(menu);
        return menu;
    }

    /**
     * First pass: clears every focus flag, including the active state of a list's selected inner
     * row or icon label.
     */
    public void onShow()
    {
        int count = children.size();
        for (int i = 0; i < count; i++)
        {
            Widget child;
            if ((child = (Widget) children.elementAt(i)) instanceof SelectableItem)
            {
                ((SelectableItem) child).selected = false;
            }
            else if (child instanceof ItemList)
            {
                ((ItemList) child).active = false;
                MenuItem inner;
                if ((inner = ((ItemList) child).getSelectedItem()) != null)
                {
                    if (inner instanceof TextAreaListItem)
                    {
                        ((TextAreaListItem) inner).content.active = false;
                    }
                    else if (inner instanceof IconItem)
                    {
                        ((IconItem) inner).label.active = false;
                    }
                }
            }
            else if (child instanceof IconItem)
            {
                ((IconItem) child).label.active = false;
            }
        }

        // Second pass: gives focus to the first child whose isScrollable() is true, calls its
        // onShow and stops. If no child is scrollable, nothing holds focus.
        for (int i = 0; i < count; i++)
        {
            Widget child = (Widget) children.elementAt(i);
            if (!child.isScrollable())
            {
                continue;
            }
            if (child instanceof SelectableItem)
            {
                ((SelectableItem) child).selected = true;
            }
            if (child instanceof ItemList)
            {
                ((ItemList) child).active = true;
            }
            if (child instanceof IconItem)
            {
                ((IconItem) child).label.active = true;
            }
            child.onShow();
            return;
        }
    }


    public void onBack()
    {
    }

    public void onPointerReleased()
    {
        int lastY = GameCanvas.lastY;
        Widget widget;
        // A release inside the bottom 25 px is treated as a soft-key tap and never reaches the
        // children.
        if (lastY > GameCanvas.height - 25)
        {
            handleSoftKeys();
        }
        else
        {
            // Otherwise the first child whose isScrollable() is true receives focus and the
            // release. SelectableItems both before it and after it are deselected.
            for (int count = children.size(), j = 0; j < count; j++)
            {
                if ((widget = (Widget) children.elementAt(j)) instanceof SelectableItem)
                {
                    ((SelectableItem) widget).selected = false;
                }
                if (!widget.isScrollable())
                {
                    continue;
                }
                if (widget instanceof SelectableItem)
                {
                    ((SelectableItem) widget).selected = true;
                }
                for (int k = j + 1; k < count; k++)
                {
                    if (children.elementAt(k) instanceof SelectableItem)
                    {
                        ((SelectableItem) children.elementAt(k)).selected = false;
                    }
                }
                if (widget instanceof ItemList)
                {
                    ((ItemList) widget).active = true;
                }
                UiUtil.log(new StringBuffer("-------------------------is in ").append(widget).toString());
                widget.onPointerReleased();
                return;
            }
        }
    }


    public void handleSoftKeys()
    {
        int softKeyY = GameCanvas.height - 25;
        // The right hit box starts 9 px plus the width of "返回游戏" in from the right edge and is 10
        // px wider than that text. The left box spans 20 px plus the width of "菜单". Both boxes are
        // 30 px tall, starting at height - 25.
        int rightX = GameCanvas.width - UiUtil.font.stringWidth("返回游戏") - 9;
        int actualWidth = 20 + UiUtil.font.stringWidth("菜单");
        int softKeyHeight = 30;
        if (UiUtil.inRect(GameCanvas.lastX, GameCanvas.lastY, 0, softKeyY,
                actualWidth, softKeyHeight))
        {
            if (!this.menuLabels[0].equals(""))
            {
                HomeMenu home = new HomeMenu();
                GameApp.screens[1] = home;
                return;
            }
        }
        else if (UiUtil.inRect(GameCanvas.lastX, GameCanvas.lastY, rightX, softKeyY,
                10 + UiUtil.font.stringWidth("返回游戏"),
                softKeyHeight))
        {
            if ("返回游戏".equals(this.menuLabels[1]))
            {
                GameApp.stopGame();
                return;
            }
            this.onBack();
        }
    }


    /**
     * Does nothing if any child already has focus. That means a selected SelectableItem, an
     * IconItem whose label is active, or an active ItemList.
     */
    public final void focusFirst()
    {
        boolean foundActive = false;
        int count = children.size();
        int i = 0;
        Widget widget;
        while (i < count)
        {
            if ((widget = (Widget) children.elementAt(i)) instanceof SelectableItem)
            {
                if (((SelectableItem) widget).selected)
                {
                    foundActive = true;
                    break;
                }
                i++;
                continue;
            }
            if (widget instanceof IconItem)
            {
                IconItem icon;
                if ((icon = (IconItem) widget).label != null && icon.label.active)
                {
                    foundActive = true;
                    break;
                }
                i++;
                continue;
            }
            if (!(widget instanceof ItemList) || !((ItemList) widget).active)
            {
                i++;
                continue;
            }
            foundActive = true;
            break;
        }
        if (!foundActive)
        {
            // Otherwise focuses the first SelectableItem or ItemList it finds. A list with align 0
            // is activated and its first item selected. A list with align 1, such as the tab bars
            // from createMenuPanel, is only activated, keeping its current selection. Any other
            // align value stops the search without setting focus.
            for (int j = 0; j < count; j++)
            {
                if ((widget = (Widget) children.elementAt(j)) instanceof SelectableItem)
                {
                    ((SelectableItem) widget).selected = true;
                    return;
                }
                if (widget instanceof ItemList)
                {
                    ItemList list;
                    switch ((list = (ItemList) widget).align)
                    {
                        case 0:
                            list.active = true;
                            list.selectFirst();
                            return;
                        case 1:
                            list.active = true;
                            return;
                    }
                    return;
                }
            }
        }
    }
}
