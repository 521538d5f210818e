package unnamed;

import java.io.EOFException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen3 implements PlacementListener {
	private int pendingCommand = -1;

	private static boolean firePressed;

	private static OptionMenu dialog;

	private static int dialogType;

	private static int dialogX;

	private static int dialogY;

	private static int dialogPadX;

	private static int dialogPadY;

	private static boolean timeCheatRequested;

	private static boolean timeCheatOn;

	private static boolean moneyCheatRequested;

	private static boolean cheatMessageVisible;

	private static int cheatMessageTime;

	private static String moneyCheatText;

	private static String timeCheatOnText;

	private static String timeCheatOffText;

	private static int cheatMessageIndex;

	private static int state;

	private int stateTime;

	private static int nextState;

	private int pendingDelta;

	private long lastTime;

	private int gcTimer;

	private static GameUnit selectedUnit;

	private static boolean retry;

	private static boolean softkeysDirty;

	private static boolean moneyRequested;

	private static boolean timeRequested;

	private static boolean chargeRequested;

	private static boolean upgradeRequested;

	private static boolean showHelpRequested;

	private static GameWorld world;

	private AnimationManager animationManager;

	private static boolean landscape = false;

	private static int loadStepCount;

	private static int spriteStepEnd;

	private static int worldStepEnd;

	private static int slotStepEnd;

	private static int finalStep;

	private static int loadStep = -1;

	private static int badgeIndex;

	private static int imageIndex;

	private static int slotIndex;

	private static boolean stateInitialized;

	private static boolean loaded;

	private static boolean reloadPending;

	private int offlineTime = -1;

	private GameScreen2 panel;

	private static boolean redrawRequested;

	private static boolean mapEnlarged = false;

	private static boolean showHelp = true;

	public static boolean globalPause;

	private static boolean helpRequested;

	private static int menuIndex;

	private static boolean menuActive;

	private static boolean firstStart = true;

	private static boolean started;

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

	public GameScreen3(GameScreen2 panel) {
		this.panel = panel;
		BuffManager.a();
		state = -1;
		ClipState.setHandler(DCmDollars.g());
		ClipState.setScene(new NumberSpeaker(65697, true));
		this.animationManager = AnimationManager.getInstance();
		dialogPadX = 1;
		dialogPadY = 1;
		moneyCheatText = "Money cheat used";
		timeCheatOnText = "Time cheat activated";
		timeCheatOffText = "Time cheat deactivated";
		updateLandscape();
	}

	public final void initLoad() {
		if (loadStepCount == 0) {
			loadStepCount = runLoadStep(true);
		}
	}

	public static boolean isLoaded() {
		return loaded;
	}

	public static int getLoadProgress() {
		int progress = 0;
		if (!loaded) {
			progress += loadStepCount;
			progress += 5;
		}
		return progress;
	}

	public static int pollCount(boolean flag) {
		Animation.b(flag);
		return Animation.d();
	}

	public final void startAnimation(boolean flag) {
		if (!Animation.a()) {
			Animation.a(this, flag, false);
		}
	}

	// With countOnly set, returns the total number of load steps; otherwise runs the next step.
	public final int runLoadStep(boolean countOnly) {
		int count = 0;
		if (!countOnly) {
			loadStep++;
		}
		int step = loadStep;
		if (countOnly) {
			count++;
		} else if (step == 0) {
			updateLandscape();
			Progress.c();
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == 1) {
			DataStream data = Screen.loadRecord("gamedata");
			if (data != null) {
				try {
					Progress.a(data);
				} catch (EOFException e) {
				}
			}
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == 2) {
			Skills.d();
			return 0;
		}

		if (countOnly) {
			count += 7;
			spriteStepEnd = count;
		} else if ((step >= 3) && (step < 10)) {
			TileMenu.a(badgeIndex);
			badgeIndex++;
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == spriteStepEnd) {
			world = new GameWorld(this);
			BuffManager.a();
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == spriteStepEnd + 1) {
			TileData.B();
			TileData.D();
			return 0;
		}

		if (countOnly) {
			count += GameWorld.a(false);
		} else if (!world.c()) {
			for (int i = 0; i < 2; i++) {
				world.a(false, true);
			}
			return 0;
		}

		if (!countOnly && step < worldStepEnd) {
			return 0;
		}

		if (countOnly) {
			count++;
			worldStepEnd = count;
		} else if (step == worldStepEnd) {
			world.f().e();
			return 0;
		}

		if (countOnly) {
			count += 3;
		} else if ((step >= worldStepEnd + 1) && (step <= worldStepEnd + 1 + 3)) {
			switch (imageIndex) {
			case 1:
				Hud.h(65660);
				break;
			case 2:
				Hud.h(65697);
				break;
			case 3:
				Hud.h(65779);
				break;
			default:
				break;
			}
			imageIndex++;
			return 0;
		}

		if (countOnly) {
			count += Player.b;
		} else if ((step > worldStepEnd + 1 + 3)
				&& (step <= worldStepEnd + 1 + 3 + Player.b)) {
			applySlot(slotIndex);
			if (++slotIndex == Player.b)
				slotStepEnd = (worldStepEnd + 1 + 3 + Player.b + 1);
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == slotStepEnd) {
			SpriteSet sprites = FontRenderer.loadImage(65731, false).getSpriteSet();
			sprites.resetBoundsRight(340);
			sprites.resetBoundsBottom(300);
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == slotStepEnd + 1) {
			ChallengeLauncher.a(world);
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == slotStepEnd + 2) {
			ShopMenu.j();
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == slotStepEnd + 3) {
			Cost.d();
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == slotStepEnd + 4) {
			Hud.q();
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == slotStepEnd + 5) {
			Sound.a(world);
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == slotStepEnd + 6) {
			Player.a(world);
			Player.u();
			applyMenuState(false);
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == slotStepEnd + 7) {
			Hud.z();
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == slotStepEnd + 8) {
			Hud.R();
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == slotStepEnd + 9) {
			Scheduler.a();
			return 0;
		}

		if (countOnly) {
			count += 8;
		} else if (!Config.d()) {
			Config.a(world);
			return 0;
		}

		if (countOnly) {
			count += 3;
		} else if (!MapData.a()) {
			MapData.b();
			return 0;
		}

		if (countOnly) {
			count += 3;
		} else if (!Hud.h()) {
			Hud.d(false);
			return 0;
		}

		if (countOnly) {
			count += 2;
		} else if (!stateInitialized) {
			GameScreen2.d();
			finalStep = (step + 1);
			stateInitialized = true;
			return 0;
		}

		if (countOnly) {
			count++;
		} else if (step == finalStep) {
			ChallengeLauncher.f();
			TileMenu.a(world);
		}

		if (countOnly) {
			count++;
			return count;
		}

		NumberSpeaker.initUnitStrings();
		Preloader.a();
		world.a(Progress.d());
		ChallengeLauncher.f();
		Hud.J();
		Hud.T();
		Progress.d().a((float) (Progress.a() << 4),
				(float) (Progress.b() << 4));
		if (Player.k() > 4)
			showHelp = true;
		if (!Player.v()) {
			Player.a(world.f().c());
		}
		TileData.A();
		world.d();
		Scheduler.a(world);
		InputState.a(world.e());
		InputState.j();
		Screen.clearCache();
		nextState = 2;

		if (Player.v()) {
			Hud.b(Skills.l());
		}
		redrawRequested = true;
		this.gcTimer = 0;
		loaded = true;
		return 0;
	}

	public static void refreshSlots() {
		int slot = 0;
		while (slot < (Player.v() ? 1 : 1 + Player.b)) {
			applySlot(slot);
			slot++;
		}
	}

	private static void applySlot(int slot) {
		if (slot == 0) {
			TextAccess.getText(224);
			return;
		}

		if (!Player.v())
			Player.c(slot - 1);
	}

	public static void resumeGame() {
		TextAccess.loadText(224, true);

		if (!Player.v())
			Player.l();
	}

	public static void requestRedraw() {
		redrawRequested = true;
	}

	public static void setNextState(int value) {
		nextState = value;
	}

	public final DataStream signRecord(DataStream record) {
		DataStream result = Progress.b(record);
		if (world != null) {
			world.f().a(Progress.d());
			long now = System.currentTimeMillis();
			result.c((int) (now >> 32));
			result.c((int) now);
			result = Skills.a(result);
			result = Player.a(result);
			result = world.a(result);
			world.a(Progress.d());
		}
		return result;
	}

	public final DataStream decodeRecord(DataStream record) {
		DataStream result = Progress.a(record);
		if (world != null) {
			world.f().a(Progress.d());
			if (result != null) {
				long saved = (result.f() & 0xFFFFFFFFL) << 32
						| result.f() & 0xFFFFFFFFL;
				long elapsed = System.currentTimeMillis() - saved;
				if (elapsed < 0L)
					this.offlineTime = 0;
				else if (elapsed > Flag)
					this.offlineTime = 1209600000;
				else
					this.offlineTime = (int) elapsed;
				result = Skills.b(result);
				result = Player.b(result);
			}

			result = world.b(result);
			world.a(Progress.d());
		}
		return result;
	}

	public final void handleKey(int key) {
		switch (key) {
		case -112:
		case -103:
		case 12:
		case 14:
		case 16:
		case 19:
			break;
		case -110: {
			ItemList units = world.f();
			GameUnit target = null;
			int index = 0;
			while (target == null) {
				GameUnit unit = units.c(index);
				if (unit.n() == 5) {
					target = unit;
				}
				index++;
			}
			Progress.d().a(target.F() + (target.t() << 4) / 2,
					target.G() + (target.s() << 4) / 2);
			return;
		}
		case 8:
			nextState = 16;
			break;
		case 10:
			nextState = 51;
			key = 0;
			break;
		case 13:
		case 15:
		case 17:
			nextState = 2;
			break;
		case 18:
			countInventory();
			break;
		case 34:
			InputState.a = false;
			mapEnlarged = true;
			Hud.c(true);
			break;
		case 35:
			InputState.a = true;
			mapEnlarged = false;
			if (Player.v() && !mapEnlarged && Skills.l()) {
				Hud.b(false);
			}
			break;
		default:
			nextState = 2;
			break;
		}

		Config.a(key);
	}

	private void countInventory() {
		Hud.a(false);
		Hud.c(false);

		ItemList units = world.f();
		int ownedValue = 0;
		int storedValue = 0;
		for (int index = units.d() - 1; index >= 0; index--) {
			GameUnit unit = units.c(index);
			switch (unit.n()) {
			case 1:
			case 2:
			case 4:
				if (unit.Q() == -1) {
					ownedValue += unit.A();
				}
				unit.I();
				break;
			case 3:
				storedValue += unit.A();
				break;
			default:
				break;
			}
		}

		Skills.b(ownedValue + storedValue);
		Skills.f();
		Skills.c(0);

		nextState = 26;
		InputState.a = false;
	}

	public final int updateFrame(int delta) {
		GameScreen2.b(true);
		GameScreen2.a(Player.v());
		if (nextState != -1) {
			if (!Player.v()) {
				if (Player.b() && nextState == 29) {
					Player.h();
				} else if (Player.c() && nextState == 29) {
					Player.i();
				} else if (Player.d() && nextState == 28) {
					Player.j();
				}
			}

			if (state == 27) {
				Hud.r();
			}

			int previous = state;
			int next = nextState;
			this.stateTime = 0;
			this.gcTimer = 0;
			switch (nextState) {
			case 2:
				Hud.b(Skills.l());
				break;
			case 26:
				Skills.a(0);
				Skills.g();
				break;
			default:
				break;
			}

			state = nextState;
			nextState = -1;
			if (state == 53 || state == 52 || state == 51 || state == 54) {
				Screen.clearSoftKeys();

				if (state == 51) {
					TileData.y();
				}
			}

			if (world != null) {
				resetPending();
			}
			GameScreen2.b();
			refreshSoftkeys();
			if (previous == 28 && next != 53) {
				Hud.E();
				Hud.L();
			} else if (previous == 29 && next != 51) {
				Hud.m();
				Hud.L();
			} else if (previous == 26 && next != 26) {
				Hud.L();
			} else if (previous == 30 && next != 52) {
				Hud.C();
			} else if (previous == 42 && next == 15) {
				dismissDialog();
				if (!Player.v()) {
					Player.a(false);
				}
			}
			return 0;
		}
		if (softkeysDirty && state != 15) {
			refreshSoftkeys();
			softkeysDirty = false;
		}
		if (this.pendingCommand == -1 && !firePressed) {
			if (redrawRequested) {
				redrawRequested = false;
				TileMenu.d();
				TileMenu.b(world.b(37));
			}
			long now = System.currentTimeMillis();
			if (this.lastTime != 0L) {
				long elapsed = now - this.lastTime;
				if (elapsed > Flag) {
					delta = 1209600000;
				} else if (elapsed < 0L) {
					delta = DCmDollars.b;
				} else {
					delta = (int) elapsed;
				}
			}
			this.lastTime = now;
			this.pendingDelta += delta;
			if (this.pendingDelta < 16) {
				return 0;
			}
			int step = this.pendingDelta;
			this.pendingDelta = 0;
			this.gcTimer += step;
			if (state != 41 && state != 42 && state != 43 && state != 44
					&& loaded && Player.v() && this.gcTimer > 60000) {
				GameScreen2.e();
				this.gcTimer = 0;
				System.gc();
			}
			this.stateTime += step;
			if (dialog != null)
				dialog.c(step);

			if (GameScreen2.c()) {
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
					Progress.d(100);
					Progress.a(5000);
					cheatMessageIndex = 0;
					cheatMessageVisible = true;
					cheatMessageTime = 0;
					moneyCheatRequested = false;
				}
				if (cheatMessageVisible && (cheatMessageTime += step) >= 2000)
					cheatMessageVisible = false;
			}
			switch (state) {
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
				world.a(step);
				break;
			default:
				break;
			}

			switch (state) {
			case 2: {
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
					showMessage(Hud.i(208));
					return 0;
				}
				if (InputState.a)
					InputState.a(step);

				if (this.offlineTime > -1) {
					step = this.offlineTime;
					this.offlineTime = -1;
				}
				world.a(step);

				Animation.c(step);

				int result;
				if ((result = Config.b(step)) != 0) {
					if (result == 9) {
						showHelp = true;
					} else if (result == 4) {
						Hud.a(true);
						Hud.c(true);
					} else if ((result == 1) || (result == 3) || (result == 5)) {
						clearMenu();
					} else if (result == 2) {
						clearMenu();
					} else if (result == 19) {
						handleKey(19);
					}
					Player.d(result);
					if ((result == 3) || (result == 4)) {
						Hud.m();
					} else if ((result == 8) || (result == 7)) {
						Hud.b = false;
						Hud.c = false;
						Config.a(-1);
						Hud.E();
					}
				}

				Scheduler.a(step);
				this.animationManager.tick(step);

				if (Hud.k())
					Hud.b(step);
				Hud.a(step);
				Player.a(step);

				break;
			}
			case 3:
				nextState = 2;
				return 1;
			case 15:
				Config.a(-1);
				nextState = 2;
				break;
			case 16:
				nextState = 2;
				return 2;
			case 26:
				Animation.c(step);
				this.animationManager.tick(step);
				Skills.c(step);
				break;
			case 27:
				Hud.f(step);
				break;
			case 28:
				Cost.a(step);
				Player.a(step);
				break;
			case 29:
				ShopMenu.a(step);
				Player.a(step);
				break;
			case 51:
				Hud.l();
				if (ShopMenu.g() && ShopMenu.h() >= ShopMenu.i()) {
					TileData.z();

					if (landscape) {
						Hud.a(false);
					}
					Hud.c(false);

					nextState = 29;
					InputState.a = false;
					moneyRequested = false;
				}
				return 0;
			case 52:
				Hud.a(world);
				if (ChallengeLauncher.a()) {
					Hud.a(false);
					Hud.c(false);

					nextState = 30;
					InputState.a = false;
					timeRequested = false;
				}
				return 0;
			case 53:
				Hud.D();
				if (Cost.a()) {
					Hud.a(false);
					Hud.c(false);
					Hud.b(selectedUnit);
					nextState = 28;
					softkeysDirty = true;
					selectedUnit.X().a(1003, selectedUnit);
					InputState.a = false;
				}
				return 0;
			case 54:
				Hud.f(false);
				if (Hud.p()) {
					Hud.a(false);
					Hud.c(false);

					Skills.k();

					nextState = 27;
					InputState.a = false;
					upgradeRequested = false;
				}
				return 0;
			default:
				break;
			}

			return 0;
		}
		if (state == 27) {
			if ((this.pendingCommand == 1) || (firePressed)) {
				ResultScreen.h = Progress.m();
				ResultScreen.a(4);
				System.out.println("\u5347\u7ea7\u4e86\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002");
				Config.i();
				Config.a(-1);
				InputState.a = true;
				nextState = 2;
			}
			firePressed = false;
			this.pendingCommand = -1;
			return 0;
		}
		if (state == 2) {
			if (showHelpRequested) {
				if ((this.pendingCommand == 1) || (firePressed)) {
					dismissDialog();
					if (Config.h() != 2) {
						clearMenu();
					} else {
						InputState.a = true;
						softkeysDirty = true;
					}
					showHelpRequested = false;
					this.pendingCommand = -1;
					firePressed = false;
				}
			} else if (menuActive) {
				if ((!firePressed) && (this.pendingCommand == 5)) {
					Hud.c(false);
					InputState.a = true;
					InputState.j();
					menuActive = false;
					softkeysDirty = true;
					this.pendingCommand = -1;
				} else if ((firePressed) || (this.pendingCommand == 0)) {
					this.pendingCommand = -1;
					firePressed = false;
					menuActive = false;
					Config.a(this, menuIndex);
					softkeysDirty = true;
				}
			} else if ((Config.h() == 0) && (firePressed)
					&& (!showHelpRequested)
					&& (dialog == null)) {
				firePressed = false;
				if (InputState.h()) {
					handleKey(-110);
					softkeysDirty = true;
				}
			}
		}
		switch (state) {
		case 26:
			if (this.pendingCommand != 1 && (!firePressed || dialog == null)) {
				if (this.pendingCommand == 5 && dialog == null && Skills.a() == 0) {
					InputState.a = true;
					nextState = 2;
				}
				break;
			}
			dismissDialog();
			Skills.h();
			Skills.i();
			break;
		case 28: {
			if ((this.pendingCommand != 0) && (this.pendingCommand != 5) && (!firePressed))
				break;
			boolean done = false;
			if ((this.pendingCommand == 0) || (firePressed)) {
				if (Config.a(selectedUnit, retry))
					done = true;
			} else if (this.pendingCommand == 5) {
				if (!Player.v()) {
					Player.a((byte) 19, true);
				}
				Config.f();
				done = true;
			}
			if (done) {
				Config.f();
				InputState.a = true;
				nextState = 2;
			}
			break;
		}
		case 29: {
			if ((this.pendingCommand != 20) && (this.pendingCommand != 5) && (!firePressed))
				break;
			boolean done = false;
			if ((this.pendingCommand == 20) || ((firePressed) && (Screen.getKeyState(1) == 20))) {
				if (Config.a(ShopMenu.c()))
					done = true;
			} else if (this.pendingCommand == 5) {
				if (!Player.v()) {
					switch (Player.k()) {
					case 10:
					case 11:
						Player.a((byte) 9, true);
						break;
					case 23:
					case 24:
					case 25:
						Player.a((byte) 22, true);
						break;
					default:
						break;
					}
				}

				done = true;
			}
			if (done) {
				InputState.a = true;
				nextState = 2;
			}
			break;
		}
		case 30:
			if (this.pendingCommand == 5) {
				Config.f();
				InputState.a = true;
				nextState = 2;
			}
			break;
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
		this.pendingCommand = -1;

		firePressed = false;
		return 0;
	}

	public static void setHudFlags(boolean first, boolean second, boolean third, boolean fourth, boolean fifth) {
		if (!first && !second && !third && !fourth && !fifth) {
			Hud.c(false);
		}
	}

	private static void clearMenu() {
		if (Player.v()) {
			Hud.a(true);
		}
		Hud.c(false);

		menuActive = false;
		InputState.j();
		Config.a(0);
		Hud.b = false;
		InputState.a = true;
		softkeysDirty = true;
	}

	public static void setHelpHidden(boolean value) {
		showHelp = value;
	}

	public static boolean isShowPending() {
		return showHelp;
	}

	public final void paint(Screen2 canvas) {
		Graphics graphics = canvas.getGraphics2();
		switch (state) {
		case 2:
		case 15:
		case 16:
			if (shouldClearBackground(graphics)) {
				Config.a(canvas);
				paintOverlay(canvas, true);
				Config.b(canvas);
			} else {
				world.a(canvas, true);
				Config.a(canvas);
				paintOverlay(canvas, false);
				Config.b(canvas);
			}

			Player.a(canvas);
			this.animationManager.refresh();
			if (dialog != null) {
				drawFrame(graphics, dialogX, dialogY,
						dialog.c(), dialog.d(),
						dialog.c(), dialog.d());
				dialog.a(graphics, dialogX, dialogY);
			}

			if (InputState.a) {
				if (InputState.a()) {
					InputState.a(world.e());
				} else {
					InputState.a(graphics);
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
					DCmDollars.g().a(
							graphics,
							message,
							0,
							Screen.getHeight()
									- Screen.getSoftKeyHeight()
									/ 2
									- DCmDollars.g()
											.b(), 20);
				}
			}
			break;
		case 25:
			shouldClearBackground(graphics);
			break;
		case 26:
			shouldClearBackground(graphics);
			Skills.a(canvas);
			if (dialog != null) {
				drawFrame(graphics, dialogX, dialogY,
						dialog.c(), dialog.d(),
						dialog.c(), dialog.d());
				dialog.a(graphics, dialogX, dialogY);
			}
			break;
		case 27:
			Hud.b(graphics);
			break;
		case 28:
			shouldClearBackground(graphics);
			Cost.a(canvas);
			Player.a(canvas);
			if (dialog != null) {
				drawFrame(graphics, dialogX, dialogY,
						dialog.c(), dialog.d(),
						dialog.c(), dialog.d());
				dialog.a(graphics, dialogX, dialogY);
			}
			break;
		case 29:
			shouldClearBackground(graphics);
			ShopMenu.a(canvas);
			paintOverlay(canvas, true);
			Player.a(canvas);
			if (dialog != null) {
				drawFrame(graphics, dialogX, dialogY,
						dialog.c(), dialog.d(),
						dialog.c(), dialog.d());
				dialog.a(graphics, dialogX, dialogY);
			}
			break;
		case 30:
			shouldClearBackground(graphics);
			ChallengeLauncher.a(canvas);
			break;
		case 41:
		case 42:
		case 43:
		case 44: {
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
			GameScreen2.a(graphics, screen);
			if (dialog != null) {
				drawFrame(graphics, dialogX, dialogY,
						dialog.c(), dialog.d(),
						dialog.c(), dialog.d());
				dialog.a(graphics, dialogX, dialogY);
			}
			return;
		}
		case 51: {
			int progress = ShopMenu.h();
			int total = ShopMenu.i();
			if (progress > total)
				progress = total;
			int percent = progress * 100 / total;
			this.panel.b(graphics, percent);
			break;
		}
		case 52: {
			int progress = ChallengeLauncher.b();
			int total = ChallengeLauncher.c();
			if (progress > total)
				progress = total;
			int percent = progress * 100 / total;
			this.panel.b(graphics, percent);
			break;
		}
		case 53: {
			int progress = Cost.b();
			int total = Cost.c();
			if (progress > total)
				progress = total;
			int percent = progress * 100 / total;
			this.panel.b(graphics, percent);
			break;
		}
		case 54: {
			int progress = Hud.n();
			int total = Hud.o();
			if (progress > total)
				progress = total;
			int percent = progress * 100 / total;
			this.panel.b(graphics, percent);
			break;
		}
		default:
			break;
		}

		Screen.getCanvas().setFrame(0);
		Screen.getCanvas().setSize(1024, 1024);
	}

	private static boolean shouldClearBackground(Graphics graphics) {
		boolean clear = false;
		if ((state == 26) || (state == 25) || (state == 28)
				|| (state == 29) || (state == 30)) {
			clear = true;
		} else if ((state == 2) || (state == 16)
				|| (state == 15)) {
			switch (Config.h()) {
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

	private static void paintOverlay(Screen2 canvas, boolean backgroundCleared) {
		if ((backgroundCleared) && (Player.v())
				&& (state == 29)) {
			Hud.a(canvas);
			return;
		}
		if (!backgroundCleared) {
			if (Player.v()) {
				Hud.a(canvas);
			}

			if (Hud.k()) {
				Hud.a(canvas.getGraphics2());
			}

			if (Hud.j()) {
				Hud.b(canvas);
				Hud.a(canvas, menuIndex);
				if (!Player.v()) {
					Hud.b(canvas, menuIndex);
				}
			}
		}
	}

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
					if (keyCode == 52) {
						if ((Player.v()) && (--menuIndex < 0))
							menuIndex = 4;
					} else if ((keyCode == 54)
							&& (Player.v())
							&& (++menuIndex > 4))
						menuIndex = 0;
				}
			} else {
				Hud.b(command, type, keyCode);
				Player.a(command, type, keyCode);
				if (dialog != null) {
					dialog.d(command, type);
					return;
				}
				Config.a(command, type, keyCode);

				if (InputState.a)
					InputState.a(type, keyCode);
				if (globalPause) {
					globalPause = false;
					if ((type == 0) && (keyCode == 53)) {
						return;
					}
				}

				if (type == 3) {
					if (command == 9) {
						nextState = 16;
					} else if (command == 44) {
						InputState.i();
						InputState.i();
						Config.f();
						Hud.c(true);
						if (Player.v())
							Hud.a(true);
						else {
							Hud.a(false);
						}

						if (Player.v())
							menuIndex = 0;
						else {
							switch (Player.k()) {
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

						InputState.a = false;
						menuActive = true;
						softkeysDirty = true;
					} else if (command == 47) {
						if (Config.h() == 4) {
							InputState.a = false;
							handleKey(13);
							Config.a(13);
							Config.b = 0;
							applyMenuState(true);
							InputState.j();
						} else if (Config.h() == 3) {
							InputState.a = false;
							handleKey(15);
							Config.a(15);
							Config.b = 0;
							applyMenuState(true);
							InputState.j();
						} else if (Config.h() == 5) {
							InputState.a = false;
							handleKey(17);
							Config.a(17);
							Config.b = 0;
							applyMenuState(true);
							InputState.j();
						}
					}
				}
			}
			if ((type == 0) && (GameScreen2.c())) {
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
		case 25:
			return;
		case 26:
			if (dialog != null) {
				dialog.d(command, type);
				return;
			}
			Skills.a(command, type, keyCode);
			return;
		case 28:
			Cost.a(command, type, keyCode);
			return;
		case 29:
			ShopMenu.a(command, type, keyCode);
			break;
		case 41:
		case 42:
		case 43:
		case 44:
			if (dialog != null) {
				dialog.d(command, type);
				return;
			}
			break;
		default:
			break;
		}
	}

	public static void reload() {
		if (!loaded) {
			clearPendingState();
			reloadPending = true;
			return;
		}
		updateLandscape();
		world.g();
		Hud.S();
		if (!Player.v())
			Player.b(Player.k());
		if (state == 26) {
			layoutDialog(Skills.b());
		}
		layoutDialog(dialog);
		reloadPending = false;
	}

	public final void returnToGame() {
		resetPending();
		showHelpRequested = false;

		GameMidlet.getInstance().resetTiming();
		if (Player.v()) {
			resetAndClear(true);
			if (dialog == null) {
				InputState.a = true;
			}

			Hud.b(Skills.l());
			return;
		}
		if (Player.a(true)) {
			state = 2;
			resetAndClear(false);
			setHudFlags(false, false, false, false, false);
		}
		Player.a(false);
	}

	private static void resetAndClear(boolean restoreStage) {
		Config.a(-1);
		applyMenuState(restoreStage);
	}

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

	public final void showLeaveDialog() {
		nextState = 43;
		dialogType = 1;
		createDialog(TextAccess.getText(22),
				TextAccess.getText(36), null, false, false);
	}

	public final void showRestartDialog() {
		nextState = 44;
		dialogType = 1;
		createDialog(TextAccess.getText(22),
				TextAccess.getText(17), null, false, false);
	}

	public final void showOptionsDialog() {
		nextState = 42;
		dialogType = 0;

		dismissDialog();
		dialog = new OptionMenu();
		dialog.a(1, 4, 0);
		dialog.a(2);
		dialog.a(false);
		dialog.a(TextAccess.getText(37), (Image) null, 3);
		dialog.a(0, 1, TextAccess.getText(173), (Image2) null, 0);

		dialog.a(1, 1, TextAccess.getText(174), (Image2) null, 0);

		dialog.a(2, 1, TextAccess.getText(175), (Image2) null, 0);

		dialog.a(3, 1, TextAccess.getText(176), (Image2) null, 0);

		int screenWidth = Screen.getWidth();
		int availableHeight = Screen.getHeight();
		availableHeight -= Screen.getSoftKeyHeight();
		int width = Screen.getWidth() * 29 / 30;
		int maxHeight = availableHeight * 9 / 10;
		width -= 2 * dialogPadX;
		maxHeight -= 2 * dialogPadY;
		dialogX = (screenWidth >> 1) - (width >> 1);

		int height = dialog.b(width, maxHeight);
		if (height > maxHeight) {
			height = maxHeight;
		}
		dialog.c(width, height);

		dialogY = (Screen.getHeight() >> 1) - (height >> 1);
	}

	public final void handleInterrupt() {
		if (world != null) {
			if (!Player.v()) {
				Hud.a(false);
				byte stage = Player.k();
				if (stage == 0) {
					stage = 2;
				}
				Player.a(stage, false);
			}
			switch (state) {
			case 2:
				Config.j();
				break;
			case 26:
				Skills.f();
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

	public static OptionMenu createDialog(String title, String message, String cancelText, boolean withIcon, boolean detached) {
		firePressed = false;
		InputState.a = false;
		dismissDialog();

		OptionMenu form = new OptionMenu();
		int buttons = 1;
		if (cancelText != null) {
			buttons++;
		}
		int style;
		if (dialogType == 0) {
			style = 0;
		} else if (dialogType == 1) {
			style = 1;
		} else if (withIcon) {
			style = 2;
		} else {
			style = 3;
		}

		form.a(1, buttons, style);

		form.a(2);
		form.a(false);
		if (title != null) {
			form.a(title, (Image) null, 1);
		}
		Image2 icon = null;

		if (withIcon) {
			icon = new Image2();
			Hud.h(65755).a(icon);
		}
		form.a(0, 1, message, icon, 0);

		if (cancelText != null) {
			form.a(1, 1, cancelText, (Image2) null, 0);
		}

		layoutDialog(form);
		if (detached) {
			return form;
		}
		dialog = form;
		return null;
	}

	private static void layoutDialog(OptionMenu form) {
		if (form == null) {
			return;
		}

		form.h();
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
		int height = form.b(width, maxHeight);
		if (height > maxHeight) {
			height = maxHeight;
		}
		form.c(width, height);

		dialogY = (Screen.getHeight() >> 1) - (height >> 1);
	}

	public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int fillWidth, int fillHeight) {
		graphics.getClipX();
		graphics.getClipY();
		graphics.getClipWidth();
		graphics.getClipHeight();
		OptionMenu.a(graphics, x, y, fillWidth, fillHeight,
				773349, 7770795, 1);
		graphics.setColor(3818641);
		graphics.drawRect(x - 2, y - 2,
				width + 3, height + 3);
		graphics.drawRect(x - 1, y - 1,
				width + 1, height + 1);
	}

	public static void dismissDialog() {
		if (dialog == null) {
			return;
		}
		dialog.g();
		dialog = null;
	}

	public static void updateDialog() {
		if (dialog == null) {
			return;
		}

		dialog.h();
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

	private static void applyMenuState(boolean restoreStage) {
		if (Player.v()) {
			InputState.a = true;
		}
		menuActive = false;
		Hud.c(false);

		if (Player.v())
			Hud.a(true);
		else {
			Hud.a(false);
		}
		if ((!Player.v()) && (restoreStage))
			switch (Player.k()) {
			case 7:
				Player.a((byte) 6, true);
				break;
			case 11:
				Player.a((byte) 9, true);
				break;
			case 14:
				Player.a((byte) 13, true);
				break;
			case 25:
				Player.a((byte) 22, true);
				break;
			default:
				break;
			}
		softkeysDirty = true;
	}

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
			Skills.j();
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
			ShopMenu.m();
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
					&& (!Player.v())
					&& (Player.k() == 1)) {
				Hud.a(false);
				Hud.c(false);

				menuActive = false;
				InputState.a = false;
				return;
			}
			if (menuActive) {
				Screen.setSoftKey(0, 0);
				Screen.setSoftKey(5, 0);
				return;
			}
			Hud.c(false);

			if (Player.v())
				Hud.a(true);
			else {
				Hud.a(false);
			}
			if ((!Player.v()) && ((state == 2) || (state == 29)
					|| (state == 28))) {
				byte stage = Player.k();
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
						if (Config.h() == 6) {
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
			switch (state) {
			case 2:
				if ((Config.h() != 4)
						&& (Config.h() != 3)
						&& (Config.h() != 5)) {
					if ((Config.h() != 10)
							&& (Config.h() != 6)) {
						if ((Config.h() != 8)
								&& (Config.h() != 16)
								&& (Config.h() != 14)) {
							if (Config.h() == 17) {
								if (Progress.i() >= 2)
									Screen.setSoftKey(42, 1);

								Screen.setSoftKey(5, 0);
								return;
							}
							if (Config.h() == 2) {
								Screen.setSoftKey(22, 0);
								Screen.setSoftKey(11, 0);
								return;
							}
							if (Config.h() == 9) {
								Screen.setSoftKey(20, 1);
								Screen.setSoftKey(5, 3);
								return;
							}
							if (FriendDetailLauncher.a == -1) {
								if (Config.h() == 0) {
									Screen.setSoftKey(44, 1);
									Screen.setSoftKey(9, 3);
									return;
								}
								break;
							}
							if (FriendDetailLauncher.a == 1) {
								if (Player.v()) {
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
				if (Config.h() == 5) {
					if (ModeFlags.a) {
						Screen.setSoftKey(2, 0);
						Screen.setSoftKey(7, 0);
						InputState.a = false;
						return;
					}
					Screen.setSoftKey(0, 0);
					Screen.setSoftKey(47, 0);
					InputState.a = true;
					return;
				}
				if (Config.h() == 4) {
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

	public final void onPlaced(int id, GameUnit unit) {
		switch (id) {
		case 1000:
			Progress.a(Cost.c(unit));
			Progress.d(Cost.d(unit));
			break;
		case 1001:
			Progress.a(unit.N()
					* unit.B());
			unit.q(0);
			break;
		case 14:
			if ((unit.R() == 0)
					&& (unit.L() >= Skills.e(23) * 100)) {
				Skills.d(23);
			} else if ((unit.R() == 1)
					&& (unit.L() >= Skills.e(24) * 100)) {
				Skills.d(24);
			} else if ((unit.R() == 2)
					&& (unit.L() >= Skills.e(25) * 100)) {
				Skills.d(25);
			} else if ((unit.R() == 15)
					&& (unit.L() >= Skills.e(27) * 100)) {
				Skills.d(27);
			} else if ((unit.R() == 10)
					&& (unit.L() >= Skills.e(26) * 100)) {
				Skills.d(26);
			}

			break;
		case 1002:
			upgradeRequested = true;
			break;
		case 1003:
			Hud.a(false);
			Hud.c(false);

			break;
		case 1004:
			Hud.a(true);
			break;
		default:
			break;
		}
	}

	public static void clearProgress() {
		Progress.n();
	}

	public static void clearPendingState() {
		world = null;
		stateInitialized = false;
		loaded = false;
		reloadPending = false;
		loadStep = -1;
		badgeIndex = 0;
		imageIndex = 0;
		slotIndex = 0;
		Progress.n();
		Player.w();
		Config.c();
		TileMenu.a();
		GameWorld.b();
		Cost.h();
		ShopMenu.l();
		Skills.c();
		Hud.i();

		state = -1;
	}

	public static boolean isStarted() {
		return started;
	}

	public static void markStarted() {
		if (firstStart) {
			firstStart = false;
		}

		started = true;
	}
}
