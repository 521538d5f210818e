/*
 * Holds the game's sub-screen controllers as static singletons and routes keys, per-frame updates,
 * the three drawing passes and input events to whichever of them the current mode selects. init
 * must be called repeatedly until loaded is true: each call builds one screen, and the final call
 * sets the percentages, timeout, plot price and world. handleKey is the single place that changes
 * mode, and update, handleEvent and the route methods all switch on that shared value.
 * attemptPlace, tryFinish and the mode 6 and 10 branches of update spend through Rules and attach
 * timer or effect abilities to units.
 */
package unnamed;

public final class ToolBox {

    /**
     * Each screen starts null and is filled by successive init calls; every dispatch method
     * dereferences these without checks, so calling them before loaded is true can throw
     * NullPointerException.
     */
    private static SelectionHandler menuScreen;
    private static TouchController levelScreen;
    private static BoardController2 boardScreen;
    private static BoardController dialogScreen;
    private static SignSet bonusScreen;
    private static MainScreen hudScreen;

    /** The city */
    private static GameWorld world;

    public static MainScreen getHud() {
        return hudScreen;
    }

    public static SelectionHandler getMenu() {
        return menuScreen;
    }

    /** Reset and release all screens */
    public static void reset() {
        menuScreen = null;
        levelScreen = null;
        boardScreen = null;
        dialogScreen = null;
        bonusScreen = null;
        SignSet.clearFlags();
        hudScreen = null;
        loaded = false;
        mode = 0;
        fullPercent = 0;
        reducedPercent = 0;
        timeoutMs = 0;
        flashEffect = null;
        burstEffect = null;
    }

    /**
     * Set only by the last init call, after all six screens exist; reset clears it so init starts
     * building screens again from scratch.
     */
    private static boolean loaded = false;
    /** Timeout in ms, set in init() */
    private static int timeoutMs;
    /** Full percent, set in init() */
    private static int fullPercent;
    /** Reduced percent, set in init() */
    private static int reducedPercent;
    /** Cached flash effect tag — looked up once from BuffManager */
    private static TimerState flashEffect;
    /** Cached burst effect tag — looked up once from BuffManager */
    private static TimerState burstEffect;

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Current dispatch mode, written only by handleKey in this class; 0 is the default board mode
     * that update, handleEvent and routeDrag fall back to.
     */
    public static int mode;
    /**
     * When true, handleKey leaves MapCursor disabled on return to mode 0, and a confirm press in
     * the default mode requests a HUD refresh instead; update clears it when a refresh is
     * consumed.
     */
    public static boolean busy;

    /** Creates one screen per call; once all exist, sets the config values and marks loaded */
    public static void init(GameWorld world) {
        // Once loaded, further calls do nothing, so a caller can keep invoking init every frame
        // without side effects.
        if (loaded) {
            return;
        }
        // Only one screen is built per call, so a full load takes seven calls: six that each
        // create a screen and return, then one that sets the values below.
        if (menuScreen == null) {
            menuScreen = new SelectionHandler(world);
            return;
        }
        if (hudScreen == null) {
            hudScreen = new MainScreen(world);
            return;
        }
        if (levelScreen == null) {
            levelScreen = new TouchController(world);
            return;
        }
        if (boardScreen == null) {
            boardScreen = new BoardController2(world);
            return;
        }
        if (dialogScreen == null) {
            dialogScreen = new BoardController(world);
            return;
        }
        if (bonusScreen == null) {
            bonusScreen = new SignSet(world);
            return;
        }
        // 모든 화면 존재 - 설정값만 세팅
        fullPercent = 100;
        reducedPercent = 80;
        // 60 * 60 * 1000 gives 3,600,000 ms, one hour.
        timeoutMs = 60 * 60 * 1000;
        TouchController.resetPlotPrice(1000);
        ToolBox.world = world;
        loaded = true;
    }

