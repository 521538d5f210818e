/*
 * Runs the in-game city screen as a numbered state machine. The host first calls initLoad and then
 * runLoadStep repeatedly, so the world is built in small steps. After that, each frame calls
 * handleInput to record commands, updateFrame to apply transitions and advance time, and paint to
 * draw the current state. Most state lives in static fields, with nextState holding a requested
 * transition that updateFrame applies at the start of its next call, before any ticking. States 51
 * to 54 poll loaders and then hand over to 29, 30, 28 and 27. Saves carry a timestamp, so time
 * spent away reaches the world as one large tick.
 */
package unnamed;

import java.io.EOFException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields hold the screen state and dialog, so every instance shares them; the instance
 * keeps pending input, frame timing and offline time.
 */
public final class CityScreen implements PlacementListener {
	/**
	 * Last command delivered with input type 3, or -1 for none; updateFrame reads it and resets it
	 * to -1, so each command acts on at most one frame.
	 */
	private int pendingCommand = -1;

	/**
	 * Set when key code 53 arrives with input type 0, and cleared once updateFrame handles or
	 * discards it; while it or pendingCommand is set, updateFrame skips time-based ticking for
	 * that frame.
	 */
	private static boolean firePressed;

	/**
	 * The single stored modal dialog, or null; createDialog and showOptionsDialog release any
	 * previous one through dismissDialog before replacing it.
	 */
	private static OptionMenu dialog;

	/**
	 * Selects the size rule in layoutDialog and the style in createDialog, so it must be set
	 * before either is called.
	 */
	private static int dialogType;

	/**
	 * Top-left corner of the last dialog laid out, recomputed on each layout so the dialog stays
	 * centred.
	 */
	private static int dialogX;

	private static int dialogY;

	/**
	 * Margins subtracted twice from dialog width and height, once for each side.
	 */
	private static int dialogPadX;

	private static int dialogPadY;

	/**
	 * Cheat requests set by handleInput; updateFrame applies them on the next ticking frame, and
	 * only while GameFlow reports the cheat entry as active.
	 */
	private static boolean timeCheatRequested;

	private static boolean timeCheatOn;

	private static boolean moneyCheatRequested;

	/**
	 * Whether paint draws the cheat confirmation; cheatMessageTime counts milliseconds of steps
	 * since it appeared and hides it at 2000.
	 */
	private static boolean cheatMessageVisible;

	private static int cheatMessageTime;

	private static String moneyCheatText;

	private static String timeCheatOnText;

	private static String timeCheatOffText;

	/**
	 * Chooses the cheat text paint shows: 0 is money, 1 is time on, 2 is time off.
	 */
	private static int cheatMessageIndex;

	/**
	 * Current screen state; -1 before loading and after clearPendingState.
	 */
	private static int state;

	/**
	 * Milliseconds spent in the current state, reset on each transition.
	 */
	private int stateTime;

	/**
	 * Requested next state, or -1 when none.
	 */
	private static int nextState;

	/**
	 * Milliseconds gathered across frames until at least 16 have passed, so very short frames
	 * merge into one tick.
	 */
	private int pendingDelta;

	/**
	 * Wall-clock time of the last measured frame; 0 means none yet, in which case the caller's
	 * delta is used unchanged.
	 */
	private long lastTime;

	/**
	 * Milliseconds ticked since the last autosave or transition.
	 */
	private int gcTimer;

	/**
	 * Unit used by the contract flow; state 53 registers it with its world when moving to state
	 * 28.
	 */
	private static GameUnit selectedUnit;

	private static boolean retry;

	private static boolean softkeysDirty;

	/**
	 * One-shot requests that state 2 reads in the order time, money, charge, upgrade, each moving
	 * to a loading state.
	 */
	private static boolean moneyRequested;

	private static boolean timeRequested;

	private static boolean chargeRequested;

	private static boolean upgradeRequested;

	private static boolean showHelpRequested;

	/**
	 * World created by the loader at step spriteStepEnd; null before that and after
	 * clearPendingState.
	 */
	private static GameWorld world;

	private AnimationManager animationManager;

	private static boolean landscape = false;

	/**
	 * Total steps reported by the counting pass of runLoadStep; 0 until initLoad runs.
	 */
	private static int loadStepCount;

	/**
	 * Boundaries set only during the counting pass but compared during the running pass, which is
	 * why initLoad must come before the first real step.
	 */
	private static int spriteStepEnd;

	private static int worldStepEnd;

	/**
	 * Set during the running pass once every slot step is done; the later fixed steps are numbered
	 * from it.
	 */
	private static int slotStepEnd;

	/**
	 * The step that finishes loading, one after the step that asked GameFlow to load.
	 */
	private static int finalStep;

	/**
	 * Index of the last step run; it starts at -1 so the first real call runs step 0.
	 */
	private static int loadStep = -1;

	/**
	 * Per-phase counters, each advanced once per step and reset by clearPendingState.
	 */
	private static int badgeIndex;

	private static int imageIndex;

	private static int slotIndex;

	/**
	 * Guards the one-time GameFlow.requestLoad call near the end of loading.
	 */
	private static boolean stateInitialized;

	private static boolean loaded;

	/**
	 * True when reload came before loading finished; the partial load was wiped and must run
	 * again.
	 */
	private static boolean reloadPending;

	/**
	 * Milliseconds away as read from a save, or -1; state 2 consumes it once as a whole step.
	 */
	private int offlineTime = -1;

	private GameFlow flow;

	private static boolean redrawRequested;

	private static boolean mapEnlarged = false;

	private static boolean showHelp = true;

	public static boolean globalPause;

	private static boolean helpRequested;

	/**
	 * Highlighted entry of the five-entry menu, kept within 0 to 4.
	 */
	private static int menuIndex;

	/**
	 * While true, left and right keys in state 2 move menuIndex instead of reaching the other
	 * handlers.
	 */
	private static boolean menuActive;

	private static boolean firstStart = true;

	private static boolean started;

	/**
	 * Upper bound in milliseconds for any elapsed time taken from the clock, used for offline time
	 * and for a single frame.
	 */
	private static final long Flag = 1209600000L;

	public static void clearPending() {
		firePressed = false;
	}

	public static boolean hasDialog() {
		return dialog != null;
	}

	public static void setDialogType(int type) {
		dialogType = type;
	}

	public static boolean isCheatToggled() {
		return timeCheatOn;
	}

	public static int getState() {
		return state;
	}

	public static void setMenuState() {
		state = 2;
	}

	public static int getNextState() {
		return nextState;
	}

	public static GameUnit getSelectedUnit() {
		return selectedUnit;
	}

	public static void setSelectedUnit(GameUnit unit) {
		selectedUnit = unit;
	}

	public static void setRetry(boolean value) {
		retry = value;
	}

	public static void requestSoftkeyRefresh() {
		softkeysDirty = true;
	}

	public static void setMoneyRequest(boolean value) {
		moneyRequested = value;
	}

	public static void setTimeRequest(boolean value) {
		timeRequested = value;
	}

	public static void requestCharge(boolean value) {
		chargeRequested = true;
	}

	public static boolean isTimeFlag() {
		return upgradeRequested;
	}

	/**
	 * Shows a message as an untitled type 3 dialog with one softkey; showHelpRequested makes state
	 * 2 wait for command 1 or fire before dismissing it.
	 */
	public static void showMessage(String message) {
		dialogType = 3;
		createDialog(null, message, null, false, false);
		showHelpRequested = true;
		Screen.clearSoftKeys();
		Screen.setSoftKey(1, 1);
	}

	private static void updateLandscape() {
		landscape = Screen.getWidth() > Screen.getHeight();
	}

	public static boolean isLandscape() {
		return landscape;
	}

	public static boolean isReloading() {
		return reloadPending;
	}

	/**
	 * State -1 marks the screen as unloaded until the final load step requests state 2.
	 */
	public CityScreen(GameFlow flow) {
		this.flow = flow;
		IdGenerator.reset();
		state = -1;
		ClipState.setFont(DCmDollars.getTextFont());
		ClipState.setNumberFont(new NumberFont(65697, true));
		this.animationManager = AnimationManager.getInstance();
		dialogPadX = 1;
		dialogPadY = 1;
		moneyCheatText = "Money cheat used";
		timeCheatOnText = "Time cheat activated";
		timeCheatOffText = "Time cheat deactivated";
		updateLandscape();
	}

	/**
	 * Counts the steps only once; a later call with loadStepCount already set does nothing.
	 */
	public final void initLoad() {
		if (loadStepCount == 0) {
			loadStepCount = runLoadStep(true);
		}
	}

	public static boolean isLoaded() {
		return loaded;
	}

	/**
	 * Reports loadStepCount plus 5 while loading and 0 afterwards.
	 */
	public static int getLoadProgress() {
		int progress = 0;
		if (!loaded) {
			progress += loadStepCount;
			progress += 5;
		}
		return progress;
	}

