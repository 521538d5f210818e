/*
 * Lays out and paints the game's heads-up display, the five-cell bottom bar with its softkey bar,
 * the loading screen, modal dialogs with a countdown and option rows, and the arrow buttons of two
 * value boxes. All of it runs through static fields that every method shares. Layout methods
 * (layoutElements, loadSizes, loadHudText, initSliders, registerNineSlice) measure images and
 * store coordinates in fields, and the paint methods read those fields each frame, so each layout
 * step must run before its painter. A dialog is built by a show method, which fills the option
 * arrays and calls layoutDialog; paintTimerScreen then draws it and updateTimer keeps its
 * countdown current. Strips and boxes are drawn by paintNineSliceSlot, paintNineSlice and
 * paintScaledSlice, which tile an image's centre between clipped caps.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Every field and method is static, so all callers share one set of layout state.
 */
public final class HudLayout {
    /**
     * Cursor images for the bottom bar: paintCursorAt draws iconLeft on the selected cell, while
     * paintCursorExcept draws iconRight on every other cell and paintBottomBar draws it on the
     * fifth cell.
     */
    private static Image2 iconLeft;
    private static Image2 iconRight;
    /**
     * Size of one image from id 65583, set by layout stage A and used as the cell size for both
     * the bottom bar and the top HUD icons.
     */
    private static int cellWidth;
    private static int cellHeight;
    private static Image2 slotSprite;
    private static Image2 cursorSpriteA;
    private static Image2 cursorSpriteB;
    private static Image2 labelSpriteA;
    private static Image2 labelSpriteB;
    private static Image2 iconSpriteA;
    private static Image2 iconSpriteB;
    private static Image2 valueSpriteA;
    private static Image2 valueSpriteB;
    /**
     * startX holds the gap computed in layout stage B, and paintHud passes it as the width of both
     * top strips; startY is the fixed top margin of 8.
     */
    private static int startX;
    private static int startY;
    private static int leftEdge;
    private static int cursorX;
    private static int cursorY;
    private static int rowX;
    private static int rowY;
    private static int rightX;
    private static int rightIconX;
    private static int rightIconY;
    private static int slotX;
    private static int slotY;
    /**
     * Filled part and full range of the right-hand strip, both taken relative to the minimum
     * passed to setSliderValue; paintHud clips the fill to sliderOffsetA / sliderOffsetB of the
     * strip width.
     */
    private static int sliderOffsetA;
    private static int sliderOffsetB;
    private static boolean panelVisible;
    /**
     * menuReady turns true only after stage C of layoutElements has run; the three layoutDone
     * flags gate the stages, and resetFlags clears all four so the next calls lay everything out
     * again.
     */
    private static boolean menuReady;
    private static boolean layoutDoneA;
    private static boolean layoutDoneB;
    private static boolean layoutDoneC;
    private static Image2 overlayIconA;
    private static Image2 overlayIconB;
    private static Image2 overlayIconC;
    private static Image2 overlayIconD;
    private static Image2 overlayIconE;
    private static Image2 softkeyBar;
    /**
     * Left edge of the first bottom cell, top of the bottom row, and the equal gap between cells,
     * all set by layout stage A.
     */
    private static int overlayX;
    private static int overlayY;
    private static int overlaySpacing;
    private static int softkeyX;
    private static int softkeyY;
    /**
     * overlayOpen chooses between the full five-icon overlay in paintOverlay and the single fifth
     * cell in paintBottomBar; dialogOpen is only stored and reported here.
     */
    private static boolean overlayOpen;
    private static boolean dialogOpen;
    private static TextItem bannerA;
    private static TextItem bannerB;
    private static TextItem sliderWidget;
    /**
     * frameCounter counts the runLoadStep calls that load rather than count; loadStep receives the
     * step total from advanceLoad.
     */
    private static int frameCounter;
    private static int loadStep;
    private static Image2 loadingSpriteA;
    private static Image2 loadingSpriteB;
    private static Image2 loadingSpriteC;
    private static Image2 loadingSpriteD;
    /**
     * Total height of the loading screen's stacked items, computed once all loading resources
     * exist; paintLoading uses it to centre them vertically.
     */
    private static int loadedHeight;
    private static int loadedValue;
    private static String loadingText;
    private static FrameInfo loadingFont;
    private static boolean loaded;
    /**
     * Number font built on first use and shared by the dialog input widgets; menuFont below serves
     * the row values instead.
     */
    private static NumberFont fontCache;
    /**
     * Largest width and height among the row icons measured in loadSizes; maxLabelWidth sets where
     * row labels start, so labels line up after icons of any size.
     */
    private static int maxLabelWidth;
    private static int maxLabelHeight;
    /**
     * Height of a dialog option row and half of it, both taken from the row background image in
     * loadSizes.
     */
    private static int optionRowHeight;
    private static int optionHalfHeight;
    private static NumberFont menuFont;
    /**
     * Mode of the dialog laid out last, as set by its show method: showResultDialog 1,
     * showConfirmDialog 2, showMessage 3, showTextDialog 4, showPrompt 5, showTextInput 6,
     * showOptionDialog 7, showScoreDialog 8.
     */
    private static int currentMode;
    private static int dialogWidth;
    private static int dialogHeight;
    private static boolean hasIcon;
    private static boolean hasTimer;
    private static boolean hasOptions;
    private static Image2 dialogBackground;
    private static Image2 titleSprite;
    private static Image2 iconSprite;
    private static Image2 barSprite;
    /**
     * Start and end of the dialog countdown, in the units that are divided by 1000 to give
     * timerSeconds; the timer bar fills timerStart / timerEnd of its width.
     */
    private static int timerStart;
    private static int timerEnd;
    private static int timerSeconds;
    private static int optionCount;
    private static String dialogTitle;
    private static Image2 iconSpriteBig;
    /**
     * Per-row dialog data, indexed by row: optionSpritesA holds row strips, optionSpritesB row
     * icons, optionWidgets number values and optionHints text values; optionLabels also holds the
     * wrapped text lines of the text dialogs.
     */
    private static Image2[] optionSpritesA;
    private static Image2[] optionSpritesB;
    private static String[] optionLabels;
    private static String[] optionHints;
    private static TextItem[] optionWidgets;
    private static Image2 inputSprite;
    private static TextItem inputWidget;
    /**
     * Set whenever layoutDialog shows text; paintTimerScreen then draws the input sprite and
     * widget on one shared centre.
     */
    private static boolean inputMode;
    private static GameUnit session;
    /**
     * One-shot flag, raised by requestRefresh or when a dialog countdown reaches zero, and cleared
     * by the first consumeRefresh that sees it.
     */
    private static boolean refreshPending;
    public static boolean debugMode;
    public static boolean musicEnabled;
    public static boolean soundEnabled;
    public static boolean tutorialDone;
    private static String labelTextA;
    private static String labelTextB;
    private static Image2 hudSprite;
    /**
     * Starts true so callers treat the HUD text as not ready until loadHudText has measured it.
     */
    private static boolean hudPending = true;
    private static int hudWidth;
    private static int hudHeight;
    private static Image2 titleSpriteB;
    private static String titleText;
    private static int titleTextWidth;
    private static boolean boxAActive;
    private static boolean boxBActive;
    private static boolean boxAFocus;
    private static boolean boxBFocus;
    private static boolean boxBlink;
    /**
     * Screen positions of the select box's two arrows, set by setupSelectBox at the same x, one
     * above the box and one below.
     */
    private static int boxAX;
    private static int boxAY;
    private static int boxBX;
    private static int boxBY;
    private static int boxTextHeight;
    /**
     * Positions of the text box's decrease and increase arrows, set by setupTextBox on one row
     * with a shared y.
     */
    private static int boxAOffsetX;
    private static int boxAOffsetY;
    private static int boxBOffsetX;
    private static int boxBOffsetY;
    /**
     * Current values and upper limits of the two boxes; paintSliders hides a decrease arrow at
     * zero or below and an increase arrow at the limit or above.
     */
    private static int valueA;
    private static int maxA;
    private static int valueB;
    private static int maxB;
    /**
     * Remaining press-highlight time of each arrow, set to lineHeight on a step and counted down
     * by tickBoxes: timerA and timerB belong to the select box, timerC and timerD to the text box.
     */
    private static int timerA;
    private static int timerB;
    private static int timerC;
    private static int timerD;
    /**
     * Taken from segment 1 of the slider sprite set in initSliders and used only as the
     * press-highlight duration.
     */
    private static int lineHeight;
    private static Image2 sliderSpriteA;
    private static Image2 sliderSpriteB;
    private static Image2 sliderSpriteC;
    private static Image2 sliderSpriteD;
    private static Image2 arrowLeft;
    private static Image2 arrowRight;
    private static Image2 arrowA;
    private static Image2 arrowB;
    /**
     * Nine-slice layout written by registerNineSlice when measureOnly is true, and read back by
     * paintScaledSlice when useSlot is true.
     */
    private static int sliceLeftW;
    private static int sliceTopH;
    private static int sliceCornerW;
    private static int sliceCornerH;
    private static int sliceSrcX;
    private static int sliceSrcY;
    private static int sliceSrcW;
    private static int sliceSrcH;
    private static int sliceMidW;
    private static int sliceMidH;
    private static int sliceOffsetX;
    private static int sliceOffsetY;
    private static int sliceInsetX;
    private static int sliceInsetY;
    private static int sliceInsetW;
    private static int sliceInsetH;
    /**
     * Per-slot copies of the same layout, ten slots after resetSliceSlots; registerNineSlice fills
     * them when measureOnly is false, and paintScaledSlice reads them when useSlot is false.
     * Values are stored as short, so each must fit that range.
     */
    private static int[] sliceSlots;
    private static short[] slotLeftW;
    private static short[] slotTopH;
    private static short[] slotCornerW;
    private static short[] slotCornerH;
    private static short[] slotSrcX;
    private static short[] slotSrcY;
    private static short[] slotSrcW;
    private static short[] slotSrcH;
    private static short[] slotMidW;
    private static short[] slotMidH;
    private static short[] slotOffsetX;
    private static short[] slotOffsetY;
    private static short[] slotInsetX;
    private static short[] slotInsetY;
    private static short[] slotInsetW;
    private static short[] slotInsetH;

    /**
     * Smaller of the two screen sides; a 176 x 208 screen gives 176.
     */
    public static int getMinScreenSide() {
        return Math.min(Screen.getWidth(), Screen.getHeight());
    }

    private static int getPanelWidth() {
        // Dialog width is nine tenths of the screen width minus 4, using integer division; a
        // 240-pixel screen gives 216 - 4 = 212.
        int width = (Screen.getWidth() * 9) / 10;
        width -= 4;
        return width;
    }

    public static int getCellHeight() {
        return cellHeight;
    }

    public static int getHeaderY() {
        return startY;
    }

    public static int getRightColumnX() {
        return rightX;
    }

    public static int getSlotX() {
        return slotX;
    }

    public static int getLeftX() {
        return startX;
    }

    /**
     * Advances whichever variant paintHud currently draws, testing the same conditions in the same
     * order: the paused cursor sprite first, otherwise the right icon when the map cursor hit an
     * edge.
     */
    public static void updateSelection(int index) {
        if (MapCursor.isPaused()) {
            cursorSpriteB.update(index);
            return;
        }
        if (MapCursor.isEdgeHit()) {
            iconSpriteB.update(index);
        }
    }

    /**
     * At an edge, the right cell sprite shows frame 1 and the edge icon's animation restarts;
     * otherwise the cell goes back to frame 0.
     */
    public static void resetSelection() {
        if (MapCursor.isEdgeHit()) {
            labelSpriteB.setFrame(1);
            iconSpriteB.setAnimation(0, -1, false);
            return;
        }
        labelSpriteB.setFrame(0);
    }

