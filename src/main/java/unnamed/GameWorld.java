/*
 * Loads a level in many small steps and then runs and draws it. update is called repeatedly: its
 * first call clears the object list, and later calls create the camera. Next they either walk
 * every item id through thirteen stages that copy TileData tables into prepared item templates, or
 * place one spawn point or unit per call. Finally they create the selection drawer and the tiled
 * overlay, after which isDone turns true. The loading cursors are static, so they persist across
 * instances; nothing in update rewinds them, which leaves that to resetAllCursors before another
 * load.
 */
package unnamed;

// Game world: holds the camera, background overlay and object list, and loads
// level data step by step from TileData.
public final class GameWorld {

    /**
     * Map size in tiles; selectAtCursor multiplies it by 16 to get the pixel extent used for the
     * camera bounds.
     */
    public static final int mapWidth = TileData.mapWidth;
    public static final int mapHeight = TileData.mapHeight;

    private Camera camera;
    private TiledBackground overlay;
    private SelectionDrawer renderer;
    /**
     * False from update's first call until tick runs; render draws nothing while it is false.
     */
    private boolean started;
    private boolean done = false;
    /**
     * Set once the item walk or the placement work has nothing left; later update calls then build
     * the drawer and overlay instead.
     */
    private boolean finished;
    private GameObjectController units;
    private PlacementListener handler;
    /**
     * Only tells update's first call (0) from later ones; it is never set back to 0 here, so an
     * instance clears its object list once.
     */
    private int frame = 0;

    // Sprite data for objects created without item sprites.
    private static final int[][] spriteSpec = {{65731}};

    // Static loading cursors.
    private static byte tileIndex = (byte)0;
    /**
     * Stage 0 to 12 of the item walk, with 13 meaning the walk is complete; tileIndex is the
     * position in TileData.itemIds within the current stage.
     */
    private static byte phase = (byte)0;
    /**
     * Next entry of TileData.unitIds to place; firstIndex below is the next spawn point, and both
     * are used only by the non-tiles branch of update.
     */
    private static int secondIndex = 0;
    private static int firstIndex = 0;

    /**
     * Camera, renderer and overlay stay null until update creates them, so getCamera returns null
     * and tick, reset and selectAtCursor must wait until loading has created them.
     */
    public GameWorld(PlacementListener handler) {
        this.handler = handler;
        this.units = new GameObjectController();
    }

    // Resets the item cursor and the stage counter.
    public static void resetTileCursor() {
        tileIndex = (byte)0;
        phase = (byte)0;
    }

    // Resets all loading cursors.
    public static void resetAllCursors() {
        resetTileCursor();
        secondIndex = 0;
        firstIndex = 0;
    }

    public final boolean isDone() {
        return this.done;
    }

    // Size of a loading phase: 13 stages over all item ids when tilesPhase is set,
    // otherwise spawn points plus units, halved.
    public static int computeRequiredSize(boolean tilesPhase) {
        // Each TileData table is loaded only long enough to read its length, then released again.
        // Example: 10 item ids give 4 + 130 = 134, returned as 137. With 6 spawn points and 10
        // units the other phase gives 4 + 6 + 10 + 3 = 23, plus 3 is 26, halved to 13; integer
        // division drops an odd half, so 27 would also give 13.
        int size;
        if (tilesPhase) {
            TileData.loadItems();
            size = 4 + 13 * TileData.itemIds.length;
            TileData.releaseItems();
        } else {
            TileData.loadSpawns();
            size = 4 + TileData.spawnPoints.length;
            TileData.releaseSpawns();
            TileData.loadUnits();
            size += TileData.unitIds.length;
            TileData.releaseUnits();
            size += 3;
        }

        int total = size + 3;
        if (!tilesPhase) {
            total /= 2;
        }

        return total;
    }