	public static int pollCount(boolean flag) {
		BuffManager.updateStage(flag);
		return BuffManager.getStage();
	}

	/**
	 * Starts a BuffManager stage with this screen as listener unless one is already active.
	 */
	public final void startAnimation(boolean flag) {
		if (!BuffManager.isActive()) {
			BuffManager.runStage(this, flag, false);
		}
	}

	// With countOnly set, returns the total number of load steps; otherwise runs the next step.
	public final int runLoadStep(boolean countOnly) {
		int count = 0;
		// Each real call advances one step, even when that step only waits.
		if (!countOnly) {
			loadStep++;
		}
		int step = loadStep;
		// Every block below follows one pattern: when counting, it adds its step budget to count
		// and falls through; when running, it acts only if step is in its range and then returns,
		// so one call does one step.
		if (countOnly) {
			count++;
		} else if (step == 0) {
			updateLandscape();
			Rules.init();
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == 1) {
			// Saved data is optional; a missing record, or one that ends early, leaves Rules as
			// init set it.
			DataStream data = Screen.loadRecord("gamedata");
			if (data != null) {
				try {
					Rules.load(data);
				} catch (EOFException e) {
				}
			}
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == 2) {
			MissionManager.initialize();
			return 0;
		}

		// Seven steps, 3 to 9, pass badgeIndex 0 to 6; the counting pass records spriteStepEnd as
		// 10.
		if (countOnly) {
			count += 7;
			spriteStepEnd = count;
		} else if ((step >= 3) && (step < 10)) {
			PlotGrid.setupStage(badgeIndex);
			badgeIndex++;
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == spriteStepEnd) {
			world = new GameWorld(this);
			IdGenerator.reset();
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == spriteStepEnd + 1) {
			TileData.loadSpawns();
			TileData.loadUnits();
			return 0;
		}

		// The budget is the size the world reports. When running, each call does two world updates
		// until isDone, so updates go on past the budget if needed and may also end early.
		if (countOnly) {
			count += GameWorld.computeRequiredSize(false);
		} else if (!world.isDone()) {
			for (int i = 0; i < 2; i++) {
				world.update(false, true);
			}
			return 0;
		}

		// Once the world is done, leftover budgeted steps return without work until step reaches
		// worldStepEnd, which keeps later step numbers fixed; with a budget of 20, the sort below
		// runs at step 33.
		if (!countOnly && step < worldStepEnd) {
			return 0;
		}

		if (countOnly) {
			count++;
			worldStepEnd = count;
		} else if (step == worldStepEnd) {
			// Units are depth-sorted once, after the world is complete.
			world.getUnits().sortByDepth();
			return 0;
		}

		if (countOnly) {
			count += 3;
		} else if ((step >= worldStepEnd + 1) && (step <= worldStepEnd + 1 + 3)) {
			// imageIndex 0 loads nothing; 1 to 3 each fetch one HUD image.
			switch (imageIndex) {
			case 1:
				HudLayout.getImage(65660);
				break;
			case 2:
				HudLayout.getImage(65697);
				break;
			case 3:
				HudLayout.getImage(65779);
				break;
			default:
				break;
			}
			imageIndex++;
			return 0;
		}

		if (countOnly) {
			count += Tutorial.tickRate;
		} else if ((step > worldStepEnd + 1 + 3)
				&& (step <= worldStepEnd + 1 + 3 + Tutorial.tickRate)) {
			// Each slot step applies one text slot; after the last one, slotStepEnd becomes the
			// step after. For example, with worldStepEnd 33 and tickRate 4, slot steps are 38 to
			// 41 and slotStepEnd is 42.
			applySlot(slotIndex);
			if (++slotIndex == Tutorial.tickRate)
				slotStepEnd = (worldStepEnd + 1 + 3 + Tutorial.tickRate + 1);
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == slotStepEnd) {
			// Widens the loaded sprite set's bounds to 340 by 300 before later use.
			SpriteSet sprites = FontRenderer.loadImage(65731, false).getSpriteSet();
			sprites.resetBoundsRight(340);
			sprites.resetBoundsBottom(300);
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == slotStepEnd + 1) {
			MenuPanel.initialize(world);
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == slotStepEnd + 2) {
			ShopMenu.init();
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == slotStepEnd + 3) {
			ContractPanel.init();
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == slotStepEnd + 4) {
			HudLayout.advanceLoad();
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == slotStepEnd + 5) {
			SpriteTable.init(world);
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == slotStepEnd + 6) {
			Tutorial.init(world);
			Tutorial.selectStartUnit();
			// Resets menu state without rolling back any tutorial stage.
			applyMenuState(false);
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == slotStepEnd + 7) {
			HudLayout.loadSizes();
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == slotStepEnd + 8) {
			HudLayout.resetSliceSlots();
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == slotStepEnd + 9) {
			ActionHandler.init();
			return 0;
		}

		// These phases end when the component reports itself loaded; each running call does one
		// unit of work, and the counted amounts only feed loadStepCount.
		if (countOnly) {
			count += 8;
		} else if (!ToolBox.isLoaded()) {
			ToolBox.init(world);
			return 0;
		}

		if (countOnly) {
			count += 3;
		} else if (!TileMenu.isLoaded()) {
			TileMenu.loadFonts();
			return 0;
		}

		if (countOnly) {
			count += 3;
		} else if (!HudLayout.isMenuReady()) {
			HudLayout.layoutElements(false);
			return 0;
		}

		if (countOnly) {
			count += 2;
		} else if (!stateInitialized) {
			GameFlow.requestLoad();
			finalStep = (step + 1);
			stateInitialized = true;
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == finalStep) {
			MenuPanel.computeTotalItems();
			PlotGrid.activatePieces(world);
		}

		if (countOnly) {
			count++;
			return count;
		}

		// Final setup runs once: it attaches the player sprite, places the player on the saved
		// tile (tile times 16, so tile 5 gives 80.0), gives a running tutorial its first idle
		// unit, and requests state 2.
		NumberFont.initUnitStrings();
		ActionHandler.init();
		world.attachSprite(Rules.getPlayer());
		MenuPanel.computeTotalItems();
		HudLayout.loadTitle();
		HudLayout.refreshStats();
		Rules.getPlayer().setPosition((float) (Rules.getTileX() << 4),
				(float) (Rules.getTileY() << 4));
		if (Tutorial.getState() > 4)
			showHelp = true;
		if (!Tutorial.isFinished()) {
			Tutorial.setPlayer(world.getUnits().findFirstIdle());
		}
		TileData.releaseMap();
		world.selectAtCursor();
		ActionHandler.setWorld(world);
		MapCursor.init(world.getCamera());
		MapCursor.updateEdgeFlag();
		Screen.clearCache();
		nextState = 2;

		if (Tutorial.isFinished()) {
			HudLayout.setDialogOpen(MissionManager.hasPendingUnlock());
		}
		redrawRequested = true;
		this.gcTimer = 0;
		// loaded enables autosave in updateFrame and makes reload lay the screen out again instead
		// of restarting the load.
		loaded = true;
		return 0;
	}

	/**
	 * Applies slot 0 always, and the tutorial slots while the tutorial runs; with tickRate 4 that
	 * is slots 0 to 4.
	 */
	public static void refreshSlots() {
		int slot = 0;
		while (slot < (Tutorial.isFinished() ? 1 : 1 + Tutorial.tickRate)) {
			applySlot(slot);
			slot++;
		}
	}

	/**
	 * Slot 0 is text 224; any slot n above 0 shows tutorial text n-1, and only while the tutorial
	 * runs.
	 */
	private static void applySlot(int slot) {
		if (slot == 0) {
			TextAccess.getText(224);
			return;
		}

		if (!Tutorial.isFinished())
			Tutorial.showText(slot - 1);
	}

	public static void resumeGame() {
		TextAccess.loadText(224, true);

		if (!Tutorial.isFinished())
			Tutorial.loadAllTexts();
	}

	public static void requestRedraw() {
		redrawRequested = true;
	}

	public static void setNextState(int value) {
		nextState = value;
	}

	/**
	 * Appends to Rules' output only when a world exists. The player is taken out of the unit list
	 * while the world saves and put back afterwards. The timestamp goes out as high then low
	 * 32-bit halves, in the order decodeRecord reads it.
	 */
	public final DataStream signRecord(DataStream record) {
		DataStream result = Rules.save(record);
		if (world != null) {
			world.getUnits().removeObject(Rules.getPlayer());
			long now = System.currentTimeMillis();
			result.writeInt((int) (now >> 32));
			result.writeInt((int) now);
			result = MissionManager.save(result);
			result = Tutorial.saveTo(result);
			result = world.saveState(result);
			world.attachSprite(Rules.getPlayer());
		}
		return result;
	}

