/*
 * Runs a numbered-step tutorial over the city map, keeping all progress in static fields: the
 * current step, the step before it, a tick counter and flags for which guide cells have been
 * filled. Input callbacks either record pending flags or call changeState directly. update turns
 * pending input into eventFired on one call and acts on it on a later call, and it counts ticks in
 * the pause step 1 before picking the next step from previousState. changeState alone sets up each
 * step's dialog, HUD flags, cursor and softkeys, and step 30 ends the tutorial. init must run
 * before update or paint, selectStartUnit must create the cursor unit before any step moves it,
 * and saveTo and loadFrom keep the step and fill flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Tutorial {
	/**
	 * Sum of the step values passed to update while in step 1; every caller that enters step 1
	 * sets it to 0 first, so the 1500 threshold is measured from entry.
	 */
	private static int elapsedTicks = 0;
	private static GameUnit player, cursorUnit;
	/**
	 * Current step: -1 while a stage is marked completed (update and paint do nothing), 30 once
	 * finished, 0 after reset.
	 */
	public static byte state;
	/**
	 * Step that was active before the last change to a different step; re-entering the same step
	 * leaves it as it was.
	 */
	private static byte previousState;
	/**
	 * Image ids loaded by init in this order; paint uses entries 3 and 5, and entering step 30
	 * releases every id.
	 */
	private static final int[] layerIds = { 0x1009C, 0x10024, 0x10071, 0x10050, 0x100CC, 0x10086 };
	private static Image2[] layers;
	private static int[] layerWidths, layerHeights;
	private static String statusText;
	private static GameWorld world;
	private static GameUnit targetUnit;
	/**
	 * Set by onKeyEvent and consumed by the next update call; reset stores 0 here rather than -1,
	 * so the first update after reset takes the consuming branch once.
	 */
	private static int pendingEvent;
	private static boolean pendingConfirm, completedA, completedB, completedC, eventFired = false;
	public static int tickRate = 20;
	/**
	 * A 4 by 2 block of tiles: columns 43 to 46 shifted by TileData.columnOffset, in rows 28 and
	 * 29 (spawnTilesY pairs with it by index).
	 */
	private static final int[] spawnTilesX = { 43 - TileData.columnOffset, 44 - TileData.columnOffset, 45 - TileData.columnOffset, 46 - TileData.columnOffset, 43 - TileData.columnOffset, 44 - TileData.columnOffset, 45 - TileData.columnOffset,
			46 - TileData.columnOffset };
	private static final int[] spawnTilesY = { 28, 28, 28, 28, 29, 29, 29, 29 };
	private static final int homeTileX = 43 - TileData.columnOffset, homeTileY = 28;
	/**
	 * Two target cells in one column, rows 32 and 33; filledA marks picked cells by index and
	 * filledCountA counts picks.
	 */
	private static final int[] cellXsA = { 48 - TileData.columnOffset, 48 - TileData.columnOffset }, cellYsA = { 32, 33 };
	private static int filledCountA = 0;
	private static boolean[] filledA = { false, false };
	/**
	 * Two target cells in row 34, columns 47 and 48 shifted by the offset.
	 */
	private static final int[] cellXsB = { 47 - TileData.columnOffset, 48 - TileData.columnOffset }, cellYsB = { 34, 34 };
	private static int filledCountB = 0;
	private static boolean[] filledB = { false, false };
	/**
	 * Single cell that a unit with target id 27 must reach in onUnitEvent.
	 */
	private static final int[] cellXsC = { 47 - TileData.columnOffset }, cellYsC = { 33 };

	public static void setPlayer(final GameUnit unit) {
		player = unit;
	}

	public static Image2[] getLayers() {
		return layers;
	}

	/**
	 * Caches every layer image with its size and keeps world for later unit lookups; update and
	 * paint dereference layers, so this must come first.
	 */
	public static void init(final GameWorld world) {
		Tutorial.world = world;
		layers = new Image2[layerIds.length];
		layerWidths = new int[layerIds.length];
		layerHeights = new int[layerIds.length];

		for (int i = 0; i < layers.length; ++i) {
			layers[i] = HudLayout.getImage(layerIds[i]);
			layerWidths[i] = layers[i].getWidth();
			layerHeights[i] = layers[i].getHeight();
		}

		statusText = HudLayout.getString(214);
	}

	public static boolean isCompletedA() {
		return completedA;
	}

	public static boolean isCompletedB() {
		return completedB;
	}

	public static boolean isCompletedC() {
		return completedC;
	}

	/**
	 * With state at -1, update and paint return at once until a finishStage call moves to a real
	 * step.
	 */
	public static void markCompletedA() {
		completedA = true;
		state = -1;
	}

	public static void markCompletedB() {
		completedB = true;
		state = -1;
	}

	public static void markCompletedC() {
		completedC = true;
		state = -1;
	}

	/**
	 * changeState runs before the flag is cleared, so step 10 is set up while completedA still
	 * reads true.
	 */
	public static void finishStageA() {
		changeState((byte) 10, true);
		completedA = false;
	}

	public static void finishStageB() {
		changeState((byte) 23, true);
		completedB = false;
	}

	public static void finishStageC() {
		changeState((byte) 20, true);
		completedC = false;
	}

	/**
	 * Always returns -1. Input takes two calls: one with a pending flag only converts it to
	 * eventFired, and the next call acts on it. For example, key 53 with a dialog open in step 2
	 * sets pendingConfirm, then the first update sets eventFired, and the second looks up
	 * targetUnit and enters step 3.
	 */
	public static int update(final int step) {
		if (isFinished() || state == -1)
			return -1;

		if (pendingEvent == -1 && !pendingConfirm) {
			for (int i = 0; i < layers.length; ++i)
				layers[i].update(step);

			// Checked on every call without any event: in steps 15 to 17, once the player's
			// behavior is 4 or 1, the player is selected and step 18 starts.
			if (player != null && (state == 17 || state == 16 || state == 15)
					&& (player.getBehavior() == 4 || player.getBehavior() == 1)) {
				CityScreen.setSelectedUnit(player);
				changeState((byte) 18, true);
			}

			// Steps not listed here leave the state as it is, but the flag is still cleared below.
			if (eventFired) {
				switch (state) {
					case 2: {
						// The object of type 37 is looked up once, on leaving step 2; getTarget
						// returns it from then on.
						targetUnit = world.getUnits().findObjectByType(37);
						changeState((byte) 3, true);
						break;
					}
					case 3: {
						changeState((byte) 4, true);
						break;
					}
					case 5: {
						changeState((byte) 6, true);
						break;
					}
					case 8: {
						changeState((byte) 9, true);
						break;
					}
					case 12: {
						changeState((byte) 13, true);
						break;
					}
					case 15: {
						moveCursorToCellA();
						changeState((byte) 16, true);
						break;
					}
					case 18: {
						moveCursorToCellA();
						changeState((byte) 19, true);
						break;
					}
					case 21: {
						changeState((byte) 22, true);
						break;
					}
					case 26: {
						moveCursorToCellA();
						changeState((byte) 27, true);
						break;
					}
					// Leaving step 28 ends the tutorial; changeState at 30 releases the images and
					// restores the full HUD.
					case 28: {
						elapsedTicks = 0;
						changeState((byte) 30, true);
						break;
					}
					case 29: {
						if (0 == ((Object[]) null).length) {
							changeState((byte) 30, true);
						} else {
							changeState((byte) 29, true);
						}
						break;
					}
				}

				eventFired = false;
			}

			// state 1 is a pause; once it has run long enough the step after previousState begins
			if (state == 1 && CityScreen.getState() == 2 && (elapsedTicks += step) > 1499) {
				ToolBox.handleKey(-1);

				// Several earlier steps share one follow-up. If previousState matches no case,
				// state stays 1, so this block and the save request repeat on every later call.
				switch (previousState) {
					case 4: {
						changeState((byte) 5, true);
						break;
					}
					case 7: {
						changeState((byte) 8, true);
						break;
					}
					case 9:
					case 10:
					case 11: {
						changeState((byte) 12, true);
						break;
					}
					case 14: {
						changeState((byte) 15, true);
						break;
					}
					case 16:
					case 17: {
						CityScreen.setSelectedUnit(player);
						changeState((byte) 18, true);
						break;
					}
					case 19:
					case 20: {
						changeState((byte) 21, true);
						break;
					}
					case 22:
					case 23:
					case 24:
					case 25: {
						// The player must be set here: the timer found for buff id 139 is attached
						// to it with limit -1 before step 26 begins.
						final TimerState grantTimer = BuffManager.findBuff(139);
						final TimerState s = player.addAbility(grantTimer);
						s.setLimit(-1);
						changeState((byte) 26, true);
						break;
					}
					case 27: {
						changeState((byte) 28, true);
						ToolBox.syncLeft(null, null);
						ToolBox.syncUp(null, null);
						break;
					}
				}

				// A save is requested after every finished pause, whichever branch ran.
				GameFlow.requestSave();
			}
		} else {
			// Of the kind-3 events, only event 1 sets eventFired; any other value is just cleared.
			switch (pendingEvent) {
				case 1:
					eventFired = true;
					break;
				default:
					break;
			}

			if (pendingConfirm) {
				eventFired = true;
			}

			pendingEvent = -1;
			pendingConfirm = false;
		}

		return -1;
	}

	public static void paint(final Renderer screen) {
		if (isFinished() || state == -1)
			return;

		// The status text uses the same CityScreen condition as the pause timer. The anchor 0x11
		// is Graphics.HCENTER|TOP, and y is lifted by half a line so the text sits centred on the
		// screen.
		if (state == 1) {
			if (CityScreen.getState() == 2) {
				final Graphics g = screen.getGraphics();
				final FontRenderer f = DCmDollars.getTextFont();
				final int x = Screen.getWidth() / 2;
				final int y = Screen.getHeight() / 2 - f.lineHeight() / 2;
				f.drawString(g, statusText, x, y, 0x11);
			}
		} else {
			final Graphics g = screen.getGraphics();

			if (!isFinished()) {

				final boolean p = CityScreen.isLandscape();
				final int scrHeight = Screen.getHeight();

				switch (state) {
					case 6:
					case 9:
					case 13:
					// These steps draw the layer 3 pointer only when no menu is open; steps 24, 20
					// and 10 below draw it at the same spot in every case.
					case 22: {
						if (!CityScreen.isMenuActive())
							layers[3].draw(g, 8 + layers[3].getWidth() / 2, scrHeight - Screen.getSoftKeyHeight());
						break;
					}

					case 24:
					case 20:
					case 10:
						layers[3].draw(g, 8 + layers[3].getWidth() / 2, scrHeight - Screen.getSoftKeyHeight());
						break;
					// Only in portrait is the sprite moved up 8 and centred over the shop cell,
					// with sp the signed half difference. With cell width 40 and sprite 30, sp is
					// 5 and x grows by 15+5=20. With a sprite of 50, sp is -5 and x grows by
					// 25-5=20, which is half the cell either way.
					case 23: {
						if (ShopMenu.isReady()) {
							int x = ShopMenu.getItemX();
							int y = ShopMenu.getItemY();
							Image2 shopSprite;
							int sp;

							if (p) {
								shopSprite = layers[5];
							} else {
								shopSprite = layers[3];
								y -= 8;
								sp = ShopMenu.getCellWidth();

								if (shopSprite.getWidth() > sp) {
									sp = -(shopSprite.getWidth() - sp) / 2;
								} else {
									sp = (sp - shopSprite.getWidth()) / 2;
								}

								x += shopSprite.getWidth() / 2 + sp;
							}

							shopSprite.draw(g, x, y);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Only records input for the next update: any kind-3 event overwrites pendingEvent, and key 53
	 * with kind 0 counts only while a dialog is up.
	 */
	public static void onKeyEvent(final int event, final int kind, final int key) {
		if (kind == 3) {
			pendingEvent = event;
		}

		if (CityScreen.hasDialog() && kind == 0 && key == 53)
			pendingConfirm = true;
	}

	public static byte getState() {
		return state;
	}

	/**
	 * Each call first dismisses the dialog, removes ability 141 from the cursor unit
	 * (notifyCursorMoved adds it back), re-enables the map cursor and sets dialog type 2; the
	 * steps below may then disable the cursor again. Dialog steps use string pairs from 177/178 up
	 * to 195/196.
	 */
	public static void changeState(final byte newState, final boolean immediate) {
		CityScreen.dismissDialog();

		if (cursorUnit != null) {
			cursorUnit.removeAbility(141);
		}

		MapCursor.enabled = true;
		CityScreen.setDialogType(2);

		switch (newState) {
			case 1: {
				CityScreen.requestSoftkeyRefresh();
				break;
			}
			case 2: {
				CityScreen.setHelpHidden(false);
				CityScreen.createDialog(HudLayout.getString(177), HudLayout.getString(178),
						null, true, false);
				MapCursor.enabled = false;
				CityScreen.setHudFlags(false, false, false, false, false);
				break;
			}
			case 3: {
				CityScreen.setHelpHidden(false);
				CityScreen.createDialog(HudLayout.getString(179), HudLayout.getString(180),
						null, true, false);
				MapCursor.enabled = false;
				CityScreen.setHudFlags(false, false, false, false, false);
				break;
			}
			// moveCursorToSpawn needs cursorUnit, so selectStartUnit must have run before this
			// step.
			case 4: {
				CityScreen.setHelpHidden(false);
				ToolBox.handleKey(-108);
				syncSpawnTiles();
				moveCursorToSpawn();
				break;
			}
			case 5: {
				CityScreen.createDialog(HudLayout.getString(181), HudLayout.getString(182),
						null, true, false);
				MapCursor.enabled = false;

				CityScreen.setHudFlags(false, false, true, false, false);
				ToolBox.syncLeft(cellXsA, cellYsA);
				break;
			}
			case 6: {
				CityScreen.setHudFlags(false, false, true, false, false);
				break;
			}

			// Puts the cursor on the first unfilled A cell, so a restored save with cell 0 filled
			// starts at cell 1.
			case 7: {
				CityScreen.setHudFlags(false, false, true, false, false);

				if (filledA[0]) {
					placeCursorA(1);
				} else {
					placeCursorA(0);
				}

				notifyCursorMoved();
				break;
			}
			case 8: {
				CityScreen.createDialog(HudLayout.getString(183), HudLayout.getString(184),
						null, true, false);
				MapCursor.enabled = false;
				CityScreen.setHudFlags(true, false, false, false, false);
				break;
			}

			case 9: {
				CityScreen.setHudFlags(true, false, false, false, false);
				ToolBox.mode = 0;
				break;
			}

			case 10: {
				MapCursor.enabled = false;
				CityScreen.setHudFlags(true, false, false, false, false);
				break;
			}

			case 11: {
				CityScreen.setHudFlags(true, false, false, false, false);
				moveCursorToCellA();
				break;
			}
			case 12: {
				CityScreen.createDialog(HudLayout.getString(185), HudLayout.getString(186),
						null, true, false);
				MapCursor.enabled = false;
				CityScreen.setHudFlags(false, true, false, false, false);
				ToolBox.syncLeft(cellXsB, cellYsB);
				break;
			}

			case 13: {
				CityScreen.setHudFlags(false, true, false, false, false);
				ToolBox.mode = 0;
				break;
			}

			case 14: {
				CityScreen.setHudFlags(false, true, false, false, false);

				if (filledB[0]) {
					placeCursorB(1);
				} else {
					placeCursorB(0);
				}

				notifyCursorMoved();
				break;
			}
			case 15: {
				CityScreen.createDialog(HudLayout.getString(187), HudLayout.getString(188),
						null, true, false);
				MapCursor.enabled = false;

				CityScreen.setHudFlags(false, false, false, false, false);
				break;
			}

			case 16: {
				moveCursorToCellA();
				break;
			}
			case 17: {
				MapCursor.enabled = false;
				break;
			}
			case 18: {
				CityScreen.createDialog(HudLayout.getString(189), HudLayout.getString(190),
						null, true, false);
				MapCursor.enabled = false;

				CityScreen.setHudFlags(false, false, false, false, false);
				break;
			}

			case 19: {
				moveCursorToCellA();
				break;
			}
			case 20: {
				MapCursor.enabled = false;
				break;
			}
			case 21: {
				CityScreen.createDialog(HudLayout.getString(191), HudLayout.getString(192),
						null, true, false);
				MapCursor.enabled = false;
				CityScreen.setHudFlags(true, false, false, false, false);
				ToolBox.syncUp(cellXsC, cellYsC);
				break;
			}

			case 22: {
				CityScreen.setHudFlags(true, false, false, false, false);
				ToolBox.mode = 0;
				break;
			}
			case 23: {
				MapCursor.enabled = false;
				ShopMenu.resetTab();
				break;
			}

			case 24: {
				MapCursor.enabled = false;
				CityScreen.setHudFlags(true, false, false, false, false);
				break;
			}

			case 25: {
				CityScreen.setHudFlags(true, false, false, false, false);
				moveCursorToCellC();
				break;
			}
			case 26: {
				CityScreen.createDialog(HudLayout.getString(193), HudLayout.getString(194),
						null, true, false);
				MapCursor.enabled = false;

				CityScreen.setHudFlags(false, false, false, false, false);
				break;
			}

			case 27: {
				moveCursorToCellA();
				ToolBox.mode = 0;
				break;
			}
			case 28: {
				CityScreen.createDialog(HudLayout.getString(195), HudLayout.getString(196),
						null, true, false);
				MapCursor.enabled = false;

				CityScreen.setHudFlags(false, false, false, false, false);
				break;
			}
		}

		// Set before state is overwritten, so it records the step being left.
		if (state != newState) {
			previousState = state;
		}

		state = newState;

		if (newState == 30) {
			for (int i = 0; i < layerIds.length; ++i) {
				FontRenderer.releaseImage(layerIds[i]);
			}

			loadAllTexts();
			HudLayout.setPanelVisible(true);

			CityScreen.setHudFlags(true, true, true, true, true);
			BoardController2.moveState = -1;
		}

		// Steps 23 and 24 skip the softkey refresh; for others, immediate chooses between
		// refreshing now and requesting one.
		if (state != 23 && state != 24) {
			if (immediate) {
				CityScreen.refreshSoftkeys();
			} else {
				CityScreen.requestSoftkeyRefresh();
			}
		}
	}

	/**
	 * Moves the cursor for steps that have a target, without a dialog or a state change; unlike
	 * changeState, steps 7 and 14 always use cell 0 here.
	 */
	public static void onStageEnter(final int id) {
		switch (id) {
			case 4:
				syncSpawnTiles();
				moveCursorToSpawn();
				break;
			case 7:
				placeCursorA(0);
				break;
			case 11:
				moveCursorToCellA();
				break;
			case 14:
				placeCursorB(0);
				break;
			case 19:
				moveCursorToCellA();
				break;
			case 25:
				moveCursorToCellC();
				break;
		}
	}

	/**
	 * Indexes 0 and 1 map to ids 178 and 196, indexes 2 to 11 to the odd ids 177 to 195, and 12 to
	 * 19 to the even ids 180 to 194. Any other index does nothing.
	 */
	public static void showText(final int index) {
		if (index == 0) {
			TextAccess.getText(178);
		} else if (index == 1) {
			TextAccess.getText(196);
		} else if (index == 2) {
			TextAccess.getText(177);
		} else if (index == 3) {
			TextAccess.getText(179);
		} else if (index == 4) {
			TextAccess.getText(181);
		} else if (index == 5) {
			TextAccess.getText(183);
		} else if (index == 6) {
			TextAccess.getText(185);
		} else if (index == 7) {
			TextAccess.getText(187);
		} else if (index == 8) {
			TextAccess.getText(189);
		} else if (index == 9) {
			TextAccess.getText(191);
		} else if (index == 10) {
			TextAccess.getText(193);
		} else if (index == 11) {
			TextAccess.getText(195);
		} else if (index == 12) {
			TextAccess.getText(180);
		} else if (index == 13) {
			TextAccess.getText(182);
		} else if (index == 14) {
			TextAccess.getText(184);
		} else if (index == 15) {
			TextAccess.getText(186);
		} else if (index == 16) {
			TextAccess.getText(188);
		} else if (index == 17) {
			TextAccess.getText(190);
		} else if (index == 18) {
			TextAccess.getText(192);
		} else if (index == 19) {
			TextAccess.getText(194);
		}
	}

	/**
	 * Loads the same twenty ids in the same order as the showText indexes; entering step 30 calls
	 * this.
	 */
	public static void loadAllTexts() {
		TextAccess.loadText(178, true);
		TextAccess.loadText(196, true);
		TextAccess.loadText(177, true);
		TextAccess.loadText(179, true);
		TextAccess.loadText(181, true);
		TextAccess.loadText(183, true);
		TextAccess.loadText(185, true);
		TextAccess.loadText(187, true);
		TextAccess.loadText(189, true);
		TextAccess.loadText(191, true);
		TextAccess.loadText(193, true);
		TextAccess.loadText(195, true);
		TextAccess.loadText(180, true);
		TextAccess.loadText(182, true);
		TextAccess.loadText(184, true);
		TextAccess.loadText(186, true);
		TextAccess.loadText(188, true);
		TextAccess.loadText(190, true);
		TextAccess.loadText(192, true);
		TextAccess.loadText(194, true);
	}

	/**
	 * Moves between sibling steps directly. Step 10 goes to 11 on key 4 and to 9 on key 3; step 24
	 * goes to 25 on key 4 and to 22 on key 3; steps 11, 23 and 25 step back on key 2 or 3.
	 */
	public static void onKeyPress(final int key) {
		if (isFinished())
			return;
		switch (state) {
			case 2: {
				if (key == 23)
					return;
				break;
			}

			case 10: {
				if (key == 4) {
					changeState((byte) 11, true);
					return;
				}

				if (key == 3)
					changeState((byte) 9, true);
				break;
			}

			case 11: {
				if (key == 2) {
					changeState((byte) 8, true);
				}
				break;
			}

			case 23: {
				if (key == 3)
					changeState((byte) 22, true);
				break;
			}

			case 24: {
				if (key == 4) {
					changeState((byte) 25, true);
					return;
				}

				if (key == 3) {
					changeState((byte) 22, true);
				}
				break;
			}

			case 25: {
				if (key == 2)
					changeState((byte) 21, true);
				break;
			}
		}
	}

	public static GameUnit getTarget() {
		return targetUnit;
	}

	public static int getHomeTileX() {
		return homeTileX;
	}

	public static int getHomeTileY() {
		return homeTileY;
	}

	/**
	 * Attaches the timer found for buff id 141 to the cursor unit, pairing with the removal at the
	 * start of changeState. It does nothing before selectStartUnit.
	 */
	private static void notifyCursorMoved() {
		if (cursorUnit != null) {
			final TimerState s = BuffManager.findBuff(141);
			cursorUnit.addAbility(s);
		}
	}

	/**
	 * Positions are pixels at 16 per tile; this is two tiles right and one down from the first
	 * spawn tile, so y is 29*16=464.
	 */
	private static void moveCursorToSpawn() {
		float x = spawnTilesX[0] + 2;
		float y = spawnTilesY[0] + 1;
		cursorUnit.setPosition(x * 16, y * 16);
		notifyCursorMoved();
	}

	/**
	 * One tile right and one down from cell A0: y is (32+1)<<4 = 528.
	 */
	private static void moveCursorToCellA() {
		int x = cellXsA[0] + 1;
		int y = cellYsA[0] + 1;
		cursorUnit.setPosition(x << 4, y << 4);
		notifyCursorMoved();
	}

	/**
	 * Tile centre of cell C: y is 33.5*16 = 536, the same as tile*16+8.
	 */
	private static void moveCursorToCellC() {
		float x = cellXsC[0] + 0.5f;
		float y = cellYsC[0] + 0.5f;
		cursorUnit.setPosition(x * 16, y * 16);
		notifyCursorMoved();
	}

	/**
	 * Centre of cell idx, e.g. idx 0 gives y = (32<<4)+8 = 520.
	 */
	private static void placeCursorA(final int idx) {
		int x = cellXsA[idx];
		int y = cellYsA[idx];
		cursorUnit.setPosition((x << 4) + 8, (y << 4) + 8);
	}

	private static void syncSpawnTiles() {
		ToolBox.syncRight(spawnTilesX, spawnTilesY);
	}

	/**
	 * Acts only in step 7 and expects one of the two A cells. The count rises before anything
	 * else, so the second pick goes straight to pause step 1 without marking its cell. The first
	 * pick marks its cell and moves the cursor to the other one: picking row 33 sets filledA[1]
	 * and moves the cursor to cell 0.
	 */
	public static void onCellPickA(final int cellX, final int cellY) {
		if (state != 7)
			return;
		++filledCountA;

		if (filledCountA >= 2) {
			elapsedTicks = 0;
			changeState((byte) 1, true);
			return;
		}

		int index = -1;
		final int targetX = cellX;
		final int targetY = cellY;

		for (int i = 0; i < 2; ++i) {
			if (cellXsA[i] == targetX && cellYsA[i] == targetY) {
				index = i;
				break;
			}
		}

		filledA[index] = true;
		int nextIdx = -1;

		for (int i = 0; i < 2; ++i) {
			if (!filledA[i]) {
				nextIdx = i;
				break;
			}
		}

		placeCursorA(nextIdx);
	}

	/**
	 * Enters step 17 with a deferred softkey refresh; does nothing once finished.
	 */
	public static void retreat() {
		if (isFinished())
			return;
		changeState((byte) 17, false);
	}

	/**
	 * Step 16 places the cursor itself, and the extra call after it attaches the 141 timer once
	 * more.
	 */
	public static void advance() {
		if (isFinished())
			return;
		changeState((byte) 16, true);
		notifyCursorMoved();
	}

	public static void restart() {
		if (isFinished())
			return;
		elapsedTicks = 0;
		changeState((byte) 1, true);
	}

	/**
	 * Centre of B cell idx, in pixels, like placeCursorA.
	 */
	private static void placeCursorB(final int idx) {
		int x = cellXsB[idx];
		int y = cellYsB[idx];
		cursorUnit.setPosition((x << 4) + 8, (y << 4) + 8);
	}

	/**
	 * Same flow as onCellPickA, but for step 14 and the two B cells; after a load, filledCountB
	 * already counts the saved flags.
	 */
	public static void onCellPickB(final int cellX, final int cellY) {
		if (state != 14)
			return;
		++filledCountB;

		if (filledCountB >= 2) {
			elapsedTicks = 0;
			changeState((byte) 1, true);
			return;
		}

		int index = -1;
		final int targetX = cellX;
		final int targetY = cellY;

		for (int i = 0; i < 2; ++i) {
			if (cellXsB[i] == targetX && cellYsB[i] == targetY) {
				index = i;
				break;
			}
		}

		filledB[index] = true;
		int nextIdx = -1;

		for (int i = 0; i < 2; ++i) {
			if (!filledB[i]) {
				nextIdx = i;
				break;
			}
		}

		placeCursorB(nextIdx);
	}

	/**
	 * The target id is read before the finished check, so unit must be non-null even then. A unit
	 * of id 27 on cell C starts the pause; anywhere else it returns to step 22. Id 0 also becomes
	 * the player.
	 */
	public static void onUnitEvent(final GameUnit unit) {
		final int type = unit.getTargetId();

		if (isFinished())
			return;

		switch (type) {
			case 27:
				final int x = unit.getCellX();
				final int y = unit.getCellY();
				boolean hit = false;

				final int targetX = x;

				for (int i = 0, len = cellXsC.length; i < len; ++i) {
					if (cellXsC[i] == targetX && cellYsC[i] == y) {
						hit = true;
						break;
					}
				}

				if (hit) {
					elapsedTicks = 0;
					changeState((byte) 1, true);
				} else {
					changeState((byte) 22, true);
				}

				break;

			case 0:
				player = unit;
				elapsedTicks = 0;
				changeState((byte) 1, true);
				break;

			case 37:
				elapsedTicks = 0;
				changeState((byte) 1, true);
				break;
		}
	}

	/**
	 * Same effect as restart and restartAfterLoss: zero ticks, then pause step 1.
	 */
	public static void resetStage() {
		if (isFinished())
			return;
		elapsedTicks = 0;
		changeState((byte) 1, true);
	}

	public static void restartAfterLoss() {
		if (isFinished())
			return;
		elapsedTicks = 0;
		changeState((byte) 1, true);
	}

	/**
	 * With preferCurrent, only reports whether the current step is in a group from 2 to 28, and
	 * changes nothing. Otherwise it re-enters the first step of the group with a deferred refresh
	 * and returns false; for example, step 9 becomes 8 and step 4 becomes 3.
	 */
	public static boolean advanceState(final boolean preferCurrent) {
		switch (state) {
			case 2: {
				if (preferCurrent)
					return true;
				changeState((byte) 2, false);
				break;
			}

			case 3:
			case 4: {
				if (preferCurrent)
					return true;
				changeState((byte) 3, false);
				break;
			}

			case 5:
			case 6:
			case 7: {
				if (preferCurrent)
					return true;
				changeState((byte) 5, false);
				break;
			}

			case 8:
			case 9:
			case 10:
			case 11: {
				if (preferCurrent)
					return true;
				changeState((byte) 8, false);
				break;
			}

			case 12:
			case 13:
			case 14: {
				if (preferCurrent)
					return true;
				changeState((byte) 12, false);
				break;
			}

			case 15:
			case 16:
			case 17: {
				if (preferCurrent)
					return true;
				changeState((byte) 15, false);
				break;
			}

			case 18:
			case 19:
			case 20: {
				if (preferCurrent)
					return true;
				changeState((byte) 18, false);
				break;
			}

			case 21:
			case 22:
			case 23:
			case 24:
			case 25: {
				if (preferCurrent)
					return true;
				changeState((byte) 21, false);
				break;
			}

			case 26:
			case 27: {
				if (preferCurrent)
					return true;
				changeState((byte) 26, false);
				break;
			}

			case 28: {
				if (preferCurrent)
					return true;
				changeState((byte) 28, false);
				break;
			}

			default: {
				if (preferCurrent)
					return false;
				changeState(state, false);
			}
		}

		return false;
	}

	/**
	 * Creates the cursor unit with one animation id and timer -1. It then makes the first unit
	 * with target id 0 on cell A0 the player; if none matches, player keeps its old value.
	 */
	public static void selectStartUnit() {
		final int[][] animData = { { 0x100C3 } };
		cursorUnit = world.getUnits().createObject((byte) 3, animData, world, true);
		cursorUnit.setTimer(-1);
		cursorUnit.setActive(true);
		final int count = world.getUnits().getCount();

		for (int i = 0; i < count; ++i) {
			final GameUnit u = world.getUnits().getObject(i);

			if (u.getTargetId() == 0 && u.getCellX() == cellXsA[0] && u.getCellY() == cellYsA[0]) {
				player = u;
				return;
			}
		}
	}

	public static boolean isFinished() {
		if (state == 30)
			return true;
		return false;
	}

	/**
	 * Writes one byte and four booleans; loadFrom must read them in this order.
	 */
	public static DataStream saveTo(DataStream stream) {
		stream.writeByte(state);

		for (int i = 0; i < 2; ++i) {
			stream.writeBoolean(filledA[i]);
		}

		for (int i = 0; i < 2; ++i) {
			stream.writeBoolean(filledB[i]);
		}

		return stream;
	}

	/**
	 * The local state hides the field. Fill counts are rebuilt from the saved flags, and the saved
	 * step maps to the start of its group, so 24 becomes 21 and 28 jumps to the end step 30.
	 * Unlike advanceState, steps 3 and 4 map to 2 here.
	 */
	public static DataStream loadFrom(DataStream stream) {
		final byte state = stream.readByte();
		filledCountA = 0;
		filledCountB = 0;

		for (int i = 0; i < 2; ++i) {
			filledA[i] = stream.readBoolean();

			if (filledA[i]) {
				++filledCountA;
			}
		}

		for (int i = 0; i < 2; ++i) {
			filledB[i] = stream.readBoolean();

			if (filledB[i]) {
				++filledCountB;
			}
		}

		switch (state) {
			case 2: case 3: case 4: changeState((byte) 2, false); break;
			case 5: case 6: case 7: changeState((byte) 5, false); break;
			case 8: case 9: case 10: case 11: changeState((byte) 8, false); break;
			case 12: case 13: case 14: changeState((byte) 12, false); break;
			case 15: case 16: case 17: changeState((byte) 15, false); break;
			case 18: case 19: case 20: changeState((byte) 18, false); break;
			case 21: case 22: case 23: case 24: case 25: changeState((byte) 21, false); break;
			case 26: case 27: changeState((byte) 26, false); break;
			case 28: changeState((byte) 30, false); break;
			default: changeState(state, false);
		}

		return stream;
	}

	/**
	 * Returns every field to its pre-init value, so init and selectStartUnit must run again before
	 * any step that uses the layers or cursor.
	 */
	public static void reset() {
		state = 0;
		world = null;
		pendingEvent = 0;
		pendingConfirm = false;
		eventFired = false;
		previousState = 0;
		elapsedTicks = 0;
		targetUnit = null;
		player = null;
		cursorUnit = null;
		layers = null;
		layerWidths = null;
		layerHeights = null;
		statusText = null;
		filledCountA = 0;

		for (int i = 0; i < filledA.length; ++i) {
			filledA[i] = false;
		}

		filledCountB = 0;

		for (int i = 0; i < filledB.length; ++i) {
			filledB[i] = false;
		}
	}
}