    // Runs one loading step per call: the first call clears the object list, then
    // item ids are walked through 13 stages (tilesPhase) or one spawn point or unit
    // is placed; afterwards the renderer and the overlay are created.
    public final void update(boolean tilesPhase, boolean flag) {
        // First call of a load: marks the world as not started and empties the object list; no
        // other step runs in this call.
        if (this.frame == 0) {
            this.started = false;
            this.units.clearAll();
            ++this.frame;
        } else {
            if (!this.finished) {
                // The camera, framed to the full screen, gets a call of its own before anything is
                // placed.
                if (this.camera == null) {
                    this.camera = new Camera();
                    this.camera.setFrame(0, 0, Screen.getWidth(), Screen.getHeight());
                    return;
                }

                if (tilesPhase) {
                    // Once phase reaches 13 this block is skipped and the call falls straight
                    // through to finished = true.
                    if (phase < 13) {
                        byte tile = TileData.itemIds[tileIndex];
                        int category = categorize(tile);
                        if (phase == 0) {
                            // Stage 0 creates the object; category 0 also configures
                            // the prepared item with ability 112.
                            GameUnit placed;
                            // Category 0 (item id 38) becomes object kind 1 with sight range 1;
                            // every other category, including -1 for ids outside 0 to 38, becomes
                            // kind 5.
                            if (category == 0) {
                                placed = this.units.createObject((byte)1, spriteSpec, this, true);
                                placed.setSightRange(1);
                            } else {
                                placed = this.units.createObject((byte)5, spriteSpec, this, true);
                            }

                            // Target id and mode are set before the handler sees the object and
                            // before its kind is read for IdGenerator; placePiece gets false here,
                            // while placeUnit passes true.
                            placed.setTargetId(tile);
                            placed.setMode(category);
                            this.handler.onPlaced(5, placed);
                            placed.setLevel(IdGenerator.next(placed.getKind()));
                            PlotGrid.placePiece(placed, false);

                            if (category == 0) {
                                // Only category 0 configures its template at stage 0, and unlike
                                // the templates filled later it is left unrevealed.
                                GameUnit item = BuffManager.prepareItem(tile);
                                item.addAbility(BuffManager.findBuff(112));
                                item.setExtra(5);
                                item.setActive(true);
                                item.setSelectable(true);
                                item.setRevealed(false);
                                item.setHidden(true);
                                item.setAttackRange(-1);
                            }
                        } else {
                            // Later stages copy one stat table from TileData into the item.
                            GameUnit unit;
                            // Stages 1 to 12 skip category 0 and any id for which prepareItem
                            // returns null; each stage writes one field per template.
                            if (category != 0 && (unit = BuffManager.prepareItem(tile)) != null) {
                                switch (phase) {
                                    case 1:
                                        unit.setTileX(TileData.itemTiles[tile][0]);
                                        unit.setTileY(TileData.itemTiles[tile][1]);
                                        break;
                                    case 2:
                                        unit.setXp(TileData.xpValues[tile]);
                                        break;
                                    case 3:
                                        unit.setRequiredLevel(TileData.requiredLevels[tile]);
                                        break;
                                    case 4:
                                        unit.setPrice(TileData.prices[tile]);
                                        break;
                                    case 5: {  // scaled ×1000
                                        int duration;
                                        // Both branches multiply by 1000, so 3 becomes 3000 and 1
                                        // becomes 1000; the first one passes through float before
                                        // going back to int.
                                        if ((duration = TileData.durations[tile]) > 1) {
                                            duration = (int)((float)(duration * 1000));
                                        } else {
                                            duration *= 1000;
                                        }

                                        unit.setDuration(duration);
                                        break;
                                    }
                                    case 6:
                                        unit.setSpeed(TileData.speeds[tile]);
                                        break;
                                    case 7:
                                        // Cases 7 to 10 and 12 check the id against the table
                                        // length; ids past the end of those tables leave the field
                                        // as it was.
                                        if (tile < TileData.owners.length) {
                                            unit.setOwner(TileData.owners[tile]);
                                        }
                                        break;
                                    case 8:
                                        if (tile < TileData.extras.length) {
                                            unit.setExtra(TileData.extras[tile]);
                                        }
                                        break;
                                    case 9:
                                        if (tile < TileData.baseValues.length) {
                                            unit.setBaseValue(TileData.baseValues[tile]);
                                            // Categories 3 and 4 also copy the base value into the
                                            // player field.
                                            if (category == 3 || category == 4) {
                                                unit.setPlayer(TileData.baseValues[tile]);
                                            }
                                        }
                                        break;
                                    case 10: // scaled ×1000
                                        if (tile < TileData.counts.length) {
                                            unit.setCount(TileData.counts[tile] * 1000);
                                        }
                                        break;
                                    case 11: { // the first three frames share one sprite
                                        int spriteFrame = TileData.spriteFrames[tile];
                                        // Rows 0 to 2 all get the sprite frame and row 3 gets the
                                        // icon frame; load() is called only at this stage, after
                                        // the sprite data is set.
                                        unit.setSpriteData(new int[][]{{spriteFrame}, {spriteFrame}, {spriteFrame}, {TileData.iconFrames[tile]}});
                                        unit.load();
                                        break;
                                    }
                                    case 12:
                                        if (tile < TileData.layers.length) {
                                            unit.setLayer(TileData.layers[tile]);
                                        }
                                        unit.setSlot(-1);
                                }

                                // After any stage the template is marked active, revealed and
                                // hidden with attack range -1; category 6 falls through into
                                // default with selectable false.
                                boolean selectable = true;

                                switch (category) {
                                    case 6:
                                        selectable = false;
                                    default:
                                        unit.setActive(true);
                                        unit.setSelectable(selectable);
                                        unit.setRevealed(true);
                                        unit.setHidden(true);
                                        unit.setAttackRange(-1);
                                }
                            }
                        }

                        // After the last id of a stage the cursor wraps to 0 and phase advances.
                        // The switch leaves the previous stage's TileData table and enters the
                        // next one, so each table is entered when its stage starts and left when
                        // the next starts. With 3 ids, calls at tileIndex 0, 1, 2 finish stage 0
                        // and enter stage 1; reaching 13 only leaves stage 12.
                        if (++tileIndex == TileData.itemIds.length) {
                            tileIndex = 0;
                            switch (++phase) {
                                case 1:
                                    TileData.enterStage1();
                                    break;
                                case 2:
                                    TileData.leaveStage1();
                                    TileData.enterStage2();
                                    break;
                                case 3:
                                    TileData.leaveStage2();
                                    TileData.enterStage3();
                                    break;
                                case 4:
                                    TileData.leaveStage3();
                                    TileData.enterStage4();
                                    break;
                                case 5:
                                    TileData.leaveStage4();
                                    TileData.enterStage5();
                                    break;
                                case 6:
                                    TileData.leaveStage5();
                                    TileData.enterStage6();
                                    break;
                                case 7:
                                    TileData.leaveStage6();
                                    TileData.enterStage7();
                                    break;
                                case 8:
                                    TileData.leaveStage7();
                                    TileData.enterStage8();
                                    break;
                                case 9:
                                    TileData.leaveStage8();
                                    TileData.enterStage9();
                                    break;
                                case 10:
                                    TileData.leaveStage9();
                                    TileData.enterStage10();
                                    break;
                                case 11:
                                    TileData.leaveStage10();
                                    TileData.enterStage11();
                                    break;
                                case 12:
                                    TileData.leaveStage11();
                                    TileData.enterStage12();
                                    break;
                                default:
                                    TileData.leaveStage12();
                            }
                        }

                        // When phase has just reached 13, this same call goes on to set finished,
                        // so the last item step and the end of the walk share one call.
                        if (phase < 13) {
                            return;
                        }
                    }
                } else {
                    // Spawn points come first, one per call, with target id 64 + index (index 2
                    // gives 66), above the 0 to 38 range that categorize maps. The table is
                    // released after the last one, and the null checks let the branch fall through
                    // when a table is absent.
                    if (TileData.spawnPoints != null && firstIndex < TileData.spawnPoints.length) {
                        this.placeUnit(64 + firstIndex, 6, firstIndex);
                        if (++firstIndex == TileData.spawnPoints.length) {
                            TileData.releaseSpawns();
                        }

                        return;
                    }

                    // Then units, one per call, each with the category of its id; ids that map to
                    // -1 are still placed, with placeUnit's defaults.
                    if (TileData.unitIds != null && secondIndex < TileData.unitIds.length) {
                        byte item = TileData.unitIds[secondIndex];
                        int category = categorize(item);
                        this.placeUnit(item, category, secondIndex);
                        if (++secondIndex == TileData.unitIds.length) {
                            TileData.releaseUnits();
                        }

                        return;
                    }
                }

                this.finished = true;
            } else {
                // The renderer and the overlay are each created on their own call, and done is set
                // on the call after both exist, so isDone turns true three calls after finished is
                // set.
                if (this.renderer == null) {
                    this.renderer = new SelectionDrawer(16, 16);
                    return;
                }

                if (this.overlay == null) {
                    this.overlay = new TiledBackground(FontRenderer.loadImage(65631, true));
                    // The overlay is sized to the screen; reset applies the current screen size
                    // again later.
                    this.overlay.setSize(Screen.getWidth(), Screen.getHeight());
                    return;
                }

                this.done = true;
            }
        }
    }

