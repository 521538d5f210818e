/*
 * Connects a menu-and-screen framework to the city game: the framework calls the public instance
 * methods with event, form or layer ids to load resources in steps, update each frame, paint,
 * route keys and run menu commands. Most in-game work goes to the CityScreen instance and to the
 * static CityScreen, HudLayout and Screen helpers. Static flags link the parts: requestSave,
 * requestLoad, requestRefresh and destroy only set flags, which a later updateAndPoll or
 * loadNodeStep call consumes. onEnter records the entered form in screenState and firedOptions,
 * which updateMode and runCommand read later. Layer 4 loading must create splash before event 8
 * updates use it.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The framework picks a branch by event or form id; the return codes of updateAndPoll and runTask
 * go back to it unchanged.
 */
public final class GameFlow implements ScriptCallbacks {

    // ── Static state ───────────────────────────────────────────

    private static boolean active;
    /**
     * Milliseconds added up during event 24 updates; that event returns -2 only after this reaches
     * 5000 and the background animation has finished, unless the confirm key cut it short.
     */
    private static int elapsed;
    /**
     * Set by runTask(2) and cleared on the first event-15 update that finds CityScreen in state 2,
     * which then reselects the music.
     */
    private static boolean contextualPause;
    /**
     * Holds whether CityScreen was in state 27 at the last event-15 update, so updateMode runs
     * only when that state is entered or left, not on every frame.
     */
    private static boolean menuOpen;
    /**
     * Music id last picked by updateMode, or -1 for none; when it differs from the new pick,
     * playback restarts.
     */
    private static int currentMode = -1;
    /**
     * Consumed by updateAndPoll only when no actionPending cleanup is due in the same call.
     */
    private static boolean refreshPending = false;

    // key codes of the secret sequence entered on screen 0
    private static final int[] keySequence = {50, 52, 51, 50, 56, 51, 55, 50, 54, 57};
    /**
     * Static, so it outlives this instance; once set, saveGame writes nothing.
     */
    private static boolean cheatEntered;
    /**
     * While false, each updateAndPoll call asks GameMidlet to skip timing; onEnter clears it for
     * forms 0, 1 and 5 and sets it for form 15.
     */
    private static boolean inputEnabled;
    /**
     * Set by requestLoad; loadNodeStep for layer 2 clears it and tries to decode the stored
     * "gamedata" record.
     */
    private static boolean dataPruneDone;
    /**
     * Set by requestSave and flushed at the start of the next event-15 update.
     */
    private static boolean saveRequested;
    /**
     * Set by the save-wiping commands; command 13 reads it to skip topMenuState.returnToGame once,
     * then clears it.
     */
    private static boolean pauseTransition;
    /**
     * When true, runTask(2) leaves CityScreen's pending state in place; the save-wiping commands
     * reset it to false.
     */
    private static boolean midActionDialog;

    /**
     * Form id from the last onEnter call; updateMode picks the music from it.
     */
    public static int screenState;

    // ── Instance state ─────────────────────────────────────────

    private CityScreen topMenuState;
    /**
     * Created by loadNodeStep(4, 0), updated and drawn centred for event 8, released by
     * releaseNodeType(4).
     */
    private Image2 splash;
    /**
     * Created by loadNodeStep(4, 1) and used for event 24; paintNode checks it for null because it
     * may not be loaded yet.
     */
    private Image2 background;
    /**
     * Set by the confirm key during events 8 and 24; the next update for those events clears it
     * and returns -2 without waiting for the animation.
     */
    private boolean overlayActive;
    /**
     * Form passed to the last onEnter; commands 7 and 17 read the sound toggle from it.
     */
    private OptionMenu firedOptions;
    /**
     * Set by destroy; the next updateAndPoll clears it and, on event 15, runs the cleanup for the
     * open dialog.
     */
    private boolean actionPending;

    /**
     * Holds the most recent key chars pressed on screen 0; it is sized like keySequence and
     * allocated on first use.
     */
    private int[] keyBuffer;
    /**
     * Counts every recorded key; taken modulo the sequence length, it gives the slot to write, and
     * the slot after it holds the oldest key.
     */
    private int keyBufferIdx;

    /**
     * Notice shown after the key sequence matches; it is painted only while event 0 is on screen.
     */
    private OptionMenu popup;
    /**
     * Milliseconds left before the popup is released; each updateAndPoll subtracts that frame's
     * delta.
     */
    private int popupTimer;

    /**
     * True when the preference input mode is 4; updated whenever prefs.update reports a result.
     */
    private boolean touchMode = false;
    private Preferences prefs;
    /**
     * Preference option 2, read once at construction; it gates isBlocked(30) and the prefs reset
     * in layer 3.
     */
    private boolean hasHelp;
    /**
     * One-shot flag: the next updateAndPoll returns 0 at once, before any pending action or
     * refresh is handled.
     */
    private boolean skipCounter;