	/**
	 * Reads in the same order signRecord writes. Each half is masked to unsigned before joining,
	 * so a negative low half cannot fill the high bits with ones. Elapsed time is clamped into
	 * 0..Flag; a save stamped in the future gives 0.
	 */
	public final DataStream decodeRecord(DataStream record) throws EOFException {
		DataStream result = Rules.load(record);
		if (world != null) {
			world.getUnits().removeObject(Rules.getPlayer());
			if (result != null) {
				long saved = (result.readInt() & 0xFFFFFFFFL) << 32
						| result.readInt() & 0xFFFFFFFFL;
				long elapsed = System.currentTimeMillis() - saved;
				if (elapsed < 0L)
					this.offlineTime = 0;
				else if (elapsed > Flag)
					this.offlineTime = 1209600000;
				else
					this.offlineTime = (int) elapsed;
				result = MissionManager.load(result);
				result = Tutorial.loadFrom(result);
			}

			// The world loads even when Rules.load returned null; timestamp, missions and tutorial
			// are then skipped.
			result = world.loadState(result);
			world.attachSprite(Rules.getPlayer());
		}
		return result;
	}

	/**
	 * Most keys only choose nextState; every key except -110 then goes on to ToolBox. The first
	 * group of keys changes nothing here.
	 */
	public final void handleKey(int key) {
		switch (key) {
		case -112:
		case -103:
		case 12:
		case 14:
		case 16:
		case 19:
			break;
		// Moves the player to the first unit in mode 5, offset by half its tile extent: tileX 3
		// adds (3<<4)/2 = 24. The loop has no bound, so a mode 5 unit must exist.
		case -110: {
			GameObjectController units = world.getUnits();
			GameUnit target = null;
			int index = 0;
			while (target == null) {
				GameUnit unit = units.getObject(index);
				if (unit.getMode() == 5) {
					target = unit;
				}
				index++;
			}
			Rules.getPlayer().setPosition(target.getPosX() + (target.getTileX() << 4) / 2,
					target.getPosY() + (target.getTileY() << 4) / 2);
			return;
		}
		case 8:
			nextState = 16;
			break;
		case 10:
			nextState = 51;
			// The key reaches ToolBox as 0.
			key = 0;
			break;
		case 13:
		case 15:
		case 17:
			nextState = 2;
			break;
		case 18:
			// countInventory sets nextState 26 itself.
			countInventory();
			break;
		case 34:
			MapCursor.enabled = false;
			mapEnlarged = true;
			HudLayout.setOverlayOpen(true);
			break;
		case 35:
			MapCursor.enabled = true;
			mapEnlarged = false;
			if (Tutorial.isFinished() && !mapEnlarged && MissionManager.hasPendingUnlock()) {
				HudLayout.setDialogOpen(false);
			}
			break;
		default:
			nextState = 2;
			break;
		}

		ToolBox.handleKey(key);
	}

	/**
	 * Totals unit prices and hands the sum to MissionManager, then moves to state 26 with the
	 * cursor off. Modes 1, 2 and 4 count only with channel time -1, mode 3 always counts, and
	 * other modes are ignored; two idle mode 1 units at 100 and one mode 3 unit at 50 give 250.
	 */
	private void countInventory() {
		HudLayout.setPanelVisible(false);
		HudLayout.setOverlayOpen(false);

		GameObjectController units = world.getUnits();
		int ownedValue = 0;
		int storedValue = 0;
		for (int index = units.getCount() - 1; index >= 0; index--) {
			GameUnit unit = units.getObject(index);
			switch (unit.getMode()) {
			case 1:
			case 2:
			case 4:
				if (unit.getChannelTime() == -1) {
					ownedValue += unit.getPrice();
				}
				unit.getTeam();
				break;
			case 3:
				storedValue += unit.getPrice();
				break;
			default:
				break;
			}
		}

		MissionManager.checkUnlocks(ownedValue + storedValue);
		MissionManager.rebuildQueue();
		MissionManager.update(0);

		nextState = 26;
		MapCursor.enabled = false;
	}