    /**
     * Handle menu-selection keys and switch the current mode
     */
    public static void handleKey(int key) {
        // Board and dialog selections are cleared on every key, even when the key leaves the mode
        // unchanged.
        boardScreen.reset();
        dialogScreen.clearSelection();
        HudLayout.musicEnabled = false;
        // Starts at 0 so any key not matched below, such as the -1 used throughout update, drops
        // back to mode 0.
        int mode2 = 0;
        switch (key) {
            case -108:
                hudScreen.openMenu();
                mode2 = 13;
                break;
            case -105:
                // Before the tutorial is finished this key leaves mode2 at 0 instead of entering
                // mode 10.
                if (Tutorial.isFinished()) {
                    mode2 = 10;
                }
                break;
            case -104:
                MapCursor.enabled = false;
                mode2 = 9;
                break;
            case -103:
                // No mode is set here, so showing this message also returns to mode 0.
                CityScreen.showMessage(HudLayout.getString(240));
                break;
            case -101:
                // Selects the actor in the shop's selected slot and snaps the menu view to that
                // actor's camera before entering mode 2.
                menuScreen.selectActor(ShopMenu.getSelectedSlot());
                Camera camera = menuScreen.getSelected().getWorld().getCamera();
                menuScreen.snapToViewport(camera);
                mode2 = 2;
                break;
            case -100:
                menuScreen.deselect();
                mode2 = 6;
                Tutorial.retreat();
                break;
            case 12:
                levelScreen.setMode(2);
                mode2 = 4;
                break;
            // Keys 13, 15 and 17 keep the current mode unless it is the mode opened by 12, 14 or
            // 16 respectively, which they close to 0; for example key 13 in mode 4 gives 0, while
            // key 13 in mode 3 keeps 3.
            case 13:
                if (mode != 4) {
                    mode2 = mode;
                }
                break;
            case 14:
                levelScreen.setMode(1);
                mode2 = 3;
                break;
            case 15:
                if (mode != 3) {
                    mode2 = mode;
                }
                break;
            case 16:
                mode2 = 5;
                break;
            case 17:
                if (mode != 5) {
                    mode2 = mode;
                }
                break;
        }
        mode = mode2;
        // Focus is synced after mode is stored, so MapCursor sees the new mode 13 state.
        if (mode2 == 13) {
            MapCursor.syncFocus();
        }
        // The cursor is re-enabled in mode 0 only when no dialog is open and busy is false.
        if (mode == 0) {
            if (!CityScreen.hasDialog()) {
                if (!busy) {
                    MapCursor.enabled = true;
                }
            }
        }
        CityScreen.requestSoftkeyRefresh();
    }

    /**
     * Try to place a unit on the board
     */
    public static boolean attemptPlace(GameUnit unit, boolean skipMarker) {
        // The contract panel's selected rank decides both the charge and, after the tutorial, how
        // long the placed unit's timer runs.
        int rank = ContractPanel.getSelected();
        int charge = ContractPanel.computeTime(rank, unit.getOwner());
        HudLayout.musicEnabled = false;
        // trySpend both checks and deducts, so everything below runs only after the charge has
        // been paid.
        if (Rules.trySpend(charge)) {
            unit.setTeam(rank);
            // Removes the marker that a failed attempt may have added earlier.
            unit.removeAbility(138);
            TimerState timer = null;
            // Reuses an existing ability 111 by zeroing its elapsed time; otherwise a new one is
            // added, so a unit never gets a second 111 from this method.
            timer = unit.findAbility(111);
            if (timer != null) {
                timer.setElapsed(0);
            } else {
                timer = unit.addAbility(BuffManager.findBuff(111));
            }
            if (!Tutorial.isFinished()) {
                // During the tutorial the limit is -1 rather than a rank-based duration.
                timer.setLimit(-1);
            } else {
                timer.setLimit(ContractPanel.getDurationMs(rank));
            }
            SpriteTable.resetSprite(3, unit);
            // The effect is given the negated charge, e.g. a charge of 300 attaches -300.
            ToolBox.addEffectTo(unit, -charge, 137);
            MissionManager.tryUnlock(5);
            MissionManager.tryUnlock(6);
            refreshIfNeeded();
            Tutorial.resetStage();
            if (Tutorial.isFinished()) {
                GameFlow.requestSave();
            }
            return true;
        } else {
            // With skipMarker false, a failed spend tags the unit with ability 138 once; the scan
            // below prevents a duplicate when it is already present.
            if (!skipMarker) {
                /* 표시(138)가 아직 없으면 부여 (이미 있으면 중복 안 함) */
                boolean needMarker = true;
                TimerState[] abilities = unit.getAbilities();
                if (abilities != null) {
                    for (int i = 0; i < abilities.length; i++) {
                        if (abilities[i] != null && abilities[i].getKind() == 138) {
                            needMarker = false;
                            break;
                        }
                    }
                }
                if (needMarker) {
                    unit.addAbility(BuffManager.findBuff(138));
                }
            }
            // handleKey(-103) shows the message and, because it sets no mode, resets mode to 0.
            handleKey(-103);
        }
        return false;
    }