    /**
     * Small plain monospace renderer that addEntry gives to the items of tabs 2 and 3.
     */
    private FontRenderer labelFont;
    private FontRenderer infoText;
    /**
     * Guards layer 0 loading so the renderer is built only once until releaseNodeType(0) clears
     * it.
     */
    private boolean infoTextReady;

    /**
     * Item index that onEnter selects on form 0 and then resets; -1 means nothing to select.
     */
    private int pendingSoftKey = -1;

    // ── Static API ─────────────────────────────────────────────

    public static boolean isActive() {
        return active;
    }

    public static void requestRefresh() {
        // Only sets a flag; updateMode runs on the next updateAndPoll that has no pending action.
        refreshPending = true;
    }

    public static boolean isCheatEntered() {
        return cheatEntered;
    }

    public static void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    public static void requestLoad() {
        // Only sets a flag; the stored record is read during the next layer-2 loading step.
        dataPruneDone = true;
    }

    public static void requestSave() {
        // Only sets a flag; the save happens at the next event-15 update, and saveGame may still
        // skip it.
        saveRequested = true;
    }

    // ── Constructor ─────────────────────────────────────────────

    public GameFlow(DCmDollars host) {
        FixedMath.initTables();
        topMenuState = new CityScreen(this);

        // read preferences
        prefs = Screen.getPreferences();
        // Input mode 4 counts as touch mode here and disables saving in saveGame.
        touchMode = prefs.getInputMode() == 4;
        hasHelp = prefs.getOption(2);

        labelFont = new FontRenderer(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);

        // currentMode is static and may hold a value from an earlier instance; resetting it makes
        // the first updateMode start music.
        currentMode = -1;
    }

    public final void destroy() {
        // Nothing is released here: the next updateAndPoll does the dialog cleanup, and the -1
        // mode makes the music restart on the next updateMode.
        actionPending = true;
        currentMode = -1;
        CityScreen.updateDialog();
    }

    /**
     * Returns 0 when skipped, -1 when nothing changes, and otherwise a code for the framework: -2
     * and -3 from splash, prefs and dialog screens, 3 or 5 from the game, and any nonzero
     * CityScreen result for events 26 and 27.
     */
    public final int updateAndPoll(int event, int delta) {
        // Checked before the skip below, so timing is skipped even on a frame that does nothing
        // else.
        if (!inputEnabled) {
            GameMidlet.requestSkipTiming();
        }

        if (skipCounter) {
            skipCounter = false;
            return 0;
        }

        // The flag is cleared whatever the event, but the cleanup runs only on event 15; for any
        // other event the pending action is dropped and normal processing goes on.
        if (actionPending) {
            actionPending = false;
            int dialogId = CityScreen.getState();
            if (event == 15) {
                // Dialogs 51 to 54 each release one HudLayout resource, close, queue the same
                // state again as the next state and return -1, so the game stays on this screen.
                switch (dialogId) {
                    case 51:
                        HudLayout.resetEffects();
                        CityScreen.closeDialog();
                        CityScreen.setNextState(51);
                        return -1;
                    case 52:
                        HudLayout.unloadStage();
                        CityScreen.closeDialog();
                        CityScreen.setNextState(52);
                        return -1;
                    case 53:
                        HudLayout.releaseStage();

                        CityScreen.closeDialog();
                        CityScreen.setNextState(53);
                        return -1;
                    case 54:
                        HudLayout.unloadResources();

                        CityScreen.closeDialog();
                        CityScreen.setNextState(54);
                        return -1;
                }

                // While the tutorial is running, dialogs 27 to 30 release the matching resource.
                // For example, dialog 28 with the tutorial unfinished calls releaseStage, then
                // closes and returns 3; with the tutorial finished it only closes and returns 3.
                if (!Tutorial.isFinished()) {
                    switch (dialogId) {

                        case 29:
                            HudLayout.resetEffects();
                            break;
                        case 30:
                            HudLayout.unloadStage();
                            break;
                        case 28:
                            HudLayout.releaseStage();
                            break;
                        case 27:
                            HudLayout.unloadResources();
                            break;
                    }
                }

                CityScreen.closeDialog();
                return 3;
            }
        } else if (refreshPending) {
            refreshPending = false;
            updateMode();
        }


        switch (event) {
            case 8:
                // Ends the splash once the animation finishes or the confirm key was pressed;
                // otherwise it advances by delta.
                if (overlayActive || splash.isFinished()) {
                    overlayActive = false;
                    return -2;
                }
                splash.update(delta);
                break;

            case 12:
            case 13:
            case 14:
            case 17:
            case 18:
            {
                int consumed;
                // A nonzero result from prefs.update means the preference screen finished; the
                // value is the chosen input mode, and 4 turns on touch mode. Event 14 reports -3,
                // the others -2.
                if ((consumed = prefs.update(delta)) != 0) {
                    touchMode = consumed == 4;
                    return event == 14 ? -3 : -2;
                }
            }
            break;

            case 15:
            {
                // flush deferred save
                if (saveRequested) {
                    saveGame();
                    saveRequested = false;
                }

                // The frame is updated first, so the music checks below see the CityScreen state
                // after this frame.
                int result = topMenuState.updateFrame(delta);

                // Each branch calls updateMode only when a state changes: leaving the contextual
                // pause, or CityScreen entering or leaving state 27.
                if (contextualPause && CityScreen.getState() == 2) {
                    contextualPause = false;
                    updateMode();
                }
                else if (!menuOpen && CityScreen.getState() == 27) {
                    menuOpen = true;
                    updateMode();
                }
                else if (menuOpen && CityScreen.getState() != 27) {
                    menuOpen = false;
                    updateMode();
                }

                // Maps CityScreen results to framework codes: 1 becomes 5, 2 becomes 3, anything
                // else falls through to -1.
                if (result == 1) {
                    return 5;
                }
                if (result == 2) {
                    return 3;
                }
                if (result == 2) {
                    return -2;
                }
            }
            break;

            case 24:
                // Setting active also switches paintBackground to the gradient for later screens.
                active = true;
                // Both conditions are needed without a confirm: if the animation ends at 3000 ms,
                // the screen still waits until elapsed reaches 5000.
                if (overlayActive || (background.isFinished() && elapsed >= 5000)) {
                    overlayActive = false;
                    return -2;
                }
                background.update(delta);
                elapsed += delta;
                break;

            case 25:
            case 28:
            {
                // Result 2 maps to -2 and 5 to -3; other results keep the screen.
                int result = topMenuState.updateFrame(delta);
                if (result == 2) {
                    return -2;
                }
                if (result == 5) {
                    return -3;
                }
            }
            break;

            case 26:
            case 27:
            {
                // Any nonzero CityScreen result is passed to the framework unchanged.
                int result = topMenuState.updateFrame(delta);
                if (result != 0) {
                    return result;
                }
            }
            break;
        }

        // check to end popup
        if (popupTimer > 0) {
            popupTimer -= delta;
            if (popupTimer <= 0) {
                if (popup != null) {
                    popup.release();
                    popup = null;
                }

            }
        }


        return -1;
    }

