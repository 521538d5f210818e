/*
 * Keeps static grids for one tile map: the unit covering each cell, plot cells (kind 1 path plots,
 * kind 2 marks) and a blocked flag per cell, all indexed [x][y]. setupStage fills them in numbered
 * stages, and placing or removing kind 5 units stamps their footprints into the unit grid and
 * applies bonus effects to nearby units. Path plots carry an index that propagateValue spreads
 * outward from plots beside the anchor unit chosen by rebuildPieces, and every index change is
 * offered to adjacent units through tryOrder. A resumable neighbourhood search (beginSearch, then
 * repeated findNextPiece or computeTotal) walks a rectangle of cells through shared static
 * cursors, tagging found units with a buff. writeState and readState save and restore the plot
 * grid.
 */
package unnamed;

public final class PlotGrid {


    /**
     * Unit set by rebuildPieces; plots orthogonally next to its footprint take index 0 and act as
     * the sources of path numbering.
     */
    private static GameUnit anchor;
    /**
     * Indexed [x][y], sized in stage 1 from the GameWorld map size; each cell holds the unit whose
     * footprint was stamped there last, or null.
     */
    private static GameUnit pieces[][];
    /**
     * Indexed [x][y], sized in stage 2 from TileData columns and rows; null means empty, kind 1 is
     * a path plot and kind 2 is a marked cell.
     */
    private static PlotCell cells[][];
    /**
     * True where the tile has a cell kind or a cell link other than -1; filled in stage 6 and read
     * by isCellAvailable and canPlaceAt.
     */
    private static boolean blocked[][];
    /**
     * Images are loaded by id in stages 2 and 3 only when null; plot cells take plots, marked
     * cells take marks.
     */
    private static Image2 plots, marks, overlay, highlight, hint;
    /**
     * Counts kind 2 cells: markCell adds one, unmarkCell removes one, placePlot removes one when
     * it overwrites a mark, and readState loads it from the saved mark count.
     */
    private static int plotCount;
    /**
     * Search state shared by beginSearch, findNextPiece and computeTotal; there is one cursor, so
     * starting a new search abandons any search still in progress.
     */
    private static GameUnit searchUnit;
    /**
     * Cached buff lookups; searchBuff tags units found by findNextPiece and totalBuff tags units
     * found by computeTotal.
     */
    private static TimerState searchBuff, totalBuff;
    private static int searchStartX, searchStartY, searchW, searchH, searchX,
            searchY;
    /**
     * Cell chosen by selectPlot and consumed by removePendingPlot; selectionLatched says whether
     * the cursor is still pending.
     */
    private static int cursorX, cursorY;
    private static boolean selectionLatched;

    /**
     * Clears grids and images so the next setupStage run reallocates and reloads them; the search
     * state, cursor, latch and cached buffs are left as they are.
     */
    public static void reset() {
        anchor = null;
        pieces = null;
        cells = null;
        blocked = null;
        plots = marks = overlay = highlight = hint = null;
        plotCount = 0;
    }