	/**
	 * Each call does exactly one of three things: applies a pending transition, ticks time when no
	 * input is pending, or handles the pending input. It returns 0 except for codes passed to the
	 * caller: 1 from state 3, 2 from 16, 5 from 41 and 42, and 15, 16, 22 or 23 from the confirm
	 * states.
	 */
	public final int updateFrame(int delta) {
		GameFlow.setMidActionDialog(true);
		GameFlow.setInputEnabled(Tutorial.isFinished());
		if (nextState != -1) {
			// Tutorial stages A and B end on entering state 29 and stage C on entering 28, checked
			// before the state changes.
			if (!Tutorial.isFinished()) {
				if (Tutorial.isCompletedA() && nextState == 29) {
					Tutorial.finishStageA();
				} else if (Tutorial.isCompletedB() && nextState == 29) {
					Tutorial.finishStageB();
				} else if (Tutorial.isCompletedC() && nextState == 28) {
					Tutorial.finishStageC();
				}
			}

			// Any transition out of state 27 unloads its HUD resources.
			if (state == 27) {
				HudLayout.unloadResources();
			}

			int previous = state;
			int next = nextState;
			this.stateTime = 0;
			this.gcTimer = 0;
			switch (nextState) {
			case 2:
				HudLayout.setDialogOpen(MissionManager.hasPendingUnlock());
				break;
			case 26:
				MissionManager.setMode(0);
				MissionManager.tickPanel();
				break;
			default:
				break;
			}

			state = nextState;
			nextState = -1;
			// Loading states start with no softkeys; state 51 also loads item sprites, which it
			// releases once the shop is ready.
			if (state == 53 || state == 52 || state == 51 || state == 54) {
				Screen.clearSoftKeys();

				if (state == 51) {
					TileData.loadItemSprites();
				}
			}

			// Input from before the transition is dropped.
			if (world != null) {
				resetPending();
			}
			GameFlow.requestRefresh();
			refreshSoftkeys();
			// Exit cleanup depends on the pair. Leaving 28, 29 or 30 frees their resources unless
			// the move is to 53, 51 or 52, the loading state that leads back to them. Leaving 26
			// clears boxes, and going from 42 to 15 closes the options dialog and advances a
			// running tutorial.
			if (previous == 28 && next != 53) {
				HudLayout.releaseStage();
				HudLayout.clearBoxes();
			} else if (previous == 29 && next != 51) {
				HudLayout.resetEffects();
				HudLayout.clearBoxes();
			} else if (previous == 26 && next != 26) {
				HudLayout.clearBoxes();
			} else if (previous == 30 && next != 52) {
				HudLayout.unloadStage();
			} else if (previous == 42 && next == 15) {
				dismissDialog();
				if (!Tutorial.isFinished()) {
					Tutorial.advanceState(false);
				}
			}
			return 0;
		}
		// State 15 defers the softkey refresh until another state is active.
		if (softkeysDirty && state != 15) {
			refreshSoftkeys();
			softkeysDirty = false;
		}
		// Time only advances when no input is pending; frames with input go to the handling
		// further down.
		if (this.pendingCommand == -1 && !firePressed) {
			if (redrawRequested) {
				redrawRequested = false;
				PlotGrid.removePendingPlot();
				PlotGrid.rebuildPieces(world.getSprite(37));
			}
			long now = System.currentTimeMillis();
			// Once a previous frame exists, measured time replaces the caller's delta: above Flag
			// it is capped, and a clock that went backwards gives CLOCK_BACK_DELTA.
			if (this.lastTime != 0L) {
				long elapsed = now - this.lastTime;
				if (elapsed > Flag) {
					delta = 1209600000;
				} else if (elapsed < 0L) {
					delta = DCmDollars.CLOCK_BACK_DELTA;
				} else {
					delta = (int) elapsed;
				}
			}
			this.lastTime = now;
			// For example, 10 ms frames give nothing on the first call and one 20 ms step on the
			// second.
			this.pendingDelta += delta;
			if (this.pendingDelta < 16) {
				return 0;
			}
			int step = this.pendingDelta;
			this.pendingDelta = 0;
			this.gcTimer += step;
			// Autosave and garbage collection happen once more than 60000 ms of steps pile up, but
			// only after loading, after the tutorial and outside states 41 to 44.
			if (state != 41 && state != 42 && state != 43 && state != 44
					&& loaded && Tutorial.isFinished() && this.gcTimer > 60000) {
				GameFlow.requestSave();
				this.gcTimer = 0;
				System.gc();
			}
			this.stateTime += step;
			if (dialog != null)
				dialog.update(step);

			// The time cheat flips timeCheatOn, and the money cheat adds 100 XP and 5000 money;
			// either shows its message until 2000 ms of steps pass.
			if (GameFlow.isCheatEntered()) {
				if (timeCheatRequested) {
					timeCheatOn = !timeCheatOn;
					if (timeCheatOn)
						cheatMessageIndex = 1;
					else {
						cheatMessageIndex = 2;
					}
					cheatMessageVisible = true;
					cheatMessageTime = 0;
					timeCheatRequested = false;
				}
				if (moneyCheatRequested) {
					Rules.addXp(100);
					Rules.addMoney(5000);
					cheatMessageIndex = 0;
					cheatMessageVisible = true;
					cheatMessageTime = 0;
					moneyCheatRequested = false;
				}
				if (cheatMessageVisible && (cheatMessageTime += step) >= 2000)
					cheatMessageVisible = false;
			}
			// States 25 to 30 tick the world here; state 2 ticks it in its own branch below, with
			// offline time substituted.
			switch (state) {
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
				world.tick(step);
				break;
			default:
				break;
			}

			switch (state) {
			case 2: {
				// At most one request is served per frame, in this order, and each only schedules
				// a loading state.
				if (timeRequested) {
					timeRequested = false;
					nextState = 52;
					return 0;
				}
				if (moneyRequested) {
					moneyRequested = false;
					nextState = 51;
					return 0;
				}
				if (chargeRequested) {
					chargeRequested = false;
					nextState = 53;
					return 0;
				}
				if (upgradeRequested) {
					upgradeRequested = false;
					nextState = 54;
					return 0;
				}

				if (helpRequested) {
					helpRequested = false;
					showMessage(HudLayout.getString(208));
					return 0;
				}
				if (MapCursor.enabled)
					MapCursor.onTick(step);

				// Time spent away replaces the frame's step once, so the world catches up in a
				// single tick.
				if (this.offlineTime > -1) {
					step = this.offlineTime;
					this.offlineTime = -1;
				}
				world.tick(step);

				BuffManager.tickItems(step);

				int result;
				// ToolBox results: 9 sets showHelp, 4 opens panel and overlay, and 1, 2, 3 and 5
				// close the menu. 19 is rerouted through handleKey, while 7 and 8 turn music and
				// sound off and reset the tool. The tutorial sees every nonzero result.
				if ((result = ToolBox.update(step)) != 0) {
					if (result == 9) {
						showHelp = true;
					} else if (result == 4) {
						HudLayout.setPanelVisible(true);
						HudLayout.setOverlayOpen(true);
					} else if ((result == 1) || (result == 3) || (result == 5)) {
						clearMenu();
					} else if (result == 2) {
						clearMenu();
					} else if (result == 19) {
						handleKey(19);
					}
					Tutorial.onKeyPress(result);
					if ((result == 3) || (result == 4)) {
						HudLayout.resetEffects();
					} else if ((result == 8) || (result == 7)) {
						HudLayout.musicEnabled = false;
						HudLayout.soundEnabled = false;
						ToolBox.handleKey(-1);
						HudLayout.releaseStage();
					}
				}

				ActionHandler.updateLayers(step);
				this.animationManager.tick(step);

				if (HudLayout.isDialogOpen())
					HudLayout.setSoftkeyIndex(step);
				HudLayout.updateSelection(step);
				Tutorial.update(step);

				break;
			}
			// States 3 and 16 go back to state 2 and report 1 or 2; state 15 resets the tool and
			// goes back to 2.
			case 3:
				nextState = 2;
				return 1;
			case 15:
				ToolBox.handleKey(-1);
				nextState = 2;
				break;
			case 16:
				nextState = 2;
				return 2;
			case 26:
				BuffManager.tickItems(step);
				this.animationManager.tick(step);
				MissionManager.update(step);
				break;
			case 27:
				HudLayout.tickTimers(step);
				break;
			case 28:
				ContractPanel.update(step);
				Tutorial.update(step);
				break;
			case 29:
				ShopMenu.update(step);
				Tutorial.update(step);
				break;
			// Loading states poll each frame and switch when ready: 51 to 29 once the shop's
			// refresh count reaches its init tick, 52 to 30, 53 to 28 after registering
			// selectedUnit under id 1003, and 54 to 27 after unlocking free items.
			case 51:
				HudLayout.hideEffects();
				if (ShopMenu.isReady() && ShopMenu.getRefreshCount() >= ShopMenu.getInitTick()) {
					TileData.releaseItemSprites();

					if (landscape) {
						HudLayout.setPanelVisible(false);
					}
					HudLayout.setOverlayOpen(false);

					nextState = 29;
					MapCursor.enabled = false;
					moneyRequested = false;
				}
				return 0;
			case 52:
				HudLayout.onEvent(world);
				if (MenuPanel.isActive()) {
					HudLayout.setPanelVisible(false);
					HudLayout.setOverlayOpen(false);

					nextState = 30;
					MapCursor.enabled = false;
					timeRequested = false;
				}
				return 0;
			case 53:
				HudLayout.resetStage();
				if (ContractPanel.isReady()) {
					HudLayout.setPanelVisible(false);
					HudLayout.setOverlayOpen(false);
					HudLayout.playSessionMusic(selectedUnit);
					nextState = 28;
					softkeysDirty = true;
					selectedUnit.getWorld().addToHandler(1003, selectedUnit);
					MapCursor.enabled = false;
				}
				return 0;
			case 54:
				HudLayout.runLoadStep(false);
				if (HudLayout.isLoaded()) {
					HudLayout.setPanelVisible(false);
					HudLayout.setOverlayOpen(false);

					MissionManager.unlockFreeItems();

					nextState = 27;
					MapCursor.enabled = false;
					upgradeRequested = false;
				}
				return 0;
			default:
				break;
			}

			return 0;
		}
		// In state 27, command 1 or fire uploads the level as score, resets the tool and returns
		// to state 2; any other input is dropped.
		if (state == 27) {
			if ((this.pendingCommand == 1) || (firePressed)) {
				ResultScreen.score = Rules.getLevel();
				ResultScreen.upload(4);
				System.out.println("\u5347\u7ea7\u4e86\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002");
				ToolBox.refreshIfNeeded();
				ToolBox.handleKey(-1);
				MapCursor.enabled = true;
				nextState = 2;
			}
			firePressed = false;
			this.pendingCommand = -1;
			return 0;
		}
		if (state == 2) {
			// In state 2, input goes to the first case that applies: a waiting message, then the
			// open menu, then a fire press in tool mode 0 with no dialog.
			if (showHelpRequested) {
				if ((this.pendingCommand == 1) || (firePressed)) {
					dismissDialog();
					if (ToolBox.getMode() != 2) {
						clearMenu();
					} else {
						MapCursor.enabled = true;
						softkeysDirty = true;
					}
					showHelpRequested = false;
					this.pendingCommand = -1;
					firePressed = false;
				}
			} else if (menuActive) {
				// Command 5 without fire closes the menu; fire or command 0 applies the
				// highlighted entry through ToolBox.
				if ((!firePressed) && (this.pendingCommand == 5)) {
					HudLayout.setOverlayOpen(false);
					MapCursor.enabled = true;
					MapCursor.updateEdgeFlag();
					menuActive = false;
					softkeysDirty = true;
					this.pendingCommand = -1;
				} else if ((firePressed) || (this.pendingCommand == 0)) {
					this.pendingCommand = -1;
					firePressed = false;
					menuActive = false;
					ToolBox.applyMenuAction(this, menuIndex);
					softkeysDirty = true;
				}
			} else if ((ToolBox.getMode() == 0) && (firePressed)
					&& (!showHelpRequested)
					&& (dialog == null)) {
				firePressed = false;
				// When MapCursor reports an edge hit, the fire runs handleKey(-110).
				if (MapCursor.isEdgeHit()) {
					handleKey(-110);
					softkeysDirty = true;
				}
			}
		}
		switch (state) {
		case 26:
			// In state 26, command 1, or fire while a dialog is open, closes the dialog and
			// refreshes missions; command 5 with no dialog and mission mode 0 returns to state 2.
			if (this.pendingCommand != 1 && (!firePressed || dialog == null)) {
				if (this.pendingCommand == 5 && dialog == null && MissionManager.getMode() == 0) {
					MapCursor.enabled = true;
					nextState = 2;
				}
				break;
			}
			dismissDialog();
			MissionManager.clearPendingTap();
			MissionManager.requestRefresh();
			break;
		// An open dialog takes command 1 or fire first. Otherwise fire or command 0 tries to place
		// selectedUnit, and command 5 cancels, moving a running tutorial to stage 19. Success or
		// cancel flushes the tool and returns to state 2; a failed placement stays here.
		case 28: {
			if (dialog != null) {
				if ((this.pendingCommand == 1) || (firePressed)) {
					dismissDialog();
					showHelpRequested = false;
					softkeysDirty = true;
				}
				break;
			}
			if ((this.pendingCommand != 0) && (this.pendingCommand != 5) && (!firePressed))
				break;
			boolean done = false;
			if ((this.pendingCommand == 0) || (firePressed)) {
				if (ToolBox.attemptPlace(selectedUnit, retry))
					done = true;
			} else if (this.pendingCommand == 5) {
				if (!Tutorial.isFinished()) {
					Tutorial.changeState((byte) 19, true);
				}
				ToolBox.flush();
				done = true;
			}
			if (done) {
				ToolBox.flush();
				MapCursor.enabled = true;
				nextState = 2;
			}
			break;
		}
		// Command 20, or fire while softkey 1 holds 20, tries to finish with the current shop
		// item. Command 5 leaves, moving tutorial stages 10 and 11 back to 9 and 23 to 25 back to
		// 22.
		case 29: {
			if ((this.pendingCommand != 20) && (this.pendingCommand != 5) && (!firePressed))
				break;
			boolean done = false;
			if ((this.pendingCommand == 20) || ((firePressed) && (Screen.getSoftKey(1) == 20))) {
				if (ToolBox.tryFinish(ShopMenu.getCurrentItem()))
					done = true;
			} else if (this.pendingCommand == 5) {
				if (!Tutorial.isFinished()) {
					switch (Tutorial.getState()) {
					case 10:
					case 11:
						Tutorial.changeState((byte) 9, true);
						break;
					case 23:
					case 24:
					case 25:
						Tutorial.changeState((byte) 22, true);
						break;
					default:
						break;
					}
				}

				done = true;
			}
			if (done) {
				MapCursor.enabled = true;
				nextState = 2;
			}
			break;
		}
		case 30:
			if (this.pendingCommand == 5) {
				ToolBox.flush();
				MapCursor.enabled = true;
				nextState = 2;
			}
			break;
		// Dialog states clear the command and return their outcome to the caller.
		case 41:
		case 42:
			if (this.pendingCommand == 5) {
				this.pendingCommand = -1;
				return 5;
			}
			break;
		case 43:
			if ((this.pendingCommand == 2) || (firePressed)) {
				this.pendingCommand = -1;
				firePressed = false;
				return 22;
			}
			if (this.pendingCommand == 7) {
				softkeysDirty = true;
				this.pendingCommand = -1;
				return 23;
			}
			break;
		case 44:
			if ((this.pendingCommand == 2) || (firePressed)) {
				this.pendingCommand = -1;
				firePressed = false;
				return 15;
			}
			if (this.pendingCommand == 7) {
				softkeysDirty = true;
				this.pendingCommand = -1;
				return 16;
			}
			break;
		default:
			break;
		}
		// Anything left unhandled is dropped so no input carries into the next frame.
		this.pendingCommand = -1;

		firePressed = false;
		return 0;
	}