    public final void paintNode(int event, Graphics graphics) {
        Renderer canvas = Screen.getCanvas();
        // The canvas is tied to this frame's Graphics before any event-specific drawing.
        canvas.paint(graphics);

        switch (event) {
            case 8:
                // Clears to white and draws the splash centred on the screen.
                canvas.setColorRgb(0xFFFFFF);
                canvas.setBounds(0, 0, Screen.getWidth(), Screen.getHeight());
                splash.draw(Screen.getWidth() >> 1, Screen.getHeight() >> 1);
                return;

            case 9:
            case 10:
            case 11:
            case 16:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                // These screens get only a black fill here.
                canvas.setColorRgb(0);
                canvas.setBounds(0, 0, Screen.getWidth(), Screen.getHeight());
                break;

            case 12:
            case 13:
            case 14:
            case 17:
            case 18:
                // The background is drawn first so the preference screen paints over it.
                paintBackground(graphics, event);
                prefs.paint(graphics);
                return;

            case 15:
                topMenuState.paint(canvas);
                return;

            case 24:
            {
                int eventId = event;
                Graphics target = graphics;
                // Fills white first; paintBackground then draws over it, with a gradient once
                // active is set, before the background animation is centred on top.
                target.setColor(0xFFFFFF);
                target.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
                paintBackground(target, eventId);
                if (background != null) {
                    background.draw(Screen.getWidth() >> 1, Screen.getHeight() >> 1);
                }

            }
            return;

            case 25:
            case 26:
            case 27:
            case 28:
                topMenuState.paint(canvas);
                return;
        }
    }

    /**
     * Runs form-specific setup first, then always records the form and reselects music, so
     * updateMode sees the new form.
     */
    public final void onEnter(int event, int formId, OptionMenu form) {
        switch (formId) {
            case 0: {
                inputEnabled = false;
                if (pendingSoftKey != -1) {
                    form.selectItem(pendingSoftKey);
                    pendingSoftKey = -1;
                }
            }
            break;

            case 1:
            case 5:
                inputEnabled = false;
                break;

            case 15: {
                // A pending reload is done before the interrupt handling and before game start is
                // announced.
                if (CityScreen.isReloading()) {
                    CityScreen.reload();
                }

                topMenuState.handleInterrupt();

                inputEnabled = true;

                Screen.notifyGameStarted();
                break;
            }

            case 23: {
                GameMidlet.getInstance().destroyed = true;
                break;
            }

            case 25: {
                // The notice dialog is told whether touch input is in use.
                topMenuState.showNoticeDialog(touchMode);
                break;
            }

            case 26:
                topMenuState.showRestartDialog();
                break;
            case 27:
                topMenuState.showLeaveDialog();
                break;
            case 28:
                topMenuState.showOptionsDialog();
                break;

        }
        screenState = formId;
        firedOptions = form;
        updateMode();
    }