    // Category of an item id; -1 when the id is out of range.
    private static int categorize(int itemId) {
        // Maps 0 to 16 to 1, 17 to 26 to 2, 27 to 33 to 3, 34 to 36 to 4, 37 to 5 and 38 to 0; for
        // example 20 gives 2, and any negative id gives -1.
        int cat = -1;

        if (itemId >= 0 && itemId <= 16) {
            cat = 1;
        } else if (itemId >= 17 && itemId <= 26) {
            cat = 2;
        } else if (itemId >= 27 && itemId <= 33) {
            cat = 3;
        } else if (itemId >= 34 && itemId <= 36) {
            cat = 4;
        } else if (itemId == 37) {
            cat = 5;
        } else if (itemId == 38) {
            cat = 0;
        }

        return cat;
    }

    /**
     * Creates and places one object for update's non-tiles branch. mode becomes the target id: 64
     * + index for spawn points, or the item id whose template prepareItem returns. tileValue is
     * the category and selects which template fields are copied. index picks the row in
     * spawnPoints or unitPositions and, for categories 1 and 2, the channel time.
     */
    private void placeUnit(int mode, int tileValue, int index) {
        // Defaults for every field a branch below does not override, such as count 60, base value
        // 500, tile coordinates -1 and no ability (-1).
        boolean s = true;
        int m = -1;
        int ex = 0;
        int pl = 0;
        int y = -1;
        int x = -1;
        int xp = 0;
        int spd = 0;
        int ow = -1;
        int dur = -1;
        int price = 0;
        int requiredLevel = -1;
        int ct = 60;
        int bv = 500;
        int ab = -1;
        int pri = -1;
        byte column;
        byte row;
        GameUnit goe;
        // Spawn point: kind 6 with the shared spriteSpec, not selectable, with ability 135, zero
        // stacks and sight range 1; all other fields keep the defaults.
        if (tileValue == 6) {
            column = (byte)(TileData.spawnPoints[index][0] - TileData.columnOffset);
            row = TileData.spawnPoints[index][1];
            s = false;
            ab = 135;
            int[][] framesConfig = spriteSpec;
            goe = this.units.createObject((byte)6, framesConfig, this, true);
            goe.setStacks(0);
            goe.setSightRange(1);
        } else {
            // Unit: copies tile, required level, duration, price, sprites and layer from the
            // template filled during the tiles phase. Categories 1 to 3 copy more fields; 0, 4, 5
            // and -1 keep the defaults for those.
            GameUnit item = BuffManager.prepareItem(mode);
            column = (byte)(TileData.unitPositions[index][0] - TileData.columnOffset);
            row = TileData.unitPositions[index][1];
            x = item.getTileX();
            y = item.getTileY();
            requiredLevel = item.getRequiredLevel();
            dur = item.getDuration();
            price = item.getPrice();
            int[][] sprites = item.getSpriteData();
            pri = item.getLayer();
            switch (tileValue) {
                case 1:
                    xp = item.getXp();
                    spd = item.getSpeed();
                    ow = item.getOwner();
                    m = TileData.channelTimes[index];
                    break;
                case 2:
                    xp = item.getXp();
                    spd = item.getSpeed();
                    ex = item.getExtra();
                    bv = item.getValue();
                    ct = item.getCount();
                    m = TileData.channelTimes[index];
                    break;
                case 3:
                    xp = item.getXp();
                    ex = item.getExtra();
                    pl = item.getValue();
            }
            goe = this.units.createObject((byte)5, sprites, this, true);
        }

        // Every field is written without condition, so the defaults above reach the object too.
        if (goe != null) {
            goe.setMode(tileValue);
            goe.setTargetId(mode);
            goe.setAttackRange(-1);
            goe.setActive(true);
            goe.setSelectable(s);
            goe.setRevealed(true);
            goe.setHidden(true);
            goe.setTileY(y);
            goe.setTileX(x);
            goe.setExtra(ex);
            goe.setPlayer(pl);
            goe.setXp(xp);
            goe.setDuration(dur);
            goe.setPrice(price);
            goe.setSpeed(spd);
            goe.setRequiredLevel(requiredLevel);
            goe.setCount(ct);
            goe.setBaseValue(bv);
            goe.setOwner(ow);
            goe.setChannelTime(m);
            if (ab != -1) {
                goe.addAbility(BuffManager.findBuff(ab));
            }

            goe.setLayer(pri);
            goe.setSlot(-1);
            this.handler.onPlaced(5, goe);
            // Position is set only when column or row differs from -1; both are signed bytes after
            // TileData.columnOffset is subtracted. Column 3 and row 2 give 3 * fixedScale(16) and
            // 2 * fixedScaleAlt(16).
            if (column != -1 || row != -1) {
                goe.setPosition(column * Camera.fixedScale(16), row * Camera.fixedScaleAlt(16));
            }

            // Unlike stage 0 of the item walk, placePiece gets true here and the piece is also
            // stamped on PlotGrid.
            goe.setLevel(IdGenerator.next(goe.getKind()));
            PlotGrid.placePiece(goe, true);
            PlotGrid.stampPiece(goe);
        }
    }