	/**
	 * The overlay is closed only when all five flags are false.
	 */
	public static void setHudFlags(boolean first, boolean second, boolean third, boolean fourth, boolean fifth) {
		if (!first && !second && !third && !fourth && !fifth) {
			HudLayout.setOverlayOpen(false);
		}
	}

	/**
	 * Hands control back from the menu to the map: the panel is shown after the tutorial, the
	 * overlay is closed, ToolBox gets key 0, and the cursor is turned on.
	 */
	private static void clearMenu() {
		if (Tutorial.isFinished()) {
			HudLayout.setPanelVisible(true);
		}
		HudLayout.setOverlayOpen(false);

		menuActive = false;
		MapCursor.updateEdgeFlag();
		ToolBox.handleKey(0);
		HudLayout.musicEnabled = false;
		MapCursor.enabled = true;
		softkeysDirty = true;
	}

	public static void setHelpHidden(boolean value) {
		showHelp = value;
	}

	public static boolean isShowPending() {
		return showHelp;
	}

	/**
	 * Map states 2, 15 and 16 draw the world, tool and HUD layers, then the dialog, cursor and
	 * cheat text on top. Loading states draw a percentage. States 41 to 44 return early; the
	 * others end by resetting the canvas rotation and size.
	 */
	public final void paint(Renderer canvas) {
		Graphics graphics = canvas.getGraphics();
		switch (state) {
		case 2:
		case 15:
		case 16:
			// When the background was filled for a full-screen tool mode, the world is not drawn.
			if (shouldClearBackground(graphics)) {
				ToolBox.routePress(canvas);
				paintOverlay(canvas, true);
				ToolBox.routeDrag(canvas);
			} else {
				world.render(canvas, true);
				ToolBox.routePress(canvas);
				paintOverlay(canvas, false);
				ToolBox.routeDrag(canvas);
			}

			Tutorial.paint(canvas);
			this.animationManager.refresh();
			// The frame is drawn at the dialog's size before the dialog itself.
			if (dialog != null) {
				drawFrame(graphics, dialogX, dialogY,
						dialog.getMenuWidth(), dialog.getMenuHeight(),
						dialog.getMenuWidth(), dialog.getMenuHeight());
				dialog.drawFrame(graphics, dialogX, dialogY);
			}

			if (MapCursor.enabled) {
				// A cursor that reports ready is re-initialised from the camera instead of being
				// drawn that frame.
				if (MapCursor.isReady()) {
					MapCursor.init(world.getCamera());
				} else {
					MapCursor.render(graphics);
				}
			}
			if (cheatMessageVisible) {
				String message = null;
				switch (cheatMessageIndex) {
				case 0:
					message = moneyCheatText;
					break;
				case 1:
					message = timeCheatOnText;
					break;
				case 2:
					message = timeCheatOffText;
					break;
				default:
					break;
				}

				if (message != null) {
					// The text sits above the softkey bar: height minus half the softkey height
					// minus one line, so 320 - 40/2 - 16 = 284.
					DCmDollars.getTextFont().drawString(
							graphics,
							message,
							0,
							Screen.getHeight()
									- Screen.getSoftKeyHeight()
									/ 2
									- DCmDollars.getTextFont()
											.lineHeight(), 20);
				}
			}
			break;
		case 25:
			shouldClearBackground(graphics);
			break;
		case 26:
			shouldClearBackground(graphics);
			MissionManager.render(canvas);
			if (dialog != null) {
				drawFrame(graphics, dialogX, dialogY,
						dialog.getMenuWidth(), dialog.getMenuHeight(),
						dialog.getMenuWidth(), dialog.getMenuHeight());
				dialog.drawFrame(graphics, dialogX, dialogY);
			}
			break;
		case 27:
			HudLayout.paintLoading(graphics);
			break;
		case 28:
			shouldClearBackground(graphics);
			ContractPanel.paint(canvas);
			Tutorial.paint(canvas);
			if (dialog != null) {
				drawFrame(graphics, dialogX, dialogY,
						dialog.getMenuWidth(), dialog.getMenuHeight(),
						dialog.getMenuWidth(), dialog.getMenuHeight());
				dialog.drawFrame(graphics, dialogX, dialogY);
			}
			break;
		case 29:
			shouldClearBackground(graphics);
			ShopMenu.paint(canvas);
			paintOverlay(canvas, true);
			Tutorial.paint(canvas);
			if (dialog != null) {
				drawFrame(graphics, dialogX, dialogY,
						dialog.getMenuWidth(), dialog.getMenuHeight(),
						dialog.getMenuWidth(), dialog.getMenuHeight());
				dialog.drawFrame(graphics, dialogX, dialogY);
			}
			break;
		case 30:
			shouldClearBackground(graphics);
			MenuPanel.draw(canvas);
			break;
		case 41:
		case 42:
		case 43:
		case 44: {
			// Each dialog state picks its own background id for GameFlow.paintBackground.
			int screen = 0;
			switch (state) {
			case 41:
				screen = 25;
				break;
			case 42:
				screen = 28;
				break;
			case 43:
				screen = 27;
				break;
			case 44:
				screen = 26;
				break;
			default:
				break;
			}
			GameFlow.paintBackground(graphics, screen);
			if (dialog != null) {
				drawFrame(graphics, dialogX, dialogY,
						dialog.getMenuWidth(), dialog.getMenuHeight(),
						dialog.getMenuWidth(), dialog.getMenuHeight());
				dialog.drawFrame(graphics, dialogX, dialogY);
			}
			return;
		}
		case 51: {
			// Progress is clamped to the total before scaling: 7 of 20 gives 35, and 25 of 20
			// gives 100.
			int progress = ShopMenu.getRefreshCount();
			int total = ShopMenu.getInitTick();
			if (progress > total)
				progress = total;
			int percent = progress * 100 / total;
			this.flow.paintProgress(graphics, percent);
			break;
		}
		case 52: {
			int progress = MenuPanel.getPendingCount();
			int total = MenuPanel.getLastIndex();
			if (progress > total)
				progress = total;
			int percent = progress * 100 / total;
			this.flow.paintProgress(graphics, percent);
			break;
		}
		case 53: {
			int progress = ContractPanel.getProgress();
			int total = ContractPanel.getTotal();
			if (progress > total)
				progress = total;
			int percent = progress * 100 / total;
			this.flow.paintProgress(graphics, percent);
			break;
		}
		case 54: {
			int progress = HudLayout.getFrameCount();
			int total = HudLayout.getLoadStep();
			if (progress > total)
				progress = total;
			int percent = progress * 100 / total;
			this.flow.paintProgress(graphics, percent);
			break;
		}
		default:
			break;
		}

		Screen.getCanvas().setRotation(0);
		Screen.getCanvas().setSize(1024, 1024);
	}