    public final void onKey(int event, int param, int pressed) {
        // confirmed is true for a key press (pressed 0) with key char 53, or for pressed 3 on a
        // soft key whose kind is 0; events 8 and 24 use it to skip their animations.
        int keyId = Screen.getKeyChar(param);
        boolean confirmed = pressed == 0 && keyId == 53
                || pressed == 3 && Screen.getSoftKeyKind(param) == 0;

        switch (event) {
            case 0:
                if (pressed == 0) {
                    // The key sequence is tracked only while resource 0x10 is loaded.
                    if (Screen.getResource(0x10) != null) {
                        if (keyBuffer == null) {
                            keyBuffer = new int[keySequence.length];
                        }

                        // ring buffer of the last pressed keys
                        keyBuffer[keyBufferIdx % keySequence.length] = keyId;

                        // Compares from the oldest slot (index + 1) onward. After the tenth key,
                        // index 9 writes slot 9 and slots 0 to 9 are checked; the eleventh key
                        // writes slot 0 and slots 1 to 9 then 0 are checked. Unfilled slots hold
                        // 0, and no key code in the sequence is 0, so fewer than ten presses never
                        // match.
                        boolean matched = true;
                        for (int i = 0; i < keySequence.length && matched; i++) {
                            int val = keyBuffer[(keyBufferIdx + i + 1) % keySequence.length];
                            if (val != keySequence[i]) {
                                matched = false;
                            }
                        }

                        // The popup is three quarters of the screen in each direction, less the
                        // soft-key height, and centred. On a 240x320 screen with 20-pixel soft
                        // keys: 180x220 at (30, 50), shown for 2000 ms.
                        if (matched) {
                            cheatEntered = true;

                            GameFlow scr = this;
                            int mw = Screen.getWidth() - (Screen.getWidth() >> 2);
                            int mh = Screen.getHeight() - (Screen.getHeight() >> 2) - Screen.getSoftKeyHeight();
                            int mx = (Screen.getWidth() - mw) >> 1;
                            int my = (Screen.getHeight() - mh) >> 1;
                            scr.popupTimer = 2000;
                            scr.popup = new OptionMenu();
                            scr.popup.initItems(1, 1, 3);
                            scr.popup.setItem(0, 1, Screen.getText(21), (Image[]) null, -1);
                            scr.popup.setSoftkeyCode(1, 0);
                            scr.popup.setStyle(4);
                            scr.popup.setBounds(mx, my, mw, mh);
                        }

                        // Incremented after the check, because the check treats index + 1 as the
                        // oldest entry.
                        keyBufferIdx++;
                    }
                }
                break;

            case 3:
            case 12:
            case 13:
            case 14:
            case 17:
            case 18:
                // These screens forward raw keys to the preferences handler without the confirm
                // test.
                prefs.handleKey(param, pressed);
                return;

            case 8:
                if (confirmed) {
                    overlayActive = true;
                    return;
                }
                break;

            case 9:
            case 10:
            case 11:
            case 16:
            case 19:
            case 20:
            case 21:
            case 22:
            case 25:
            case 26:
            case 27:
            case 28:
            case 15:
                // CityScreen gets the raw code, the press kind and the decoded key char.
                topMenuState.handleInput(param, pressed, keyId);
                return;

            case 24:
                if (confirmed) {
                    overlayActive = true;
                    return;
                }
                break;


        }
    }

    public final boolean isBlocked(int itemId) {
        // Only items 30, 33 and 34 depend on settings; 31 is always blocked, and every other id,
        // listed or not, is not blocked.
        switch (itemId) {
            case 29:
                return false;

            case 30:
                return hasHelp;

            case 31:
                return true;

            case 32:
                return false;

            case 33:
                return prefs.getOption(3);

            case 34:
                return prefs.getOption(5);

            case 35:
                return false;

            case 36:
                return false;
        }
        return false;
    }

    public final void paintMenu(int event, Graphics graphics, OptionMenu form) {
        // Styles 4 and 5 get a plain white canvas; other forms get the shared background for the
        // event.
        if (isFullscreen(form)) {
            Renderer canvas = Screen.getCanvas();
            canvas.setColorRgb(0xFFFFFF);
            canvas.setBounds(0, 0, Screen.getWidth(), Screen.getHeight());
        } else {
            paintBackground(graphics, event);
        }
        form.paint(graphics);

        // in case that a popup is active
        if (event == 0 && popup != null) {
            popup.paint(graphics);
        }
    }