    // Makes the camera follow the unit from Rules and bounds it to the map.
    public final void selectAtCursor() {
        // Needs the camera from update. If the camera took the target, scroll(0) moves it at once,
        // and the bounds run from half the screen to the map's pixel size minus the screen. With a
        // 320×240 screen and a 40×30 map (640×480 pixels), the arguments are fixedScale(160),
        // fixedScaleAlt(120), fixedScale(320) and fixedScaleAlt(240).
        GameUnit goe = Rules.getPlayer();
        if (goe != null) {
            goe.setBehavior((byte)1);
            this.camera.setTarget(goe, 1);
            this.camera.setAutoAim(false);
            if (this.camera.getTarget() != null) {
                this.camera.scroll(0, false);
                int sw = Screen.getWidth();
                int sh = Screen.getHeight();

                this.camera.setBounds(
                    Camera.fixedScale(sw / 2), Camera.fixedScaleAlt(sh / 2),
                    Camera.fixedScale(mapWidth * 16 - sw), Camera.fixedScaleAlt(mapHeight * 16 - sh)
                );
            }
        }
    }

    public final void tick(int elapsed) {
        int total = elapsed;
        this.units.sortWithTolerance();
        // Setting started lets render draw from now on.
        this.started = true;
        boolean again = true;

        // Steps above 1000 are halved and applied again until they fit.
        while(again) {
            // Each pass first halves elapsed if it is above 1000, then updates the units; the loop
            // ends after the first pass whose value was not halved. For example, 2500 runs passes
            // of 1250, 625 and 625; 1500 runs two of 750; 1001 runs two of 500; 800 runs one of
            // 800.
            if (elapsed > 1000) {
                elapsed /= 2;
            } else {
                again = false;
            }

            for(int index = 0; index < this.units.getCount(); ++index) {
                GameUnit unit = this.units.getObject(index);
                // Units with behavior 0 are skipped, and so is CityScreen's selected unit while
                // its state is 28.
                if (unit.getBehavior() != 0 && (CityScreen.getState() != 28 || unit != CityScreen.getSelectedUnit())) {
                    unit.update(elapsed);
                }
            }
        }

        // Removal of dead objects, tickAll and the camera scroll each get the full original
        // elapsed, once.
        this.units.compactDead(total);
        this.units.tickAll(total);
        this.camera.scroll(total, false);
    }