	/**
	 * Fills the whole screen with one colour for states 25 to 30, and for map states while the
	 * tool is in mode 8, 16 or 17; paint uses the result to decide whether the world is drawn.
	 */
	private static boolean shouldClearBackground(Graphics graphics) {
		boolean clear = false;
		if ((state == 26) || (state == 25) || (state == 28)
				|| (state == 29) || (state == 30)) {
			clear = true;
		} else if ((state == 2) || (state == 16)
				|| (state == 15)) {
			switch (ToolBox.getMode()) {
			case 8:
			case 16:
			case 17:
				clear = true;
				break;
			default:
				break;
			}
		}

		if (clear) {
			graphics.setColor(10667237);
			graphics.fillRect(0, 0, Screen.getWidth(),
					Screen.getHeight());
		}

		return clear;
	}

	/**
	 * With a filled background, only state 29 after the tutorial gets the HUD. Otherwise it layers
	 * the HUD (after the tutorial), the bottom bar when a dialog is open, then the overlay with
	 * the menu cursor.
	 */
	private static void paintOverlay(Renderer canvas, boolean backgroundCleared) {
		if ((backgroundCleared) && (Tutorial.isFinished())
				&& (state == 29)) {
			HudLayout.paintHud(canvas);
			return;
		}
		if (!backgroundCleared) {
			if (Tutorial.isFinished()) {
				HudLayout.paintHud(canvas);
			}

			if (HudLayout.isDialogOpen()) {
				HudLayout.paintBottomBar(canvas.getGraphics());
			}

			if (HudLayout.isOverlayOpen()) {
				HudLayout.paintOverlay(canvas);
				HudLayout.paintCursorAt(canvas, menuIndex);
				if (!Tutorial.isFinished()) {
					HudLayout.paintCursorExcept(canvas, menuIndex);
				}
			}
		}
	}