    public final void runCommand(int commandId) {
        switch (commandId) {
            case 0:
                Screen.stopMusic();
                return;

            case 2: {
                active = true;
                return;
            }

            case 3:
                // Marks the city started the first time only; later calls do nothing.
                if (!CityScreen.isStarted()) {
                    CityScreen.markStarted();
                    return;
                }
                break;

            case 5:
                // Saves only after the tutorial, then releases every HudLayout resource that
                // updateAndPoll releases one at a time, plus the boxes, before resuming.
                if (Tutorial.isFinished()) {
                    saveGame();
                }

                HudLayout.resetEffects();
                HudLayout.unloadStage();
                HudLayout.releaseStage();
                HudLayout.unloadResources();
                HudLayout.clearBoxes();
                CityScreen.resumeGame();
                break;

            case 6:
                CityScreen.dismissDialog();
                topMenuState.returnToGame();
                return;

            case 7:
            case 17: {
                // Command 17 reads the toggle in row 0 and command 7 the one in row 1, the same
                // rows addEntry fills for tabs 1 and 5; a nonzero value index turns sound on at
                // level 3.
                int modeIndex = commandId == 17 ? 0 : 1;
                int mode;
                GameFlow.setSoundMode((mode = firedOptions.getValueIndex(modeIndex)) != 0);
                Screen.playMusic(65540, 1);
            }
            return;

            case 8:
            case 9:
            case 10:
            case 18:
            case 19:
            case 20:
            case 22: {
                // Wipes the stored game, lets the next runTask(2) clear the pending state, and
                // marks the transition so command 13 skips returnToGame.
                prepareData(false);
                midActionDialog = false;
                pauseTransition = true;
                return;
            }

            case 11:
            case 14:
                Screen.stopMusic();
                return;

            case 12:
                Screen.stopMusic();
                return;

            case 13:
                CityScreen.dismissDialog();
                CityScreen.setMenuState();
                CityScreen.refreshSlots();

                // After a save wipe, the return to the game is skipped once and the flag is
                // cleared.
                if (!pauseTransition) {
                    topMenuState.returnToGame();
                }
                pauseTransition = false;
                return;

            case 21:
            case 24:
            case 26:
                GameFlow.setSoundMode(true);
                return;

            case 25:
                GameFlow.setSoundMode(false);
                return;
        }

    }

    public final String getLabel(int commandId, int state, int slot) {
        // Command 0 in slot 0 shows the preference action label instead of a text entry.
        if (commandId == 0 && slot == 0) {
            return prefs.getActionLabel();
        }

        String label;
        // An empty text entry becomes null so no label is drawn; a null entry is returned as it
        // is.
        if ((label = Screen.getText(state)) != null && label.length() == 0) {
            return null;
        }

        return label;
    }

    public final void addEntry(int tabId, OptionMenu tab, int mode) {
        // Mode 1 sets fonts for tabs 2 and 3; mode 2 fills the sound toggle from the current sound
        // setting.
        if (mode == 1) {
            switch (tabId) {
                case 2:
                case 3:
                    tab.setItemFonts(null, labelFont, labelFont);
                    break;
            }
        } else if (mode == 2) {
            int inSet;

            int TAB = Screen.getSoundSetting();

            // Any nonzero sound setting shows as index 1, so levels 0 and 3 give 0 and 1.
            inSet = (TAB == 0) ? 0 : 1;

            switch (tabId) {
                case 1:
                    tab.setValueIndex(0, inSet);
                    break;

                case 5:
                    tab.setValueIndex(1, inSet);
                    break;
            }

        }
    }

    public final boolean isEditable(int row) {
        // Only row 4 is read-only.
        switch (row) {
            case 4:
                return false;
        }

        return true;
    }

    public final boolean isSelectable(int id, int formId) {
        // Selectable when either argument is 1: (3, 1) and (1, 7) give true, (3, 2) gives false.
        if (formId != 1 && id != 1) {
            return false;
        }


        return true;
    }

    public final int runTask(int label) {
        switch (label) {
            case 0: {
                CityScreen.markStarted();

                // Returns 0 once the info font is built and 1 while it is still missing.
                return infoTextReady ? 0 : 1;
            }

            // Pauses music and returns the work left: CityScreen's pending count when no buff is
            // pending, plus load progress when the city is not loaded; 0 when neither applies.
            case 2: {
                contextualPause = true;
                Screen.stopMusic();
                currentMode = -1;
                int count = 0;
                if (!midActionDialog) {
                    CityScreen.clearPendingState();
                }
                if (!BuffManager.isPending()) {
                    BuffManager.deactivate(false);
                    count = 0 + CityScreen.pollCount(false);
                }
                if (!CityScreen.isLoaded()) {
                    topMenuState.initLoad();
                    count += CityScreen.getLoadProgress();
                }
                return count;
            }

            case 3: {
                return 3;
            }

            case 4: {
                // 3 plus CityScreen's pending count, polled with true here where task 2 uses
                // false.
                return 3 + CityScreen.pollCount(true);
            }
        }
        return 0;
    }

    public static void setMidActionDialog(boolean midActionDialog) {
        GameFlow.midActionDialog = midActionDialog;
    }

