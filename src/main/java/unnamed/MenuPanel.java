/*
 * Holds a static summary panel of four rows under a title and a rules message; each row has a
 * nine-slice background, an icon, a text label and a numeric gauge. initialize measures the icons
 * and the row height. advance(false) is then called repeatedly to load one piece per call until
 * active is set, and advance(true) reports how many calls a full load takes. draw paints only once
 * active, and updateGauges fills the four gauges with money, building worth, land worth and their
 * sum. The class also keeps an item total and applies bonus changes across the owner world's
 * units.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel {
    private static boolean active = false;
    /**
     * Number of advance(false) calls since the last reset or release.
     */
    private static int pendingCount;
    /**
     * Index of the final loading step: the count from advance(true) minus one, which is 8 for the
     * nine steps.
     */
    private static int lastIndex;
    private static boolean layoutDone = false;
    private static boolean textDone = false;
    private static boolean buttonsDone = false;
    private static int itemTotal;
    private static String title;
    private static String message;
    private static String[] labels;
    private static Image2[] leftSlots;
    private static Image2[] rightSlots;
    private static TextItem[] gauges;
    private static int top;
    private static int panelHeight;
    /**
     * Panel width in pixels, set to 29/30 of the screen width; each row background is painted at
     * this width.
     */
    private static int labelOffset;
    /**
     * Widest and tallest of the four right-hand icons, measured in initialize.
     */
    private static int maxWidth;
    private static int maxHeight;
    /**
     * Used only to size panelHeight; the drawn rows step by itemHeight instead.
     */
    private static int rowHeight;
    /**
     * Height of the first left slot image; draw places rows itemHeight + 4 apart.
     */
    private static int itemHeight;
    private static NumberFont font;
    private static GameWorld owner;

    public static boolean isActive() {
        return active;
    }

    public static int getLastIndex() {
        return lastIndex;
    }

    public static int getPendingCount() {
        return pendingCount;
    }

    /**
     * Must run before loading, since the layout step reads rowHeight; the four images measured
     * here are the same ones later copied into rightSlots.
     */
    public static void initialize(GameWorld newOwner) {
        owner = newOwner;
        maxWidth = HudLayout.getImage(65589).getWidth();
        maxHeight = HudLayout.getImage(65589).getHeight();
        int itemW = HudLayout.getImage(65661).getWidth();
        int itemH = HudLayout.getImage(65661).getHeight();
        if (itemW > maxWidth) {
            maxWidth = itemW;
        }
        if (itemH > maxHeight) {
            maxHeight = itemH;
        }
        itemW = HudLayout.getImage(65617).getWidth();
        itemH = HudLayout.getImage(65617).getHeight();
        if (itemW > maxWidth) {
            maxWidth = itemW;
        }
        if (itemH > maxHeight) {
            maxHeight = itemH;
        }
        itemW = HudLayout.getImage(65772).getWidth();
        itemH = HudLayout.getImage(65772).getHeight();
        if (itemW > maxWidth) {
            maxWidth = itemW;
        }
        if (itemH > maxHeight) {
            maxHeight = itemH;
        }
        // rowHeight is the largest of maxHeight, the menu font's line height and the height of
        // image 65639, the first left slot.
        rowHeight = maxHeight > DCmDollars.getMenuFont().lineHeight() ? maxHeight : DCmDollars.getMenuFont().lineHeight();
        if ((itemH = HudLayout.getImage(65639).getHeight()) > rowHeight) {
            rowHeight = itemH;
        }
        lastIndex = advance(true) - 1;
    }

    // With finish == false, performs the next loading step; with finish == true, returns the number of steps.
    public static int advance(boolean finish) {
        // Every loading call is counted, including the last one, which only sets active.
        if (!finish) ++pendingCount;
        int state = 0;
        if (finish) {
            // The count mirrors the loading branches: 1 for the title, 7 from advanceLayout and 1
            // for activation, 9 in total.
            ++state;
        } else if (title == null) {
            title = HudLayout.getString(233);
            font = new NumberFont(65697, true);
            return 0;
        }
        if (finish) {
            state += advanceLayout(true);
        } else if (!buttonsDone) {
            advanceLayout(false);
            return 0;
        }
        if (finish) {
            ++state;
        } else {
            // Once everything is loaded, one more call activates the panel, which stays active
            // until reset or release.
            active = true;
            return 0;
        }
        return state;
    }

    /**
     * Follows the same pattern as advance. Each false call does the first unfinished step and
     * returns 0, and a true call counts the seven steps. The layout and text steps depend on flags
     * that reset clears, while labels, images and gauges depend on null checks. After a reset,
     * only layout, text and the final flag step run again.
     */
    private static int advanceLayout(boolean finish) {
        int state = 0;
        int screenW = Screen.getWidth();
        int screenH = Screen.getHeight();
        if (finish) {
            ++state;
        } else if (!layoutDone) {
            // Example with a 240x320 screen, rowHeight 20 and a 16-pixel title line: width 232,
            // panelHeight 4*20+12 = 92, and top (320+8+16-92)/2 = 126, which centres the panel in
            // the space below the title.
            labelOffset = screenW * 29 / 30;
            panelHeight = rowHeight * 2 * 2 + 12;
            top = (screenH + 8 + DCmDollars.getTitleFont().lineHeight() - panelHeight) / 2;
            layoutDone = true;
            return 0;
        }
        if (finish) {
            ++state;
        } else if (!textDone) {
            message = Rules.getText();
            textDone = true;
            return 0;
        }
        if (finish) {
            ++state;
        } else if (labels == null) {
            labels = new String[4];
            labels[0] = HudLayout.getString(0xed);
            labels[1] = HudLayout.getString(0xee);
            labels[2] = HudLayout.getString(0xef);
            labels[3] = HudLayout.getString(0xeb);
            return 0;
        }
        if (finish) {
            ++state;
        } else if (leftSlots == null) {
            leftSlots = new Image2[4];
            leftSlots[0] = new Image2();
            HudLayout.getImage(65639).copyTo(leftSlots[0]);
            leftSlots[1] = new Image2();
            HudLayout.getImage(65744).copyTo(leftSlots[1]);
            leftSlots[2] = new Image2();
            HudLayout.getImage(65722).copyTo(leftSlots[2]);
            leftSlots[3] = new Image2();
            HudLayout.getImage(65667).copyTo(leftSlots[3]);
            // The row pitch comes from this first slot image, not from rowHeight.
            itemHeight = leftSlots[0].getHeight();
            return 0;
        }
        if (finish) {
            ++state;
        } else if (rightSlots == null) {
            rightSlots = new Image2[4];
            rightSlots[0] = new Image2();
            HudLayout.getImage(65589).copyTo(rightSlots[0]);
            rightSlots[1] = new Image2();
            HudLayout.getImage(65661).copyTo(rightSlots[1]);
            rightSlots[2] = new Image2();
            HudLayout.getImage(65617).copyTo(rightSlots[2]);
            rightSlots[3] = new Image2();
            HudLayout.getImage(65772).copyTo(rightSlots[3]);
            return 0;
        }
        if (finish) {
            ++state;
        } else if (gauges == null) {
            gauges = new TextItem[4];
            for (int i = 0; i < gauges.length; ++i) {
                gauges[i] = new TextItem(100, 1);
                gauges[i].setAlign(24);
                gauges[i].setFont(font);
            }
            return 0;
        }
        if (finish) {
            ++state;
        } else {
            // Final layout step; the next advance(false) call sees buttonsDone and activates the
            // panel.
            buttonsDone = true;
            return 0;
        }
        return state;
    }

    /**
     * Paints nothing until loading has set active.
     */
    public static void draw(Renderer canvas) {
        if (!active) {
            return;
        }
        DCmDollars.getTitleFont().drawString(canvas.getGraphics(), title, Screen.getWidth() / 2, 8, 17);
        Graphics graphics = canvas.getGraphics();
        int screenW = Screen.getWidth();
        boolean landscape = CityScreen.isLandscape();
        // This left edge centres the panel: a width of 232 on a 240-pixel screen gives x = 4.
        int x = (Screen.getWidth() - labelOffset) / 2;
        int y = top;
        FontRenderer font = DCmDollars.getTextFont();
        int centerX = screenW / 2;
        // The rules message sits one text line above the panel, and 8 pixels higher still in
        // portrait.
        int titleY = landscape ? top - font.lineHeight() : top - 8 - font.lineHeight();
        font.drawString(graphics, message, centerX, titleY, 17);
        int slotY = y;
        if (leftSlots != null) {
            for (int slot = 0; slot < leftSlots.length; ++slot) {
                HudLayout.paintNineSliceSlot(leftSlots[slot], x, slotY, labelOffset);
                slotY += itemHeight + 4;
            }
        }
        // gaugeX is the middle of an icon column maxWidth wide that starts 8 pixels in; labels
        // start 8 pixels past that column, at x + 16 + maxWidth.
        int gaugeX = x + (8 + maxWidth / 2);
        int gaugeY = y + itemHeight / 2;
        if (rightSlots != null) {
            for (int gaugeIndex = 0; gaugeIndex < rightSlots.length; ++gaugeIndex) {
                rightSlots[gaugeIndex].draw(graphics, gaugeX, gaugeY);
                gaugeY += itemHeight + 4;
            }
        }
        FontRenderer fontRenderer = DCmDollars.getMenuFont();
        int lineH = fontRenderer.lineHeight();
        int iconX = x + 16 + maxWidth;
        if (labels != null) {
            for (int labelIndex = 0; labelIndex < labels.length; ++labelIndex) {
                // Centres each label on its row: with itemHeight 20 and a 12-pixel line, row 2
                // starts at y + 10 + 48 - 6 = y + 52.
                int labelY = y + itemHeight / 2 + labelIndex * (itemHeight + 4) - lineH / 2;
                fontRenderer.drawString(graphics, labels[labelIndex], iconX, labelY, 20);
            }
        }
        // Gauges end 8 pixels inside the panel's right edge and are centred on each row by the
        // number font's digit height.
        int gaugeEndX = x + labelOffset - 8;
        if (gauges != null) {
            for (int gaugeIndex = 0; gaugeIndex < gauges.length; ++gaugeIndex) {
                int gy = y + itemHeight / 2 + gaugeIndex * (itemHeight + 4) - MenuPanel.font.getDigitHeight() / 2;
                gauges[gaugeIndex].draw(gaugeEndX, gy);
            }
        }
    }

    /**
     * Hides the panel and clears the layout flags but keeps the title, labels, images, gauges and
     * font.
     */
    public static void reset() {
        layoutDone = false;
        textDone = false;
        buttonsDone = false;
        top = 0;
        pendingCount = 0;
        active = false;
    }

    /**
     * Releases each slot image before dropping it, then resets the same state as reset, so a later
     * load runs all nine steps again.
     */
    public static void release() {
        title = null;
        message = null;
        labels = null;
        font = null;
        if (gauges != null) {
            for (int i = 0; i < gauges.length; ++i) {
                if (gauges[i] != null) {
                    gauges[i] = null;
                }
            }
            gauges = null;
        }
        if (leftSlots != null) {
            for (int i = 0; i < leftSlots.length; ++i) {
                if (leftSlots[i] != null) {
                    leftSlots[i].release();
                    leftSlots[i] = null;
                }
            }
            leftSlots = null;
        }
        if (rightSlots != null) {
            for (int i = 0; i < rightSlots.length; ++i) {
                if (rightSlots[i] != null) {
                    rightSlots[i].release();
                    rightSlots[i] = null;
                }
            }
            rightSlots = null;
        }
        layoutDone = false;
        textDone = false;
        buttonsDone = false;
        top = 0;
        pendingCount = 0;
        active = false;
        System.gc();
    }

    /**
     * Sums getPlayer over mode 4 units whose behavior is 4 or 1; BoardController calls this after
     * removing a charging piece.
     */
    public static void computeTotalItems() {
        itemTotal = 0;
        // Relies on initialize having set owner.
        GameObjectController list = owner.getUnits();
        int i = list.getCount() - 1;
        while (i >= 0) {
            GameUnit entity = list.getObject(i);
            if (entity.getMode() == 4 && (entity.getBehavior() == 4 || entity.getBehavior() == 1)) {
                itemTotal += entity.getPlayer();
            }
            --i;
        }
    }

    public static int getItemTotal() {
        return itemTotal;
    }

    /**
     * Adds delta to the bonus percent of every mode 1 unit, the same units BoardController lowers
     * when a charging piece is removed.
     */
    public static void addToItems(int delta) {
        GameObjectController list = owner.getUnits();
        int i = list.getCount() - 1;
        while (i >= 0) {
            GameUnit entity = list.getObject(i);
            if (entity.getMode() == 1) {
                entity.setBonusPercent(entity.getBonusPercent() + delta, false);
            }
            --i;
        }
    }

    /**
     * Recomputes the rules message and all four gauges from the given units; the gauges must
     * already have been built by the loading steps.
     */
    public static void updateGauges(GameObjectController entities) {
        message = Rules.getText();
        int buildingWorth = 0;
        // Land worth starts as plot count times plot price and then adds the price of each mode 3
        // unit; for example, 5 plots at 40 plus one mode 3 unit priced 100 gives 300.
        int landWorth = PlotGrid.getPlotCount();
        landWorth *= ToolBox.getPlotPrice();
        int i = entities.getCount() - 1;
        while (i >= 0) {
            GameUnit entity = entities.getObject(i);
            switch (entity.getMode()) {
                case 1: 
                case 2: 
                case 4: {
                    // A non-idle unit in mode 1, 2 or 4 counts when its team is not -1, or, when
                    // its team is -1, only if it is not channeling.
                    if (entity.getTeam() != -1 && !entity.isIdle()) {
                        buildingWorth += entity.getPrice();
                    } else if (!entity.isChanneling() && !entity.isIdle()) {
                        buildingWorth += entity.getPrice();
                    }
                    if (entity.getTeam() != -1) {
                    }
                    break;
                }
                case 3: {
                    landWorth += entity.getPrice();
                    break;
                }
                default:
                    break;
            }
            --i;
        }
        int money = Rules.getMoney();
        gauges[0].setValue(money);
        gauges[1].setValue(buildingWorth);
        gauges[2].setValue(landWorth);
        // The last gauge shows the sum; for example, money 500, buildings 300 and land 300 give
        // 1100.
        gauges[3].setValue(money + buildingWorth + landWorth);
    }
}