	/**
	 * Type 3 events carry a command, kept for updateFrame; type 0 events carry a key code, with 53
	 * acting as fire. Routing then depends on the current state.
	 */
	public final void handleInput(int command, int type, int keyCode) {
		if (type == 3) {
			this.pendingCommand = command;
		}
		if ((type == 0) && (keyCode == 53)) {
			firePressed = true;
		}
		switch (state) {
		case 2:
			if (menuActive) {
				if (type == 0) {
					// The highlight wraps over five entries: 52 from 0 gives 4, and 54 from 4
					// gives 0. It stays put during the tutorial.
					if (keyCode == 52) {
						if ((Tutorial.isFinished()) && (--menuIndex < 0))
							menuIndex = 4;
					} else if ((keyCode == 54)
							&& (Tutorial.isFinished())
							&& (++menuIndex > 4))
						menuIndex = 0;
				}
			} else {
				// HUD and tutorial see the key first; an open dialog then takes it and stops
				// further routing.
				HudLayout.handleKey(command, type, keyCode);
				Tutorial.onKeyEvent(command, type, keyCode);
				if (dialog != null) {
					dialog.handleKey(command, type);
					return;
				}
				ToolBox.handleEvent(command, type, keyCode);

				if (MapCursor.enabled)
					MapCursor.onKey(type, keyCode);
				// globalPause clears on the next event and swallows it if it is a fire press.
				if (globalPause) {
					globalPause = false;
					if ((type == 0) && (keyCode == 53)) {
						return;
					}
				}

				if (type == 3) {
					// Command 9 asks for state 16. Command 44 opens the menu at entry 0 after the
					// tutorial, or at the entry set for tutorial stages 6, 9, 13 and 22.
					if (command == 9) {
						nextState = 16;
					} else if (command == 44) {
						MapCursor.clearEdgeHit();
						MapCursor.clearEdgeHit();
						ToolBox.flush();
						HudLayout.setOverlayOpen(true);
						if (Tutorial.isFinished())
							HudLayout.setPanelVisible(true);
						else {
							HudLayout.setPanelVisible(false);
						}

						if (Tutorial.isFinished())
							menuIndex = 0;
						else {
							switch (Tutorial.getState()) {
							case 6:
								menuIndex = 1;
								break;
							case 9:
							case 22:
								menuIndex = 0;
								break;
							case 13:
								menuIndex = 2;
								break;
							default:
								break;
							}
						}

						MapCursor.enabled = false;
						menuActive = true;
						softkeysDirty = true;
					} else if (command == 47) {
						if (ToolBox.getMode() == 4) {
							MapCursor.enabled = false;
							handleKey(13);
							ToolBox.handleKey(13);
							ToolBox.mode = 0;
							applyMenuState(true);
							MapCursor.updateEdgeFlag();
						} else if (ToolBox.getMode() == 3) {
							MapCursor.enabled = false;
							handleKey(15);
							ToolBox.handleKey(15);
							ToolBox.mode = 0;
							applyMenuState(true);
							MapCursor.updateEdgeFlag();
						} else if (ToolBox.getMode() == 5) {
							MapCursor.enabled = false;
							handleKey(17);
							ToolBox.handleKey(17);
							ToolBox.mode = 0;
							applyMenuState(true);
							MapCursor.updateEdgeFlag();
						}
					}
				}
			}
			// Cheat commands are read from type 0 events while the cheat entry is active, and take
			// effect on the next ticking frame.
			if ((type == 0) && (GameFlow.isCheatEntered())) {
				switch (command) {
				case 35:
					moneyCheatRequested = true;
					break;
				case 42:
					timeCheatRequested = true;
					return;
				default:
					break;
				}
				return;
			}
			break;
		// State 25 ignores input. States 26 and 28 give it to an open dialog or else their panel,
		// 29 to the shop, and 41 to 44 only to a dialog.
		case 25:
			return;
		case 26:
			if (dialog != null) {
				dialog.handleKey(command, type);
				return;
			}
			MissionManager.handleKey(command, type, keyCode);
			return;
		case 28:
			if (dialog != null) {
				dialog.handleKey(command, type);
				return;
			}
			ContractPanel.handleKey(command, type, keyCode);
			return;
		case 29:
			ShopMenu.handleKey(command, type, keyCode);
			break;
		case 41:
		case 42:
		case 43:
		case 44:
			if (dialog != null) {
				dialog.handleKey(command, type);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Before loading completes, this wipes the partial load and marks reloadPending so loading
	 * starts over. Afterwards it re-reads orientation, resets world and HUD, and lays out the open
	 * dialogs again.
	 */
	public static void reload() {
		if (!loaded) {
			clearPendingState();
			reloadPending = true;
			return;
		}
		updateLandscape();
		world.reset();
		HudLayout.resetAll();
		if (!Tutorial.isFinished())
			Tutorial.onStageEnter(Tutorial.getState());
		if (state == 26) {
			layoutDialog(MissionManager.getPanel());
		}
		layoutDialog(dialog);
		reloadPending = false;
	}

	/**
	 * Drops pending input and the message wait, then resets timing. After the tutorial it resets
	 * tool and menu with stage restore. During the tutorial, a successful advanceState(true)
	 * forces state 2 without restore, and advanceState(false) runs in either case.
	 */
	public final void returnToGame() {
		resetPending();
		showHelpRequested = false;

		GameMidlet.getInstance().resetTiming();
		if (Tutorial.isFinished()) {
			resetAndClear(true);
			if (dialog == null) {
				MapCursor.enabled = true;
			}

			HudLayout.setDialogOpen(MissionManager.hasPendingUnlock());
			return;
		}
		if (Tutorial.advanceState(true)) {
			state = 2;
			resetAndClear(false);
			setHudFlags(false, false, false, false, false);
		}
		Tutorial.advanceState(false);
	}

	private static void resetAndClear(boolean restoreStage) {
		ToolBox.handleKey(-1);
		applyMenuState(restoreStage);
	}

	/**
	 * State 41 dialog with text 19 or 18 as message and text 24 as second item.
	 */
	public final void showNoticeDialog(boolean alternate) {
		nextState = 41;
		dialogType = 0;
		String title = TextAccess.getText(38);
		String cancelText = TextAccess.getText(24);
		String message;
		if (alternate) {
			message = TextAccess.getText(19);
		} else {
			message = TextAccess.getText(18);
		}

		createDialog(title, message, cancelText, false, false);
	}

	/**
	 * State 43 confirmation; updateFrame returns 22 for command 2 or fire and 23 for command 7.
	 */
	public final void showLeaveDialog() {
		nextState = 43;
		dialogType = 1;
		createDialog(TextAccess.getText(22),
				TextAccess.getText(36), null, false, false);
	}

	/**
	 * State 44 confirmation, answered as 15 or 16 in the same way.
	 */
	public final void showRestartDialog() {
		nextState = 44;
		dialogType = 1;
		createDialog(TextAccess.getText(22),
				TextAccess.getText(17), null, false, false);
	}

	/**
	 * Builds a four-item options menu for state 42 using the wide layout. On a 240 by 320 screen
	 * with 40 px softkeys, width is 232 - 2 = 230, x is 120 - 115 = 5, and the height cap is
	 * 280*9/10 - 2 = 250; y centres on the full height.
	 */
	public final void showOptionsDialog() {
		nextState = 42;
		dialogType = 0;

		dismissDialog();
		dialog = new OptionMenu();
		dialog.initItems(1, 4, 0);
		dialog.setStyle(2);
		dialog.clearLayoutPending(false);
		dialog.setHeader(TextAccess.getText(37), (Image) null, 3);
		dialog.setItemSprite(0, 1, TextAccess.getText(173), (Image2) null, 0);

		dialog.setItemSprite(1, 1, TextAccess.getText(174), (Image2) null, 0);

		dialog.setItemSprite(2, 1, TextAccess.getText(175), (Image2) null, 0);

		dialog.setItemSprite(3, 1, TextAccess.getText(176), (Image2) null, 0);

		int screenWidth = Screen.getWidth();
		int availableHeight = Screen.getHeight();
		availableHeight -= Screen.getSoftKeyHeight();
		int width = Screen.getWidth() * 29 / 30;
		int maxHeight = availableHeight * 9 / 10;
		width -= 2 * dialogPadX;
		maxHeight -= 2 * dialogPadY;
		dialogX = (screenWidth >> 1) - (width >> 1);

		int height = dialog.getPreferredHeight(width, maxHeight);
		if (height > maxHeight) {
			height = maxHeight;
		}
		dialog.layout(width, height);

		dialogY = (Screen.getHeight() >> 1) - (height >> 1);
	}

	/**
	 * A running tutorial is re-entered at its current stage, with stage 0 becoming 2. Each panel
	 * state is sent to the loading state that rebuilds it, dialog states go to 15, and state 26
	 * recounts the inventory.
	 */
	public final void handleInterrupt() {
		if (world != null) {
			if (!Tutorial.isFinished()) {
				HudLayout.setPanelVisible(false);
				byte stage = Tutorial.getState();
				if (stage == 0) {
					stage = 2;
				}
				Tutorial.changeState(stage, false);
			}
			switch (state) {
			case 2:
				ToolBox.cancelDrag();
				break;
			case 26:
				MissionManager.rebuildQueue();
				countInventory();
				break;
			case 27:
				nextState = 54;
				break;
			case 28:
				nextState = 53;
				break;
			case 29:
				nextState = 51;
				break;
			case 30:
				nextState = 52;
				break;
			case 41:
			case 42:
			case 43:
			case 44:
				nextState = 15;
				break;
			default:
				break;
			}

			softkeysDirty = true;
		}
	}

	private void resetPending() {
		this.pendingCommand = -1;
		firePressed = false;
	}

	/**
	 * Always releases the stored dialog first. With detached, the new form is returned and the
	 * slot stays empty; otherwise it is stored and null is returned. Either way layoutDialog
	 * overwrites dialogX and dialogY.
	 */
	public static OptionMenu createDialog(String title, String message, String cancelText, boolean withIcon, boolean detached) {
		firePressed = false;
		MapCursor.enabled = false;
		dismissDialog();

		OptionMenu form = new OptionMenu();
		int buttons = 1;
		if (cancelText != null) {
			buttons++;
		}
		int style;
		// dialogType 0 and 1 give the style directly; other types use 2 with an icon and 3
		// without.
		if (dialogType == 0) {
			style = 0;
		} else if (dialogType == 1) {
			style = 1;
		} else if (withIcon) {
			style = 2;
		} else {
			style = 3;
		}

		form.initItems(1, buttons, style);

		form.setStyle(2);
		form.clearLayoutPending(false);
		if (title != null) {
			form.setHeader(title, (Image) null, 1);
		}
		Image2 icon = null;

		if (withIcon) {
			icon = new Image2();
			HudLayout.getImage(65755).copyTo(icon);
		}
		form.setItemSprite(0, 1, message, icon, 0);

		if (cancelText != null) {
			form.setItemSprite(1, 1, cancelText, (Image2) null, 0);
		}

		layoutDialog(form);
		if (detached) {
			return form;
		}
		dialog = form;
		return null;
	}

	/**
	 * Width and height cap follow dialogType: types 0 and 1 use 29/30 and 9/10, type 2 uses 9/10
	 * and 8/10, and type 3 uses 8/10 with 8/10 (landscape) or 6/10 (portrait), all of the height
	 * above the softkeys. For type 3 in portrait on 240 by 320 with 40 px softkeys, that is 192 -
	 * 2 = 190 by 168 - 2 = 166.
	 */
	private static void layoutDialog(OptionMenu form) {
		if (form == null) {
			return;
		}

		form.stopScroll();
		int screenWidth = Screen.getWidth();
		int availableHeight = Screen.getHeight();
		availableHeight -= Screen.getSoftKeyHeight();
		int width = 0;
		int maxHeight = 0;
		switch (dialogType) {
		case 0:
		case 1:
			width = Screen.getWidth() * 29 / 30;
			maxHeight = availableHeight * 9 / 10;
			break;
		case 2:
			width = Screen.getWidth() * 9 / 10;
			maxHeight = (availableHeight << 3) / 10;
			break;
		case 3:
			width = (Screen.getWidth() << 3) / 10;
			if (landscape) {
				maxHeight = (availableHeight << 3) / 10;
			} else {
				maxHeight = availableHeight * 6 / 10;
			}
			break;
		default:
			break;
		}
		width -= 2 * dialogPadX;
		maxHeight -= 2 * dialogPadY;
		dialogX = (screenWidth >> 1) - (width >> 1);
		int height = form.getPreferredHeight(width, maxHeight);
		if (height > maxHeight) {
			height = maxHeight;
		}
		form.layout(width, height);

		dialogY = (Screen.getHeight() >> 1) - (height >> 1);
	}

	/**
	 * Fills the area, then outlines it one and two pixels outside; the outer rectangle spans x-2
	 * to x+width+1.
	 */
	public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int fillWidth, int fillHeight) {
		graphics.getClipX();
		graphics.getClipY();
		graphics.getClipWidth();
		graphics.getClipHeight();
		OptionMenu.fillGradient(graphics, x, y, fillWidth, fillHeight,
				773349, 7770795, 1);
		graphics.setColor(3818641);
		graphics.drawRect(x - 2, y - 2,
				width + 3, height + 3);
		graphics.drawRect(x - 1, y - 1,
				width + 1, height + 1);
	}

	/**
	 * Releases and clears the stored dialog; does nothing when there is none.
	 */
	public static void dismissDialog() {
		if (dialog == null) {
			return;
		}
		dialog.release();
		dialog = null;
	}

	public static void updateDialog() {
		if (dialog == null) {
			return;
		}

		dialog.stopScroll();
	}

	public static void setHelpRequest() {
		helpRequested = true;
	}

	public static void closeDialog() {
		dismissDialog();
		showHelpRequested = false;
	}

	public static boolean isMenuActive() {
		return menuActive;
	}

	/**
	 * Closes the menu and, after the tutorial, gives control back to the cursor. With restoreStage
	 * during the tutorial, stages 7, 11, 14 and 25 step back to 6, 9, 13 and 22.
	 */
	private static void applyMenuState(boolean restoreStage) {
		if (Tutorial.isFinished()) {
			MapCursor.enabled = true;
		}
		menuActive = false;
		HudLayout.setOverlayOpen(false);

		if (Tutorial.isFinished())
			HudLayout.setPanelVisible(true);
		else {
			HudLayout.setPanelVisible(false);
		}
		if ((!Tutorial.isFinished()) && (restoreStage))
			switch (Tutorial.getState()) {
			case 7:
				Tutorial.changeState((byte) 6, true);
				break;
			case 11:
				Tutorial.changeState((byte) 9, true);
				break;
			case 14:
				Tutorial.changeState((byte) 13, true);
				break;
			case 25:
				Tutorial.changeState((byte) 22, true);
				break;
			default:
				break;
			}
		softkeysDirty = true;
	}

	/**
	 * Rebuilds softkeys from scratch. Panel and dialog states get fixed sets. The default branch
	 * checks, in order: a waiting message, tutorial stage 1 (everything hidden, no keys), the open
	 * menu, tutorial keys, then tool-mode keys in state 2.
	 */
	public static void refreshSoftkeys() {
		Screen.clearSoftKeys();
		switch (state) {
		case 25:
			Screen.setSoftKey(0, 0);
			Screen.setSoftKey(5, 0);
			return;
		case 26:
			if (dialog != null) {
				Screen.setSoftKey(1, 0);
				return;
			}
			MissionManager.setSoftKeys();
			return;
		case 27:
			Screen.setSoftKey(1, 0);
			return;
		case 28:
			if (dialog != null) {
				Screen.setSoftKey(1, 0);
				return;
			}
			Screen.setSoftKey(0, 0);
			Screen.setSoftKey(5, 0);
			return;
		case 29:
			ShopMenu.playTabSound();
			return;
		case 30:
			Screen.setSoftKey(5, 0);
			return;
		case 41:
		case 42:
			Screen.setSoftKey(5, 0);
			return;
		case 43:
		case 44:
			Screen.setSoftKey(2, 0);
			Screen.setSoftKey(7, 0);
			return;
		default:
			if ((state != 41) && (state != 42)
					&& (state != 43) && (state != 44)
					&& (state != 51) && (state != 53)
					&& (state != 27) && (state != 30)
					&& (showHelpRequested)) {
				Screen.setSoftKey(1, 0);
				return;
			}
			if ((state != 43) && (state != 44) && (state != 41) && (state != 42)
					&& (!Tutorial.isFinished())
					&& (Tutorial.getState() == 1)) {
				HudLayout.setPanelVisible(false);
				HudLayout.setOverlayOpen(false);

				menuActive = false;
				MapCursor.enabled = false;
				return;
			}
			if (menuActive) {
				Screen.setSoftKey(0, 0);
				Screen.setSoftKey(5, 0);
				return;
			}
			HudLayout.setOverlayOpen(false);

			if (Tutorial.isFinished())
				HudLayout.setPanelVisible(true);
			else {
				HudLayout.setPanelVisible(false);
			}
			if ((!Tutorial.isFinished()) && ((state == 2) || (state == 29)
					|| (state == 28))) {
				// For example, stage 4 gets 22 and 9, stage 6 gets 44 and 9, and stage 7 gets 22
				// and 47. Stage 16 gets 2 and 7 in tool mode 6, or 9 otherwise.
				byte stage = Tutorial.getState();
				switch (stage) {
				case 1:
					return;
				case 2:
				case 3:
				case 5:
				case 8:
				case 12:
				case 15:
				case 18:
				case 21:
				case 26:
				case 28:
				case 29:
					Screen.setSoftKey(1, 0);
					return;
				case 4:
				case 6:
				case 7:
				case 9:
				case 13:
				case 14:
				case 16:
				case 19:
				case 22:
				case 27:
					if (stage != 4 && stage != 7 && stage != 14 && stage != 25) {
						if (stage == 6 || stage == 9 || stage == 13 || stage == 22) {
							Screen.setSoftKey(44, 1);
						}
					} else {
						Screen.setSoftKey(22, 1);
						if (stage != 4) {
							if (stage != 7 && stage != 14) {
								Screen.setSoftKey(11, 3);
							} else {
								Screen.setSoftKey(47, 0);
							}
						}
					}
					if (stage == 4 || stage == 6 || stage == 9 || stage == 13
							|| stage == 19 || stage == 22 || stage == 27) {
						Screen.setSoftKey(9, 3);
					}
					if (stage == 16) {
						if (ToolBox.getMode() == 6) {
							Screen.setSoftKey(2, 0);
							Screen.setSoftKey(7, 0);
							return;
						}
						Screen.setSoftKey(9, 3);
					}
					return;
				default:
					break;
				}
			}
			// In state 2 the keys follow the tool mode: mode 4 gets 20 and 47, mode 3 gets 22 and
			// 47, and mode 5 gets 0 and 47, or 2 and 7 with the cursor off while
			// BoardController.inputLocked. Modes 10 and 6 get 2 and 7, modes 8, 16 and 14 get 43
			// and 5, mode 17 gets 5 and, from level 2, 42, mode 2 gets 22 and 11, and mode 9 gets
			// 20 and 5.
			switch (state) {
			case 2:
				if ((ToolBox.getMode() != 4)
						&& (ToolBox.getMode() != 3)
						&& (ToolBox.getMode() != 5)) {
					if ((ToolBox.getMode() != 10)
							&& (ToolBox.getMode() != 6)) {
						if ((ToolBox.getMode() != 8)
								&& (ToolBox.getMode() != 16)
								&& (ToolBox.getMode() != 14)) {
							if (ToolBox.getMode() == 17) {
								if (Rules.getLevel() >= 2)
									Screen.setSoftKey(42, 1);

								Screen.setSoftKey(5, 0);
								return;
							}
							if (ToolBox.getMode() == 2) {
								Screen.setSoftKey(22, 0);
								Screen.setSoftKey(11, 0);
								return;
							}
							if (ToolBox.getMode() == 9) {
								Screen.setSoftKey(20, 1);
								Screen.setSoftKey(5, 3);
								return;
							}
							// moveState -1 gives 44 and 9, but only in mode 0; moveState 1 gives
							// 41 and 7 after the tutorial, or 5 during it.
							if (BoardController2.moveState == -1) {
								if (ToolBox.getMode() == 0) {
									Screen.setSoftKey(44, 1);
									Screen.setSoftKey(9, 3);
									return;
								}
								break;
							}
							if (BoardController2.moveState == 1) {
								if (Tutorial.isFinished()) {
									Screen.setSoftKey(41, 1);
									Screen.setSoftKey(7, 3);
									return;
								}
								Screen.setSoftKey(5, 3);
							}
							break;
						}
						Screen.setSoftKey(43, 1);
						Screen.setSoftKey(5, 3);
						return;
					}
					Screen.setSoftKey(2, 0);
					Screen.setSoftKey(7, 0);
					return;
				}
				if (ToolBox.getMode() == 5) {
					if (BoardController.inputLocked) {
						Screen.setSoftKey(2, 0);
						Screen.setSoftKey(7, 0);
						MapCursor.enabled = false;
						return;
					}
					Screen.setSoftKey(0, 0);
					Screen.setSoftKey(47, 0);
					MapCursor.enabled = true;
					return;
				}
				if (ToolBox.getMode() == 4) {
					Screen.setSoftKey(20, 0);
				} else {
					Screen.setSoftKey(22, 0);
				}
				Screen.setSoftKey(47, 0);
				return;
			default:
				break;
			}
			return;
		}
	}

	/**
	 * Id 1000 adds ContractPanel's reward as money and its slot count as XP. Id 1001 pays value
	 * times defense, then zeroes defense. 1002 requests the upgrade state, and 1003 and 1004 hide
	 * or show the panel.
	 */
	public final void onPlaced(int id, GameUnit unit) {
		switch (id) {
		case 1000:
			Rules.addMoney(ContractPanel.getRewardAmount(unit));
			Rules.addXp(ContractPanel.getSlotCount(unit));
			break;
		case 1001:
			Rules.addMoney(unit.getValue()
					* unit.getDefense());
			unit.setDefense(0);
			break;
		case 14:
			// Target ids 0, 1, 2, 15 and 10 map to missions 23, 24, 25, 27 and 26; bonus percent
			// must reach the mission cost times 100, so cost 3 needs 300.
			if ((unit.getTargetId() == 0)
					&& (unit.getBonusPercent() >= MissionManager.getCost(23) * 100)) {
				MissionManager.tryUnlock(23);
			} else if ((unit.getTargetId() == 1)
					&& (unit.getBonusPercent() >= MissionManager.getCost(24) * 100)) {
				MissionManager.tryUnlock(24);
			} else if ((unit.getTargetId() == 2)
					&& (unit.getBonusPercent() >= MissionManager.getCost(25) * 100)) {
				MissionManager.tryUnlock(25);
			} else if ((unit.getTargetId() == 15)
					&& (unit.getBonusPercent() >= MissionManager.getCost(27) * 100)) {
				MissionManager.tryUnlock(27);
			} else if ((unit.getTargetId() == 10)
					&& (unit.getBonusPercent() >= MissionManager.getCost(26) * 100)) {
				MissionManager.tryUnlock(26);
			}

			break;
		case 1002:
			upgradeRequested = true;
			break;
		case 1003:
			HudLayout.setPanelVisible(false);
			HudLayout.setOverlayOpen(false);

			break;
		case 1004:
			HudLayout.setPanelVisible(true);
			break;
		default:
			break;
		}
	}

	public static void clearProgress() {
		Rules.reset();
	}

	/**
	 * Drops the world and resets the loader counters and subsystems, so runLoadStep starts again
	 * at step 0 and the state returns to -1. loadStepCount is kept, so initLoad does not recount
	 * and the earlier step boundaries stay in use.
	 */
	public static void clearPendingState() {
		world = null;
		stateInitialized = false;
		loaded = false;
		reloadPending = false;
		loadStep = -1;
		badgeIndex = 0;
		imageIndex = 0;
		slotIndex = 0;
		Rules.reset();
		Tutorial.reset();
		ToolBox.reset();
		PlotGrid.reset();
		GameWorld.resetAllCursors();
		ContractPanel.clear();
		ShopMenu.resetSelections();
		MissionManager.reset();
		HudLayout.resetFlags();

		state = -1;
	}

	public static boolean isStarted() {
		return started;
	}

	/**
	 * started stays true once set; the first call also clears firstStart.
	 */
	public static void markStarted() {
		if (firstStart) {
			firstStart = false;
		}

		started = true;
	}
}