    public final void loadNodeStep(int layerId, int flags) {
        switch (layerId) {
            case 0:
                // Only flag 0 builds the font, and only once until releaseNodeType(0) clears
                // infoTextReady.
                if (flags == 0 && !infoTextReady) {
                    infoText = DCmDollars.getTextFont();

                    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    infoText = new FontRenderer(font, 0xFF0000, 0);

                    infoTextReady = true;
                }
                return;

            case 2:
                // Consumes the load request. A decoded record ends the step; a missing record or
                // EOFException falls through to prepareData(true), which only clears progress in
                // memory.
                if (dataPruneDone) {
                    dataPruneDone = false;
                    DataStream stream;
                    if ((stream = Screen.loadRecord("gamedata")) != null) {
                        try {
                            topMenuState.decodeRecord(stream);
                            break;
                        } catch (EOFException e) {
                        }
                    }
                    prepareData(true);
                    return;
                }

                // Without a save to load, an idle BuffManager starts the animation at once;
                // otherwise loading goes on one step per call while the city is not loaded.
                if (!BuffManager.isPending() && !BuffManager.isActive()) {
                    topMenuState.startAnimation(false);
                    return;
                }

                if (!CityScreen.isLoaded()) {
                    topMenuState.runLoadStep(false);
                }
                break;

            case 3:
                // Preferences are reset only when option 2 was set at construction.
                if (flags == 0 && hasHelp) {
                    prefs.reset();
                }
                break;

            case 4:
                // Flags pick the resource to load: 0 the splash, 1 the background, 2 the four
                // music tracks, and any other value starts the animation unless BuffManager is
                // active.
                if (flags == 0) {
                    splash = new Image2(65542);
                    splash.setLoop(1);
                } else if (flags == 1) {
                    background = new Image2(65543);
                    background.setAnimation(0, 1, true);
                } else if (flags == 2) {
                    Screen.loadMusic(65537);
                    Screen.loadMusic(65538);
                    Screen.loadMusic(65539);
                    Screen.loadMusic(65540);
                } else if (!BuffManager.isActive()) {
                    topMenuState.startAnimation(true);
                }
                break;

            default:
                break;
        }


    }

    public final void releaseNodeType(int layerId) {
        switch (layerId) {
            case 0:
                infoText = null;
                infoTextReady = false;
                break;

            case 4:
                // The splash is released without a null check, but the background is checked
                // because it may not have been loaded.
                splash.release();
                splash = null;

                if (background != null) {
                    background.release();
                    background = null;
                }

                break;
        }
    }

    public final int getLayerHeight(int formId) {
        switch (formId) {
            // in these screens the menu container height is an absolute value (in pixels)
            case 9:
            case 10:
            case 11:
            case 14:
            case 22:
                return 100;

        }

        // Every other form gets 0.
        return 0;
    }

    public final int getLayerDepth(int layerId) {
        switch (layerId) {
            // Only layer 15 differs; every other layer, including 8, gets 75.
            case 8:
                return 75;

            case 15:
                return 35;

            default:
                return 75;
        }
    }

    public final void setLayerVisible(int screenId, boolean visible) {
        // Showing screen 11 stops the music; showing any other screen does nothing, and hiding any
        // screen resets GameMidlet timing.
        if (visible) {
            switch (screenId) {
                case 11:
                    Screen.stopMusic();
                    break;
            }


            return;
        } else {
            GameMidlet.getInstance().resetTiming();
        }


    }

    public final void loadExtraStep(int screenId, int formId) {
        switch (screenId) {
            case 9:
            case 10:
            case 11:
            case 14:
                // Only form 1 on screens 9, 10, 11 and 14 resets the preferences.
                if (formId == 1) {
                    prefs.getOption(4);
                    prefs.reset();
                }

                break;
        }
    }

    // ── Sound & mode management ─────────────────────────────────

    public static void setSoundMode(boolean on) {
        // Sound is either level 3 or silent; no level in between is used.
        int mode = on ? 3 : 0;
        Screen.setSoundLevel(mode);
    }

    private static void updateMode() {
        // Screens 0, 25 and 28 use 65538, screen 24 uses 65537, screen 15 depends on the city
        // state, and any other screen stops the music.
        int mode = -1;
        switch (screenState) {
            case 0:
            case 25:
            case 28:
                mode = 65538;
                break;

            case 15:
                // In-game music stops while CityScreen's current or next state is -1 or 51 to 54;
                // otherwise 65539 plays in state 27 after the tutorial, and 65538 in all other
                // cases.
                boolean allow = true;

                switch (CityScreen.getState()) {
                    case -1:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                        allow = false;
                        mode = -1;
                }

                switch (CityScreen.getNextState()) {
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                        allow = false;
                        mode = -1;
                }

                if (allow) {
                    if (Tutorial.isFinished() && CityScreen.getState() == 27) {
                        mode = 65539;
                    } else {
                        mode = 65538;
                    }
                }


                break;

            case 24:
                mode = 65537;
                break;


        }

        if (mode == -1) {
            Screen.stopMusic();
            currentMode = -1;
        } else {
            // Playback restarts when the pick changes or when the same track is no longer playing,
            // for example after the track ended with currentMode still 65538.
            if (mode != currentMode || (!Screen.isMusicPlaying() && mode != -1)) {
                // Screen 24 and track 65539 pass 1 as the second argument; all other tracks pass
                // -1.
                if (screenState == 24 || mode == 65539) {
                    Screen.playMusic(mode, 1);
                } else {
                    Screen.playMusic(mode, -1);
                }
            }
        }


        // Stored even when unchanged, so the next call compares against this pick.
        currentMode = mode;
    }