    /**
     * Paints the two top HUD groups. The left group has the label strip, its text, the cell icon
     * and the cursor sprite; the right group has the value strip with its partial fill, the slider
     * text, the cell sprite, the icon and a counter centred on the icon's x. It draws nothing
     * while the panel is hidden, and every position it uses comes from stage B of layoutElements.
     */
    public static void paintHud(Renderer screen) {
        if (!panelVisible) {
            return;
        }
        Graphics graphics = screen.getGraphics();
        int rowXLocal = rowX;
        int rowYLocal = rowY;
        // The strip width is startX, the gap from layout stage B, so the strip ends one margin
        // short of the right group.
        paintNineSliceSlot(labelSpriteA, rowXLocal, rowYLocal, startX);
        bannerA.draw(-1, -1);
        // Cell sprites are drawn by their centre, so half a cell is added to the top-left corner.
        int iconCenterX = leftEdge + cellWidth / 2;
        int iconCenterY = startY + cellHeight / 2;
        slotSprite.draw(graphics, iconCenterX, iconCenterY);
        int leftIconX = cursorX;
        int leftIconY = cursorY;
        // The cursor variant follows the same pause test that updateSelection uses, so the sprite
        // shown is the one being animated.
        if (MapCursor.isPaused()) {
            cursorSpriteB.draw(graphics, leftIconX, leftIconY);
        } else {
            cursorSpriteA.draw(graphics, leftIconX, leftIconY);
        }
        int slotBaseX = slotX;
        int slotBaseY = slotY;
        paintNineSliceSlot(valueSpriteA, slotBaseX, slotBaseY, startX);
        // Overlays the filled part of the value strip, clipped to sliderOffsetA / sliderOffsetB of
        // the width; 50 of 200 shows a quarter.
        paintNineSlice(valueSpriteB, slotBaseX, slotBaseY, startX, sliderOffsetA, sliderOffsetB);
        sliderWidget.draw(-1, -1);
        int rightCenterX = rightX + cellWidth / 2;
        int rightCenterY = startY + cellHeight / 2;
        labelSpriteB.draw(graphics, rightCenterX, rightCenterY);
        int rightIconPosX = rightIconX;
        int rightIconPosY = rightIconY;
        if (MapCursor.isEdgeHit()) {
            iconSpriteB.draw(graphics, rightIconPosX, rightIconPosY);
        } else {
            iconSpriteA.draw(graphics, rightIconPosX, rightIconPosY);
        }
        // Subtracting half the counter's size centres it horizontally on the icon.
        bannerB.draw(rightIconPosX - bannerB.getSize() / 2, rightIconPosY);
    }

    public static void setPanelVisible(boolean visible) {
        // The panel can be shown only after the tutorial is finished; any other call hides it.
        if (visible && Tutorial.isFinished()) {
            panelVisible = true;
            return;
        }
        panelVisible = false;
    }

    public static boolean isMenuReady() {
        return menuReady;
    }

    public static void resetFlags() {
        menuReady = false;
        layoutDoneA = false;
        layoutDoneB = false;
        layoutDoneC = false;
    }

    public static boolean isOverlayOpen() {
        return overlayOpen;
    }

    public static boolean isDialogOpen() {
        return dialogOpen;
    }

    public static void setDialogOpen(boolean open) {
        // softkeyBar is null until layout stage A has run, so opening a dialog before then only
        // sets the flag; after that, each opening restarts the bar's animation.
        if (open && softkeyBar != null) {
            softkeyBar.setAnimation(0, -1, false);
        }
        dialogOpen = open;
    }

    public static void setSoftkeyIndex(int index) {
        // Needs layout stage A to have set softkeyBar.
        softkeyBar.update(index);
    }

    /**
     * With the overlay closed, only the fifth cell is drawn (its icon and the iconRight marker),
     * four cell widths plus four gaps right of the first centre. The softkey bar is drawn in both
     * cases.
     */
    public static void paintBottomBar(Graphics graphics) {
        if (!overlayOpen) {
            int centerX = overlayX + cellWidth / 2;
            int centerY = overlayY + cellHeight / 2;
            int spacedX = centerX + (4 * cellWidth + 4 * overlaySpacing);
            overlayIconE.draw(graphics, spacedX, centerY);
            iconRight.draw(graphics, spacedX, centerY);
        }
        softkeyBar.draw(graphics, softkeyX, softkeyY);
    }

    /**
     * Draws the five overlay icons from left to right, each centre one cell width plus one gap
     * past the previous; with cells of 36 and gaps of 10 the centres are 46 apart.
     */
    public static void paintOverlay(Renderer screen) {
        if (!overlayOpen) {
            return;
        }
        Graphics g = screen.getGraphics();
        int centerX = overlayX + cellWidth / 2;
        int centerY = overlayY + cellHeight / 2;
        overlayIconA.draw(g, centerX, centerY);
        int secondX = centerX + (cellWidth + overlaySpacing);
        overlayIconB.draw(g, secondX, centerY);
        int thirdX = secondX + (cellWidth + overlaySpacing);
        overlayIconC.draw(g, thirdX, centerY);
        int fourthX = thirdX + (cellWidth + overlaySpacing);
        overlayIconD.draw(g, fourthX, centerY);
        int fifthX = fourthX + (cellWidth + overlaySpacing);
        overlayIconE.draw(g, fifthX, centerY);
    }

    /**
     * Moves right one cell plus one gap per index, so index 0 marks the first cell and index 4 the
     * fifth; an index above 4 lands past the row.
     */
    public static void paintCursorAt(Renderer screen, int index) {
        Graphics g = screen.getGraphics();
        int x = overlayX + (cellWidth >> 1);
        int y = overlayY + (cellHeight >> 1);
        for (int i = 0; i < index; i++) {
            x += cellWidth + overlaySpacing;
        }
        iconLeft.draw(g, x, y);
    }

    /**
     * Marks every one of the five cells except the given index; an index outside 0..4 marks all
     * five.
     */
    public static void paintCursorExcept(Renderer screen, int index) {
        Graphics g = screen.getGraphics();
        int x = overlayX + (cellWidth >> 1);
        int y = overlayY + (cellHeight >> 1);
        for (int i = 0; i < 5; i++) {
            if (index != i) {
                iconRight.draw(g, x, y);
            }
            x += cellWidth + overlaySpacing;
        }
    }

    public static void setOverlayOpen(boolean open) {
        overlayOpen = open;
    }

    /**
     * Runs in three stages gated by layoutDoneA, B and C. Without force, each call performs the
     * first unfinished stage and returns, so three calls complete the layout and further calls do
     * nothing. With force, every stage runs again within the same call. menuReady becomes true at
     * the end of stage C.
     */
    public static void layoutElements(boolean force) {
        int screenWidth;
        int screenHeight;
        if (!layoutDoneA || force) {
            int iconW;
            int iconH;
            screenWidth = Screen.getWidth();
            screenHeight = Screen.getHeight();
            // Five cells of the 65583 image width share the screen width with six equal gaps, one
            // at each end and four between; a 240-pixel screen with 36-pixel cells gives (240 -
            // 180) / 6 = 10.
            int softkeyCellSize = (iconW = getImage(65583).getWidth()) * 5;
            int slotGap = (screenWidth - softkeyCellSize) / 6;
            softkeyCellSize = screenHeight - (iconH = getImage(65583).getHeight());
            softkeyBar = getImage(65586);
            // The bottom row's top sits one cell height plus the softkey height above the screen's
            // bottom edge.
            int baseY = softkeyCellSize - Screen.getSoftKeyHeight();
            cellWidth = iconW;
            cellHeight = iconH;
            overlayX = slotGap;
            overlayY = baseY;
            overlaySpacing = slotGap;
            iconLeft = getImage(65765);
            iconRight = getImage(65672);
            overlayIconA = getImage(65738);
            overlayIconB = getImage(65578);
            overlayIconC = getImage(65753);
            overlayIconD = getImage(65584);
            overlayIconE = getImage(65683);
            softkeyBar.setFrame(0);
            // Centres the softkey bar over the fifth cell; the shift binds after the subtraction,
            // so this adds (cellWidth - barWidth) / 2, rounded down.
            softkeyX = overlayX + 4 * cellWidth + 4 * overlaySpacing + (cellWidth - softkeyBar.getWidth() >> 1);
            // Places the bar directly above the row, using the height of its frame 0.
            softkeyY = overlayY - softkeyBar.getFrameInfo(0).getHeight();
            layoutDoneA = true;
            if (!force) {
                return;
            }
        }
        if (!layoutDoneB || force) {
            int screenWidth3;
            boolean landscape = CityScreen.isLandscape();
            screenWidth = Screen.getWidth();
            int iconW = getImage(65583).getWidth();
            int iconH = getImage(65583).getHeight();
            int halfW = iconW / 2;
            int quarterW = halfW / 4;
            // Margin between the groups: 16 in landscape, 8 in portrait. The same variable is
            // reused near the end to pass an alignment value.
            if (landscape) {
                screenWidth3 = 16;
            } else {
                screenWidth3 = 8;
            }
            int startOffset;
            // Space left after three margins and two half-cells, split in two; iconW - halfW is
            // half the width rounded up. Width 240, iconW 36 and margin 8 give (240 - 24 - 36) / 2
            // = 90.
            int gap = ((screenWidth - screenWidth3 * 3) - 2 * (iconW - halfW)) / 2;
            int span = 0;
            // The loop adds two half-cells, two gaps and one margin; with the numbers above that
            // is 18 + 90 + 8 + 18 + 90 = 224, which is then centred: (240 - 224) / 2 = 8.
            for (int pass = 0; pass < 2; pass++) {
                span = span + (iconW - halfW) + gap;
                if (pass < 1) {
                    span += screenWidth3;
                }
            }
            int centeredX = (screenWidth - span) / 2;
            // Moves the left edge back by half the difference between the image width and its
            // frame 0 width, so the frame, rather than the whole image, lines up with the centred
            // span.
            startOffset = centeredX - (iconW - getImage(65583).getFrameWidth(0)) / 2;
            startX = gap;
            startY = 8;
            leftEdge = startOffset;
            slotSprite = new Image2();
            getImage(65583).copyTo(slotSprite);
            cursorSpriteA = getImage(65751);
            cursorSpriteB = getImage(65803);
            // Cursor centre: halfW right of the left edge, and half a cell below the top margin.
            cursorX = leftEdge + halfW;
            cursorY = startY + iconH / 2;
            // The label strip starts half a cell (rounded up) right of the left edge, which is the
            // cell's middle for an even width.
            int rowXLocal = startOffset + (iconW - halfW);
            labelSpriteA = new Image2();
            getImage(65663).copyTo(labelSpriteA);
            rowX = rowXLocal;
            // Centres the strip vertically on the cell.
            rowY = startY + (iconH - labelSpriteA.getHeight()) / 2;
            bannerA = new TextItem();
            bannerA.setMode(2);
            bannerA.setAlign(3);
            // Anchors the left text at the middle of the strip plus a quarter of halfW. When frame
            // 0 is as wide as the image, the numbers above give 26 + 45 + 4 = 75.
            bannerA.setAnchor(rowX + gap / 2 + quarterW, rowY + labelSpriteA.getHeight() / 2);
            // The right group starts one gap plus one margin after the label strip: 26 + 90 + 8 =
            // 124 in the example.
            int rightLocal = rowXLocal + (gap + screenWidth3);
            rightX = rightLocal;
            labelSpriteB = new Image2();
            getImage(65583).copyTo(labelSpriteB);
            iconSpriteA = getImage(65733);
            iconSpriteB = getImage(65805);
            rightIconX = rightX + halfW;
            rightIconY = startY + iconH / 2;
            bannerB = new TextItem();
            bannerB.setAlign(6);
            // The value strip starts half a cell right of the right cell, mirroring the left
            // group.
            rightLocal = rowXLocal + (gap + screenWidth3) + (iconW - halfW);
            valueSpriteA = new Image2();
            getImage(65730).copyTo(valueSpriteA);
            valueSpriteB = getImage(65626);
            slotX = rightLocal;
            slotY = startY + (iconH - valueSpriteA.getHeight()) / 2;
            sliderWidget = new TextItem();
            sliderWidget.setAnchor(slotX + gap / 2 + quarterW, slotY + valueSpriteA.getHeight() / 2);
            // Reuses the margin variable to pass 3 as the slider text alignment, the same value
            // bannerA gets.
            screenWidth3 = 3;
            sliderWidget.setAlign(screenWidth3);
            layoutDoneB = true;
            if (!force) {
                return;
            }
        }
        // Stage C only marks the layout as complete and the menu as ready.
        if (!layoutDoneC || force) {
            layoutDoneC = true;
            menuReady = true;
            if (!force) {
                return;
            }
        }
    }