    /**
     * Try to finish the turn
     */
    public static boolean tryFinish(GameUnit unit) {
        // Affordability is only checked here; no money is spent in this method.
        int stock = unit.getPrice();
        if (Rules.canAfford(stock)) {
            // Enters mode 2 with the shop's selected slot, the same as the -101 key.
            handleKey(-101);
            if (!Tutorial.isFinished()) {
                // Tutorial states above 21 move to state 25, all others to 11.
                if (Tutorial.state > 21) {
                    Tutorial.changeState((byte) 25, true);
                } else {
                    Tutorial.changeState((byte) 11, true);
                }
            }
            MapCursor.enabled = true;
            return true;
        } else {
            handleKey(-103);
        }
        return false;
    }

    /**
     * Main per-frame update; returns a result code for the caller
     */
    public static int update(int delta) {
        // A pending HUD refresh takes priority over every mode: it clears busy, releases the menu,
        // returns to mode 0 and ends the frame with code 0.
        if (HudLayout.consumeRefresh()) {
            busy = false;
            HudLayout.releaseMenu();
            handleKey(-1);
            return 0;
        }
        switch (mode) {
            // These modes have no per-frame work here.
            case 8:
            case 14:
            case 16:
            case 17: {
                break;
            }
            case 2: {
                // Menu result 1 finishes the selection: it may save, and returns 1 unless
                // CityScreen's time flag is set, in which case the frame ends with 0. Results 2
                // and 4 return 2; anything else returns 0.
                int result = menuScreen.update(delta);
                if (result == 1) {
                    HudLayout.musicEnabled = false;
                    refreshIfNeeded();
                    if (Tutorial.isFinished()) {
                        GameFlow.requestSave();
                    }
                    if (!CityScreen.isTimeFlag()) {
                        return 1;
                    }
                    break;
                }
                if ((result == 2) || (result == 4)) {
                    return 2;
                }
                break;
            }
            case 9: {
                // -1 means the bonus screen is still running; any other result leaves mode 9, with
                // result 2 going through the -103 message path.
                int result = bonusScreen.tryAdvance(delta);
                if (result != -1) {
                    if (result == 2) {
                        handleKey(-103);
                    } else {
                        handleKey(-1);
                    }
                    refreshIfNeeded();
                }
                break;
            }
            case 5: {
                dialogScreen.processPending(delta);
                break;
            }
            case 10: {
                GameUnit unit = HudLayout.getSession();
                HudLayout.updateTimer();
                // soundEnabled is checked before musicEnabled, so if both are set only the first
                // branch runs and musicEnabled stays set for a later frame.
                if (HudLayout.soundEnabled) {
                    BoardController2.moveState = -1;
                    HudLayout.soundEnabled = false;
                    handleKey(-1);
                } else if (HudLayout.musicEnabled) {
                    BoardController2.moveState = -1;
                    HudLayout.musicEnabled = false;
                    {
                        // The unit's channel time is the cost spent here; on failure the -103
                        // message is shown and no effect is spawned.
                        int chargeCost = unit.getChannelTime();
                        if (Rules.trySpend(chargeCost)) {
                            int spriteIds[][] = {{0x100C3}};
                            GameUnit effect = world.getUnits().createObject((byte) 3, spriteIds, world, true);
                            effect.setTimer(3000);
                            // Horizontal centre of the unit: tileX << 4 >> 1 equals tileX * 8, so
                            // a unit with tileX 3 at screen x 100 gives 124, which is then
                            // converted to camera-local x.
                            int centerX = unit.getScreenX() + (unit.getTileX() << 4 >> 1);
                            effect.setPosition(world.getCamera().toLocalX(centerX), unit.getPosY());
                            effect.setActive(true);
                            effect.refreshScreenPos(world.getCamera());
                            // The spawned effect carries the negated cost, like the one in
                            // attemptPlace.
                            ToolBox.addEffectTo(effect, -chargeCost, 137);
                            unit.removeAbility(134);
                            // After spending, unit mode 1 receives ability 138 and mode 2 receives
                            // 107; other modes get neither.
                            if (unit.getMode() == 1) {
                                unit.addAbility(BuffManager.findBuff(138));
                            } else if (unit.getMode() == 2) {
                                unit.addAbility(BuffManager.findBuff(107));
                            }
                            MissionManager.onEvent(unit);
                            SpriteTable.resetSprite(0, unit);
                            // Channel time is set to -1 after the cost has been charged.
                            unit.setChannelTime(-1);
                            refreshIfNeeded();
                            handleKey(-1);
                        } else {
                            handleKey(-103);
                        }
                    }
                }
                break;
            }
            case 6: {
                GameUnit unit = HudLayout.getSession();
                // The unit's reward value is the amount spent when this branch is confirmed.
                int finishCost = unit.getReward();
                HudLayout.updateTimer();
                if (HudLayout.soundEnabled) {
                    BoardController2.moveState = -1;
                    HudLayout.soundEnabled = false;
                    handleKey(-1);
                    // Unlike mode 10, this branch also advances the tutorial, clears busy and
                    // releases the HUD menu.
                    Tutorial.advance();
                    busy = false;
                    HudLayout.releaseMenu();
                } else if (HudLayout.musicEnabled) {
                    BoardController2.moveState = -1;
                    HudLayout.musicEnabled = false;
                    // On success the unit is unpaused with zero remaining; before the tutorial
                    // ends its behaviour is switched to 4 as well.
                    if (Rules.trySpend(finishCost)) {
                        unit.setPaused(false);
                        unit.setRemaining(0);
                        if (!Tutorial.isFinished()) {
                            unit.changeBehavior((byte) 4);
                        }
                        SpriteTable.resetSprite(0, unit);
                        handleKey(-1);
                        MissionManager.tryUnlock(100);
                        Tutorial.restart();
                        refreshIfNeeded();
                    } else {
                        handleKey(-103);
                        Tutorial.advance();
                    }
                }
                break;
            }
            case 13: {
                // HUD result 1 maps to return code 9 and results 2, 3 or 4 to code 10; anything
                // else falls through to 0.
                int c = hudScreen.update(delta);
                if (c == 1) {
                    return 9;
                }
                if ((c == 2) || (c == 3) || (c == 4)) {
                    return 10;
                }
                break;
            }
            default: {
                // Covers mode 0 and every mode not listed above; event 7 from the board returns to
                // mode 0.
                int v = boardScreen.pollEvent(delta);
                if (v == 7) {
                    handleKey(-1);
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Forwards to the active mode's screen (first pass)
     */
    public static void routePress(Renderer g) {
        // First drawing pass: only modes 2, 3, 4, 5, 9 and 13 draw anything here.
        switch (mode) {
            case 2:
                menuScreen.drawSelection(g);
                break;
            case 3:
            case 4:
                levelScreen.update(g);
                break;
            case 5:
                dialogScreen.paintSelection(g);
                break;
            case 9:
                bonusScreen.paint(g);
                break;
            case 13:
                hudScreen.render(g);
                break;
        }
    }

    /**
     * Forwards to the active mode's screen (second pass)
     */
    public static void routeDrag(Renderer g) {
        // Second pass: the board is drawn in every mode except 5, 6 and 10, which draw the dialog
        // overlay or the timer screen instead.
        switch (mode) {
            case 5:
                dialogScreen.paintOverlay(g);
                break;
            case 6:
            case 10:
                HudLayout.paintTimerScreen(g);
                break;
            default:
                boardScreen.render(g, true);
                break;
        }
    }

    /**
     * Forwards to the active mode's screen (third pass)
     */
    public static void routeRelease(Renderer g) {
        // Third pass, drawn by the menu, level and HUD screens for modes 2, 3, 4 and 13 only.
        switch (mode) {
            case 2:
                menuScreen.render(g);
                break;
            case 3:
            case 4:
                levelScreen.render(g);
                break;
            case 13:
                hudScreen.drawSelection(g);
                break;
        }
    }

    /**
     * Hands the two arrays to the level screen; syncRight and syncUp do the same for the HUD and
     * menu screens.
     */
    public static void syncLeft(int[] first, int[] second) {
        levelScreen.setBoard(first, second);
    }

    public static void syncRight(int[] first, int[] second) {
        hudScreen.setNavigationData(first, second);
    }

    public static void syncUp(int[] first, int[] second) {
        menuScreen.setNavigationData(first, second);
    }

    /**
     * Key/pointer event dispatch for the active mode
     */
    public static void handleEvent(int kind, int code, int val) {
        // Modes 6 and 10 hand input to HudLayout, while modes 5, 13 and 2 pass it to their own
        // screen.
        switch (mode) {
            case 10:
            case 6:
                HudLayout.handleKey(kind, code, val);
                break;
            case 5:
                dialogScreen.onKeyEvent(kind, code, val);
                break;
            case 13:
                hudScreen.onKey(kind, code, val);
                break;
            case 2:
                menuScreen.onKey(kind, code, val);
                break;
            case 3:
            case 4:
                // A selection is code 0 with val 53, or code 3 with kind 20 or 22; it is applied
                // at MapCursor's focus point.
                if (((code == 0) && (val == 53)) || ((code == 3) && ((kind == 22) || (kind == 20)))) {
                    // 포커스 좌표로 선택 처리
                    int mx = MapCursor.getFocusX();
                    int my = MapCursor.getFocusY();
                    switch (mode) {
                        case 3:
                        case 4:
                            levelScreen.onTouch(mx, my);
                            break;
                        case 2:
                            menuScreen.moveCursor(mx, my);
                            break;
                        case 13:
                            hudScreen.moveCursor(mx, my);
                            break;
                        case 5:
                            dialogScreen.onCellTapped(mx, my);
                            break;
                        default:
                            boardScreen.handlePress(mx, my, true);
                            break;
                    }
                }
                break;
            // These modes ignore input entirely.
            case 8:
            case 9:
            case 14:
            case 16:
            case 17:
                break;
            default:
                // In the default mode a confirm with the cursor enabled presses the board at the
                // focus point and returns.
                if ((code == 0) && (val == 53)) {
                    if (MapCursor.enabled) {
                        boardScreen.handlePress(MapCursor.getFocusX(), MapCursor.getFocusY(), true);
                        return;
                    }
                    // With the cursor disabled and busy set, a confirm requests a HUD refresh
                    // unless the focused board unit is in mode 1; update then consumes that
                    // refresh and returns to mode 0.
                    if (busy && boardScreen.getFocused().getMode() != 1) {
                        HudLayout.requestRefresh();
                        return;
                    }
                    break;
                }
                // Code 3 with kind 1 while busy also requests a refresh.
                if ((code == 3) && (kind == 1) && busy) {
                    HudLayout.requestRefresh();
                }
                break;
        }
    }

    /** Applies the chosen menu action to the screen */
    public static void applyMenuAction(CityScreen s, int dest) {
        // Destinations 0 to 4 pass 10, 12, 14, 16 and 18 to the screen; the cursor is enabled for
        // 1, 2 and 3 and disabled for 0 and 4, and any other value does nothing.
        switch (dest) {
            case 0:
                if (!Tutorial.isFinished()) {
                    // Tutorial states 22 or 25 complete branch B, states 9 or 11 complete branch
                    // A; other states are left alone.
                    if ((Tutorial.state == 22) || (Tutorial.state == 25)) {
                        Tutorial.markCompletedB();
                    } else if ((Tutorial.state == 9) || (Tutorial.state == 11)) {
                        Tutorial.markCompletedA();
                    }
                }
                s.handleKey(10);
                MapCursor.enabled = false;
                break;
            case 1:
                if (!Tutorial.isFinished()) {
                    Tutorial.changeState((byte) 7, true);
                }
                s.handleKey(12);
                MapCursor.enabled = true;
                break;
            case 2:
                if (!Tutorial.isFinished()) {
                    Tutorial.changeState((byte) 14, true);
                }
                s.handleKey(14);
                MapCursor.enabled = true;
                break;
            case 3:
                s.handleKey(16);
                MapCursor.enabled = true;
                break;
            case 4:
                s.handleKey(18);
                MapCursor.enabled = false;
                break;
        }
    }

    /** Scales value by reducedPercent; a negative value counts as zero */
    public static int scaleByPercent(int value, int percent, boolean sum) {
        // Negative input is clamped to zero, so the result is never negative.
        if (value < 0) {
            value = 0 * Rules.getLevel();
        }
        // The result comes from reducedPercent alone: after init, a value of 250 gives 250 * 80 /
        // 100 = 200.
        int result = value * percent / 100 * 0 + value * reducedPercent / 100;
        return result;
    }

    /** Spawns an effect sprite at (fx, fy) and applies the scaled cost */
    public static void spawnEffect(int maxStat, float fx, float fy,
            GameWorld world, boolean sum) {
        // A zero stat spawns nothing and adds no money; negative stats still pass through.
        if (maxStat == 0) {
            return;
        }
        int value;
        // Integer arithmetic truncates: after init, maxStat 55 gives 44 when sum is true and 55
        // when false. Before init both percentages are 0, so the value is 0.
        if (sum) {
            value = maxStat * reducedPercent / 100; // sum=true → reducedPercent
        } else {
            value = maxStat * fullPercent / 100; // sum=false → fullPercent
        }
        int spriteIds[][] = {{0x100C3}};
        GameUnit effect = world.getUnits()
                .createObject((byte) 3, spriteIds, world, true);
        effect.setTimer(3000);
        effect.setPosition(fx, fy);
        effect.setActive(true);
        effect.refreshScreenPos(dialogScreen.getWorld().getCamera());
        // The same scaled value is attached to the effect and added to money, so what the effect
        // carries matches the amount credited.
        ToolBox.addEffectTo(effect, value, 137);
        Rules.addMoney(value);
    }

    /** Spawns the effect at the centre of the given unit */
    public static void spawnFromSprite(GameUnit ts) {
        // A null unit spawns nothing.
        if (ts == null) {
            return;
        }
        GameWorld world = ts.getWorld();
        // x is offset by tileX * 8 (half of tileX << 4), while y is offset by the full tileY << 4,
        // so the effect is placed at the unit's horizontal centre.
        float fx = ts.getPosX() + Camera.intToFloat(ts.getTileX() << 4 >> 1);
        float fy = ts.getPosY() + Camera.intToFloatAlt(ts.getTileY() << 4);
        // Always uses the reduced percentage, because sum is passed as true.
        spawnEffect(ts.getPrice(), fx, fy, world, true);
    }

    public static int getPlotPrice() {
        return TouchController.getPlotPrice();
    }

    public static void flush() {
        boardScreen.reset();
    }

    /**
     * The sign must be set before handleKey(-104) switches to mode 9, because update then polls
     * bonusScreen.tryAdvance. Both HUD flags are cleared after the switch.
     */
    public static void startStage(int stage) {
        bonusScreen.setCurrentSign(stage);
        handleKey(-104);
        HudLayout.musicEnabled = false;
        HudLayout.soundEnabled = false;
        CityScreen.requestSoftkeyRefresh();
    }

    public static void showSprite(GameUnit target, boolean retry) {
        // Passes the target and retry flag to CityScreen and asks it to charge; nothing is spent
        // here.
        CityScreen.setSelectedUnit(target);
        CityScreen.setRetry(retry);
        CityScreen.requestCharge(true);
    }

    /**
     * 0 until init finishes, then 3,600,000.
     */
    public static int getTimeoutMs() {
        return timeoutMs;
    }

    public static int getMode() {
        return mode;
    }

    /** Adds a cached effect buff (136 or 137) to the unit */
    public static void addEffectTo(GameUnit unit, int stat, int kind) {
        // Kind 136 uses the burst buff; every other kind, not only 137, uses the flash buff.
        TimerState ef;
        if (kind == 136) {
            // Each buff is looked up from BuffManager once and cached; reset clears the cache so
            // the next call looks it up again.
            if (burstEffect == null) {
                burstEffect = BuffManager.findBuff(136);
            }
            ef = burstEffect;
        } else {
            if (flashEffect == null) {
                flashEffect = BuffManager.findBuff(137);
            }
            ef = flashEffect;
        }
        TimerState b = unit.addAbility(ef);
        // The stat, for example the negative charge from attemptPlace, is stored on the new
        // ability through setSoundAlt.
        b.setSoundAlt(stat);
    }

    public static DataStream saveState(DataStream stream) {
        // Before loading completes, nothing is written and the stream is returned as given.
        if (!loaded) {
            System.out.println("ToolBox: not loaded yet!");
            return stream;
        }
        return bonusScreen.save(stream);
    }

    public static DataStream loadState(DataStream stream) {
        // A null stream is returned at once; otherwise the bonus screen must already exist,
        // because loaded is not checked here.
        if (stream == null) {
            return stream;
        }
        return bonusScreen.load(stream);
    }

    /** Refreshes the HUD layout when an unlock is pending */
    public static void refreshIfNeeded() {
        // Only ever turns the highlight on; nothing here turns it off.
        if (MissionManager.hasPendingUnlock()) {
            HudLayout.setHighlight(true);
        }
    }

    public static void cancelDrag() {
        // Only modes 5 and 10 close the HUD overlay; all other modes do nothing.
        switch (mode) {
            case 5:
            case 10:
                HudLayout.setOverlayOpen(false);
                break;
        }
    }
}