    // ── Save / Load ─────────────────────────────────────────────

    private void saveGame() {
        // no saving in touch mode
        if (Screen.getPreferences().getInputMode() == 4) {
            return;
        }

        // no saving after cheat triggered
        if (cheatEntered) {
            return;
        }

        try {
            // signRecord fills the new writer, which is stored under "gamedata" with argument 0;
            // prepareData uses argument 1 with a null stream.
            DataStream stream = DataStream.createWriter();
            Screen.saveRecord("gamedata", topMenuState.signRecord(stream), 0);
        } catch (Exception e) {
            return;
        } catch (OutOfMemoryError e) {
            return;
        } finally {
            System.gc();
        }
    }

    /**
     * With true, only in-memory progress is cleared and the stored record is left alone; with
     * false, pending state is cleared and a null record is written with argument 1.
     */
    private void prepareData(boolean keepSave) {
        if (keepSave) {
            CityScreen.clearProgress();
            return;
        }
        CityScreen.clearPendingState();
        Screen.saveRecord("gamedata", (DataStream) null, 1);
    }

    public final void skipNextUpdate() {
        // Read and cleared by the next updateAndPoll, which then returns 0.
        skipCounter = true;
    }

    // ── Helpers ─────────────────────────────────────────────────

    private static boolean isFullscreen(OptionMenu form) {
        // The cheat popup uses style 4, so it counts as fullscreen for painting and placement.
        return form.getStyle() == 4 || form.getStyle() == 5;
    }

    /**
     * Combinations not listed return true. On form 0, option 7 needs one player and option 9 needs
     * two, so with one player 7 is shown and 9 is hidden.
     */
    private boolean isEnabledFor(int itemId, int optionNr) {
        switch (itemId) {
            case 0:
                if (optionNr == 7) {
                    return PlayerData.count > 0;
                } else if (optionNr == 1) {
                    return false;
                } else if (optionNr == 6) {
                    return true;
                } else if (optionNr == 3) {
                    return false;
                } else if (optionNr == 0) {
                    return prefs.getActionLabel() != null;
                } else if (optionNr == 11) {
                    return false;
                } else if (optionNr == 4) {
                    return false;
                } else if (optionNr == 9) {
                    return PlayerData.count > 1;
                }
                break;

            case 1:
                if (optionNr == 0) {
                    return true;
                } else if (optionNr == 1) {
                    return false;
                } else if (optionNr == 2) {
                    return false;
                } else if (optionNr == 4) {
                    return false;
                } else if (optionNr == 3) {
                    return false;
                }
                break;

            case 5:
                if (optionNr == 1) {
                    return true;
                } else if (optionNr == 2) {
                    return false;
                } else if (optionNr == 3) {
                    return false;
                } else if (optionNr == 4) {
                    return false;
                }
                break;
        }

        return true;
    }

    public final void initMenu(OptionMenu form, int layout, int count, int alignment) {
        form.initItems(layout, count, alignment);
    }

    public final void setMenuHeaderSprite(OptionMenu form, String text, Image2 anim, int align) {
        // When an animation is given, the header text is dropped.
        form.setHeaderSprite(anim == null ? text : null, anim, align);
    }

    public final void setMenuHeader(OptionMenu form, String text, Image img, int align) {
        // When an image is given, the header text is dropped.
        form.setHeader(img == null ? text : null, img, align);
    }

    public final void setMenuSoftkey(OptionMenu form, int code, int slot) {
        form.setSoftkeyCode(code, slot);
    }

    public final void addAnimatedEntry(int formId, OptionMenu form, int entryId, int x, String text, Image2 anim, Image[] images, int selected) {
        // Entries that isEnabledFor rejects are never added; otherwise the sprite variant is used
        // when an animation is given.
        if (isEnabledFor(formId, entryId)) {
            if (anim != null) {
                form.setItemSprite(entryId, x, text, anim, selected);
            } else {
                form.setItem(entryId, x, text, images, selected);
            }
        }
    }

    public final void addComplexEntry(int formId, OptionMenu form, int entryId, String text, Image2 anim, Image[] images, String[] texts, Image2 valueIcon, Image[] valueImages, int columnLayout) {
        if (isEnabledFor(formId, entryId)) {
            // The sprite variant is used when either the entry or the value has an animation;
            // otherwise the image arrays are passed.
            if (anim != null || valueIcon != null) {
                form.setValueItemSprite(entryId, text, anim, texts, valueIcon, columnLayout);
            } else {
                form.setValueItem(entryId, text, images, texts, valueImages, columnLayout);
            }
        }
    }

