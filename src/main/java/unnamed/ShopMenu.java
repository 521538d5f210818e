/*
 * Loads, lays out, draws and drives a four-tab shop screen whose items (17, 10, 7 and 3 per tab)
 * share one global index space. init calls build(true) to count the loading steps. The caller then
 * calls build(false) repeatedly; each call fills at most a few missing fields, chosen by null
 * checks and completion flags, until ready becomes true. handleKey changes the tab or the per-tab
 * selection, and refreshSelection then recomputes slotLimit, the sliders, currentItem and
 * showDetail. update consumes the exit and reset flags, rebuilds soft keys when dirty and ticks
 * sprites; paint draws only once ready. release drops every resource and clears the flags so the
 * next build starts again from layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShopMenu {

    /**
     * Anchor of the per-tab heading text, recomputed on every build call that gets past the layout
     * step, so it follows the latest panelLeft and panelWidth.
     */
    private static int labelX;

    private static int labelY;

    /**
     * Origin of the strip of four tab cells: the top of a vertical column in landscape, the left
     * end of a horizontal row under the panel in portrait.
     */
    private static int listX;

    private static int listY;

    /**
     * Size of one tab cell, read from the same orientation-dependent HUD image that itemSprite is
     * later filled from.
     */
    private static int cellWidth;

    private static int cellHeight;

    /**
     * Spacing between stacked landscape cells; portrait cells sit exactly cellWidth apart with no
     * gap.
     */
    private static int cellGap;

    private static int scrollPos;

    /**
     * Rectangle the background nine-slice is scaled into; every other position in paint is derived
     * from it.
     */
    private static int panelLeft;

    private static int panelTop;

    private static int panelWidth;

    private static int panelHeight;

    /**
     * Center of the detail frame; centerY is the middle of the panel area left below one
     * title-font line.
     */
    private static int centerX;

    private static int centerY;

    /**
     * Widest item sprite across all four tabs plus 8 pixels, passed as the box width when the text
     * or select box is set up.
     */
    private static int maxItemWidth;

    private static int maxItemHeight;

    /**
     * Vertical center used for the selected item's sprite inside the detail frame.
     */
    private static int detailY;

    /**
     * Height of a HUD image kept free above the detail frame's bottom edge, below the plate row.
     */
    private static int hintHeight;

    /**
     * Selected position within each tab, indexed by tabIndex, so every tab keeps its own selection
     * while the user switches tabs. Allocated by init and must exist before the final build step
     * or any key handling.
     */
    private static int[] selectedIndexes;

    /**
     * Current tab, 0 to 3; tab moves in handleKey wrap at both ends.
     */
    private static int tabIndex;

    /**
     * Item count of the current tab, set by refreshSelection; it bounds item moves and gives the
     * slider maximum of slotLimit - 1.
     */
    private static int slotLimit;

    /**
     * True when the player's level reaches the current item's required level; it chooses the
     * priced detail view over the locked box and enables soft key 20.
     */
    private static boolean showDetail;

    private static boolean pendingRedraw;

    /**
     * flagReset and flagExit are consumed by the next update call; handleKey sets flagExit while a
     * dialog is open.
     */
    private static boolean flagReset;

    private static boolean flagExit;

    private static String titleText;

    private static String subtitleText;

    private static String hintText;

    private static String footerText;

    /**
     * Item names by position within a tab; entry i of a tab describes global slot (tab offset +
     * i), with offsets 0, 17, 27 and 34.
     */
    private static String[] tab0Names;

    private static String[] tab1Names;

    private static String[] tab2Names;

    private static String[] tab3Names;

    /**
     * "+xp" texts for items the player has unlocked; entries for items above the player's level
     * stay null.
     */
    private static String[] tab0Prices;

    private static String[] tab1Prices;

    private static String[] tab2Prices;

    private static String[] tab3Prices;

    /**
     * Required-level texts, filled only for locked items; unlocked entries stay null.
     */
    private static String[] tab0Labels;

    private static String[] tab1Labels;

    private static String[] tab2Labels;

    private static String[] tab3Labels;

    /**
     * Price text items drawn on the plate row in the detailed view; a null entry is skipped by
     * paint.
     */
    private static TextItem[] tab0Badges;

    private static TextItem[] tab1Badges;

    private static TextItem[] tab2Badges;

    private static TextItem[] tab3Badges;

    /**
     * Panel background image; backgroundHandle is the value HudLayout returned when it was
     * registered and is handed back for each paint.
     */
    private static Image2 background;

    private static int backgroundHandle;

    /**
     * Detail frame drawn for unlocked items; wideFrame is the variant for locked ones.
     * normalFrame's height and slice sizes place the texts in both cases.
     */
    private static Image2 normalFrame;

    private static Image2 wideFrame;

    /**
     * Detail frame width: the panel width minus 16 pixels on each side.
     */
    private static int frameWidth;

    /**
     * Width of frame 3 of normalFrame, used as the inner left and right padding for the price row
     * and stat bar.
     */
    private static int textInset;

    /**
     * Item sprites per tab, filled from TileData.itemSpriteIds at the same offsets getSelectedSlot
     * uses.
     */
    private static Image2[] tab0Sprites;

    private static Image2[] tab1Sprites;

    private static Image2[] tab2Sprites;

    private static Image2[] tab3Sprites;

    private static Image2 pointerSprite;

    private static Image2 boxSprite;

    private static Image2 plateSprite;

    private static Image2 priceBadge;

    /**
     * Tab icons for unselected cells; selIcon0 to selIcon3 are their counterparts for the selected
     * cell.
     */
    private static Image2 iconSprite0;

    private static Image2 iconSprite1;

    private static Image2 iconSprite2;

    private static Image2 iconSprite3;

    private static Image2 selIcon0;

    private static Image2 selIcon1;

    private static Image2 selIcon2;

    private static Image2 selIcon3;

    /**
     * Cell backgrounds for unselected and selected tabs, filled from an image chosen by
     * orientation.
     */
    private static Image2 itemSprite;

    private static Image2 selItemSprite;

    private static Image2 arrowSprite;

    /**
     * Multi-frame bar drawn as three frames side by side; statBarOffset holds the width reserved
     * for that strip.
     */
    private static Image2 statBar;

    private static int statBarOffset;

    /**
     * Item built by BuffManager.prepareItem for the selected global slot; null until the final
     * build step runs refreshSelection.
     */
    private static GameUnit currentItem;

    /**
     * Set by the final build step; paint returns at once while it is false.
     */
    private static boolean ready;

    /**
     * Number of build(false) calls since the last release; counting passes with build(true) are
     * not included.
     */
    private static int refreshCount;

    /**
     * Step count reported by build(true), plus 5.
     */
    private static int initTick;

    /**
     * Progress flags for build steps that have no field to test for null; release clears them so
     * the sequence restarts from layout.
     */
    private static boolean layoutDone;

    private static boolean iconsBuilt;

    private static boolean namesBuilt;

    private static boolean pricesBuilt;

    private static boolean tabsBuilt;

    private static boolean labelsBuilt;

    private static boolean finished;

    /**
     * Set whenever the soft keys must be rebuilt; update consumes it and calls playTabSound.
     */
    private static boolean dirty;

    public static void resetTab() {
        // Only the tab is reset; the per-tab selections in selectedIndexes are kept.
        tabIndex = 0;
    }

    public static int getCellWidth() {
        return cellWidth;
    }

    public static GameUnit getCurrentItem() {
        return currentItem;
    }

    // Items of all four tabs share one index space: tab 1 starts at 17, tab 2 at 27, tab 3 at 34.
    public static int getSelectedSlot() {
        // Tab 0 adds no offset, and a tabIndex outside 0 to 3 also gets offset 0.
        int offset = 0;
        switch(tabIndex) {
            case 1:
                offset = 17;
                break;
            case 2:
                offset = 27;
                break;
            case 3:
                offset = 34;
                break;
            default:
        }
        // Example: tab 2 with position 4 selected gives 27 + 4 = 31, the same global index used
        // for TileData.itemSpriteIds and BuffManager.prepareItem. Fails if init has not allocated
        // selectedIndexes.
        int ds = offset + selectedIndexes[tabIndex];
        return ds;
    }

    public static int getItemX() {
        // Needs itemSprite, so build must have passed that step. With listX 10 and a 40-pixel
        // sprite this gives 50 in landscape and 90 in portrait.
        boolean landscape = CityScreen.isLandscape();
        int ds = itemSprite.getWidth();
        if (landscape) {
            return listX + ds;
        }
        return listX + ds * 2;
    }

    public static int getItemY() {
        // In landscape this is the vertical middle of the third cell (index 2): listY 20, sprite
        // height 30 and gap 4 give 20 + 2 * 34 + 15 = 103. In portrait it is the top of the row.
        boolean landscape = CityScreen.isLandscape();
        int ds = itemSprite.getHeight();
        if (landscape) {
            return listY + 2 * (ds + cellGap) + ds / 2;
        }
        return listY;
    }

    public static boolean isReady() {
        return ready;
    }

    public static int getRefreshCount() {
        return refreshCount;
    }

    public static int getInitTick() {
        return initTick;
    }

    public static void init() {
        // build(true) only counts steps: 31 with the steps listed in build, so initTick becomes
        // 36.
        initTick = build(true);
        initTick += 5;
        // Allocated only once, so selections survive later init calls and release.
        if (selectedIndexes == null) {
            selectedIndexes = new int[4];
        }
    }

    // Loads one resource per call and returns 0; with preScan set, only counts the loading steps.
    public static int build(boolean preScan) {
        // Only real loading calls are counted, so refreshCount shows how many calls the current
        // load has taken.
        if (!preScan) {
            refreshCount++;
        }
        // Each preScan block adds one to step, while build(false) returns 0 on every path. From a
        // released state, build(false) reaches ready on its 33rd call, because the size scan and
        // the text box setup share a call with the step that follows them.
        int step = 0;
        boolean landscape = CityScreen.isLandscape();
        int screenWidth = Screen.getWidth();
        int screenHeight = Screen.getHeight();
        if (preScan) {
            step++;
        } else if (!layoutDone) {
            int dummyCell = 0;
            int dummyCell2 = 0;
            // The cell image here is the same one itemSprite is filled from for this orientation,
            // so the cell size matches the sprite drawn in each cell.
            if (landscape) {
                dummyCell = HudLayout.getImage(65633).getWidth();
                dummyCell2 = HudLayout.getImage(65633).getHeight();
            } else {
                dummyCell = HudLayout.getImage(65804).getWidth();
                dummyCell2 = HudLayout.getImage(65804).getHeight();
            }
            cellWidth = dummyCell;
            cellHeight = dummyCell2;
            cellGap = 4;
            int _panelX = 0;
            int _panelY = 0;
            if (landscape) {
                // In landscape the panel starts one cell width from the left, leaving room for the
                // tab column, and the column starts 8 pixels inside it.
                panelLeft = 0 + dummyCell;
                panelTop = 0 + 2;
                panelWidth = screenWidth - panelLeft - 16 - HudLayout.getImage(65583).getHeight() - 8;
                panelHeight = screenHeight - 2 - panelTop;
                _panelX = panelLeft - cellWidth + 8;
                // Centers a column of four cells and three gaps. With cell height 30 and gap 4 the
                // column is 132 pixels, so panelTop 2 and panelHeight 300 give 2 + (300 - 2 - 132)
                // / 2 = 85.
                _panelY = panelTop + (panelHeight - panelTop - (dummyCell2 * 4 + 3 * cellGap)) / 2;
                int footerLimit = 16 + HudLayout.getImage(65596).getHeight();
                // The column's top never sits higher than 16 pixels plus the height of that HUD
                // image.
                if (_panelY < footerLimit) {
                    _panelY = footerLimit;
                }
            } else {
                // In portrait the panel starts below a top HUD image plus 8 pixels, with one cell
                // row and 8 pixels left free under it.
                panelLeft = 16;
                panelTop = 0 + HudLayout.getImage(65583).getHeight() + 8;
                panelWidth = screenWidth - 32;
                panelHeight = screenHeight - panelTop - dummyCell2 - 8;
                // Centers the four cells horizontally: panelWidth 208 and cell width 48 give 16 +
                // (208 - 192) / 2 = 24. The row's top sits at the panel's bottom edge.
                _panelX = panelLeft + (panelWidth - dummyCell * 4) / 2;
                _panelY = panelTop + panelHeight;
            }
            frameWidth = panelWidth - 32;
            centerX = panelLeft + panelWidth / 2;
            // Example: panelTop 40, line height 14 and panelHeight 200 give 40 + 14 + (200 - 14) /
            // 2 = 147.
            centerY = panelTop + DCmDollars.getTitleFont().lineHeight() + (panelHeight - DCmDollars.getTitleFont().lineHeight()) / 2;
            listX = _panelX;
            listY = _panelY;
            scrollPos = 0;
            hintHeight = HudLayout.getImage(65603).getHeight();
            // Returning here makes layout a call of its own; labelX and labelY then pick up the
            // new panel values on the next call.
            layoutDone = true;
            return 0;
        }
        // Runs in preScan passes too, where the panel fields may still be zero.
        labelX = panelLeft + (panelWidth >> 1);
        labelY = panelTop + 0;
        if (preScan) {
            step++;
        } else if (titleText == null) {
            // From here on, each missing string or image is loaded by itself and the call returns,
            // spreading the load over many calls.
            titleText = HudLayout.getString(219);
            return 0;
        }
        if (preScan) {
            step++;
        } else if (subtitleText == null) {
            subtitleText = HudLayout.getString(220);
            return 0;
        }
        if (preScan) {
            step++;
        } else if (hintText == null) {
            hintText = HudLayout.getString(221);
            return 0;
        }
        if (preScan) {
            step++;
        } else if (footerText == null) {
            footerText = HudLayout.getString(222);
            return 0;
        }
        if (preScan) {
            step++;
        } else if (background == null) {
            // The HUD image is copied into a new menu-held Image2 through copyTo; release later
            // releases this object.
            background = new Image2();
            HudLayout.getImage(65669).copyTo(background);
            backgroundHandle = HudLayout.registerNineSlice(background, false, false, 0);
            return 0;
        }
        if (preScan) {
            step++;
        } else if (normalFrame == null) {
            normalFrame = new Image2();
            HudLayout.getImage(65635).copyTo(normalFrame);
            // Needs normalFrame, which is why textInset is set in the same step that loads it.
            textInset = normalFrame.getFrameInfo(3).getWidth();
            return 0;
        }
        if (preScan) {
            step++;
        } else if (wideFrame == null) {
            wideFrame = new Image2();
            HudLayout.getImage(65666).copyTo(wideFrame);
            return 0;
        }
        if (preScan) {
            step++;
        } else if (tab0Sprites == null) {
            // Tab 0 takes sprite ids 0 to 16; the loops below take 17 to 26, 27 to 33 and 34 to
            // 36.
            tab0Sprites = new Image2[17];
            for (int ii = 0; ii < tab0Sprites.length; ii++) {
                tab0Sprites[ii] = new Image2();
                HudLayout.getImage(TileData.itemSpriteIds[ii]).copyTo(tab0Sprites[ii]);
            }
            return 0;
        }
        if (preScan) {
            step++;
        } else if (tab1Sprites == null) {
            tab1Sprites = new Image2[10];
            for (int ii = 0; ii < tab1Sprites.length; ii++) {
                tab1Sprites[ii] = new Image2();
                HudLayout.getImage(TileData.itemSpriteIds[ii + 17]).copyTo(tab1Sprites[ii]);
            }
            return 0;
        }
        if (preScan) {
            step++;
        } else if (tab2Sprites == null) {
            tab2Sprites = new Image2[7];
            for (int ii = 0; ii < tab2Sprites.length; ii++) {
                tab2Sprites[ii] = new Image2();
                HudLayout.getImage(TileData.itemSpriteIds[ii + 27]).copyTo(tab2Sprites[ii]);
            }
            return 0;
        }
        if (preScan) {
            step++;
        } else if (tab3Sprites == null) {
            tab3Sprites = new Image2[3];
            for (int ii = 0; ii < tab3Sprites.length; ii++) {
                tab3Sprites[ii] = new Image2();
                HudLayout.getImage(TileData.itemSpriteIds[ii + 34]).copyTo(tab3Sprites[ii]);
            }
            return 0;
        }
        if (preScan) {
            step++;
        } else if (maxItemWidth == 0 || maxItemHeight == 0) {
            for (int ii = 0; ii < tab0Sprites.length; ii++) {
                if (tab0Sprites[ii].getWidth() > maxItemWidth) {
                    maxItemWidth = tab0Sprites[ii].getWidth();
                }
                if (tab0Sprites[ii].getHeight() > maxItemHeight) {
                    maxItemHeight = tab0Sprites[ii].getHeight();
                }
            }
            for (int ii = 0; ii < tab1Sprites.length; ii++) {
                if (tab1Sprites[ii].getWidth() > maxItemWidth) {
                    maxItemWidth = tab1Sprites[ii].getWidth();
                }
                if (tab1Sprites[ii].getHeight() > maxItemHeight) {
                    maxItemHeight = tab1Sprites[ii].getHeight();
                }
            }
            for (int ii = 0; ii < tab2Sprites.length; ii++) {
                if (tab2Sprites[ii].getWidth() > maxItemWidth) {
                    maxItemWidth = tab2Sprites[ii].getWidth();
                }
                if (tab2Sprites[ii].getHeight() > maxItemHeight) {
                    maxItemHeight = tab2Sprites[ii].getHeight();
                }
            }
            for (int ii = 0; ii < tab3Sprites.length; ii++) {
                if (tab3Sprites[ii].getWidth() > maxItemWidth) {
                    maxItemWidth = tab3Sprites[ii].getWidth();
                }
                if (tab3Sprites[ii].getHeight() > maxItemHeight) {
                    maxItemHeight = tab3Sprites[ii].getHeight();
                }
            }
            maxItemWidth += 8;
            // The height kept is normalFrame's height; the sprite heights measured above are not
            // used after this line.
            maxItemHeight = normalFrame.getHeight();
            Image2 padSheet = HudLayout.getImage(65635);
            // Example: centerY 147 with a frame 2 height of 40 gives detailY 167.
            detailY = centerY + padSheet.getFrameInfo(2).getHeight() / 2;
        }
        if (preScan) {
            step++;
        } else if (boxSprite == null) {
            boxSprite = new Image2();
            HudLayout.getImage(65754).copyTo(boxSprite);
            return 0;
        }
        if (preScan) {
            step++;
        } else if (plateSprite == null) {
            plateSprite = new Image2();
            HudLayout.getImage(65761).copyTo(plateSprite);
            return 0;
        }
        if (preScan) {
            step++;
        } else if (priceBadge == null) {
            priceBadge = new Image2();
            HudLayout.getImage(65733).copyTo(priceBadge);
            return 0;
        }
        if (preScan) {
            step++;
        } else if (pointerSprite == null) {
            pointerSprite = new Image2();
            HudLayout.getImage(65751).copyTo(pointerSprite);
            return 0;
        }
        if (preScan) {
            step++;
        } else if (iconSprite0 == null) {
            iconSprite0 = new Image2();
            HudLayout.getImage(65808).copyTo(iconSprite0);
            return 0;
        }
        if (preScan) {
            step++;
        } else if (iconSprite1 == null) {
            iconSprite1 = new Image2();
            HudLayout.getImage(65807).copyTo(iconSprite1);
            return 0;
        }
        if (preScan) {
            step++;
        } else if (iconSprite2 == null) {
            iconSprite2 = new Image2();
            HudLayout.getImage(65806).copyTo(iconSprite2);
            return 0;
        }
        if (preScan) {
            step++;
        } else if (iconSprite3 == null) {
            iconSprite3 = new Image2();
            HudLayout.getImage(65809).copyTo(iconSprite3);
            return 0;
        }
        if (preScan) {
            step++;
        } else if (selIcon0 == null) {
            selIcon0 = new Image2();
            HudLayout.getImage(65812).copyTo(selIcon0);
            return 0;
        }
        if (preScan) {
            step++;
        } else if (selIcon1 == null) {
            selIcon1 = new Image2();
            HudLayout.getImage(65810).copyTo(selIcon1);
            return 0;
        }
        if (preScan) {
            step++;
        } else if (selIcon2 == null) {
            selIcon2 = new Image2();
            HudLayout.getImage(65811).copyTo(selIcon2);
            return 0;
        }
        if (preScan) {
            step++;
        } else if (selIcon3 == null) {
            selIcon3 = new Image2();
            HudLayout.getImage(65813).copyTo(selIcon3);
            return 0;
        }
        // itemSprite uses the same image that set cellWidth and cellHeight for this orientation.
        if (preScan) {
            step++;
        } else if (itemSprite == null) {
            itemSprite = new Image2();
            if (landscape) {
                HudLayout.getImage(65633).copyTo(itemSprite);
            } else {
                HudLayout.getImage(65804).copyTo(itemSprite);
            }
            return 0;
        }
        if (preScan) {
            step++;
        } else if (selItemSprite == null) {
            selItemSprite = new Image2();
            if (landscape) {
                HudLayout.getImage(65714).copyTo(selItemSprite);
            } else {
                HudLayout.getImage(65802).copyTo(selItemSprite);
            }
            return 0;
        }
        if (preScan) {
            step++;
            // Two steps are counted because arrowSprite and statBar are loaded on separate calls.
            step++;
        } else {
            if (arrowSprite == null) {
                arrowSprite = new Image2();
                HudLayout.getImage(65642).copyTo(arrowSprite);
                return 0;
            }
            if (statBar == null) {
                statBar = new Image2();
                HudLayout.getImage(65697).copyTo(statBar);
                statBar.setAnimation(0, 1, false);
                // Width of two frame-0 widths plus frame 13. With frame 0 8 pixels wide and frame
                // 13 5 pixels, 21 pixels are reserved at the frame's right side.
                statBarOffset = 2 * statBar.getFrameWidth(0) + statBar.getFrameWidth(13);
                return 0;
            }
        }
        if (preScan) {
            step++;
        } else if (!iconsBuilt) {
            // The text or select box is set up only once the tutorial is finished, but the flag is
            // set in both cases, so during the tutorial it is never set up by this method.
            if (Tutorial.isFinished()) {
                if (landscape) {
                    HudLayout.setupTextBox(centerX, centerY, maxItemWidth, 0, 0, true, false);
                } else {
                    Image2 padSheet = HudLayout.getImage(65635);
                    HudLayout.setupSelectBox(centerX, centerY, maxItemWidth, padSheet.getHeight(), 0, 0, true, false, false);
                }
            }
            // No return here, so the same call goes on to build the names.
            iconsBuilt = true;
        }
        if (!preScan) {
            // Steps below share the same else chain, so each call fills one group and returns;
            // each array is written only by its own loop, so the fill order between tabs does not
            // matter.
            if (!namesBuilt) {
                tab0Names = new String[17];
                tab1Names = new String[10];
                tab3Names = new String[3];
                tab2Names = new String[7];
                for (int ii = 0; ii < tab0Names.length; ii++) {
                    GameUnit shopItem;
                    shopItem = BuffManager.prepareItem(ii);
                    tab0Names[ii] = Screen.getText(shopItem.getLayer());
                }
                for (int ii = 0; ii < tab1Names.length; ii++) {
                    GameUnit shopItem = BuffManager.prepareItem(ii + 17);
                    tab1Names[ii] = Screen.getText(shopItem.getLayer());
                }
                for (int ii = 0; ii < tab3Names.length; ii++) {
                    GameUnit shopItem = BuffManager.prepareItem(ii + 34);
                    tab3Names[ii] = Screen.getText(shopItem.getLayer());
                }
                for (int ii = 0; ii < tab2Names.length; ii++) {
                    GameUnit shopItem = BuffManager.prepareItem(ii + 27);
                    tab2Names[ii] = Screen.getText(shopItem.getLayer());
                }
                namesBuilt = true;
                return 0;
            } else if (!pricesBuilt) {
                tab0Prices = new String[17];
                tab1Prices = new String[10];
                tab3Prices = new String[3];
                tab2Prices = new String[7];
                for (int ii = 0; ii < tab0Prices.length; ii++) {
                    GameUnit shopItem;
                    shopItem = BuffManager.prepareItem(ii);
                    // Only unlocked items get a price text. Example: xp 15 yields "+15 " followed
                    // by HUD string 277.
                    if (shopItem.getRequiredLevel() <= Rules.getLevel()) {
                        tab0Prices[ii] = new StringBuffer().append("+").append(shopItem.getXp()).append(" ").append(HudLayout.getString(277)).toString();
                    }
                }
                for (int ii = 0; ii < tab1Prices.length; ii++) {
                    GameUnit shopItem;
                    shopItem = BuffManager.prepareItem(ii + 17);
                    if (shopItem.getRequiredLevel() <= Rules.getLevel()) {
                        tab1Prices[ii] = new StringBuffer().append("+").append(shopItem.getXp()).append(" ").append(HudLayout.getString(277)).toString();
                    }
                }
                for (int ii = 0; ii < tab3Prices.length; ii++) {
                    GameUnit shopItem;
                    shopItem = BuffManager.prepareItem(ii + 34);
                    if (shopItem.getRequiredLevel() <= Rules.getLevel()) {
                        tab3Prices[ii] = new StringBuffer().append("+").append(shopItem.getXp()).append(" ").append(HudLayout.getString(277)).toString();
                    }
                }
                for (int ii = 0; ii < tab2Prices.length; ii++) {
                    GameUnit shopItem;
                    shopItem = BuffManager.prepareItem(ii + 27);
                    if (shopItem.getRequiredLevel() <= Rules.getLevel()) {
                        tab2Prices[ii] = new StringBuffer().append("+").append(shopItem.getXp()).append(" ").append(HudLayout.getString(277)).toString();
                    }
                }
                pricesBuilt = true;
                return 0;
            } else if (!tabsBuilt) {
                // Builds the price badges.
                buildSprites();
                tabsBuilt = true;
                return 0;
            } else if (!labelsBuilt) {
                // Builds the level requirement texts for locked items.
                buildTexts();
                labelsBuilt = true;
                return 0;
            } else if (!finished) {
                // During the tutorial, states 23 and 10 force tab 0 before the selection is
                // checked.
                if (!Tutorial.isFinished()) {
                    int mode = Tutorial.getState();
                    switch(mode) {
                        case 23:
                            tabIndex = 0;
                            break;
                        case 10:
                            tabIndex = 0;
                            break;
                        default:
                            break;
                    }
                }
                // Checks against the slotLimit left by the previous refreshSelection, which is 0
                // after a fresh start. A position of -1 becomes slotLimit - 1, and one at or past
                // slotLimit becomes 0.
                boolean wrapped = false;
                if (selectedIndexes[tabIndex] < 0) {
                    wrapped = true;
                    selectedIndexes[tabIndex] = slotLimit - 1;
                } else if (selectedIndexes[tabIndex] >= slotLimit) {
                    wrapped = true;
                    selectedIndexes[tabIndex] = 0;
                }
                if (tabIndex > 3) {
                    tabIndex = 0;
                } else if (tabIndex < 0) {
                    tabIndex = 3;
                }
                // The slider is re-synced only when a position was changed above; refreshSelection
                // then sets slotLimit for this tab and syncs it again.
                if (wrapped) {
                    updateScrollBar();
                }
                refreshSelection();
                dirty = true;
                finished = true;
                // ready is set last, so paint never sees partly built state.
                ready = true;
                return 0;
            } else {
                // Once finished, further calls do nothing and return 0 until release.
                return 0;
            }
        } else {
            // Counts the names, prices, badges, labels and final selection steps as one step.
            step++;
        }
        return step;
    }

    /**
     * Drops all strings and label arrays, releases every image that was loaded, and clears the
     * progress flags so the next build(false) restarts from layout. tabIndex and selectedIndexes
     * are not touched.
     */
    public static void release() {
        titleText = null;
        subtitleText = null;
        hintText = null;
        footerText = null;
        tab0Names = null;
        tab1Names = null;
        tab2Names = null;
        tab3Names = null;
        tab0Prices = null;
        tab1Prices = null;
        tab2Prices = null;
        tab3Prices = null;
        tab0Badges = null;
        tab1Badges = null;
        tab2Badges = null;
        tab3Badges = null;
        tab0Labels = null;
        tab1Labels = null;
        tab2Labels = null;
        tab3Labels = null;
        if (background != null) {
            background.release();
            background = null;
        }
        if (normalFrame != null) {
            normalFrame.release();
            normalFrame = null;
        }
        if (wideFrame != null) {
            wideFrame.release();
            wideFrame = null;
        }
        if (tab0Sprites != null) {
            for (int ii = 0; ii < tab0Sprites.length; ii++) {
                if (tab0Sprites[ii] != null) {
                    tab0Sprites[ii].release();
                    tab0Sprites[ii] = null;
                }
            }
            tab0Sprites = null;
        }
        if (tab1Sprites != null) {
            for (int ii = 0; ii < tab1Sprites.length; ii++) {
                if (tab1Sprites[ii] != null) {
                    tab1Sprites[ii].release();
                    tab1Sprites[ii] = null;
                }
            }
            tab1Sprites = null;
        }
        if (tab2Sprites != null) {
            for (int ii = 0; ii < tab2Sprites.length; ii++) {
                if (tab2Sprites[ii] != null) {
                    tab2Sprites[ii].release();
                    tab2Sprites[ii] = null;
                }
            }
            tab2Sprites = null;
        }
        if (tab3Sprites != null) {
            for (int ii = 0; ii < tab3Sprites.length; ii++) {
                if (tab3Sprites[ii] != null) {
                    tab3Sprites[ii].release();
                    tab3Sprites[ii] = null;
                }
            }
            tab3Sprites = null;
        }
        if (boxSprite != null) {
            boxSprite.release();
            boxSprite = null;
        }
        if (plateSprite != null) {
            plateSprite.release();
            plateSprite = null;
        }
        if (priceBadge != null) {
            priceBadge.release();
            priceBadge = null;
        }
        if (pointerSprite != null) {
            pointerSprite.release();
            pointerSprite = null;
        }
        if (iconSprite0 != null) {
            iconSprite0.release();
            iconSprite0 = null;
        }
        if (iconSprite1 != null) {
            iconSprite1.release();
            iconSprite1 = null;
        }
        if (iconSprite2 != null) {
            iconSprite2.release();
            iconSprite2 = null;
        }
        if (iconSprite3 != null) {
            iconSprite3.release();
            iconSprite3 = null;
        }
        if (selIcon0 != null) {
            selIcon0.release();
            selIcon0 = null;
        }
        if (selIcon1 != null) {
            selIcon1.release();
            selIcon1 = null;
        }
        if (selIcon2 != null) {
            selIcon2.release();
            selIcon2 = null;
        }
        if (selIcon3 != null) {
            selIcon3.release();
            selIcon3 = null;
        }
        if (itemSprite != null) {
            itemSprite.release();
            itemSprite = null;
        }
        if (selItemSprite != null) {
            selItemSprite.release();
            selItemSprite = null;
        }
        if (arrowSprite != null) {
            arrowSprite.release();
            arrowSprite = null;
        }
        statBar = null;
        layoutDone = false;
        iconsBuilt = false;
        namesBuilt = false;
        pricesBuilt = false;
        tabsBuilt = false;
        labelsBuilt = false;
        finished = false;
        ready = false;
        // refreshCount restarts so it counts only the next load's calls.
        refreshCount = 0;
        // Asks the runtime to collect the images and arrays just dropped.
        System.gc();
    }

    public static void resetSelections() {
        // Null when init has never run; then only the tab is reset.
        if (selectedIndexes != null) {
            for (int ii = 0; ii < selectedIndexes.length; ii++) {
                selectedIndexes[ii] = 0;
            }
        }
        tabIndex = 0;
    }

    public static void update(int tick) {
        // Set by handleKey when a dialog is open; the dialog is closed and this tick does nothing
        // else.
        if (flagExit) {
            flagExit = false;
            dirty = true;
            CityScreen.closeDialog();
            return;
        }
        // Consumed once: clears the pending redraw and releases the HUD menu, again skipping the
        // sprite ticks for this tick.
        if (flagReset) {
            flagReset = false;
            pendingRedraw = false;
            dirty = true;
            HudLayout.releaseMenu();
            return;
        }
        // Soft keys are rebuilt at most once per tick, however many selection changes set dirty.
        if (dirty) {
            playTabSound();
            dirty = false;
        }
        // Assumes build has loaded these sprites; it calls them without null checks.
        normalFrame.update(tick);
        wideFrame.update(tick);
        boxSprite.update(tick);
        pointerSprite.update(tick);
        priceBadge.update(tick);
        iconSprite0.update(tick);
        iconSprite1.update(tick);
        iconSprite3.update(tick);
        selIcon0.update(tick);
        selIcon1.update(tick);
        selIcon3.update(tick);
        iconSprite2.update(tick);
        selIcon2.update(tick);
        itemSprite.update(tick);
        selItemSprite.update(tick);
        HudLayout.tickBoxes(tick);
    }

    private static void refreshSelection() {
        // Any tabIndex outside 0 to 3 leaves slotLimit unchanged.
        switch(tabIndex) {
            case 0:
                slotLimit = 17;
                break;
            case 1:
                slotLimit = 10;
                break;
            case 2:
                slotLimit = 7;
                break;
            case 3:
                slotLimit = 3;
                break;
            default:
        }
        // Pushes the current position and the new maximum to the slider before the item is looked
        // up.
        updateScrollBar();
        int ds = getSelectedSlot();
        currentItem = BuffManager.prepareItem(ds);
        // Example: an item requiring level 5 while the player is at level 4 sets showDetail false,
        // so paint shows the locked box.
        showDetail = currentItem.getRequiredLevel() <= Rules.getLevel();
        // Makes the next update rebuild the soft keys for the new item.
        dirty = true;
    }

    private static void updateScrollBar() {
        boolean landscape;
        landscape = CityScreen.isLandscape();
        // Landscape drives slider A, portrait slider B; the maximum is slotLimit - 1, so tab 1
        // gets 9.
        if (landscape) {
            HudLayout.setValueA(selectedIndexes[tabIndex]);
            HudLayout.setMaxA(slotLimit - 1);
        } else {
            HudLayout.setValueB(selectedIndexes[tabIndex]);
            HudLayout.setMaxB(slotLimit - 1);
        }
    }

    public static void playTabSound() {
        // Rebuilds the soft keys from scratch. With a dialog open only soft key 1 is set.
        Screen.clearSoftKeys();
        if (CityScreen.hasDialog()) {
            Screen.setSoftKey(1, 0);
            return;
        }
        // During the tutorial soft key 20 is added only in states 24 and 10; after it, whenever
        // the item is unlocked.
        if (showDetail) {
            if (!Tutorial.isFinished()) {
                int mode = Tutorial.getState();
                switch(mode) {
                    case 24:
                        Screen.setSoftKey(20, 0);
                        break;
                    case 10:
                        Screen.setSoftKey(20, 0);
                        break;
                }
            } else {
                Screen.setSoftKey(20, 0);
            }
        }
        // Soft key 5 is set in every case without a dialog.
        Screen.setSoftKey(5, 0);
    }

    private static void buildSprites() {
        // Badges show the item price. Tabs 0, 2 and 3 create them only for unlocked items; the tab
        // 1 loop has no level check.
        tab0Badges = new TextItem[17];
        tab1Badges = new TextItem[10];
        tab3Badges = new TextItem[3];
        tab2Badges = new TextItem[7];
        for (int ii = 0; ii < tab0Badges.length; ii++) {
            GameUnit shopItem;
            shopItem = BuffManager.prepareItem(ii);
            if (shopItem.getRequiredLevel() <= Rules.getLevel()) {
                tab0Badges[ii] = new TextItem(shopItem.getPrice(), 1);
                tab0Badges[ii].setAlign(17);
            }
        }
        for (int ii = 0; ii < tab1Badges.length; ii++) {
            GameUnit shopItem = BuffManager.prepareItem(ii + 17);
            tab1Badges[ii] = new TextItem(shopItem.getPrice(), 1);
            tab1Badges[ii].setAlign(17);
        }
        for (int ii = 0; ii < tab3Badges.length; ii++) {
            GameUnit shopItem;
            shopItem = BuffManager.prepareItem(ii + 34);
            if (shopItem.getRequiredLevel() <= Rules.getLevel()) {
                tab3Badges[ii] = new TextItem(shopItem.getPrice(), 1);
                tab3Badges[ii].setAlign(17);
            }
        }
        for (int ii = 0; ii < tab2Badges.length; ii++) {
            GameUnit shopItem;
            shopItem = BuffManager.prepareItem(ii + 27);
            if (shopItem.getRequiredLevel() <= Rules.getLevel()) {
                tab2Badges[ii] = new TextItem(shopItem.getPrice(), 1);
                tab2Badges[ii].setAlign(17);
            }
        }
    }

    private static void buildTexts() {
        // Fills only locked items. HUD string 266 has its placeholder replaced by the required
        // level, so an item requiring level 7 gets that string with 7 in it.
        tab0Labels = new String[17];
        tab1Labels = new String[10];
        tab3Labels = new String[3];
        tab2Labels = new String[7];
        String deathFmt = HudLayout.getString(266);
        for (int ii = 0; ii < tab0Labels.length; ii++) {
            GameUnit shopItem;
            shopItem = BuffManager.prepareItem(ii);
            if (shopItem.getRequiredLevel() > Rules.getLevel()) {
                tab0Labels[ii] = HudLayout.replacePlaceholderInt(deathFmt, shopItem.getRequiredLevel());
            }
        }
        for (int ii = 0; ii < tab1Labels.length; ii++) {
            GameUnit shopItem;
            shopItem = BuffManager.prepareItem(ii + 17);
            if (shopItem.getRequiredLevel() > Rules.getLevel()) {
                tab1Labels[ii] = HudLayout.replacePlaceholderInt(deathFmt, shopItem.getRequiredLevel());
            }
        }
        for (int ii = 0; ii < tab3Labels.length; ii++) {
            GameUnit shopItem;
            shopItem = BuffManager.prepareItem(ii + 34);
            if (shopItem.getRequiredLevel() > Rules.getLevel()) {
                tab3Labels[ii] = HudLayout.replacePlaceholderInt(deathFmt, shopItem.getRequiredLevel());
            }
        }
        for (int ii = 0; ii < tab2Labels.length; ii++) {
            GameUnit shopItem;
            shopItem = BuffManager.prepareItem(ii + 27);
            if (shopItem.getRequiredLevel() > Rules.getLevel()) {
                tab2Labels[ii] = HudLayout.replacePlaceholderInt(deathFmt, shopItem.getRequiredLevel());
            }
        }
    }

    /**
     * Centers the tab icon in its cell: a 48-pixel cell and a 32-pixel icon give an offset of 8.
     * Slots other than 0 to 3 draw nothing.
     */
    private static void paintSlot(Graphics g, int baseX, int baseY, int slot, boolean selected) {
        boolean landscape;
        landscape = CityScreen.isLandscape();
        switch(slot) {
            case 0:
                if (selected) {
                    int cx = baseX + (cellWidth - selIcon0.getWidth()) / 2;
                    int cy = baseY + (cellHeight - selIcon0.getHeight()) / 2;
                    selIcon0.draw(g, cx, cy);
                } else {
                    int cx = baseX + (cellWidth - iconSprite0.getWidth()) / 2;
                    int cy = baseY + (cellHeight - iconSprite0.getHeight()) / 2;
                    iconSprite0.draw(g, cx, cy);
                }
                break;
            case 1:
                if (selected) {
                    int cx = baseX + (cellWidth - selIcon1.getWidth()) / 2;
                    int cy = baseY + (cellHeight - selIcon1.getHeight()) / 2;
                    selIcon1.draw(g, cx, cy);
                } else {
                    int cx = baseX + (cellWidth - iconSprite1.getWidth()) / 2;
                    int cy = baseY + (cellHeight - iconSprite1.getHeight()) / 2;
                    iconSprite1.draw(g, cx, cy);
                }
                break;
            case 2:
                if (selected) {
                    int cx = baseX + (cellWidth - selIcon2.getWidth()) / 2;
                    int cy = baseY + (cellHeight - selIcon2.getHeight()) / 2;
                    selIcon2.draw(g, cx, cy);
                } else {
                    int cx = baseX + (cellWidth - iconSprite2.getWidth()) / 2;
                    int cy = baseY + (cellHeight - iconSprite2.getHeight()) / 2;
                    iconSprite2.draw(g, cx, cy);
                }
                break;
            case 3:
                if (selected) {
                    int cx = baseX + (cellWidth - selIcon3.getWidth()) / 2;
                    int cy = baseY + (cellHeight - selIcon3.getHeight()) / 2;
                    selIcon3.draw(g, cx, cy);
                } else {
                    int cx = baseX + (cellWidth - iconSprite3.getWidth()) / 2;
                    int cy = baseY + (cellHeight - iconSprite3.getHeight()) / 2;
                    iconSprite3.draw(g, cx, cy);
                }
                break;
        }
    }

    public static void paint(Renderer scr) {
        // Nothing is drawn until build has finished, since the code below reads most of the loaded
        // fields.
        if (!ready) {
            return;
        }
        Graphics g;
        g = scr.getGraphics();
        boolean landscape;
        landscape = CityScreen.isLandscape();
        // Tabs are drawn first; the background panel, detail frame and texts follow in that order.
        if (landscape) {
            int bx = listX;
            // Unselected cells are shifted right by the width difference so all cells share a
            // right edge: a 52-pixel selected sprite and a 44-pixel normal one give a shift of 8.
            int selOffsetX = selItemSprite.getWidth() - itemSprite.getWidth();
            for (int ii = 0; ii < 4; ii++) {
                int by = listY + ii * (cellHeight + cellGap);
                boolean slotSelected = false;
                if (tabIndex == ii) {
                    slotSelected = true;
                }
                if (slotSelected) {
                    selItemSprite.draw(g, bx, by);
                } else {
                    itemSprite.draw(g, bx + selOffsetX, by);
                }
                paintSlot(g, bx, by, ii, slotSelected);
            }
        } else {
            int by = listY;
            // In portrait the four cells form one row, cellWidth apart, starting at listX.
            for (int ii = 0; ii < 4; ii++) {
                int bx = listX + ii * cellWidth;
                boolean slotSelected = false;
                if (tabIndex == ii) {
                    slotSelected = true;
                }
                if (slotSelected) {
                    selItemSprite.draw(g, bx, by);
                } else {
                    itemSprite.draw(g, bx, by);
                }
                paintSlot(g, bx, by, ii, slotSelected);
            }
        }
        HudLayout.paintScaledSlice(scr, background, false, backgroundHandle, panelLeft, panelTop, panelWidth, panelHeight);
        // The frame is centered on centerX and centerY with the shared frameWidth; only its image
        // depends on whether the item is unlocked.
        if (showDetail) {
            HudLayout.paintNineSliceSlot(normalFrame, centerX - frameWidth / 2, centerY - normalFrame.getHeight() / 2, frameWidth);
        } else {
            HudLayout.paintNineSliceSlot(wideFrame, centerX - frameWidth / 2, centerY - wideFrame.getHeight() / 2, frameWidth);
        }
        // The selected position indexes the current tab's sprite array; it must stay below that
        // tab's length.
        int selIndex = selectedIndexes[tabIndex];
        Image2 iconSpr = null;
        switch(tabIndex) {
            case 0:
                iconSpr = tab0Sprites[selIndex];
                break;
            case 1:
                iconSpr = tab1Sprites[selIndex];
                break;
            case 2:
                iconSpr = tab2Sprites[selIndex];
                break;
            case 3:
                iconSpr = tab3Sprites[selIndex];
                break;
        }
        int iconX = 0;
        int iconY = 0;
        // Frame 0's size is used when the sprite has frame info, otherwise the whole image size,
        // so the sprite is centered on centerX and detailY.
        if (iconSpr.getFrameInfo(0) != null) {
            iconX = centerX - iconSpr.getFrameInfo(0).getWidth() / 2;
            iconY = detailY - iconSpr.getFrameInfo(0).getHeight() / 2;
        } else {
            iconX = centerX - iconSpr.getWidth() / 2;
            iconY = detailY - iconSpr.getHeight() / 2;
        }
        iconSpr.draw(g, iconX, iconY);
        FontRenderer font = DCmDollars.getTitleFont();
        String textStr = null;
        switch(tabIndex) {
            case 0:
                textStr = titleText;
                break;
            case 1:
                textStr = subtitleText;
                break;
            case 2:
                textStr = hintText;
                break;
            case 3:
                textStr = footerText;
                break;
        }
        // Each tab shows its own heading: title, subtitle, hint or footer string.
        if (textStr != null) {
            font.drawString(g, textStr, labelX, labelY + 4, 17);
        }
        switch(tabIndex) {
            case 0:
                textStr = tab0Names[selectedIndexes[tabIndex]];
                break;
            case 1:
                textStr = tab1Names[selectedIndexes[tabIndex]];
                break;
            case 2:
                textStr = tab2Names[selectedIndexes[tabIndex]];
                break;
            case 3:
                textStr = tab3Names[selectedIndexes[tabIndex]];
                break;
        }
        font = DCmDollars.getTextFont();
        int headerSliceH = normalFrame.getFrameInfo(2).getHeight();
        int textX = centerX;
        // Puts the name one line above the bottom of the frame's header slice. Example: centerY
        // 150, frame height 120, header 30 and line height 14 give 150 - 60 + 30 - 14 = 106.
        int textY = centerY - normalFrame.getHeight() / 2 + headerSliceH - font.lineHeight();
        if (textStr != null) {
            font.drawString(g, textStr, textX, textY, 17);
        }
        if (showDetail) {
            font = DCmDollars.getTextFont();
            switch(tabIndex) {
                case 0:
                    textStr = tab0Prices[selectedIndexes[tabIndex]];
                    break;
                case 1:
                    textStr = tab1Prices[selectedIndexes[tabIndex]];
                    break;
                case 2:
                    textStr = tab2Prices[selectedIndexes[tabIndex]];
                    break;
                case 3:
                    textStr = tab3Prices[selectedIndexes[tabIndex]];
                    break;
            }
            if (textStr != null) {
                // The badge is centered on the middle of the price text, or on its own half width
                // when there is no text.
                iconX = centerX - frameWidth / 2 + textInset + font.textWidth(textStr) / 2;
            } else {
                iconX = centerX - frameWidth / 2 + textInset + priceBadge.getWidth() / 2;
            }
            // Row center: frame top plus header slice plus 8 pixels plus half the badge height;
            // the price text, arrow and stat bar are all centered on this row.
            iconY = centerY - normalFrame.getHeight() / 2 + headerSliceH + 8 + priceBadge.getHeight() / 2;
            priceBadge.draw(g, iconX, iconY);
            textY = iconY - font.lineHeight() / 2;
            textX = centerX - frameWidth / 2 + textInset;
            if (textStr != null) {
                font.drawString(g, textStr, textX, textY, 20);
            }
            // The arrow sits 4 pixels left of the stat bar area, which itself ends textInset
            // pixels inside the frame's right edge.
            iconX = centerX + frameWidth / 2 - textInset - statBarOffset - 4 - arrowSprite.getWidth();
            iconY = centerY - normalFrame.getHeight() / 2 + headerSliceH + 8 + priceBadge.getHeight() / 2 - arrowSprite.getHeight() / 2;
            arrowSprite.draw(g, iconX, iconY);
            iconX = centerX + frameWidth / 2 - textInset - statBarOffset;
            iconY = centerY - normalFrame.getHeight() / 2 + headerSliceH + 8 + priceBadge.getHeight() / 2 - statBar.getFrameHeight(0) / 2;
            // Draws three frames side by side: the item's tileX frame, frame 13, then the tileY
            // frame, moving x right by each frame's width. The frame left set here is the last
            // one, tileY.
            statBar.setFrame(currentItem.getTileX());
            statBar.draw(g, iconX, iconY);
            iconX += statBar.getFrameWidth(currentItem.getTileX());
            statBar.setFrame(13);
            statBar.draw(g, iconX, iconY);
            iconX += statBar.getFrameWidth(13);
            statBar.setFrame(currentItem.getTileY());
            statBar.draw(g, iconX, iconY);
            iconX = centerX - frameWidth / 2;
            // Top of the plate row: the frame's bottom minus 24 pixels, hintHeight and the plate
            // height, moved down 4 pixels in landscape.
            iconY = centerY + normalFrame.getHeight() / 2 - 24 - hintHeight - plateSprite.getHeight();
            if (landscape) {
                iconY += 4;
            }
            HudLayout.paintNineSliceSlot(plateSprite, iconX, iconY, frameWidth);
            TextItem labelItem = null;
            switch(tabIndex) {
                case 0:
                    labelItem = tab0Badges[selectedIndexes[tabIndex]];
                    break;
                case 1:
                    labelItem = tab1Badges[selectedIndexes[tabIndex]];
                    break;
                case 2:
                    labelItem = tab2Badges[selectedIndexes[tabIndex]];
                    break;
                case 3:
                    labelItem = tab3Badges[selectedIndexes[tabIndex]];
                    break;
            }
            iconX = centerX;
            iconY = centerY + normalFrame.getHeight() / 2 - 24 - hintHeight;
            if (landscape) {
                iconY += 4;
            }
            // The pointer and badge are centered on the plate's vertical middle.
            iconY -= plateSprite.getHeight() / 2;
            pointerSprite.draw(g, iconX, iconY);
            if (labelItem != null) {
                iconX = centerX;
                iconY = centerY + normalFrame.getHeight() / 2 - 24 - hintHeight;
                if (landscape) {
                    iconY += 4;
                }
                iconY -= plateSprite.getHeight() / 2;
                // Lifted by half the digit height so the price text is centered vertically on the
                // plate.
                labelItem.draw(iconX, iconY - labelItem.getFont().getDigitHeight() / 2);
            }
        } else {
            // Locked items show a centered box instead, using frame 0's size when available.
            FrameInfo boxFi;
            boxFi = boxSprite.getFrameInfo(0);
            if (boxFi == null) {
                iconX = centerX - (boxSprite.getWidth() >> 1);
                iconY = centerY - (boxSprite.getHeight() >> 1);
            } else {
                iconX = centerX - (boxFi.getWidth() >> 1);
                iconY = centerY - (boxFi.getHeight() >> 1);
            }
            boxSprite.draw(g, iconX, iconY);
            switch(tabIndex) {
                case 0:
                    textStr = tab0Labels[selectedIndexes[tabIndex]];
                    break;
                case 1:
                    textStr = tab1Labels[selectedIndexes[tabIndex]];
                    break;
                case 2:
                    textStr = tab2Labels[selectedIndexes[tabIndex]];
                    break;
                case 3:
                    textStr = tab3Labels[selectedIndexes[tabIndex]];
                    break;
            }
            // The level requirement text uses the same vertical position as the price badge would
            // have on the plate.
            if (textStr != null) {
                font = DCmDollars.getTextFont();
                textX = centerX;
                textY = centerY + normalFrame.getHeight() / 2 - 24 - hintHeight;
                if (landscape) {
                    textY += 4;
                }
                textY -= plateSprite.getHeight() / 2;
                font.drawString(g, textStr, textX, textY - font.lineHeight() / 2, 17);
            }
        }
        // Sliders are drawn last, on top of the rest of the menu.
        HudLayout.paintSliders(scr);
    }

    public static void handleKey(int evtType, int numCode, int keyVal) {
        // Only a change of tab or selection sets navigated, which triggers refreshSelection at the
        // end.
        boolean navigated = false;
        if (CityScreen.hasDialog()) {
            // While a dialog is open, all other input is ignored; numCode 3 with evtType 1 only
            // raises flagExit for the next update.
            if (numCode == 3 && evtType == 1) {
                flagExit = true;
            }
        } else if (numCode == 0) {
            boolean landscape;
            landscape = CityScreen.isLandscape();
            // Key values 52 and 54 move the selection within the tab in landscape and change the
            // tab in portrait; 50 and 56 do the opposite.
            if (keyVal == 52) {
                if (landscape) {
                    // Moves within a tab are blocked during the tutorial and stop at the ends
                    // without wrapping.
                    if (!Tutorial.isFinished()) {
                        return;
                    }
                    if (selectedIndexes[tabIndex] > 0) {
                        selectedIndexes[tabIndex]--;
                        HudLayout.decrementA();
                        navigated = true;
                    }
                } else {
                    // Tab changes wrap from 0 to 3 and back. During the tutorial they instead
                    // toggle between tab 0 in state 23 and tab 2 in state 24, switching the
                    // tutorial state as well; state 10 ignores the key.
                    if (Tutorial.isFinished()) {
                        tabIndex--;
                        if (tabIndex < 0) {
                            tabIndex = 3;
                        }
                    } else {
                        int mode = Tutorial.getState();
                        switch(mode) {
                            case 23:
                                tabIndex = 2;
                                Tutorial.changeState((byte) 24, true);
                                break;
                            case 24:
                                tabIndex = 0;
                                Tutorial.changeState((byte) 23, true);
                                break;
                            case 10:
                                return;
                        }
                    }
                    // For any other tutorial state the tab stays the same, but the slider still
                    // moves and a refresh still follows.
                    HudLayout.decrementA();
                    navigated = true;
                }
            } else if (keyVal == 54) {
                if (landscape) {
                    if (!Tutorial.isFinished()) {
                        return;
                    }
                    // The upper bound comes from slotLimit, so the current tab must have gone
                    // through refreshSelection.
                    if (selectedIndexes[tabIndex] < slotLimit - 1) {
                        selectedIndexes[tabIndex]++;
                        HudLayout.incrementA();
                        navigated = true;
                    }
                } else {
                    if (Tutorial.isFinished()) {
                        tabIndex++;
                        if (tabIndex > 3) {
                            tabIndex = 0;
                        }
                    } else {
                        int mode = Tutorial.getState();
                        switch(mode) {
                            case 23:
                                tabIndex = 2;
                                Tutorial.changeState((byte) 24, true);
                                break;
                            case 24:
                                tabIndex = 0;
                                Tutorial.changeState((byte) 23, true);
                                break;
                            case 10:
                                return;
                        }
                    }
                    HudLayout.incrementA();
                    navigated = true;
                }
            } else if (keyVal == 50) {
                // In landscape, tab changes use slider B; item moves use slider A.
                if (landscape) {
                    if (Tutorial.isFinished()) {
                        tabIndex--;
                        if (tabIndex < 0) {
                            tabIndex = 3;
                        }
                    } else {
                        int mode = Tutorial.getState();
                        switch(mode) {
                            case 23:
                                tabIndex = 2;
                                Tutorial.changeState((byte) 24, true);
                                break;
                            case 24:
                                tabIndex = 0;
                                Tutorial.changeState((byte) 23, true);
                                break;
                            case 10:
                                return;
                        }
                    }
                    HudLayout.decrementB();
                    navigated = true;
                } else {
                    // In portrait, item moves use slider B and tab changes use slider A.
                    if (!Tutorial.isFinished()) {
                        return;
                    }
                    if (selectedIndexes[tabIndex] > 0) {
                        selectedIndexes[tabIndex]--;
                        HudLayout.decrementB();
                        navigated = true;
                    }
                }
            } else if (keyVal == 56) {
                if (landscape) {
                    if (Tutorial.isFinished()) {
                        tabIndex++;
                        if (tabIndex > 3) {
                            tabIndex = 0;
                        }
                    } else {
                        int mode = Tutorial.getState();
                        switch(mode) {
                            case 23:
                                tabIndex = 2;
                                Tutorial.changeState((byte) 24, true);
                                break;
                            case 24:
                                tabIndex = 0;
                                Tutorial.changeState((byte) 23, true);
                                break;
                            case 10:
                                return;
                        }
                    }
                    HudLayout.incrementB();
                    navigated = true;
                } else {
                    if (!Tutorial.isFinished()) {
                        return;
                    }
                    if (selectedIndexes[tabIndex] < slotLimit - 1) {
                        selectedIndexes[tabIndex]++;
                        HudLayout.incrementB();
                        navigated = true;
                    }
                }
            }
        }
        if (navigated) {
            // Recomputes slotLimit for a possibly new tab, re-syncs the sliders, fetches
            // currentItem and marks the soft keys dirty.
            refreshSelection();
        }
    }
}