    /**
     * Forwards to setDialogOpen, so turning the highlight on also restarts the softkey animation.
     */
    public static void setHighlight(boolean on) {
        if (on) {
            setDialogOpen(true);
            return;
        }
        setDialogOpen(false);
    }

    /**
     * Stores progress relative to min: value 150, min 100, max 300 gives 50 of 200, a quarter of
     * the strip.
     */
    public static void setSliderValue(int value, int min, int max) {
        sliderWidget.setValue(value);
        sliderOffsetA = value - min;
        sliderOffsetB = max - min;
    }

    public static void setCounter(int count) {
        bannerB.setValue(count);
    }

    public static void updateProgress(int progress) {
        // Adds to the money total first, so the banner shows the new total rather than the amount
        // added.
        Rules.addMoney(progress);
        setLoadProgress(Rules.getMoney());
    }

    public static void setLoadProgress(int progress) {
        // bannerA exists only after layout stage B, so earlier calls are ignored.
        if (bannerA != null) {
            bannerA.setValue(progress);
        }
    }

    public static void hideEffects() {
        ShopMenu.build(false);
    }

    public static void resetEffects() {
        ShopMenu.release();
    }

    public static int getFrameCount() {
        return frameCounter;
    }

    public static int getLoadStep() {
        return loadStep;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Passing true only counts the steps, so loadStep ends up as the number of steps, 6, and
     * nothing is loaded.
     */
    public static void advanceLoad() {
        loadStep = runLoadStep(true);
    }

    // Loads one loading-screen resource per call; with advance set, counts the steps instead.
    public static int runLoadStep(boolean advance) {
        // Each loading call loads the first missing resource and returns 0, so repeated calls load
        // them one per call in this order. The order matters because the last step reads
        // loadingFont, loadingSpriteB and loadingSpriteC, which earlier steps set.
        int step = 0;
        if (!advance) {
            // Only loading calls are counted, not counting calls.
            frameCounter++;
        }
        if (advance) {
            step++;
        } else if (loadingSpriteD == null) {
            loadingSpriteD = getImage(65815);
            loadingSpriteD.setAnimation(0, -1, true);
            return 0;
        }
        if (advance) {
            step++;
        } else if (loadingSpriteA == null) {
            loadingSpriteA = getImage(65796);
            // Sprite A's frame 0 info is kept as loadingFont; its height drives both loadedHeight
            // and the spacing in paintLoading.
            loadingFont = loadingSpriteA.getFrameInfo(0);
            return 0;
        }
        if (advance) {
            step++;
        } else if (loadingSpriteC == null) {
            loadingSpriteC = getImage(65648);
            return 0;
        }
        if (advance) {
            step++;
        } else if (loadingSpriteB == null) {
            loadingSpriteB = getImage(65755);
            return 0;
        }
        if (advance) {
            step++;
        } else if (loadingText == null) {
            loadingText = Screen.getText(224);
            return 0;
        }
        if (advance) {
            step++;
        } else {
            loadedValue = Rules.getLevel();
            String.valueOf(loadedValue);
            FontRenderer fontRenderer;
            if (DCmDollars.isSmallScreen()) {
                fontRenderer = DCmDollars.getTitleFont();
            } else {
                fontRenderer = DCmDollars.getMenuFont();
            }
            // The height mirrors the spacing in paintLoading. Portrait adds font height + 16 and
            // B's height + 24; landscape adds half the font height and B's height + 8; both then
            // add one text line, 8, and C's height. Portrait with heights 40, 20, a 16 line and C
            // of 24 gives 56 + 44 + 48 = 148.
            loadedHeight = 0;
            if (!CityScreen.isLandscape()) {
                loadedHeight += loadingFont.getHeight() + 16;
            } else {
                loadedHeight += loadingFont.getHeight() / 2;
            }
            if (!CityScreen.isLandscape()) {
                loadedHeight += loadingSpriteB.getHeight() + 24;
            } else {
                loadedHeight += loadingSpriteB.getHeight() + 8;
            }
            loadedHeight += fontRenderer.lineHeight() + 8 + loadingSpriteC.getHeight();
            loaded = true;
            return 0;
        }
        // Reached only when counting, at which point step is 6.
        return step;
    }

    public static void unloadResources() {
        // Releases sprites D, A and C by id and clears the loading fields, so the next runLoadStep
        // calls start again from the first step and paintLoading draws nothing until loaded is set
        // again.
        FontRenderer.releaseImage(65815);
        FontRenderer.releaseImage(65796);
        FontRenderer.releaseImage(65648);
        loadingText = null;
        loadingSpriteA = null;
        loadingFont = null;
        loadingSpriteC = null;
        loadingSpriteB = null;
        loadingSpriteD = null;
        frameCounter = 0;
        loadedValue = 0;
        loaded = false;
        System.gc();
    }

    /**
     * D and A advance only if they are loaded, but B is updated without a check, so call this only
     * after the fourth load step has set loadingSpriteB.
     */
    public static void tickTimers(int elapsed) {
        if (loadingSpriteD != null) {
            loadingSpriteD.update(elapsed);
        }
        if (loadingSpriteA != null) {
            loadingSpriteA.update(elapsed);
        }
        loadingSpriteB.update(elapsed);
    }

    public static void paintLoading(Graphics graphics) {
        if (!loaded) {
            return;
        }
        int screenWidth = Screen.getWidth();
        int screenHeight = Screen.getHeight();
        graphics.setColor(10667237);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (loadingSpriteD != null) {
            // If drawing the centre sprite throws, it is released, loaded again with its animation
            // restarted, and drawn once more; an exception on that second draw is not caught here.
            try {
                loadingSpriteD.draw(graphics, screenWidth >> 1, screenHeight >> 1);
            } catch (Exception exc) {
                if (loadingSpriteD != null) {
                    loadingSpriteD.release();
                    loadingSpriteD = null;
                    System.gc();
                }
                loadingSpriteD = getImage(65815);
                loadingSpriteD.setAnimation(0, -1, true);
                loadingSpriteD.draw(graphics, screenWidth >> 1, screenHeight >> 1);
            }
        }
        FontRenderer fontRenderer;
        if (DCmDollars.isSmallScreen()) {
            fontRenderer = DCmDollars.getTitleFont();
        } else {
            fontRenderer = DCmDollars.getMenuFont();
        }
        int centerX = screenWidth >> 1;
        // Starts the stack so that loadedHeight is centred on the screen; the steps below add the
        // same amounts that runLoadStep summed.
        int startYLocal = (screenHeight - loadedHeight) / 2;
        int cursorYLocal;
        // In portrait, sprite A is centred half a font height below the top and the next item
        // starts another half height lower. In landscape both steps are a quarter height, which
        // matches the half height runLoadStep counted.
        if (!CityScreen.isLandscape()) {
            int innerY = startYLocal + loadingFont.getHeight() / 2;
            loadingSpriteA.draw(graphics, centerX, innerY);
            cursorYLocal = innerY + loadingFont.getHeight() / 2;
        } else {
            int innerY = startYLocal + loadingFont.getHeight() / 4;
            Renderer screen = Screen.getCanvas();
            screen.setSize(512, 512);
            loadingSpriteA.draw(graphics, centerX, innerY);
            screen.setSize(1024, 1024);
            cursorYLocal = innerY + loadingFont.getHeight() / 4;
        }
        if (!CityScreen.isLandscape()) {
            cursorYLocal += 16;
        } else {
            cursorYLocal += 8;
        }
        // B is drawn by its top-left corner, so half its width is subtracted to centre it.
        loadingSpriteB.draw(graphics, centerX - (loadingSpriteB.getWidth() >> 1), cursorYLocal);
        int textYLocal;
        if (!CityScreen.isLandscape()) {
            textYLocal = cursorYLocal + (loadingSpriteB.getHeight() + 24);
        } else {
            textYLocal = cursorYLocal + (loadingSpriteB.getHeight() + 8);
        }
        // Anchor 17 equals Graphics.HCENTER | Graphics.TOP: the text is centred on centerX with
        // its top at textYLocal.
        fontRenderer.drawString(graphics, loadingText, centerX, textYLocal, 17);
        // The counter starts 8 plus two thirds of a line below the text's top, inside the space
        // runLoadStep reserved for one line plus 8.
        int counterY = textYLocal + (8 + (fontRenderer.lineHeight() << 1) / 3);
        // A single digit is one frame of C, drawn centred.
        if (loadedValue < 10) {
            loadingSpriteC.setFrame(loadedValue);
            loadingSpriteC.draw(graphics, centerX - (loadingSpriteC.getWidth() >> 1), counterY);
            return;
        }
        // Larger values are drawn digit by digit from C's frames. The first loop sums the digit
        // widths, for example 4 + 6 + 5 = 15 for 123. The second loop starts at centerX + 7 and
        // moves left by each digit's width, drawing the lowest digit first, so the number reads
        // left to right and stays centred.
        int digitsWidth = 0;
        int valueDigits = loadedValue;
        do {
            loadingSpriteC.setFrame(valueDigits % 10);
            digitsWidth += loadingSpriteC.getFrameInfo(0).getWidth();
        } while ((valueDigits /= 10) != 0);
        int drawX = centerX + (digitsWidth >> 1);
        int drawValue = loadedValue;
        do {
            loadingSpriteC.setFrame(drawValue % 10);
            drawX -= loadingSpriteC.getFrameInfo(0).getWidth();
            loadingSpriteC.draw(drawX, counterY);
        } while ((drawValue /= 10) != 0);
    }

    public static NumberFont getNumberFont() {
        // Created on first use and then shared; every number widget built by the input dialogs
        // draws with it.
        if (fontCache == null) {
            fontCache = new NumberFont(65779, true);
        }
        return fontCache;
    }

    public static void requestRefresh() {
        refreshPending = true;
    }

    /**
     * Returns true once for each time the flag was raised and clears it, so only one caller
     * handles each refresh.
     */
    public static boolean consumeRefresh() {
        if (refreshPending) {
            refreshPending = false;
            return true;
        }
        return false;
    }

    public static Image2 getIconSprite() {
        return iconSprite;
    }

    public static Image2 getBarSprite() {
        return barSprite;
    }

    /**
     * Requires loadSizes to have set iconSprite.
     */
    public static int getIconHeight() {
        return iconSprite.getHeight();
    }

    public static GameUnit getSession() {
        return session;
    }

    public static void setSession(GameUnit unit) {
        session = unit;
    }

    public static void loadSizes() {
        // Scans thirteen row icon images and keeps the largest width and the largest height seen.
        // The local optionHeight holds each image's width and sliderHeight holds its height.
        maxLabelWidth = getImage(65609).getWidth();
        maxLabelHeight = getImage(65609).getHeight();
        int optionHeight = getImage(65570).getWidth();
        int sliderHeight = getImage(65570).getHeight();
        if (optionHeight > maxLabelWidth) {
            maxLabelWidth = optionHeight;
        }
        if (sliderHeight > maxLabelHeight) {
            maxLabelHeight = sliderHeight;
        }
        optionHeight = getImage(65674).getWidth();
        sliderHeight = getImage(65674).getHeight();
        if (optionHeight > maxLabelWidth) {
            maxLabelWidth = optionHeight;
        }
        if (sliderHeight > maxLabelHeight) {
            maxLabelHeight = sliderHeight;
        }
        optionHeight = getImage(65597).getWidth();
        sliderHeight = getImage(65597).getHeight();
        if (optionHeight > maxLabelWidth) {
            maxLabelWidth = optionHeight;
        }
        if (sliderHeight > maxLabelHeight) {
            maxLabelHeight = sliderHeight;
        }
        optionHeight = getImage(65776).getWidth();
        sliderHeight = getImage(65776).getHeight();
        if (optionHeight > maxLabelWidth) {
            maxLabelWidth = optionHeight;
        }
        if (sliderHeight > maxLabelHeight) {
            maxLabelHeight = sliderHeight;
        }
        optionHeight = getImage(65651).getWidth();
        sliderHeight = getImage(65651).getHeight();
        if (optionHeight > maxLabelWidth) {
            maxLabelWidth = optionHeight;
        }
        if (sliderHeight > maxLabelHeight) {
            maxLabelHeight = sliderHeight;
        }
        optionHeight = getImage(65749).getWidth();
        sliderHeight = getImage(65749).getHeight();
        if (optionHeight > maxLabelWidth) {
            maxLabelWidth = optionHeight;
        }
        if (sliderHeight > maxLabelHeight) {
            maxLabelHeight = sliderHeight;
        }
        optionHeight = getImage(65734).getWidth();
        sliderHeight = getImage(65734).getHeight();
        if (optionHeight > maxLabelWidth) {
            maxLabelWidth = optionHeight;
        }
        if (sliderHeight > maxLabelHeight) {
            maxLabelHeight = sliderHeight;
        }
        optionHeight = getImage(65658).getWidth();
        sliderHeight = getImage(65658).getHeight();
        if (optionHeight > maxLabelWidth) {
            maxLabelWidth = optionHeight;
        }
        if (sliderHeight > maxLabelHeight) {
            maxLabelHeight = sliderHeight;
        }
        optionHeight = getImage(65787).getWidth();
        sliderHeight = getImage(65787).getHeight();
        if (optionHeight > maxLabelWidth) {
            maxLabelWidth = optionHeight;
        }
        if (sliderHeight > maxLabelHeight) {
            maxLabelHeight = sliderHeight;
        }
        optionHeight = getImage(65604).getWidth();
        sliderHeight = getImage(65604).getHeight();
        if (optionHeight > maxLabelWidth) {
            maxLabelWidth = optionHeight;
        }
        if (sliderHeight > maxLabelHeight) {
            maxLabelHeight = sliderHeight;
        }
        optionHeight = getImage(65801).getWidth();
        sliderHeight = getImage(65801).getHeight();
        if (optionHeight > maxLabelWidth) {
            maxLabelWidth = optionHeight;
        }
        if (sliderHeight > maxLabelHeight) {
            maxLabelHeight = sliderHeight;
        }
        optionHeight = getImage(65685).getWidth();
        sliderHeight = getImage(65685).getHeight();
        if (optionHeight > maxLabelWidth) {
            maxLabelWidth = optionHeight;
        }
        if (sliderHeight > maxLabelHeight) {
            maxLabelHeight = sliderHeight;
        }
        // Row height comes from the row strip image that showMessage and the first rows of the
        // result and confirm dialogs use.
        optionHeight = getImage(65639).getHeight();
        optionRowHeight = optionHeight;
        optionHalfHeight = optionHeight >> 1;
        // Each option array has six entries, so row indexes passed to setMenuItem must stay below
        // 6.
        optionSpritesA = new Image2[6];
        optionSpritesB = new Image2[6];
        optionLabels = new String[6];
        optionHints = new String[6];
        optionWidgets = new TextItem[6];
        titleSprite = getImage(65694);
        iconSpriteBig = getImage(65625);
        iconSprite = getImage(65794);
        barSprite = getImage(65725);
        dialogBackground = getImage(65686);
        // Measures the dialog background with measureOnly true, storing its layout in the shared
        // slice fields that paintTimerScreen reads through paintScaledSlice with useSlot true;
        // loadSizes must therefore run before any dialog is painted.
        registerNineSlice(dialogBackground, true, false, 0);
    }

    /**
     * Drops each option's label, hint and widget, releases its sprites and releases the input
     * sprite; the arrays must already exist from loadSizes. optionLabels is replaced by a fresh
     * six-entry array first, because the wrapped-text dialogs may have left an array of another
     * length.
     */
    public static void releaseMenu() {
        optionLabels = null;
        optionLabels = new String[6];
        for (int i = 0; i < 6; i++) {
            if (optionSpritesA[i] != null) {
                optionSpritesA[i].release();
                optionSpritesA[i] = null;
            }
            if (optionSpritesB[i] != null) {
                optionSpritesB[i].release();
                optionSpritesB[i] = null;
            }
            optionLabels[i] = null;
            optionHints[i] = null;
            optionWidgets[i] = null;
        }
        inputWidget = null;
        if (inputSprite != null) {
            inputSprite.release();
            inputSprite = null;
        }
    }

    /**
     * Computes dialogHeight from the parts the mode shows, top to bottom, in the order
     * paintTimerScreen draws them: title, big icon (mode 7), timer bar (modes 1, 2 and 5 after the
     * tutorial), wrapped text lines and input widget (modes 4 to 8), option rows, and 16 of
     * padding.
     */
    private static void layoutDialog(int mode) {
        currentMode = mode;
        dialogWidth = getPanelWidth();
        dialogHeight = 0;
        if (dialogTitle != null) {
            FontRenderer fontRenderer = DCmDollars.getTitleFont();
            Image2 titleImage = getImage(65694);
            // The title band is as tall as the taller of the title font line and the title strip
            // image, plus 8; without a title only the 8 remains.
            if (fontRenderer.lineHeight() > titleImage.getHeight()) {
                dialogHeight += fontRenderer.lineHeight();
            } else {
                dialogHeight += titleImage.getHeight();
            }
            dialogHeight += 8;
        } else {
            dialogHeight += 8;
        }
        if (currentMode == 7) {
            hasIcon = true;
            dialogHeight += iconSpriteBig.getHeight();
        } else {
            hasIcon = false;
        }
        if (Tutorial.isFinished() && (currentMode == 1 || currentMode == 2 || currentMode == 5)) {
            hasTimer = true;
            dialogHeight += iconSprite.getHeight();
            dialogHeight += 8;
        } else {
            hasTimer = false;
        }
        if (currentMode == 4 || currentMode == 5 || currentMode == 6 || currentMode == 8 || currentMode == 7) {
            hasOptions = true;
            inputMode = true;
            // Counts text lines up to the first null entry, so a six-entry array with fewer labels
            // is still measured correctly.
            for (int i = 0; i < optionLabels.length && optionLabels[i] != null; i++) {
                dialogHeight += DCmDollars.getMenuFont().lineHeight();
            }
            if (inputWidget != null) {
                dialogHeight += 8;
                dialogHeight += inputSprite.getHeight();
            }
        } else {
            hasOptions = false;
        }
        // Sizes the option rows and replaces optionLabels with an empty six-entry array, so
        // setMenuItem must fill the rows after this call, as showMessage, showResultDialog and
        // showConfirmDialog do.
        if (optionCount > 0) {
            optionLabels = new String[6];
            dialogHeight += optionCount * optionRowHeight;
        }
        // A titled confirm dialog with a 20-pixel title, a 12-pixel timer track and rows of 20
        // gives 20 + 8 + 12 + 8 + 2 * 20 + 16 = 104.
        dialogHeight += 16;
    }

    /**
     * Runs only after the tutorial. In modes 1 and 2 the elapsed time comes from the session
     * unit's ability 111 or 108, and nothing updates if the unit lacks it; mode 5 uses the unit's
     * duration minus its remaining time. Mode 5 also copies the unit's reward into the input
     * widget while the unit is not paused, which needs the widget that showPrompt created.
     */
    public static void updateTimer() {
        if (!Tutorial.isFinished()) {
            return;
        }
        GameUnit unit = session;
        if ((currentMode == 1 || currentMode == 2 || currentMode == 5) && unit != null) {
            TimerState timerState = null;
            if (currentMode == 1) {
                timerState = unit.findAbility(111);
            } else if (currentMode == 2) {
                timerState = unit.findAbility(108);
            }
            if (timerState != null || currentMode == 5) {
                if (currentMode == 5) {
                    timerStart = unit.getDuration() - unit.getRemaining();
                } else {
                    timerStart = timerState.getElapsed();
                }
                int startLocal = timerStart;
                // Whole seconds left, truncated: end 30000 and start 12500 give 17. At zero or
                // below the count stays at 0 and a refresh is requested.
                int secondsLeft = ((timerEnd - startLocal)) / 1000;
                if (secondsLeft <= 0) {
                    secondsLeft = 0;
                    refreshPending = true;
                }
                timerSeconds = secondsLeft;
            }
        }
        if (currentMode == 5 && unit != null && !unit.isPaused()) {
            inputWidget.setValue(unit.getReward());
        }
    }

    public static void paintTimerScreen(Renderer screen) {
        Graphics graphics = screen.getGraphics();
        int screenWidth = Screen.getWidth();
        int screenHeight = Screen.getHeight();
        // Centres the dialog on the screen; top then moves down through title, icon, timer and
        // body in the order layoutDialog summed their heights.
        int left = (screenWidth - dialogWidth) / 2;
        int top = (screenHeight - dialogHeight) / 2;
        // Draws the background from the shared slice layout that loadSizes registered.
        paintScaledSlice(screen, dialogBackground, true, 0, left, top, dialogWidth, dialogHeight);
        if (dialogTitle != null) {
            FontRenderer fontRenderer = DCmDollars.getTitleFont();
            // If the font line is taller than the strip, the strip moves down by half the
            // difference and the text starts 1 above the band's top. Otherwise the text moves down
            // by half the difference inside the strip. Either way, top advances by the taller of
            // the two.
            if (fontRenderer.lineHeight() > titleSprite.getHeight()) {
                int offset = (fontRenderer.lineHeight() - titleSprite.getHeight()) / 2;
                paintNineSliceSlot(titleSprite, left, top + offset, dialogWidth);
                int textX = left + dialogWidth / 2;
                fontRenderer.drawString(screen.getGraphics(), dialogTitle, textX, top - 1, 17);
                top += fontRenderer.lineHeight();
            } else {
                int offset = (titleSprite.getHeight() - fontRenderer.lineHeight()) / 2;
                paintNineSliceSlot(titleSprite, left, top, dialogWidth);
                int textX = left + dialogWidth / 2;
                fontRenderer.drawString(screen.getGraphics(), dialogTitle, textX, top + offset, 17);
                top += titleSprite.getHeight();
            }
        }
        if (hasIcon) {
            int iconLeft = (screenWidth - dialogWidth) / 2;
            // Without a title, the 8 pixels of spacing come before the icon instead.
            if (dialogTitle == null) {
                top += 8;
            }
            paintNineSliceSlot(iconSpriteBig, iconLeft, top, dialogWidth);
            top += iconSpriteBig.getHeight();
        }
        top += 8;
        if (hasTimer) {
            int timerTop = top;
            int timerWidth = timerStart;
            int timerStartLocal = timerEnd;
            // The track is inset 8 on each side, and the fill one more pixel, clipped to
            // timerStart / timerEnd of its width; 15000 of 60000 on a 196-pixel track fills 194 /
            // 4 = 48 pixels.
            int innerWidth = dialogWidth - 16;
            int innerX = (screenWidth - dialogWidth) / 2 + 8;
            paintNineSliceSlot(iconSprite, innerX, top, innerWidth);
            paintNineSlice(barSprite, innerX + 1, top, innerWidth - 2, timerWidth, timerStartLocal);
            int textCenterX = innerX + innerWidth / 2;
            int textTop = timerTop;
            int textBottom = timerTop + iconSprite.getHeight() / 2;
            // Draws the remaining seconds with the menu font, at the track's horizontal centre and
            // halfway down it.
            NumberFont.drawCountLabel(graphics, timerSeconds, -1, textCenterX, textBottom, 17, DCmDollars.getMenuFont());
            top = timerTop + iconSprite.getHeight();
            top += 8;
        }
        if (hasOptions) {
            FontRenderer fontRenderer = DCmDollars.getMenuFont();
            int centerX = (screenWidth - dialogWidth) / 2 + dialogWidth / 2;
            // Each text line is centred and takes one menu-font line, stopping at the first null.
            for (int i = 0; i < optionLabels.length && optionLabels[i] != null; i++) {
                fontRenderer.drawString(graphics, optionLabels[i], centerX, top, 17);
                top += fontRenderer.lineHeight();
            }
            if (inputWidget != null) {
                int inputY = top + (8 + inputSprite.getHeight() / 2);
                // With inputMode set, the sprite and widget share one centre; otherwise they sit
                // side by side, 8 apart, with the pair centred in the dialog.
                if (inputMode) {
                    inputSprite.draw(centerX, inputY);
                    inputWidget.draw(centerX, inputY);
                } else {
                    int widgetWidth = inputSprite.getWidth() + inputWidget.getSize() + 8;
                    int spriteX = (screenWidth - dialogWidth) / 2 + dialogWidth / 2 - widgetWidth / 2;
                    int spriteXLocal = spriteX + inputSprite.getWidth() / 2;
                    inputSprite.draw(spriteXLocal, inputY);
                    int widgetX = (screenWidth - dialogWidth) / 2 + dialogWidth / 2 - widgetWidth / 2 + inputSprite.getWidth() + 8;
                    inputWidget.draw(widgetX, inputY);
                }
            }
        } else {
            FontRenderer fontRenderer = DCmDollars.getTitleFont();
            // If the title font line is taller than a row, top moves up by the difference, so the
            // row strips below can be moved back down by half of it while the labels keep the
            // row's top.
            if (fontRenderer.lineHeight() > optionRowHeight) {
                top -= fontRenderer.lineHeight() - optionRowHeight;
            }
            int rowTop = top;
            for (int i = 0; i < optionCount; i++) {
                int rowLeft = (screenWidth - dialogWidth) / 2;
                int halfOffset;
                // halfOffset is half the height difference between the font line and the row,
                // whichever is larger; rows of 20 and a 14-pixel line give 3, so labels sit 3
                // below the row top.
                if (fontRenderer.lineHeight() > optionRowHeight) {
                    halfOffset = (fontRenderer.lineHeight() - optionRowHeight) / 2;
                } else {
                    halfOffset = (optionRowHeight - fontRenderer.lineHeight()) / 2;
                }
                rowLeft += 4;
                int rowYLocal = rowTop;
                if (fontRenderer.lineHeight() > optionRowHeight) {
                    rowYLocal += halfOffset;
                }
                if (optionSpritesA[i] != null) {
                    paintNineSliceSlot(optionSpritesA[i], rowLeft, rowYLocal, dialogWidth - 8);
                }
                int hintY = rowYLocal;
                // In mode 4 the icon sits just left of a centred label, 8 plus maxLabelWidth
                // before the label's left edge. In other modes the icon follows the strip's inset
                // and the label starts after the widest icon plus 8, so labels line up across
                // rows.
                if (currentMode == 4) {
                    rowLeft = (screenWidth - dialogWidth) / 2 + dialogWidth / 2 - fontRenderer.textWidth(optionLabels[i]) / 2 - 8 - maxLabelWidth;
                } else {
                    rowLeft += 4;
                }
                if (optionSpritesB[i] != null) {
                    // Icons are centred vertically in the row.
                    optionSpritesB[i].draw(rowLeft, rowYLocal + (optionRowHeight - optionSpritesB[i].getHeight()) / 2);
                }
                int labelX;
                if (currentMode == 4) {
                    labelX = (screenWidth - dialogWidth) / 2 + dialogWidth / 2;
                } else {
                    labelX = rowLeft + (maxLabelWidth + 8);
                }
                int labelY = rowTop;
                int labelAnchor;
                if (currentMode == 4) {
                    // 17 centres the label on labelX (Graphics.HCENTER | Graphics.TOP); 20 starts
                    // it at labelX (Graphics.LEFT | Graphics.TOP).
                    labelAnchor = 17;
                } else {
                    labelAnchor = 20;
                }
                if (fontRenderer.lineHeight() > optionRowHeight) {
                    fontRenderer.drawString(graphics, optionLabels[i], labelX, labelY, labelAnchor);
                } else {
                    fontRenderer.drawString(graphics, optionLabels[i], labelX, labelY + halfOffset, labelAnchor);
                }
                // The value ends 8 inside the dialog's right edge. It is the row's number widget
                // if there is one, otherwise the hint text anchored with 24 (Graphics.RIGHT |
                // Graphics.TOP).
                int hintX = (screenWidth - dialogWidth) / 2 + dialogWidth - 8;
                int hintYLocal = hintY;
                if (optionWidgets[i] != null) {
                    optionWidgets[i].draw(hintX, hintYLocal + (optionRowHeight - optionWidgets[i].getHeight()) / 2);
                } else if (optionHints[i] != null) {
                    fontRenderer.drawString(graphics, optionHints[i], hintX, hintYLocal + (optionRowHeight - fontRenderer.lineHeight()) / 2, 24);
                }
                rowTop += optionRowHeight;
            }
        }
    }

    public static void showMessage(String title, int id) {
        optionCount = 1;
        dialogTitle = title;
        layoutDialog(3);
        int textId = 282;
        // The single row is filled after layoutDialog, because layoutDialog resets optionLabels
        // when optionCount is above 0; its value widget shows id.
        setMenuItem(0, TextAccess.getText(textId), null, id, 7, null, 65597, 65639);
    }

    public static void showTextDialog(String title, int id) {
        optionCount = 0;
        dialogTitle = title;
        int textId = 281;
        // Puts id in place of %U before wrapping the text to the panel width less 8 on each side;
        // a 212-pixel panel wraps at 196.
        String text = replacePlaceholderInt(TextAccess.getText(textId), id);
        optionLabels = null;
        optionLabels = OptionMenu.wrapText(text, DCmDollars.getMenuFont(), getPanelWidth() - 2 * 8);
        // Clears the input parts so this dialog is measured and drawn without a widget.
        inputSprite = null;
        inputWidget = null;
        layoutDialog(4);
    }

    public static void showResultDialog(String title, int timerStartValue, int timerEndValue, int firstValue, int secondValue, int thirdValue, int centValue, int rankIndex) {
        optionCount = 5;
        dialogTitle = title;
        timerStart = timerStartValue;
        timerEnd = timerEndValue;
        // Seeds the countdown from the given times the same way updateTimer computes it, and
        // requests a refresh if it has already run out.
        int seconds = (timerEndValue - timerStartValue) / 1000;
        if (seconds <= 0) {
            seconds = 0;
            refreshPending = true;
        }
        timerSeconds = seconds;
        layoutDialog(1);
        setMenuItem(0, TextAccess.getText(269), null, firstValue, 1, null, 65609, 65639);
        setMenuItem(1, TextAccess.getText(277), null, secondValue, 6, null, 65570, 65722);
        setMenuItem(2, TextAccess.getText(278), null, thirdValue, 0, null, 65674, 65744);
        // The fourth value is divided by 100 before display; 12345 shows 123.
        setMenuItem(3, TextAccess.getText(272), null, centValue / 100, 7, null, 65597, 65722);
        // The last row shows rank text as a hint and a rank icon instead of a number widget, since
        // align is -1 and a hint is given.
        setMenuItem(4, TextAccess.getText(279), null, 0, -1, ContractPanel.getRankText(rankIndex), ContractPanel.getRankIcon(rankIndex), 65744);
    }

    public static void showConfirmDialog(String title, int timerStartValue, int timerEndValue, int firstValue, int secondValue) {
        optionCount = 2;
        dialogTitle = title;
        timerStart = timerStartValue;
        timerEnd = timerEndValue;
        int seconds = (timerEndValue - timerStartValue) / 1000;
        if (seconds <= 0) {
            seconds = 0;
            refreshPending = true;
        }
        timerSeconds = seconds;
        layoutDialog(2);
        setMenuItem(0, TextAccess.getText(269), null, firstValue, 1, null, 65609, 65639);
        setMenuItem(1, TextAccess.getText(274), null, secondValue, 0, null, 65674, 65722);
    }

    public static void showPrompt(String title, int timerStartValue, int timerEndValue, int id) {
        optionCount = 0;
        dialogTitle = title;
        timerStart = timerStartValue;
        timerEnd = timerEndValue;
        int seconds = (timerEndValue - timerStartValue) / 1000;
        if (seconds <= 0) {
            seconds = 0;
            refreshPending = true;
        }
        timerSeconds = seconds;
        optionLabels = null;
        optionLabels = OptionMenu.wrapText(TextAccess.getText(201), DCmDollars.getMenuFont(), getPanelWidth() - 2 * 8);
        // The input sprite is copied from image 65751, the same image used for the left cursor
        // sprite, and the number widget shows id in the shared number font.
        inputSprite = new Image2();
        int inputId = 65751;
        getImage(inputId).copyTo(inputSprite);
        inputWidget = new TextItem(id, 1);
        inputWidget.setFont(getNumberFont());
        inputWidget.setAlign(3);
        layoutDialog(5);
    }

    public static void showTextInput(String title, String text, int id) {
        optionCount = 0;
        dialogTitle = title;
        optionLabels = null;
        optionLabels = OptionMenu.wrapText(text, DCmDollars.getMenuFont(), getPanelWidth() - 2 * 8);
        inputSprite = new Image2();
        int inputId = 65751;
        getImage(inputId).copyTo(inputSprite);
        inputWidget = new TextItem(id, 1);
        inputWidget.setFont(getNumberFont());
        inputWidget.setAlign(3);
        layoutDialog(6);
    }

    /**
     * Title and text both come from fixed text ids; textId is reassigned inline for the second
     * lookup.
     */
    public static void showScoreDialog(int id) {
        optionCount = 0;
        int textId = 231;
        dialogTitle = TextAccess.getText(textId);
        String text = TextAccess.getText(textId = 232);
        optionLabels = null;
        optionLabels = OptionMenu.wrapText(text, DCmDollars.getMenuFont(), getPanelWidth() - 2 * 8);
        inputSprite = new Image2();
        int inputId = 65751;
        getImage(inputId).copyTo(inputSprite);
        inputWidget = new TextItem(id, 1);
        inputWidget.setFont(getNumberFont());
        inputWidget.setAlign(3);
        layoutDialog(8);
    }

    /**
     * flag picks between two fixed texts; mode 7 also adds the big icon above the text.
     */
    public static void showOptionDialog(String title, int id, boolean flag) {
        optionCount = 0;
        dialogTitle = title;
        String text;
        if (flag) {
            int textId = 200;
            text = TextAccess.getText(textId);
        } else {
            int textId = 199;
            text = TextAccess.getText(textId);
        }
        optionLabels = null;
        optionLabels = OptionMenu.wrapText(text, DCmDollars.getMenuFont(), getPanelWidth() - 2 * 8);
        inputSprite = new Image2();
        int inputId = 65751;
        getImage(inputId).copyTo(inputSprite);
        inputWidget = new TextItem(id, 1);
        inputWidget.setFont(getNumberFont());
        inputWidget.setAlign(3);
        layoutDialog(7);
    }

    /**
     * Fills one row: spriteId1 becomes the icon and spriteId2 the row strip, each skipped when it
     * is -1. A non-null hint is shown as text; otherwise a number widget is built from id1 and
     * align, unless align is -1, which leaves the value side empty. index must be below 6.
     */
    private static void setMenuItem(int index, String label, TextItem widget, int id1, int align, String hint, int spriteId1, int spriteId2) {
        if (spriteId1 != -1) {
            optionSpritesB[index] = new Image2();
            int spriteA = spriteId1;
            getImage(spriteId1).copyTo(optionSpritesB[index]);
        }
        optionLabels[index] = label;
        if (menuFont == null) {
            // The row font is created once and shared by all row widgets.
            menuFont = new NumberFont(65660, true);
        }
        if (spriteId2 != -1) {
            optionSpritesA[index] = new Image2();
            int spriteB = spriteId2;
            getImage(spriteId2).copyTo(optionSpritesA[index]);
        }
        if (hint == null) {
            if (align != -1) {
                optionWidgets[index] = new TextItem(id1, align);
                optionWidgets[index].setFont(menuFont);
                // 24 matches the right-edge anchor at which paintTimerScreen draws the widget.
                optionWidgets[index].setAlign(24);
            }
        } else {
            optionHints[index] = hint;
        }
    }

    /**
     * While the menu panel is not active, each call advances its loading by one step; on the call
     * where it becomes active its gauges get the world's units, and once it is active calls do
     * nothing.
     */
    public static void onEvent(GameWorld world) {
        if (!MenuPanel.isActive()) {
            MenuPanel.advance(false);
            if (MenuPanel.isActive()) {
                MenuPanel.updateGauges(world.getUnits());
            }
        }
    }

    public static void unloadStage() {
        MenuPanel.release();
    }

    public static void resetStage() {
        // Advances the contract panel one step per call until it reports ready.
        if (!ContractPanel.isReady()) {
            ContractPanel.advance(false);
        }
    }

    public static void releaseStage() {
        ContractPanel.unload();
    }

    public static void playSessionMusic(GameUnit unit) {
        // Refreshes the contract panel's values from the unit; a null unit is ignored.
        if (unit != null) {
            ContractPanel.refreshValues(unit);
        }
    }

    /**
     * For code 3, kind decides the flag: eight kinds set musicEnabled, kinds 7 and 5 set
     * soundEnabled, kind 11 sets tutorialDone only when ToolBox.mode is 2, and any other kind,
     * including 1, changes nothing. Code 0 with extra 53 instead checks soft key 1 against the
     * same eight values. This method only ever sets the flags to true.
     */
    public static void handleKey(int kind, int code, int extra) {
        if (code == 3) {
            if (kind == 20 || kind == 45 || kind == 2 || kind == 0 || kind == 41 || kind == 49 || kind == 42 || kind == 43) {
                musicEnabled = true;
                return;
            }
            if (kind == 1 && Tutorial.isFinished()) {
                return;
            }
            if (kind == 7 || kind == 5) {
                soundEnabled = true;
                return;
            }
            if (kind == 11 && ToolBox.mode == 2) {
                tutorialDone = true;
                return;
            }
            return;
        }
        if (code == 0 && extra == 53) {
            int keyValue = Screen.getSoftKey(1);
            if (keyValue == 20 || keyValue == 45 || keyValue == 2 || keyValue == 0 || keyValue == 41 || keyValue == 49 || keyValue == 42 || keyValue == 43) {
                musicEnabled = true;
            }
        }
    }

    public static Image2 getImage(int id) {
        // Every image in this class is fetched through here, always with the second argument true.
        return FontRenderer.loadImage(id, true);
    }

    public static String getString(int id) {
        return TextAccess.getText(id);
    }

    public static boolean isInitPending() {
        return hudPending;
    }

    public static int getHudWidth() {
        return hudWidth;
    }

    public static int getHudHeight() {
        return hudHeight;
    }

    /**
     * Sizes the HUD text box to the wider of the two labels plus twice the width of frame 4;
     * labels of 60 and 72 with a 6-wide frame give 84. Clearing hudPending lets isInitPending
     * callers know it is ready.
     */
    public static void loadHudText() {
        hudSprite = getImage(65650);
        labelTextA = getString(228);
        labelTextB = getString(230);
        FontRenderer fontRenderer = DCmDollars.getTitleFont();
        int widthA = fontRenderer.textWidth(labelTextA);
        int widthB = DCmDollars.getTitleFont().textWidth(labelTextB);
        int maxWidth;
        if (widthA > widthB) {
            maxWidth = widthA;
        } else {
            maxWidth = widthB;
        }
        hudWidth = maxWidth + 2 * hudSprite.getFrameInfo(4).getWidth();
        hudHeight = hudSprite.getHeight();
        hudPending = false;
    }

    /**
     * Draws the strip hudWidth wide, then centres each label on the strip's middle and on the
     * vertical middle of frame 2 (first label) or frame 3 (second). Half a line height is
     * subtracted because anchor 17 places the text by its top.
     */
    public static void paintHudText(Graphics graphics, int x, int y) {
        paintNineSliceSlot(hudSprite, x, y, hudWidth);
        FrameInfo top = hudSprite.getFrameInfo(2);
        FrameInfo bottom = hudSprite.getFrameInfo(3);
        FontRenderer fontRenderer = DCmDollars.getTitleFont();
        int centerX = x + hudWidth / 2;
        fontRenderer.drawString(graphics, labelTextA, centerX, y + top.getY() + (top.getHeight() >> 1) - (fontRenderer.lineHeight() >> 1), 17);
        fontRenderer = DCmDollars.getTitleFont();
        fontRenderer.drawString(graphics, labelTextB, centerX, y + bottom.getY() + (bottom.getHeight() >> 1) - (fontRenderer.lineHeight() >> 1), 17);
    }

    /**
     * Loads the strip only once, but fetches and measures the title text on every call.
     */
    public static void loadTitle() {
        if (titleSpriteB == null) {
            titleSpriteB = getImage(65650);
        }
        int textId = 229;
        titleText = getString(textId);
        FontRenderer fontRenderer = DCmDollars.getTitleFont();
        titleTextWidth = fontRenderer.textWidth(titleText);
    }

    /**
     * The strip is as wide as the wider of the title and the number, plus frame 4's width once,
     * and is centred on x, whereas paintHudText takes a left edge.
     */
    public static void paintTitle(Graphics graphics, int x, int y, NumberFont speaker, int value) {
        // Lays out the number with the measure-only switch on to get its width, and switches it
        // off again before anything is drawn.
        NumberFont.setMeasureOnly(true);
        int measured = speaker.layoutCount(value, 0, 0, 3);
        NumberFont.setMeasureOnly(false);
        int textWidthLocal;
        if (titleTextWidth > measured) {
            textWidthLocal = titleTextWidth;
        } else {
            textWidthLocal = measured;
        }
        int width = textWidthLocal + titleSpriteB.getFrameInfo(4).getWidth();
        paintNineSliceSlot(titleSpriteB, x - (width >> 1), y, width);
        FrameInfo top = titleSpriteB.getFrameInfo(2);
        FrameInfo bottom = titleSpriteB.getFrameInfo(3);
        FontRenderer fontRenderer = DCmDollars.getTitleFont();
        fontRenderer.drawString(graphics, titleText, x, y + top.getY() + (top.getHeight() >> 1) - (fontRenderer.lineHeight() >> 1), 17);
        // Places the number at x and at the vertical middle of frame 3.
        speaker.layoutCountTokensAlt(x, y + bottom.getY() + (bottom.getHeight() >> 1), 3);
    }

    /**
     * Creates the four arrow background sprites once from image 65603. Every call resets their
     * animation and clears all four highlight timers, so a newly set-up box starts unpressed.
     */
    private static void initSliders() {
        if (sliderSpriteA == null) {
            sliderSpriteA = new Image2();
            int sliderId = 65603;
            getImage(sliderId).copyTo(sliderSpriteA);
        }
        if (sliderSpriteB == null) {
            sliderSpriteB = new Image2();
            int sliderId = 65603;
            getImage(sliderId).copyTo(sliderSpriteB);
        }
        if (sliderSpriteC == null) {
            sliderSpriteC = new Image2();
            int sliderId = 65603;
            getImage(sliderId).copyTo(sliderSpriteC);
        }
        if (sliderSpriteD == null) {
            sliderSpriteD = new Image2();
            int sliderId = 65603;
            getImage(sliderId).copyTo(sliderSpriteD);
        }
        sliderSpriteA.setAnimation(0, 1, false);
        sliderSpriteB.setAnimation(0, 1, false);
        sliderSpriteC.setAnimation(0, 1, false);
        sliderSpriteD.setAnimation(0, 1, false);
        timerA = 0;
        timerB = 0;
        timerC = 0;
        timerD = 0;
        FrameInfo frame = sliderSpriteA.getFrameInfo(0);
        // boxTextHeight is frame 0's height when frame info exists, else the full image height;
        // paintSliders centres the backgrounds with it.
        if (frame != null) {
            boxTextHeight = frame.getHeight();
        } else {
            boxTextHeight = sliderSpriteA.getHeight();
        }
        lineHeight = sliderSpriteA.getSpriteSet().getSegmentLength(1);
    }

    /**
     * Activates the text box and stores its value and limit; the arrow images are loaded once.
     * With flagA the arrows sit 8 + 4 plus half an arrow outside a w-wide field centred on x: x
     * 120, w 80 and 10-wide arrows give 63 and 177. Otherwise each arrow sits in the middle of the
     * screen margin beside the field: a 240-wide screen with w 80 gives 40 and 200.
     */
    public static void setupTextBox(int x, int y, int w, int value, int max, boolean flagA, boolean flagB) {
        initSliders();
        boxAActive = true;
        boxBFocus = false;
        valueA = value;
        maxA = max;
        if (arrowA == null) {
            int arrowId = 65659;
            arrowA = getImage(arrowId);
        }
        if (arrowB == null) {
            int arrowIdB = 65608;
            arrowB = getImage(arrowIdB);
        }
        if (flagA) {
            boxAOffsetX = x - w / 2 - 8 - 4 - arrowA.getWidth() / 2;
            boxBOffsetX = x + w / 2 + 8 + 4 + arrowB.getWidth() / 2;
        } else {
            int screenWidth;
            int half;
            half = ((screenWidth = Screen.getWidth()) - w) / 2;
            boxAOffsetX = half / 2;
            boxBOffsetX = screenWidth - half / 2;
        }
        boxAOffsetY = y;
        boxBOffsetY = y;
    }

    /**
     * Activates the select box with its value and limit reset to 0, which hides both arrows until
     * setValueB, setMaxB or a press timer changes that. The arrows share x and sit above and below
     * a box of the given height, each 4 plus half a sprite away from it.
     */
    public static void setupSelectBox(int x, int y, int width, int height, int minValue, int maxValue, boolean flagA, boolean flagB, boolean flagC) {
        initSliders();
        boxBActive = true;
        boxAFocus = false;
        boxBlink = false;
        valueB = 0;
        maxB = 0;
        if (arrowLeft == null) {
            int arrowIdL = 65591;
            arrowLeft = getImage(arrowIdL);
        }
        if (arrowRight == null) {
            int arrowIdR = 65769;
            arrowRight = getImage(arrowIdR);
        }
        boxAX = x;
        boxBX = x;
        boxAY = y - height / 2 - 4 - sliderSpriteA.getHeight() / 2;
        boxBY = y + height / 2 + 4 + sliderSpriteB.getHeight() / 2;
    }

    public static void setValueA(int value) {
        valueA = value;
    }

    public static void setMaxA(int max) {
        maxA = max;
    }

    public static void setValueB(int value) {
        valueB = value;
    }

    public static void setMaxB(int max) {
        maxB = max;
    }

    public static void setBoxesActive() {
        boxAActive = true;
    }

    public static void clearBoxes() {
        boxAActive = false;
        boxBActive = false;
        boxAFocus = false;
    }

    /**
     * A step changes the value only while its box is active, shows the pressed frame of that
     * arrow's sprite and starts its highlight timer. Values are not limited here; paintSliders
     * just hides an arrow at its limit.
     */
    public static void decrementB() {
        if (boxBActive) {
            valueB--;
            sliderSpriteA.setFrame(1);
            timerA = lineHeight;
        }
    }

    public static void incrementB() {
        if (boxBActive) {
            valueB++;
            sliderSpriteB.setFrame(1);
            timerB = lineHeight;
        }
    }

    /**
     * Same pattern for the text box, using sprites C and D.
     */
    public static void decrementA() {
        if (boxAActive) {
            valueA--;
            sliderSpriteC.setFrame(1);
            timerC = lineHeight;
        }
    }

    public static void incrementA() {
        if (boxAActive) {
            valueA++;
            timerD = lineHeight;
            sliderSpriteD.setFrame(1);
        }
    }

    /**
     * Counts the highlight timers down by elapsed; when one runs out it is set to 0 and its
     * sprite's animation is reset as initSliders does, so the arrow looks unpressed again. Timers
     * of an inactive box stay frozen.
     */
    public static void tickBoxes(int elapsed) {
        if (boxAActive) {
            if (timerC > 0) {
                timerC -= elapsed;
                if (timerC <= 0) {
                    timerC = 0;
                    sliderSpriteC.setAnimation(0, 1, false);
                }
            }
            if (timerD > 0) {
                timerD -= elapsed;
                if (timerD <= 0) {
                    timerD = 0;
                    sliderSpriteD.setAnimation(0, 1, false);
                }
            }
        }
        if (boxBActive) {
            if (timerA > 0) {
                timerA -= elapsed;
                if (timerA <= 0) {
                    timerA = 0;
                    sliderSpriteA.setAnimation(0, 1, false);
                }
            }
            if (timerB > 0) {
                timerB -= elapsed;
                if (timerB <= 0) {
                    timerB = 0;
                    sliderSpriteB.setAnimation(0, 1, false);
                }
            }
        }
    }

    /**
     * For each active box, an arrow and its background are drawn only if the value can still move
     * that way, its press highlight is running, or the box's focus flag is set (boxBFocus for the
     * text box, boxBlink for the select box). Each background is 8 wider than its arrow and
     * centred on it vertically.
     */
    public static void paintSliders(Renderer screen) {
        if (!boxAActive && !boxBActive) {
            return;
        }
        Graphics graphics = screen.getGraphics();
        if (boxAActive) {
            if (valueA > 0 || timerC > 0 || boxBFocus) {
                paintNineSliceSlot(sliderSpriteC, boxAOffsetX - arrowA.getWidth() / 2 - 4, boxAOffsetY - boxTextHeight / 2, 8 + arrowA.getWidth());
                arrowA.draw(graphics, boxAOffsetX, boxAOffsetY);
            }
            if (valueA < maxA || timerD > 0 || boxBFocus) {
                paintNineSliceSlot(sliderSpriteD, boxBOffsetX - arrowB.getWidth() / 2 - 4, boxBOffsetY - boxTextHeight / 2, 8 + arrowB.getWidth());
                arrowB.draw(graphics, boxBOffsetX, boxBOffsetY);
            }
        }
        if (boxBActive) {
            if (valueB > 0 || timerA > 0 || boxBlink) {
                int y1 = boxAY - boxTextHeight / 2;
                if (!boxAFocus) {
                }
                paintNineSliceSlot(sliderSpriteA, boxAX - arrowLeft.getWidth() / 2 - 4, y1, 8 + arrowLeft.getWidth());
                int yLeft = boxAY;
                if (!boxAFocus) {
                }
                arrowLeft.draw(graphics, boxAX, yLeft);
            }
            if (valueB < maxB || timerB > 0 || boxBlink) {
                int y2 = boxBY - boxTextHeight / 2;
                if (!boxAFocus) {
                }
                paintNineSliceSlot(sliderSpriteB, boxBX - arrowRight.getWidth() / 2 - 4, y2, 8 + arrowRight.getWidth());
                int yRight = boxBY;
                if (!boxAFocus) {
                }
                arrowRight.draw(graphics, boxBX, yRight);
            }
        }
    }

    // Draws the strip clipped to the part value / max of its width.
    public static void paintNineSlice(Image2 image, int x, int y, int w, int value, int max) {
        // The clip rectangle is saved here because the horizontal clip below narrows it, and
        // setClip at the end must restore the caller's clip.
        Renderer screen = Screen.getCanvas();
        int clipX = screen.getClipX();
        int clipY = screen.getClipY();
        int clipW = screen.getClipWidth();
        int clipH = screen.getClipHeight();
        ClipState.saveClip(screen);
        // The visible width is w * value / max, truncated: w 100, value 30 and max 120 show 25.
        // max must not be 0, or the integer division throws ArithmeticException.
        ClipState.clipHorizontal(screen, x, w * value / max);
        paintNineSliceSlot(image, x, y, w);
        screen.setClip(clipX, clipY, clipW, clipH);
    }

    // Draws a horizontal three-part strip: left cap, tiled middle, right cap.
    public static void paintNineSliceSlot(Image2 image, int x, int y, int w) {
        Renderer screen = Screen.getCanvas();
        // Tests whether the strip's box meets the current clip and restores the clip at once; if
        // nothing would be visible, the method draws nothing.
        ClipState.saveClip(screen);
        boolean clipped = ClipState.clipRect(screen, x, y, w, image.getHeight());
        ClipState.restoreClip(screen);
        if (!clipped) {
            return;
        }
        // Frame info is read with frame 0 selected, and the caller's frame is put back afterwards,
        // so drawing keeps the current frame.
        int currentFrame = image.getFrame();
        image.setFrame(0);
        FrameInfo frame0 = image.getFrameInfo(0);
        FrameInfo frame1 = image.getFrameInfo(1);
        image.setFrame(currentFrame);
        int offX;
        int offY;
        int sliceW;
        int sliceH;
        int sliceX2;
        // Frame 1, when present, is the content box: its x and width give the left offset and
        // content width, sliceX2 is the image part left of it and sliceH the part right of it.
        // Without frame 1 the whole image is the content and both outer parts are 0.
        if (frame1 == null) {
            offX = -image.getOriginX();
            offY = -image.getOriginY();
            sliceW = image.getWidth();
            sliceX2 = 0;
            sliceH = 0;
        } else {
            offX = frame1.getX();
            offY = frame1.getY();
            sliceW = frame1.getWidth();
            sliceX2 = image.getOriginX() + offX;
            sliceH = image.getWidth() - sliceX2 - sliceW;
        }
        int sliceLeft;
        int sliceCornerWLocal;
        // Frame 0 is the stretch area tiled across the middle. When it is missing, a warning is
        // printed and the middle third of the content width is used: a width of 31 gives a third
        // of 10 and a stretch width of 11.
        if (frame0 != null) {
            sliceLeft = frame0.getX();
            sliceCornerWLocal = frame0.getWidth();
        } else {
            System.err.println("[WARNING] NineSliceBox() No slicing collision box found in animation.");
            int third = sliceW / 3;
            sliceLeft = offX + third - image.getOriginX();
            sliceCornerWLocal = third + sliceW % 3;
        }
        // leftGap and rightGap are the fixed caps on either side of the stretch area.
        int leftGap = sliceLeft - offX;
        int rightGap = offX + sliceW - (sliceLeft + sliceCornerWLocal);
        int middle;
        // If w cannot hold both caps, the strip grows to fit them and shifts left by half the
        // shortfall to stay centred: w 10 with caps of 8 and 8 gives middle -6, so w becomes 16
        // and x moves 3 left.
        if ((middle = w - leftGap - rightGap) < 0) {
            w -= middle;
            x += middle / 2;
            middle = 0;
        }
        int tiles = 1;
        int tileW = middle;
        // Tiles of the stretch width cover the middle, rounded up: a middle of 25 with a width of
        // 10 needs 3 tiles.
        if (middle > sliceCornerWLocal) {
            tileW = sliceCornerWLocal;
            tiles = (middle / sliceCornerWLocal) + (middle % sliceCornerWLocal > 0 ? 1 : 0);
        }
        int tileX = x + leftGap;
        for (int t = 0; t < tiles; t++) {
            // The last tile is also clipped to the middle span, so its overflow does not spill
            // onto the right cap.
            if (t == tiles - 1) {
                ClipState.clipHorizontal(screen, x + leftGap, middle);
            }
            ClipState.clipHorizontal(screen, tileX, tileW);
            // Each copy is shifted so the stretch area's left edge lands at tileX.
            image.draw(tileX - sliceLeft, y - offY);
            ClipState.restoreClip(screen);
            tileX += tileW;
        }
        ClipState.restoreClip(screen);
        boolean leftOk;
        // The left cap is clipped to the cap plus any image part left of the content, and drawn
        // with the content's left edge at x.
        if (leftOk = ClipState.clipHorizontal(screen, x - sliceX2, leftGap + sliceX2)) {
            image.draw(x - offX, y - offY);
        }
        ClipState.restoreClip(screen);
        boolean rightOk;
        // The right cap is drawn so the content's right edge lands at x + w.
        if (rightOk = ClipState.clipHorizontal(screen, x + w - rightGap, rightGap + sliceH)) {
            image.draw(x - offX - sliceW + rightGap + w - rightGap, y - offY);
        }
        ClipState.restoreClip(screen);
    }

    public static int getSliceSlotCount() {
        // sliceSlots is null until resetSliceSlots runs.
        return sliceSlots.length;
    }

    public static void resetSliceSlots() {
        // Allocates ten empty slots; a slot counts as free while its sliceSlots entry is 0.
        sliceSlots = new int[10];
        slotLeftW = new short[10];
        slotTopH = new short[10];
        slotCornerW = new short[10];
        slotCornerH = new short[10];
        slotSrcX = new short[10];
        slotSrcY = new short[10];
        slotSrcW = new short[10];
        slotSrcH = new short[10];
        slotMidW = new short[10];
        slotMidH = new short[10];
        slotOffsetX = new short[10];
        slotOffsetY = new short[10];
        slotInsetX = new short[10];
        slotInsetY = new short[10];
        slotInsetW = new short[10];
        slotInsetH = new short[10];
    }

    // Measures the nine-slice layout of an image and stores it either in the shared fields or in a slot.
    public static int registerNineSlice(Image2 image, boolean measureOnly, boolean useSlot, int slot) {
        // Selects frame 0 before reading frame info, and leaves it selected.
        image.setFrame(0);
        FrameInfo frame0 = image.getFrameInfo(0);
        FrameInfo frame1;
        int offX;
        int offY;
        int sliceW;
        int sliceH;
        int offsetLeft;
        int offsetTop;
        int insetRight;
        int insetBottom;
        // Frame 1 is the content box. offsetLeft and offsetTop are the image parts left of and
        // above it, insetRight and insetBottom the parts right of and below it; all four are 0
        // when there is no frame 1 and the whole image is content.
        if ((frame1 = image.getFrameInfo(1)) == null) {
            offX = -image.getOriginX();
            offY = -image.getOriginY();
            sliceW = image.getWidth();
            sliceH = image.getHeight();
            offsetLeft = 0;
            offsetTop = 0;
            insetRight = 0;
            insetBottom = 0;
        } else {
            offX = frame1.getX();
            offY = frame1.getY();
            sliceW = frame1.getWidth();
            sliceH = frame1.getHeight();
            offsetLeft = image.getOriginX() + offX;
            offsetTop = image.getOriginY() + offY;
            insetRight = image.getWidth() - offsetLeft - sliceW;
            insetBottom = image.getHeight() - offsetTop - sliceH;
        }
        int cornerLeft;
        int cornerTop;
        int cornerW;
        int cornerH;
        // Frame 0 is the stretch centre. Without it, a warning is printed and the middle third in
        // each direction is used: 31 by 20 gives a stretch of 11 by 8, starting 10 and 6 into the
        // content.
        if (frame0 != null) {
            cornerLeft = frame0.getX();
            cornerTop = frame0.getY();
            cornerW = frame0.getWidth();
            cornerH = frame0.getHeight();
        } else {
            System.err.println("[WARNING] NineSliceBox() No slicing collision box found in animation.");
            int thirdW = sliceW / 3;
            int thirdH = sliceH / 3;
            cornerLeft = offX + thirdW - image.getOriginX();
            cornerTop = offY + thirdH - image.getOriginY();
            cornerW = thirdW + sliceW % 3;
            cornerH = thirdH + sliceH % 3;
        }
        // Border sizes between each content edge and the stretch centre: midW is the left border,
        // midH the right, midTop the top and midBottom the bottom.
        int midW = cornerLeft - offX;
        int midH = offX + sliceW - (cornerLeft + cornerW);
        int midTop = cornerTop - offY;
        int midBottom = offY + sliceH - (cornerTop + cornerH);
        // With measureOnly, the layout goes into the shared fields and 0 is returned; no slot is
        // touched, so this path does not need resetSliceSlots.
        if (measureOnly) {
            sliceLeftW = cornerLeft;
            sliceTopH = cornerTop;
            sliceCornerW = cornerW;
            sliceCornerH = cornerH;
            sliceSrcX = offX;
            sliceSrcY = offY;
            sliceSrcW = sliceW;
            sliceSrcH = sliceH;
            sliceMidW = midW;
            sliceMidH = midH;
            sliceOffsetX = midTop;
            sliceOffsetY = midBottom;
            // The shared fields store the insets in the order left, right, top, bottom, the same
            // order in which paintScaledSlice reads them back.
            sliceInsetX = offsetLeft;
            sliceInsetY = insetRight;
            sliceInsetW = offsetTop;
            sliceInsetH = insetBottom;
            return 0;
        }
        int index = 0;
        // Without useSlot, the first slot whose sliceSlots entry is 0 is chosen, falling back to
        // slot 0 when none is; with useSlot, the caller's slot is overwritten.
        if (!useSlot) {
            for (int i = 0; i < sliceSlots.length; i++) {
                if (sliceSlots[i] == 0) {
                    index = i;
                    break;
                }
                if (i == sliceSlots.length - 1) {
                    index = 0;
                }
            }
        } else {
            index = slot;
        }
        // Values are cast to short, so each must fit within -32768 to 32767.
        slotLeftW[index] = (short) cornerLeft;
        slotTopH[index] = (short) cornerTop;
        slotCornerW[index] = (short) cornerW;
        slotCornerH[index] = (short) cornerH;
        slotSrcX[index] = (short) offX;
        slotSrcY[index] = (short) offY;
        slotSrcW[index] = (short) sliceW;
        slotSrcH[index] = (short) sliceH;
        slotMidW[index] = (short) midW;
        slotMidH[index] = (short) midH;
        slotOffsetX[index] = (short) midTop;
        slotOffsetY[index] = (short) midBottom;
        slotInsetX[index] = (short) offsetLeft;
        slotInsetY[index] = (short) insetRight;
        slotInsetW[index] = (short) offsetTop;
        slotInsetH[index] = (short) insetBottom;
        return index;
    }

    // Draws a full nine-slice box using a layout stored by registerNineSlice.
    public static void paintScaledSlice(Renderer screen, Image2 image, boolean useSlot, int slot, int x, int y, int w, int h) {
        int sliceLeftLocal;
        int sliceTopLocal;
        int cornerWLocal;
        int cornerHLocal;
        int srcX;
        int srcY;
        int srcW;
        int srcH;
        int midW;
        int midH;
        int offX;
        int offY;
        int insetLeft;
        int insetTop;
        int insetW;
        int insetH;
        // useSlot true reads the shared layout that registerNineSlice wrote with measureOnly true;
        // false reads the arrays at the given slot.
        if (useSlot) {
            sliceLeftLocal = sliceLeftW;
            sliceTopLocal = sliceTopH;
            cornerWLocal = sliceCornerW;
            cornerHLocal = sliceCornerH;
            srcX = sliceSrcX;
            srcY = sliceSrcY;
            srcW = sliceSrcW;
            srcH = sliceSrcH;
            midW = sliceMidW;
            midH = sliceMidH;
            offX = sliceOffsetX;
            offY = sliceOffsetY;
            insetLeft = sliceInsetX;
            insetTop = sliceInsetY;
            insetW = sliceInsetW;
            insetH = sliceInsetH;
        } else {
            sliceLeftLocal = slotLeftW[slot];
            sliceTopLocal = slotTopH[slot];
            cornerWLocal = slotCornerW[slot];
            cornerHLocal = slotCornerH[slot];
            srcX = slotSrcX[slot];
            srcY = slotSrcY[slot];
            srcW = slotSrcW[slot];
            srcH = slotSrcH[slot];
            midW = slotMidW[slot];
            midH = slotMidH[slot];
            offX = slotOffsetX[slot];
            offY = slotOffsetY[slot];
            insetLeft = slotInsetX[slot];
            insetTop = slotInsetY[slot];
            insetW = slotInsetW[slot];
            insetH = slotInsetH[slot];
        }
        ClipState.saveClip(screen);
        boolean visible = ClipState.clipRect(screen, x, y, w, h);
        ClipState.restoreClip(screen);
        if (!visible) {
            return;
        }
        // The inner size is the box minus the fixed borders, floored at 0: w 212 with borders of
        // 12 gives 188.
        int innerW = w - midW - midH;
        int innerH = h - offX - offY;
        if (innerW < 0) {
            innerW = 0;
        }
        if (innerH < 0) {
            innerH = 0;
        }
        int tilesX = 1;
        int tilesY = 1;
        int stepX = innerW;
        int stepY = innerH;
        // Tiles of the stretch size cover the inner area, rounded up: 188 with a stretch width of
        // 20 needs 10 tiles, the last clipped to 8.
        if (innerW > cornerWLocal) {
            stepX = cornerWLocal;
            tilesX = (innerW / cornerWLocal) + (innerW % cornerWLocal > 0 ? 1 : 0);
        }
        if (innerH > cornerHLocal) {
            stepY = cornerHLocal;
            tilesY = (innerH / cornerHLocal) + (innerH % cornerHLocal > 0 ? 1 : 0);
        }
        // Centre tiles are drawn row by row, each copy shifted so the stretch area lands on its
        // tile; the last column and the last row are also clipped to the inner area.
        int drawY = y + offX;
        int rowI = 0;
        while (rowI < tilesY) {
            int drawX = x + midW;
            int colI = 0;
            while (colI < tilesX) {
                if (colI == tilesX - 1) {
                    ClipState.clipHorizontal(screen, x + midW, innerW);
                }
                if (rowI == tilesY - 1) {
                    ClipState.clipVertical(screen, y + offX, innerH);
                }
                ClipState.clipRect(screen, drawX, drawY, stepX, stepY);
                image.draw(drawX - sliceLeftLocal, drawY - sliceTopLocal);
                ClipState.restoreClip(screen);
                colI++;
                drawX += stepX;
            }
            ClipState.restoreClip(screen);
            rowI++;
            drawY += stepY;
        }
        // Next come the four corners, top-left, top-right, bottom-left and bottom-right. Each is
        // drawn so the matching corner of the content box meets the box's corner, and clipped to
        // the border plus the image part outside the content.
        boolean a2;
        if (a2 = ClipState.clipRect(screen, x - insetLeft, y - insetW, midW + insetLeft, offX + insetW)) {
            image.draw(x - srcX, y - srcY);
        }
        ClipState.restoreClip(screen);
        boolean a3;
        if (a3 = ClipState.clipRect(screen, x + midW + innerW, y - insetW, midH + insetTop, offX + insetW)) {
            image.draw(x - srcX - srcW + midH + midW + innerW, y - srcY);
        }
        ClipState.restoreClip(screen);
        boolean a4;
        if (a4 = ClipState.clipRect(screen, x - insetLeft, y + offX + innerH, midW + insetLeft, offY + insetH)) {
            image.draw(x - srcX, y - srcY - srcH + offY + offX + innerH);
        }
        ClipState.restoreClip(screen);
        boolean a5;
        if (a5 = ClipState.clipRect(screen, x + midW + innerW, y + offX + innerH, midH + insetTop, offY + insetH)) {
            image.draw(x - srcX - srcW + midH + midW + innerW, y - srcY - srcH + offY + offX + innerH);
        }
        ClipState.restoreClip(screen);
        // The top and bottom edges are tiled across the inner width using the image's stretch
        // column, with the last tile clipped like the centre tiles.
        int stepColX = x + midW;
        int stepRowY = y - insetW;
        int tileIdx = 0;
        while (tileIdx < tilesX) {
            if (tileIdx == tilesX - 1) {
                ClipState.clipHorizontal(screen, x + midW, innerW);
            }
            ClipState.clipRect(screen, stepColX, stepRowY, stepX, offX + insetW);
            image.draw(stepColX - sliceLeftLocal, y - srcY);
            ClipState.restoreClip(screen);
            tileIdx++;
            stepColX += stepX;
        }
        ClipState.restoreClip(screen);
        int bottomX = x + midW;
        int bottomY = y + offX + innerH;
        int bottomIdx = 0;
        while (bottomIdx < tilesX) {
            if (bottomIdx == tilesX - 1) {
                ClipState.clipHorizontal(screen, x + midW, innerW);
            }
            ClipState.clipRect(screen, bottomX, bottomY, stepX, offY + insetH);
            image.draw(bottomX - sliceLeftLocal, bottomY - srcY - srcH + offY);
            ClipState.restoreClip(screen);
            bottomIdx++;
            bottomX += stepX;
        }
        ClipState.restoreClip(screen);
        // The left and right edges are tiled down the inner height using the image's stretch row.
        int leftX = x - insetLeft;
        int leftY = y + offX;
        int leftIdx = 0;
        while (leftIdx < tilesY) {
            if (leftIdx == tilesY - 1) {
                ClipState.clipVertical(screen, y + offX, innerH);
            }
            ClipState.clipRect(screen, leftX, leftY, midW + insetLeft, stepY);
            image.draw(x - srcX, leftY - sliceTopLocal);
            ClipState.restoreClip(screen);
            leftIdx++;
            leftY += stepY;
        }
        ClipState.restoreClip(screen);
        int rightRowX = x + midW + innerW;
        int rightRowY = y + offX;
        int rightIdx = 0;
        while (rightIdx < tilesY) {
            if (rightIdx == tilesY - 1) {
                ClipState.clipVertical(screen, y + offX, innerH);
            }
            ClipState.clipRect(screen, rightRowX, rightRowY, midH + insetTop, stepY);
            image.draw(rightRowX - srcX - srcW + midH, rightRowY - sliceTopLocal);
            ClipState.restoreClip(screen);
            rightIdx++;
            rightRowY += stepY;
        }
        ClipState.restoreClip(screen);
    }

    public static String formatString(String text, String[] values) {
        return Screen.formatString(text, values);
    }

    public static String replacePlaceholder(String text, String value) {
        int index;
        // Replaces only the first %U: "Level %U!" with 5 gives "Level 5!". Text without %U comes
        // back unchanged.
        if ((index = (text.indexOf("%U"))) >= 0) {
            text = new StringBuffer().append(text.substring(0, index)).append(value)
                    .append(text.substring(index + "%U".length())).toString();
        }
        return text;
    }

    /**
     * Same as replacePlaceholder, but appends the int, so its decimal digits take the place of the
     * first %U.
     */
    public static String replacePlaceholderInt(String text, int value) {
        int index;
        if ((index = (text.indexOf("%U"))) >= 0) {
            text = new StringBuffer().append(text.substring(0, index)).append(value)
                    .append(text.substring(index + "%U".length())).toString();
        }
        return text;
    }

    /**
     * Forces the full layout first, because refreshStats at the end writes to bannerB and
     * sliderWidget, which stage B creates. In between it clears both boxes, reloads the HUD text,
     * resets the panels and the shop menu, and unloads the loading-screen resources.
     */
    public static void resetAll() {
        layoutElements(true);
        clearBoxes();
        loadHudText();
        MenuPanel.reset();
        ContractPanel.clear();
        ShopMenu.release();
        unloadResources();
        refreshStats();
    }

    /**
     * bannerB shows the level, bannerA the money, and the right strip fills with XP measured
     * between this level's threshold and the next level's.
     */
    public static void refreshStats() {
        int maxValue = Rules.getLevel();
        bannerB.setValue(maxValue);
        setLoadProgress(Rules.getMoney());
        setSliderValue(Rules.getXp(), Rules.getLevelXp(), Rules.getNextLevelXp());
    }
}