    public final void addFieldEntry(OptionMenu form, int entryId, int x, String text, String value, Image2 anim, Image[] images, int flags, int selected) {
        // Field entries skip the isEnabledFor filter.
        if (anim != null) {
            form.setEditableItemSprite(entryId, x, text, value, anim, flags, selected);
        } else {
            form.setEditableItem(entryId, x, text, value, images, flags, selected);
        }
    }

    public final void setMenuStyle(OptionMenu form, int state) {
        form.setStyle(state);
    }

    public final void placeMenu(OptionMenu form) {
        // Non-fullscreen forms cover the whole screen, soft-key area included.
        int cx = 0;
        int cy = 0;
        int cw = Screen.getWidth();
        int ch = Screen.getHeight();

        // Fullscreen forms are sized to their preferred size within the area above the soft keys
        // and centred in it. On 240x320 with 20-pixel soft keys and a 200x150 preference: bounds
        // (20, 75, 200, 150).
        if (isFullscreen(form)) {
            cw = Screen.getWidth();
            ch = Screen.getHeight() - Screen.getSoftKeyHeight();
            int ow = cw;
            int oh = ch;
            cw = form.getPreferredWidth(cw);
            ch = form.getPreferredHeight(cw, ch);
            cx = (ow - cw) >> 1;
            cy = (oh - ch) >> 1;
        }
        form.setBounds(cx, cy, cw, ch);
    }

    public final boolean showsSoftKeys(int id) {
        // Only ids 2, 3 and 8 hide the soft keys.
        switch (id) {
            case 2:
            case 3:
            case 8:
                return false;
        }

        return true;
    }

    public final void paintProgress(Graphics graphics, int percent) {
        // Progress painting goes to the host class with the same percent.
        DCmDollars.paint(graphics, percent);
    }

    // fills the screen tile by tile with the color at an alpha of t / range
    private static void fillCheckerboard(int color, int t, int range) {
        int w = Screen.getWidth();
        int h = Screen.getHeight();

        Renderer canvas = Screen.getCanvas();

        canvas.setClip(0, 0, w, h);

        // Alpha is t * 255 / range in the top byte; t should stay between 0 and range. For
        // example, t 200 with range 400 gives alpha 127.
        canvas.setColor(((t * 255 / range) << 24) | (color & 0xFFFFFF));
        // Each cell is a quarter of the screen plus the remainder. For a width of 250: quarter 62,
        // remainder 2, cell 64, so columns start at 0, 64, 128 and 192 and cover 256 pixels.
        int cellSize = w >> 2;
        int dx = cellSize + (w % cellSize);
        cellSize = h >> 2;
        int dy = cellSize + (h % cellSize);
        for (int y = 0; y < h; y += dy) {
            for (int x = 0; x < w; x += dx) {
                canvas.setBounds(x, y, dx, dy);
            }
        }

        // Restores the same colour at full opacity for later drawing.
        canvas.setColor(0xFF000000 | (color & 0xFFFFFF));
    }

    // ── Transition paint ────────────────────────────────────────

    public final void paintArea(int flags, int param, int screenId, int progress, Graphics graphics) {
        // Bit 0 reverses the fade by drawing with 400 - progress; progress is expected between 0
        // and 400.
        boolean invert = (flags & 0x1) != 0;
        boolean flash = (flags & 0x2) != 0;

        int color = 0xFFFFFF;
        if (flash) {
            color = 0xFFFFFF;
        }
        // Screen 23 fades through black instead of white.
        if (screenId == 23) {
            color = 0;
        }

        if (invert) {
            fillCheckerboard(color, 400 - progress, 400);
        } else {
            fillCheckerboard(color, progress, 400);
        }
    }

    public final void paintOverlay(int flags, int delta, int direction, int progress, Graphics graphics) {
        // Always fades white; bit 0 reverses the progress as in paintArea.
        boolean invert = (flags & 0x1) != 0;

        if (invert) {
            fillCheckerboard(0xFFFFFF, 400 - progress, 400);
        } else {
            if (delta == -1) {
                fillCheckerboard(0xFFFFFF, progress, 400);
            } else {
                fillCheckerboard(0xFFFFFF, progress, 400);
            }
        }
    }

    // ── Static paint helpers ────────────────────────────────────

    public static void paintBackground(Graphics graphics, int event) {
        int sw = Screen.getWidth();
        int sh = Screen.getHeight();

        // The blue gradient is used once active is set, except on event 13, and on event 11 only
        // when the host enables gradients; every other case gets plain white.
        if (event != 13
                && active
                && (event != 11 || (event == 11 && DCmDollars.isGradientEnabled()))) {
            OptionMenu.fillGradient(graphics, 0, 0, sw, sh, 0xA2C4E5, 0x7692AB, 1);
            return;
        }

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, sw, sh);
    }
}