    public final void render(Renderer screen, boolean flag) {
        // Draws nothing until tick has set started. Layers go in this order: overlay, selection
        // drawer, ToolBox, then objects; afterwards the renderer's rotation, size and tint are set
        // to fixed values.
        if (this.started) {
            Screen.getWidth();
            Screen.getHeight();

            // Screen position of the world origin, used to shift the overlay with the camera.
            int offX = this.camera.toScreenX(0f);
            int offY = this.camera.toScreenY(0f);

            this.overlay.setOffset(offX, offY);
            this.overlay.render(screen);
            this.renderer.render(screen, this.camera, true);
            ToolBox.routeRelease(screen);
            this.units.updateObjects(screen, this.camera);
            screen.setRotation(0);
            screen.setSize(1024, 1024);
            screen.setTint(-8355712);
        }
    }

    public final GameUnit attachSprite(GameUnit goe) {
        return this.units.addObject(goe, this);
    }

    public final GameUnit getSprite(int type) {
        return this.units.findObjectByType(type);
    }

    public final Camera getCamera() {
        return this.camera;
    }

    public final void addToHandler(int kind, GameUnit unit) {
        this.handler.onPlaced(kind, unit);
    }

    public final GameObjectController getUnits() {
        return this.units;
    }

    public final DataStream saveState(DataStream stream) {
        // Writes PlotGrid, then ToolBox, then the objects; loadState reads in the same order, so
        // the two must change together.
        return this.units.saveState(ToolBox.saveState(PlotGrid.writeState(stream)));
    }

    public final DataStream loadState(DataStream stream) {
        return this.units.loadState(ToolBox.loadState(PlotGrid.readState(stream, this)), this);
    }

    // Re-applies the screen size to the camera and the overlay.
    public final void reset() {
        // Needs the camera and overlay that update creates, so it works only after loading has
        // reached them.
        this.camera.setFrameSize(Screen.getWidth(), Screen.getHeight());
        this.overlay.setSize(Screen.getWidth(), Screen.getHeight());
        this.units.renderAll(this.camera);
    }
}