    /**
     * Stages are meant to run in increasing order: placePlot in stage 2 reads pieces through
     * hasPieceNeighbor and setCellValue, so stage 1 must have allocated it first, or a null
     * dereference follows. Unknown stage numbers do nothing.
     */
    public static void setupStage(int stage) {
        switch (stage) {
            case 0:
                TileData.loadMap();
                break;
            case 1: {
                int width = GameWorld.mapWidth;
                int height = GameWorld.mapHeight;

                int columns = width;

                // An existing array is kept as it is, so its size stays whatever it was allocated
                // with until reset clears it.
                if (pieces == null) {
                    pieces = new GameUnit[columns][height];
                }

                break;
            }
            case 2: {
                int columns = TileData.columns;
                int rows = TileData.rows;

                if (cells == null) {
                    cells = new PlotCell[columns][rows];
                }

                if (plots == null) {
                    plots = FontRenderer.loadImage(65777, false);
                }

                if (marks == null) {
                    marks = FontRenderer.loadImage(65763, false);
                }

                if (overlay == null) {
                    overlay = FontRenderer.loadImage(65599, false);
                }

                // Each placePlot links the new plot both ways with plots already in its eight
                // neighbours, so after this full pass every adjacent pair of plots is linked
                // whatever the scan order.
                int x;
                int y;
                for (y = 0; y < rows; ++y) {
                    for (x = 0; x < columns; ++x) {
                        if (TileData.getCellValue(x, y) == 1) {
                            placePlot(x, y);
                        }
                    }
                }

                // Marks are placed after all plots; markCell skips cells that already hold a cell
                // and links only with adjacent marks.
                for (y = 0; y < rows; ++y) {
                    for (x = 0; x < columns; ++x) {
                        if (TileData.getCellValue(x, y) == 2) {
                            markCell(x, y);
                        }
                    }
                }

                break;
            }
            case 3:
                if (highlight == null) {
                    highlight = FontRenderer.loadImage(65747, false);
                }

                if (hint == null) {
                    hint = FontRenderer.loadImage(65764, false);
                }

                break;
            case 4:
                TileData.loadMapLayers();
                break;
            case 5:
                TileData.loadMapObjects();
                break;
            case 6: {
                int columns = TileData.columns;
                int rows = TileData.rows;

                if (blocked == null) {
                    blocked = new boolean[columns][rows];
                }

                for (int y = 0; y < rows; ++y) {
                    for (int x = 0; x < columns; ++x) {
                        int index = TileData.getCellIndex(x, y);

                        // A cell stays open only when both its kind and its link are -1; either
                        // one set makes it blocked.
                        if (TileData.getCellKind(index) == -1 && TileData
                                .getCellLink(index)
                                == -1) {
                            blocked[x][y] = false;
                        } else {
                            blocked[x][y] = true;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    // Returns the slot id (area index + 40) of the area containing the cell, or -1 if none
    public static int getSlotAt(int x, int y) {
        // Each areaTable row holds left, top, width and height; left is shifted by
        // TileData.offsetX and top is used as is, and the first matching row wins. Example: row 2
        // with left 10, offsetX 4, top 3, width 5, height 2 covers x 6 to 10 and y 3 to 4 and
        // yields 42.
        for (int i = 0; i < TileData.areaTable.length; ++i) {
            byte left = TileData.areaTable[i][0];
            byte top = TileData.areaTable[i][1];
            byte width = TileData.areaTable[i][2];
            byte height = TileData.areaTable[i][3];

            int areaX = left - TileData.offsetX;
            byte areaY = top;

            if (x >= areaX && x < areaX + width && y >= areaY
                    && y < areaY + height) {
                return i + 40;
            }
        }

        return -1;
    }

    // Returns true if item is locked
    public static boolean isSlotLocked(int x, int y) {
        int slot;
        return (slot = getSlotAt(x, y)) == -1 ? false
                                              : (!SignSet.isSet(slot)
                ? true : false);
    }

    // Marks the grid cells covered by the HUD area around the unit
    public static void stampPiece(GameUnit u) {
        if (u != null && u.getTargetId() >= 64 && u.getTargetId() <= 87) {
            GameUnit[][] grid = pieces;
            GameUnit u1 = u;
            GameUnit[][] pieces = grid;

            // Gets HUD size
            if (HudLayout.isInitPending()) {
                // Pending HUD text is loaded before its width and height are read.
                HudLayout.loadHudText();
            }
            int hudWidth = HudLayout.getHudWidth();
            int hudHeight = HudLayout.getHudHeight();

            int tilesW = hudWidth / 16;
            int tilesH = hudHeight / 16;

            // Calculates upper left coords
            int x = (int) ((u1.getPosX() - hudWidth / 2) / 16.0F);
            int y = (int) ((u1.getPosY() - hudHeight / 2) / 16.0F);

            --x;
            --y;

            for (int otherY = 0; otherY < tilesH + 2; ++otherY) {
                for (int otherX = 0; otherX < tilesW + 2; ++otherX) {
                    // Cells are clipped to TileData columns and rows, not to the size of pieces,
                    // so both must agree.
                    if (x + otherX >= 0 && x + otherX <= TileData.columns - 1 && y
                            + otherY >= 0 && y
                            + otherY <= TileData.rows - 1) {
                        pieces[x + otherX][y + otherY] = u1;
                    }
                }
            }
        }

    }

    // Gets sprite at given cell
    public static GameUnit pieceAt(int x, int y) {
        // No null or bounds check: pieces must be allocated and x and y in range, or an exception
        // is thrown.
        return pieces[x][y];
    }

    // Places a kind 5 unit on the grid, optionally applying its area effects
    public static void placePiece(GameUnit u, boolean active) {
        // Only kind 5 units are handled. With active set, mode 1 recomputes its own bonus from
        // nearby mode 3 units, and mode 3 adds its getPlayer value to every mode 1 unit its search
        // finds; effects are applied before the footprint is stamped.
        if (u != null && u.getKind() == 5) {
            GameUnit[][] grid = pieces;
            boolean apply = active;
            GameUnit building = u;
            GameUnit[][] target = grid;

            if (building != null && building.getKind() == 5) {
                if (target != null) {
                    if (apply) {
                        switch (building.getMode()) {
                            case 1:
                                gatherItems(building);
                                break;
                            case 3: {
                                beginSearch(building, false);

                                GameUnit other;
                                // The loop runs until findNextPiece returns null, which also
                                // strips the search buff from the mode 1 units in range.
                                while ((other = findNextPiece(1)) != null) {
                                    other.setBonusPercent(other
                                            .getBonusPercent()
                                            + building.getPlayer(), true);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    // Stamping overwrites whatever unit was recorded in those cells; cells outside
                    // the grid are skipped.
                    for (int dy = 0; dy < building.getTileY(); ++dy) {
                        for (int dx = 0; dx < building.getTileX(); ++dx) {
                            if (building.getCellX() + dx
                                    <= TileData.columns - 1
                                    && building.getCellY()
                                    + dy <= TileData.rows - 1 && building
                                    .getCellX() + dx >= 0 && building
                                            .getCellY() + dy >= 0) {
                                target[building.getCellX() + dx][building
                                        .getCellY() + dy] = building;
                            }
                        }
                    }

                    // Mobile units are then linked to the first bordering plot that already has a
                    // path index.
                    if (building.isMobile()) {
                        connectToNeighbors(building);
                    }
                }
            }
        }
    }

    /**
     * Recomputes the gathered bonus of every active mode 1 unit the world holds; a null array is
     * skipped.
     */
    public static void activatePieces(GameWorld world) {
        GameObjectController controller = world.getUnits();
        GameUnit[] units;
        if ((units = controller.getObjects()) != null) {
            for (int i = 0; i < units.length; ++i) {
                if (units[i] != null && units[i].isActive() && units[i]
                        .getMode() == 1) {
                    gatherItems(units[i]);
                }
            }
        }

    }

    /**
     * The bonus is first set to MenuPanel.getItemTotal(), then each mode 3 unit within five cells
     * whose area (its footprint grown by its extra on each side) overlaps this unit's footprint
     * adds its getPlayer value.
     */
    private static void gatherItems(GameUnit unit) {
        beginSearch(unit, true);
        unit.setBonusPercent(MenuPanel.getItemTotal(), false);

        boolean overlaps;
        GameUnit other;

        while ((other = findNextPiece(3)) != null) {
            GameUnit source = other;
            GameUnit target = unit;
            int x = target.getCellX();
            int y = target.getCellY();
            int width = target.getTileX();
            int height = target.getTileY();
            int areaX = source.getCellX() - source.getExtra();
            int areaY = source.getCellY() - source.getExtra();
            int areaW = source.getTileX() + (source.getExtra() << 1);
            int areaH = source.getTileY() + (source.getExtra() << 1);
            // Rectangles separated on either axis do not overlap, and touching edges count as
            // separated. Example: target x 4 width 2 against source x 8 extra 2 gives areaX 6, and
            // 4 + 2 <= 6, so no overlap; with extra 3, areaX is 5 and only the y test remains.
            if (x + width <= areaX) {
                overlaps = false;
            } else if (y + height <= areaY) {
                overlaps = false;
            } else if (areaX + areaW <= x) {
                overlaps = false;
            } else if (areaY + areaH <= y) {
                overlaps = false;
            } else {
                overlaps = true;
            }

            if (overlaps) {
                unit.setBonusPercent(unit.getBonusPercent() + other
                        .getPlayer(), true);
            }
        }

    }

    // Links the unit to the first bordering plot that has a path index
    private static boolean connectToNeighbors(GameUnit unit) {
        // Checks the left and right columns row by row, then the top and bottom rows; corner cells
        // are not tried, and the first success stops the scan.
        int x = unit.getCellX();
        int y = unit.getCellY();

        int i;
        for (i = 0; i < unit.getTileY(); ++i) {
            if (tryLink(x - 1, y + i, unit)) {
                return true;
            }

            if (tryLink(x + unit.getTileX(), y + i, unit)) {
                return true;
            }
        }

        for (i = 0; i < unit.getTileX(); ++i) {
            if (tryLink(x + i, y - 1, unit)) {
                return true;
            }

            if (tryLink(x + i, y + unit.getTileY(), unit)) {
                return true;
            }
        }

        return false;
    }

    // Hands the plot at the cell to the unit if it is an indexed movement plot
    private static boolean tryLink(int x, int y, GameUnit unit) {
        // Only plots already reached by numbering (index above -1) are offered; true is returned
        // whatever tryOrder answers.
        if (!isInBounds(cells, x, y)) {
            return false;
        } else {
            PlotCell cell;
            if ((cell = cells[x][y]) != null
                    && cell.getKind() == 1
                    && cell.getIndex() > -1) {
                unit.tryOrder(cells[x][y]);
                return true;
            } else {
                return false;
            }
        }
    }

    // Returns array of sprites
    public static GameUnit[][] getPieces() {
        // Returns the field itself, so writes through the result change the shared grid.
        return pieces;
    }

    // Removes piece
    public static void removePiece(GameUnit unit, boolean active) {
        // Reverses placePiece: with active set, a mode 3 unit subtracts its getPlayer value from
        // mode 1 units in range; mode 1 units get no bonus change and connectToNeighbors is not
        // called.
        if (unit != null && unit.getKind() == 5) {
            GameUnit[][] grid = pieces;
            boolean apply = active;
            GameUnit building = unit;
            GameUnit[][] target = grid;

            GameUnit other;
            if (building != null) {
                if (building.getKind() != 5) {
                    return;
                }

                if (target != null) {
                    if (apply && building.getMode() == 3) {
                        beginSearch(building, false);

                        while ((other = findNextPiece(1)) != null) {
                            other.setBonusPercent(other.getBonusPercent()
                                    - building.getPlayer(), true);
                        }
                    }

                    for (int dy = 0; dy < building.getTileY(); ++dy) {
                        for (int dx = 0; dx < building.getTileX(); ++dx) {
                            // Only cells still pointing at this unit are cleared, so a unit
                            // stamped over part of it later keeps those cells.
                            if (building.getCellX() + dx
                                    <= TileData.columns - 1
                                    && building.getCellY()
                                    + dy <= TileData.rows - 1 && building
                                    .getCellX() + dx >= 0 && building
                                            .getCellY() + dy >= 0
                                    && target[building.getCellX() + dx][building
                                    .getCellY() + dy] == building) {
                                target[building.getCellX() + dx][building
                                        .getCellY() + dy] = null;
                            }
                        }
                    }

                }
            }
        }
    }

    // Gets sprite at given cell
    public static GameUnit getPieceSafe(int x, int y) {
        // Only upper bounds are checked, so callers must pass non-negative coordinates.
        return pieces != null && x < pieces.length
                && y < pieces[x].length ? pieces[x][y] : null;
    }

    // Starts search for sprites in surrounding tiles
    public static void beginSearch(GameUnit unit, boolean wide) {
        // A null unit leaves the previous search untouched.
        if (unit == null) {
            return;
        }

        searchUnit = unit;
        // The rectangle is the footprint grown by the range on each side. Example: unit at (10,
        // 6), size 2x2, extra 1 gives start (9, 5) and a 4x4 area covering x 9 to 12 and y 5 to 8;
        // with wide set the range is 5 instead.
        int range = unit.getExtra();
        if (wide) {
            range = 5;
        }

        searchStartX = unit.getCellX() - range;
        searchStartY = unit.getCellY() - range;
        searchW = unit.getTileX() + (range << 1);
        searchH = unit.getTileY() + (range << 1);

        searchX = searchStartX;
        searchY = searchStartY;

        // Buffs are looked up once and cached for later searches.
        if (searchBuff == null) {
            searchBuff = BuffManager.findBuff(110);
        }

        if (totalBuff == null) {
            totalBuff = BuffManager.findBuff(109);
        }

    }

    /**
     * Resumes the search started by beginSearch, which must have run first since the exhausted
     * branch dereferences searchUnit.
     */
    public static GameUnit findNextPiece(int mode) {
        if (searchBuff == null) {
            searchBuff = BuffManager.findBuff(110);
        }

        return findNearbyItem(mode, searchBuff);
    }

    /**
     * Scans row by row from the saved cursor. Rows and columns outside pieces are stepped over,
     * and the search unit itself is never returned.
     */
    private static GameUnit findNearbyItem(int mode, TimerState buff) {
        while (searchY < searchStartY + searchH) {
            // pieces[0].length is used as the row count and pieces.length as the column count.
            if (searchY < pieces[0].length && searchY > -1) {
                while (searchX < searchStartX + searchW) {
                    if (searchX < pieces.length && searchX > -1) {
                        GameUnit found;
                        if ((found = getPieceSafe(searchX, searchY))
                                != null
                                && found != searchUnit
                                && found.getMode() == mode) {
                            TimerState added;
                            // A unit is returned only when addAbility gives back something other
                            // than the buff passed in; the cursor stays on its cell, so the next
                            // call checks that cell again and moves on only if addAbility then
                            // returns the buff itself.
                            if ((added = found.addAbility(buff, true))
                                    != buff) {
                                return found;
                            }
                        }
                    }

                    ++searchX;
                }
            }

            ++searchY;
            searchX = searchStartX;
        }

        // Search exhausted: strip the buff from every unit in range
        int range = 5;
        if (searchUnit.getExtra() > range) {
            range = searchUnit.getExtra();
        }

        searchStartX = searchUnit.getCellX() - range;
        searchStartY = searchUnit.getCellY() - range;
        searchW = searchUnit.getTileX() + (range << 1);
        searchH = searchUnit.getTileY() + (range << 1);

        searchX = searchStartX;
        searchY = searchStartY;

        // The cursor ends past the last row here, so further calls without a new beginSearch skip
        // the first scan, repeat this cleanup and return null.
        while (searchY < searchStartY + searchH) {
            if (searchY < pieces[0].length && searchY > -1) {
                while (searchX < searchStartX + searchW) {
                    if (searchX < pieces.length && searchX > -1) {
                        GameUnit found;
                        if ((found = getPieceSafe(searchX, searchY))
                                != null
                                && found != searchUnit
                                && found.getMode() == mode) {
                            found.removeAbility(buff.getKind());
                        }
                    }

                    ++searchX;
                }
            }

            ++searchY;
            searchX = searchStartX;
        }

        return null;
    }

    // Total level of surrounding units; the parameters are not used
    public static int computeTotal(int param, boolean option) {
        int total = 0;

        GameUnit found;
        while (true) {
            // The buff is looked up again each pass while it is still null.
            if (totalBuff == null) {
                totalBuff = BuffManager.findBuff(109);
            }

            if ((found = findNearbyItem(1, totalBuff)) == null) {
                break;
            }

            if (found.getBehavior() != 3
                    && found.findAbility(134) == null
                    && found.findAbility(138) == null
                    && found.findAbility(140) == null) {
                total += ContractPanel.getLevelCount(found);
            }
        }

        return total;
    }

    // Returns the plot grid
    public static PlotCell[][] getCells() {
        return cells;
    }

    // Places new movement plot
    public static void placePlot(int x, int y) {
        int value;
        if (cells[x][y] == null) {
            cells[x][y] = PlotCell.obtain(plots);
        } else if (cells[x][y].getKind() == 1) {
            cells[x][y].reset(plots);
        } else {
            if (cells[x][y].getKind() == 2) {
                --plotCount;
            }
            updateNeighbors(cells, x, y, false, false, false);
            cells[x][y].reset(plots);
        }

        cells[x][y].setKind((byte) 1);
        int index;
        // The lowest index among orthogonal numbered plots seeds the new plot; being next to the
        // anchor overrides that with 0, which makes this plot a numbering source.
        if ((index = updateNeighbors(cells, x, y, true, true, false))
                != -1) {
            value = index;
            if (hasPieceNeighbor(x, y, anchor)) {
                value = 0;
                setCellValue(x, y, 0);
            }

            propagateValue(cells, x, y, value);
        } else if (hasPieceNeighbor(x, y, anchor)) {
            setCellValue(x, y, 0);
            propagateValue(cells, x, y, 0);
        }

        CityScreen.requestRedraw();
    }

    // Removes pending movement plot
    public static void removePendingPlot() {
        // Does nothing unless selectPlot latched a cell; the latch is cleared first so a second
        // call does nothing.
        if (selectionLatched) {
            selectionLatched = false;
            int x = cursorX;
            int y = cursorY;
            if (cells[x][y] != null && cells[x][y]
                    .getKind() == 1) {
                // Unlinks neighbouring plots from this cell and keeps the lowest orthogonal index
                // as the value propagateMatch then searches for.
                int index = updateNeighbors(cells, x, y, false, true,
                        false);
                // Setting -1 before recycling also tells adjacent units the plot is gone.
                setCellValue(x, y, -1);
                PlotCell.recycle(cells[x][y]);
                // Example: removing a plot between B (index 2) and C (index 4) gives value 2; B is
                // skipped because it holds 2, and C and plots beyond it that reach no linked plot
                // holding 2 are set to -1.
                propagateMatch(x, y, index, true);
            }

            cells[x][y].setKind((byte) 0);
            cells[x][y] = null;
        }
    }

    // Selects movement plot
    public static boolean selectPlot(int x, int y) {
        // Only upper bounds are checked, so coordinates must be non-negative; only kind 1 cells
        // can be selected.
        if (cells != null && x < cells.length
                && y < cells[x].length
                && cells[x][y] != null && cells[x][y].getKind()
                == 1) {
            cursorX = x;
            cursorY = y;
            selectionLatched = true;
            CityScreen.requestRedraw();
            return true;
        } else {
            return false;
        }
    }

    // Returns the linked movement plot in the given direction (0 up, 1 right, 2 down, 3 left)
    private static PlotCell neighborCell(int x, int y, int direction) {
        // The cell's own link flag must be set for that direction; a linked neighbour that is not
        // a plot also gives null.
        if (cells[x][y].getKind() == 1) {
            switch (direction) {
                case 0:
                    if (!cells[x][y].isLinkedUp()) {
                        return null;
                    }

                    if (cells[x][y - 1].getKind() == 1) {
                        return cells[x][y - 1];
                    }
                    break;
                case 1:
                    if (!cells[x][y].isLinkedRight()) {
                        return null;
                    }

                    if (cells[x + 1][y].getKind() == 1) {
                        return cells[x + 1][y];
                    }
                    break;
                case 2:
                    if (!cells[x][y].isLinkedDown()) {
                        return null;
                    }

                    if (cells[x][y + 1].getKind() == 1) {
                        return cells[x][y + 1];
                    }
                    break;
                case 3:
                    if (!cells[x][y].isLinkedLeft()) {
                        return null;
                    }

                    if (cells[x - 1][y].getKind() == 1) {
                        return cells[x - 1][y];
                    }
                    break;
                default:
                    break;
            }
        }

        return null;
    }

    // Recompute movement
    public static void rebuildPieces(GameUnit unit) {
        int x;
        // Every plot is set to -1 first, and each change is offered to adjacent units, so
        // numbering restarts from scratch.
        for (x = 0; x < cells.length; ++x) {
            for (int y = 0; y < cells[0].length; ++y) {
                if (cells[x][y] != null
                        && cells[x][y].getKind() == 1) {
                    setCellValue(x, y, -1);
                }
            }
        }

        anchor = unit;
        int left = unit.getCellX();
        int top = unit.getCellY();
        int width = unit.getTileX();
        int height = unit.getTileY();

        int y;
        // Scans a ring one cell wider than the footprint; plots touching the unit become index 0
        // and are offered to it.
        for (x = left - 1; x < left + width + 1; ++x) {
            for (y = top - 1; y < top + height + 1; ++y) {
                if (x >= 0 && y >= 0 && x <= cells.length - 1
                        && y <= cells[0].length - 1
                        && cells[x][y] != null
                        && cells[x][y].getKind() == 1
                        && hasPieceNeighbor(x, y, anchor)) {
                    setCellValue(x, y, 0);
                    unit.tryOrder(cells[x][y]);
                }
            }
        }

        // All sources are set to 0 before any spreading, and propagateValue never renumbers a 0
        // plot, so each spread treats the other sources as fixed.
        for (x = left - 1; x < left + width + 1; ++x) {
            for (y = top - 1; y < top + height + 1; ++y) {
                if (x >= 0 && y >= 0 && x <= cells.length - 1
                        && y <= cells[0].length - 1
                        && cells[x][y] != null
                        && cells[x][y].getKind() == 1
                        && hasPieceNeighbor(x, y, anchor)) {
                    propagateValue(cells, x, y, cells[x][y].getIndex());
                }
            }
        }

    }

    // Checks whether the unit occupies a cell next to the given one
    private static boolean hasPieceNeighbor(int x, int y, GameUnit unit) {
        // Only the four orthogonal neighbours count, bounded by the size of pieces.
        if (x - 1 >= 0 && isPieceAt(pieces, unit, x - 1, y)) {
            return true;
        } else {
            return x + 1 < pieces.length && isPieceAt(pieces, unit, x + 1, y)
                    ? true
                    : (y - 1 >= 0 && isPieceAt(pieces, unit, x, y - 1)
                    ? true
                    : (y + 1 < pieces[0].length && isPieceAt(pieces, unit,
                            x, y + 1)
                    ? true : false));
        }
    }

    // Checks whether the grid holds exactly this unit at the cell
    private static boolean isPieceAt(GameUnit[][] grid, GameUnit unit,
            int x, int y) {
        // Checks upper bounds only; callers guard the lower bounds.
        return x < grid.length && y < grid[0].length && grid[x][y]
                == unit;
    }

    /**
     * A plot with index 0 keeps it; any other plot becomes value + 1, then is lowered to one more
     * than any linked neighbour with a smaller known index. Example: A(0), B(-1), C(-1) in a line,
     * spread from A with 0: A stays 0, B becomes 1, C becomes 2.
     */
    private static void propagateValue(PlotCell[][] grid, int x, int y,
            int value) {
        if (grid[x][y].getIndex() != 0) {
            ++value;
            setCellValue(x, y, value);

            for (int direction = 0; direction < 4; ++direction) {
                PlotCell neighbor;
                if ((neighbor = neighborCell(x, y, direction)) != null
                        && neighbor.getIndex() != -1
                        && neighbor.getIndex() < value - 1) {
                    value = neighbor.getIndex() + 1;
                    setCellValue(x, y, value);
                }
            }
        }

        // Spreads into linked neighbours that are unnumbered or more than one above this plot;
        // recursion depth grows with path length.
        for (int direction = 0; direction < 4; ++direction) {
            PlotCell neighbor;
            if ((neighbor = neighborCell(x, y, direction)) != null
                    && (neighbor.getIndex() == -1 || neighbor.getIndex()
                    > value + 1)) {
                propagateValue(grid, stepX(x, direction), stepY(y, direction), value);
            }
        }

        // Recursion in the first loop can renumber cells reached by another route, so neighbours
        // still more than one above this plot are checked again.
        for (int direction = 0; direction < 4; ++direction) {
            PlotCell neighbor;
            if ((neighbor = neighborCell(x, y, direction)) != null
                    && neighbor.getIndex() > value + 1) {
                propagateValue(grid, stepX(x, direction), stepY(y, direction), value);
            }
        }

    }

    // Update a movement plot's value
    private static void setCellValue(int x, int y, int value) {
        PlotCell cell;
        // Only plots are changed; the cell must not be null. After storing, the plot is offered to
        // the units in the four orthogonal cells, so a unit bordering it on several sides would be
        // offered it once per side.
        if ((cell = cells[x][y]).getKind() == 1) {
            cell.setIndex(value);
            GameUnit unit;
            if (x - 1 >= 0) {
                unit = pieces[x - 1][y];
                notifyPiece(unit, cell);
            }

            if (x + 1 < pieces.length) {
                unit = pieces[x + 1][y];
                notifyPiece(unit, cell);
            }

            if (y - 1 >= 0) {
                unit = pieces[x][y - 1];
                notifyPiece(unit, cell);
            }

            if (y + 1 < pieces[0].length) {
                unit = pieces[x][y + 1];
                notifyPiece(unit, cell);
            }

        }
    }

    // Offers the plot to the unit; a mobile unit that rejects it looks for another link
    private static void notifyPiece(GameUnit unit, PlotCell cell) {
        // A mobile unit whose tryOrder fails scans its border for another numbered plot.
        if (unit != null && !unit.tryOrder(cell) && unit.isMobile()) {
            connectToNeighbors(unit);
        }

    }

    // Clears path values outward from a plot until a plot with the given value is reached
    private static boolean propagateMatch(int x, int y, int value,
            boolean removing) {
        int direction;
        // A value of -1 never matches here; a plot already holding value restarts spreading from
        // itself and ends the search with true.
        if (value != -1 && cells[x][y].getKind()
                == 1 && cells[x][y].getIndex()
                == value) {
            propagateValue(cells, x, y, value);
            return true;
        }

        // Outside removal, a linked neighbour holding value is enough to restart spreading from
        // this plot.
        if (!removing) {
            for (direction = 0; direction < 4; ++direction) {
                PlotCell neighbor;
                if ((neighbor = neighborCell(x, y, direction)) != null
                        && neighbor.getIndex() == value) {
                    propagateValue(cells, x, y, value);
                    return true;
                }
            }
        }

        // Otherwise the plot is cleared and the search moves into linked, numbered neighbours;
        // during removal neighbours already holding value are skipped.
        setCellValue(x, y, -1);

        for (direction = 0; direction < 4; ++direction) {
            PlotCell neighbor;
            if ((neighbor = neighborCell(x, y, direction)) != null && (!removing
                    || neighbor.getIndex() != value) && neighbor
                    .getIndex() != -1) {
                boolean matched = propagateMatch(stepX(x, direction),
                        stepY(y, direction), value, false);
                // Outside removal, the first neighbour branch that finds a match stops the walk;
                // the removing call visits every branch and returns false.
                if (!removing && matched) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Direction numbering matches neighborCell: 1 moves right, 3 moves left, and 0 and 2 keep x.
     */
    private static int stepX(int x, int direction) {
        switch (direction) {
            case 1:
                ++x;
                break;
            case 2:
            default:
                break;
            case 3:
                --x;
        }

        return x;
    }

    /**
     * Direction 0 moves up, 2 moves down, and 1 and 3 keep y.
     */
    private static int stepY(int y, int direction) {
        switch (direction) {
            case 0:
                --y;
                break;
            case 1:
            default:
                break;
            case 2:
                ++y;
        }

        return y;
    }

    /**
     * Returns the overlay image from stage 2, not the image given to plot cells.
     */
    public static Image2 getPlotSprite() {
        return overlay;
    }

    // Returns cell if it's a marked cell
    public static PlotCell getMarkedCell(int x, int y) {
        // Only upper bounds are checked; a plot or an empty cell yields null.
        PlotCell cell = null;
        if (cells != null && x < cells.length
                && y < cells[x].length) {
            cell = cells[x][y];
        }

        return cell != null && cell.getKind() == 2 ? cell : null;
    }

    public static void markCell(int x, int y) {
        // Marks only empty cells, links them with adjacent marks (plotsOnly false) and counts them
        // in plotCount.
        if (cells != null && x < cells.length
                && y < cells[x].length && cells[x][y] == null) {
            cells[x][y] = PlotCell.obtain(marks);
            cells[x][y].setKind((byte) 2);
            ++plotCount;
            updateNeighbors(cells, x, y, true, false, false);
        }
    }

    // Returns true if a cell was removed
    public static boolean unmarkCell(int x, int y) {
        // Removes the cell whatever its kind, unlinks adjacent marks from it and decrements
        // plotCount.
        if (cells != null && x < cells.length
                && y < cells[x].length && cells[x][y] != null) {
            updateNeighbors(cells, x, y, false, false, false);
            PlotCell.recycle(cells[x][y]);
            cells[x][y] = null;
            --plotCount;
            return true;
        } else {
            return false;
        }
    }

    public static Image2 getHighlightSprite() {
        return highlight;
    }

    public static Image2 getHintSprite() {
        return hint;
    }

    // Can place on selected square
    public static boolean canPlacePiece(GameUnit unit) {
        // True only when the whole footprint is inside the grid and isCellAvailable returns false
        // for every cell of it.
        int left = unit.getCellX();
        int width = unit.getTileX();
        if (left >= 0 && left + width <= cells.length) {
            int top = unit.getCellY();
            int height = unit.getTileY();
            if (top >= 0 && top + height <= cells[0].length) {
                for (int x = left; x < left + width; ++x) {
                    for (int y = top; y < top + height; ++y) {
                        if (isCellAvailable(unit, x, y)) {
                            return false;
                        }
                    }
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    // True if the footprint is inside the grid and at least one of its cells is open
    public static boolean isAreaFree(GameUnit unit) {
        // Unlike canPlacePiece, which needs every cell allowed, one allowed cell is enough here.
        int left = unit.getCellX();
        int width = unit.getTileX();
        if (left >= 0 && left + width <= cells.length) {
            int top = unit.getCellY();
            int height = unit.getTileY();
            if (top >= 0 && top + height <= cells[0].length) {
                for (int x = left; x < left + width; ++x) {
                    for (int y = top; y < top + height; ++y) {
                        if (!isCellAvailable(unit, x, y)) {
                            return true;
                        }
                    }
                }

                return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private static boolean isInBounds(PlotCell[][] grid, int x, int y) {
        // Checks both axes against the grid; grid[0].length is taken as the row count.
        return x >= 0 && x < grid.length ? (y >= 0
                && y < grid[0].length ? true : false) : false;
    }

    // Links or unlinks the cell with its eight neighbours and returns the lowest adjacent path index
    private static int updateNeighbors(PlotCell[][] grid, int x, int y,
            boolean link, boolean plotsOnly, boolean option) {
        // The lowest index starts from the cell's own index, which may be -1.
        int lowest = grid[x][y].getIndex();

        for (int nx = x - 1; nx <= x + 1; ++nx) {
            for (int ny = y - 1; ny <= y + 1; ++ny) {
                // plotsOnly true considers only kind 1 neighbours and false only kind 2, so plots
                // and marks are linked only among their own kind.
                if (isInBounds(grid, nx, ny)
                        && grid[nx][ny] != null && (nx
                        != x || ny != y) && (!plotsOnly || grid[nx][ny]
                        .getKind() == 1) && (plotsOnly || grid[nx][ny]
                        .getKind() == 2)) {
                    int col = nx - x + 1;
                    int row = ny - y + 1;
                    if (plotsOnly && grid[nx][ny].getKind() == 1
                            && grid[nx][ny].getIndex() > -1
                            && Math.abs(nx - x + (ny - y)) == 1) {
                        if (lowest > -1 && grid[nx][ny].getIndex()
                                < lowest) {
                            lowest = grid[nx][ny].getIndex();
                        } else if (lowest == -1) {
                            lowest = grid[nx][ny].getIndex();
                        }
                    }

                    // Linking sets mirrored sizeTable entries on both cells; unlinking clears only
                    // the neighbour's side.
                    if (link) {
                        grid[nx][ny].addFlags(PlotCell.sizeTable[col][row]);
                        grid[x][y].addFlags(PlotCell.sizeTable[2
                                - col][2 - row]);
                    } else {
                        grid[nx][ny].clearFlags(PlotCell.sizeTable[col][row]);
                    }
                }
            }
        }

        return lowest;
    }

    // False if the unit's mode allows the cell (depending on plots, marks and pieces there), otherwise true
    private static boolean isCellAvailable(GameUnit unit, int x, int y) {
        // Blocked cells and cells in locked areas always return true.
        if (blocked[x][y]) {
            return true;
        }

        if (isSlotLocked(x, y)) {
            return true;
        }

        boolean hasPlot = false;
        boolean hasMark = false;
        if (cells[x][y] != null) {
            if (cells[x][y].getKind() == 1) {
                hasPlot = true;
            } else if (cells[x][y].getKind() == 2) {
                hasMark = true;
            }
        }

        // Modes 1, 2 and 4 allow only marks without a plot and without an active unit; mode 3
        // allows any cell without a plot or active unit; mode 5 is like mode 1 but only while
        // Tutorial.getState() is 4; other modes allow nothing.
        switch (unit.getMode()) {
            case 1:
            case 2:
            case 4:
                if (hasPlot == false && hasMark == true) {
                    if (pieces[x][y] == null || (pieces[x][y]
                            != null && !pieces[x][y].isActive())) {
                        return false;
                    }
                }
                break;
            case 3:
                if (hasPlot == false) {
                    if (pieces[x][y] == null || (pieces[x][y] !=
                            null && !pieces[x][y].isActive())) {
                        return false;
                    }
                }
                break;
            case 5:
                if (hasPlot == false && hasMark == true) {
                    if (pieces[x][y] == null || (pieces[x][y]
                            != null && !pieces[x][y].isActive())) {
                        if (Tutorial.getState() == 4) {
                            return false;
                        }
                    }
                }
                break;
            default:
                break;
        }

        return true;
    }

    // True when the cell is out of range, blocked or occupied for the given mode
    public static boolean canPlaceAt(int x, int y, int mode) {
        // When pieces exists, only upper bounds are checked; with pieces null this check is
        // skipped.
        if (pieces != null
                && (x >= pieces.length || y >= pieces[x].length)) {
            return true;
        }

        // tileGrid is indexed [y][x], unlike the other grids.
        if (TileData.getTileIndex(TileData.tileGrid[y][x]) != -1) {
            return true;
        } else if (x >= 0 && x < blocked.length && y >= 0
                && y < blocked[0].length && blocked[x][y]) {
            return true;
        } else if (y >= 60) {
            return true;
        } else if (isSlotLocked(x, y)) {
            return true;
        } else {
            GameUnit unit;
            // An inactive kind 6 unit is ignored as if the cell were empty.
            if ((unit = getPieceSafe(x, y)) != null
                    && unit.getKind() == 6
                    && !unit.isActive()) {
                unit = null;
            }

            PlotCell cell = null;
            if (cells != null && x < cells.length
                    && y < cells[x].length) {
                cell = cells[x][y];
            }

            PlotCell plot = cell != null && cell.getKind() == 1
                    ? cell
                    : null;
            PlotCell mark = getMarkedCell(x, y);
            boolean occupied = false;
            // Modes 1 and 5 are blocked by a unit or plot, mode 2 also by a mark, and modes 3, 4
            // and 6 need a mark with no unit or plot; other modes report the cell free.
            switch (mode) {
                case 1:
                    occupied = unit != null || plot != null;
                    break;
                case 2:
                    occupied = unit != null || mark != null || plot != null;
                    break;
                case 3:
                case 4:
                case 6:
                    occupied = mark == null || unit != null || plot != null;
                    break;
                case 5:
                    occupied = unit != null || plot != null;
                    break;
                default:
                    break;
            }

            return occupied;
        }
    }

    /**
     * Prints the count to standard output before returning it.
     */
    public static int getPlotCount() {
        System.out.println("getPlotCount() " + plotCount);
        return plotCount;
    }

    public static DataStream writeState(DataStream stream) {
        // Layout: row count byte, column count byte, mark count, total count, then one entry per
        // non-empty cell of kind other than 0 in row order, with x, y, an is-plot flag and the
        // cell's own data.
        int numberOfObjectPlots = 0;
        int numberOfPlots = 0;
        stream.writeByte(cells[0].length);
        stream.writeByte(cells.length);
        // A first pass counts entries so the counts can be written ahead of them.
        for (int y = 0; y < cells[0].length; y++) {
            for (int x = 0; x < cells.length; x++) {
                if (cells[x][y] != null && cells[x][y].getKind() != 0) {
                    if (cells[x][y].getKind() == 2) {
                        numberOfObjectPlots++;
                    }
                    numberOfPlots++;
                }
            }
        }

        stream.writeInt(numberOfObjectPlots);
        stream.writeInt(numberOfPlots);
        for (int y = 0; y < cells[0].length; y++) {
            for (int x = 0; x < cells.length; x++) {
                if (cells[x][y] != null && cells[x][y].getKind() != 0) {
                    stream.writeByte(x);
                    stream.writeByte(y);
                    stream.writeBoolean(cells[x][y].getKind() == 1);
                    stream = cells[x][y].writeTo(stream);
                }
            }
        }

        return stream;
    }

    public static DataStream readState(DataStream stream, GameWorld map) {
        // Mirrors writeState; a null stream is returned as null with nothing changed.
        if (stream != null) {
            // The first byte read is the row count and the second the column count, so new
            // PlotCell[y][x] keeps the [column][row] layout.
            int x = stream.readByte();
            int y = stream.readByte();
            // plotCount takes the saved mark count.
            plotCount = stream.readInt();
            int entryCount = stream.readInt();
            // Old cells go back to the pool before the grid is replaced.
            if (cells != null) {
                for (int y2 = 0; y2 < cells[0].length; y2++) {
                    for (int x2 = 0; x2 < cells.length; x2++) {
                        if (cells[x2][y2] != null) {
                            PlotCell.recycle(cells[x2][y2]);
                            cells[x2][y2] = null;
                        }
                    }
                }
            }

            cells = new PlotCell[y][x];
            // Cells are rebuilt from their saved kind and image; updateNeighbors is not called
            // here, so each cell's state comes only from readFrom.
            for (int i = 0; i < entryCount; i++) {
                int cellX = stream.readByte();
                int cellY = stream.readByte();
                boolean isMove;
                if (isMove = stream.readBoolean()) {
                    cells[cellX][cellY] = PlotCell.obtain(plots);
                    cells[cellX][cellY].setKind((byte) 1);
                } else {
                    cells[cellX][cellY] = PlotCell.obtain(marks);
                    cells[cellX][cellY].setKind((byte) 2);
                }
                stream = cells[cellX][cellY].readFrom(stream);
            }
        }

        return stream;
    }
}
