/*
 * Turns presses on the board into grid cells, picks the piece in that cell, and opens the dialog,
 * prompt or timer session that fits the piece's behavior and mode. handlePress starts a session:
 * it sets the selection and the shared static flags ToolBox.busy, moveState and MapCursor.enabled.
 * pollEvent, called each tick, watches the open session and clears those flags again when an end
 * condition holds, returning 7 in that case. render keeps ability 125 on a selected kind-5 piece
 * and paints the timer screen while busy. setSelected moves buff 131 from the old selection to the
 * new one.
 */
package unnamed;

final public class BoardController2 {

	/**
	 * Holds -1 when nothing is queued; pollEvent hands out any other value once and then sets it
	 * back to -1.
	 */
	private int pendingAction = -1;
	private GameUnit selectedPiece;
	private Camera camera;
	private int tileWidth;
	private int tileHeight;
	/**
	 * Buff 125 is looked up once here; pollEvent attaches it to busy, non-channeling pieces that
	 * its grid search finds.
	 */
	private TimerState blankItem;
	/**
	 * Shared across instances: -1 when idle, 1 while the executed piece is in mode 1.
	 */
	public static int moveState = -1;
	/**
	 * Set when a press comes in during a busy session; the next pollEvent performs the reset
	 * instead.
	 */
	private boolean needsReset;

	public BoardController2(GameWorld world) {
		this.camera = world.getCamera();
		// Cells are a fixed 16x16 pixels, so a press at x 40 with camera screenX 100 and halfWidth
		// 120 maps to cell (40+100-120)/16 = 1.
		this.tileWidth = 16;
		this.tileHeight = 16;
		this.blankItem = BuffManager.findBuff(125);
	}

	public final GameUnit getFocused() {
		return selectedPiece;
	}

	public final void reset() {
		// Dropping the selection through setSelected also strips buff 131 from the old piece.
		ToolBox.busy = false;
		this.setSelected(null);
		moveState = -1;
	}

	public final void handlePress(int x, int y, boolean dragging) {
		// A press while busy never starts a new action; it only marks the session for reset on the
		// next poll.
		if (ToolBox.busy) {
			this.needsReset = true;
			return;
		}

		final int tileX = this.camera.cellX(x, this.tileWidth);
		final int tileY = this.camera.cellY(y, this.tileHeight);

		GameUnit piece;
		if (Tutorial.isFinished()) {
			piece = PlotGrid.pieceAt(tileX, tileY);
			if (piece != null) {
				if (piece.isActive()) {
					// Once the tutorial is done, an active kind-6 piece always consumes the press;
					// it starts a stage only for target ids 64 to 87 whose slot is neither set nor
					// free.
					if (piece.getKind() == 6) {
						if (piece.getTargetId() >= 64 && piece.getTargetId() <= 87) {
							final int slot = PlotGrid.getSlotAt(tileX, tileY);
							if (slot != -1 && !SignSet.isSet(slot)
									&& !SignSet.isFreeSlot(slot)) {
								ToolBox.startStage(slot);
								ToolBox.busy = false;
							}
						}
						return;
					}
				}
			}
		}

		piece = PlotGrid.getPieceSafe(tileX, tileY);
		if (piece != null) {
			// While the tutorial runs, active pieces in mode 5 or 3, channeling mode-1 pieces, and
			// pieces holding ability 111 ignore the press, except in tutorial state 0x1b.
			if (piece.isActive() && !Tutorial.isFinished()) {
				System.out.println("bbbbbbbbbbbbbbbbbbbbbbbbbbb   " + piece.getKind());
				if (piece.getMode() == 5 || piece.getMode() == 3) {
					return;
				}
				if (piece.getMode() == 1 && piece.isChanneling()) {
					return;
				}
				if ((piece.findAbility(111) != null) && (Tutorial.getState() != 0x1b)) {
					return;
				}
			}
		}

		// Active pieces that are not busy have nothing to run.
		if (piece != null && piece.isActive() && !piece.isBusy()) {
			return;
		}

		// Pieces with behavior 3 skip every check below and go to executeAction in the else
		// branch.
		if (piece == null || !piece.isActive() || piece.getBehavior() != 3) {
			if (ToolBox.getMode() == 0 && this.selectedPiece == null) {
				// An empty kind-2 cell with no active piece on it stores the cell for
				// SelectionHandler and asks the city screen for the money dialog, but only after
				// the tutorial and with the cursor off the edge.
				if (PlotGrid.getCells()[tileX][tileY] != null && PlotGrid.getCells()[tileX][tileY].getKind() == 2
						&& (PlotGrid.getPieces()[tileX][tileY] == null
								|| !PlotGrid.getPieces()[tileX][tileY].isActive())
						&& Tutorial.isFinished() && !MapCursor.isEdgeHit()) {
					SelectionHandler.pendingX = tileX;
					SelectionHandler.pendingY = tileY;
					CityScreen.setMoneyRequest(true);
					return;
				}
			}

			if (piece != null && piece.isActive()) {
				if (piece.isTargetableAt(x, y)) {
					return;
				}

				if (!Tutorial.isFinished() && piece.getBehavior() != 3) {
					return;
				}

				if (ToolBox.getMode() == 0 && CityScreen.getNextState() == -1) {
					this.executeAction(piece);
					ToolBox.busy = true;
					MapCursor.enabled = false;
					// Mode is read again because executeAction can call ToolBox.handleKey before
					// this test.
					if (ToolBox.getMode() == 0 || ToolBox.getMode() == 5) {
						this.setSelected(piece);
					}

					moveState = -1;
					this.needsReset = false;
					if (piece.getMode() == 1) {
						moveState = 1;
						MapCursor.enabled = false;
						CityScreen.requestSoftkeyRefresh();
					}

				}
			}
		} else {
			// Unlike the branch above, this path ignores the tool mode and leaves the selection
			// unchanged.
			this.executeAction(piece);
			moveState = -1;
			this.needsReset = false;
			ToolBox.busy = true;
			if (piece.getMode() == 1) {
				moveState = 1;
			}

		}
	}

	public final void render(Renderer canvas, boolean toggle) {
		if (this.getSelected() == null || this.getSelected().getMode() == 5) {
			return;
		}

		GameUnit piece = this.selectedPiece;
		// For a busy, non-channeling kind-5 selection, ability 125 is kept attached, and once its
		// elapsed count passes 50 it is wound back by its limit: elapsed 60 with limit 40 becomes
		// 20, and a result of exactly -1 becomes 0.
		if (piece != null && piece.getKind() == 5 && piece.isBusy() && !piece.isChanneling()) {
			TimerState timer = piece.findAbility(125);
			if (timer != null) {
				if (timer.getElapsed() > 50) {
					int elapsed = timer.getElapsed() - timer.getLimit();
					if (elapsed == -1) {
						elapsed = 0;
					}

					timer.setElapsed(elapsed);
				}
			} else {
				piece.addAbility(BuffManager.findBuff(125));
			}
		}

		if (ToolBox.busy) {
			HudLayout.paintTimerScreen(canvas);
		}

	}

	public final int pollEvent(int event) {
		GameUnit piece;
		// A selected piece with extra above 0 gives blankItem to every busy, non-channeling piece
		// the grid search returns.
		if (this.selectedPiece != null && (piece = this.selectedPiece) != null && piece.getExtra() > 0) {
			PlotGrid.beginSearch(piece, false);

			GameUnit unit;
			while ((unit = PlotGrid.findNextPiece(1)) != null) {
				if (unit.isBusy() && !unit.isChanneling()) {
					unit.addAbility(this.blankItem);
				}
			}
		}

		if (ToolBox.busy) {
			piece = this.selectedPiece;
			if (piece.isBusy()) {
				HudLayout.updateTimer();
				// The session ends when the sound flag is set, a behavior-3 piece has no time
				// left, or a behavior-1 piece in mode 1 or 2 has lost ability 111 or 108; the
				// cursor is enabled again and 7 is returned.
				if (HudLayout.soundEnabled || piece.getBehavior() == 3 && piece.getRemaining() == 0
						|| piece.getMode() == 1 && piece.getBehavior() == 1 && piece.findAbility(111) == null
						|| piece.getMode() == 2 && piece.getBehavior() == 1 && piece.findAbility(108) == null) {
					HudLayout.soundEnabled = false;
					moveState = -1;
					ToolBox.busy = false;
					MapCursor.enabled = true;
					return 7;
				}

				// The music flag is consumed only by mode-1, behavior-1 pieces, which show their
				// sprite again; the cursor stays disabled on this path.
				if (HudLayout.musicEnabled) {
					if (piece.getMode() == 1 && piece.getBehavior() == 1) {
						HudLayout.musicEnabled = false;
						moveState = -1;
						ToolBox.busy = false;
						ToolBox.showSprite(piece, true);
					}
				} else if (this.needsReset) {
					this.needsReset = false;
					moveState = -1;
					this.reset();
					CityScreen.requestSoftkeyRefresh();
				}

			}
		}

		if (this.pendingAction != -1) {
			final int result = this.pendingAction;
			this.pendingAction = -1;
			return result;
		} else {
			return 0;
		}
	}

	private void executeAction(GameUnit unit) {
		// Soft keys are reset to slot 1 code 0 even for pieces that are not busy, which then
		// return before any dialog opens.
		if (unit == null) {
			return;
		}
		CityScreen.clearPending();
		MapCursor.enabled = false;
		Screen.clearSoftKeys();
		Screen.setSoftKey(1, 0);
		String label = null;
		// A negative layer leaves the label null.
		if (unit.getLayer() > -1) {
			label = TextAccess.getText(unit.getLayer());
		}

		if (!unit.isBusy()) {
			return;
		}

		HudLayout.setSession(unit);
		if (unit.getBehavior() == 3) {
			if (Tutorial.isFinished()) {
				HudLayout.setPanelVisible(false);
				HudLayout.setOverlayOpen(false);
			}

			CityScreen.globalPause = true;
			// The prompt shows elapsed time as duration minus remaining: duration 100 with 30
			// remaining shows 70 of 100.
			final int reward = unit.getReward();
			ToolBox.handleKey(-100);
			HudLayout.showPrompt(label, unit.getDuration() - unit.getRemaining(), unit.getDuration(),
					reward);
			Screen.clearSoftKeys();
			Screen.setSoftKey(2, 1);
			Screen.setSoftKey(7, 3);
		} else if (unit.isChanneling()) {
			// Text 203 is used for mode-2 pieces and text 202 for every other mode.
			final int i = unit.getMode() == 2 ? 203 : 202;
			if (Tutorial.isFinished()) {
				HudLayout.setPanelVisible(false);
				HudLayout.setOverlayOpen(false);
			}

			ToolBox.handleKey(-105);
			HudLayout.showTextInput(label, TextAccess.getText(i),
					unit.getChannelTime());
			CityScreen.requestSoftkeyRefresh();
		} else {
			TimerState timer;
			int rewardAmount;
			switch (unit.getMode()) {
			case 1:
				if ((timer = unit.findAbility(111)) != null) {
					HudLayout.showResultDialog(label, timer.getElapsed(), ContractPanel.getDuration(unit),
							ContractPanel.getRewardAmount(unit), ContractPanel.getSlotCount(unit), ContractPanel.getLevelCount(unit),
							unit.getBonusPercent(), unit.getTeam());
				}
				break;
			case 2:
				rewardAmount = 0;
				timer = unit.findAbility(108);
				PlotGrid.beginSearch(unit, false);
				// Reward is value times the row count from the grid search: value 5 over 3 rows
				// gives 15.
				int rows = PlotGrid.computeTotal(1, false);
				rewardAmount += unit.getValue() * rows;
				if (timer != null) {
					HudLayout.showConfirmDialog(label, timer.getElapsed(), unit.getCount(),
							rewardAmount, rows);
				}
				break;
			case 3:
				// Integer division, so a player value of 250 shows as 2.
				HudLayout.showMessage(label, unit.getPlayer() / 100);
				break;
			case 4:
				HudLayout.showTextDialog(label, unit.getPlayer() / 100);
				break;
			case 5:
				CityScreen.setTimeRequest(true);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Step table over level: level 10 gives 278, level 90 and above give 633, and any level below
	 * 8, negative ones included, gives 250.
	 */
	public static int delayForLevel(int level) {
		return level < 8 ? 250
				: (level < 20 ? 278
						: (level < 30 ? 313
								: (level < 44 ? 357
										: (level < 59 ? 417
												: (level < 75 ? 500 : (level < 90 ? 625 : 633))))));
	}

	private void setSelected(GameUnit piece) {
		// The old piece loses buff 131 before the new one gains it, so selecting the same piece
		// again removes and re-adds it, and passing null only clears.
		if (this.selectedPiece != null) {
			this.selectedPiece.removeAbility(131);
		}

		if (piece != null) {
			piece.addAbility(BuffManager.findBuff(131));
		}

		this.selectedPiece = piece;
	}

	protected final GameUnit getSelected() {
		return this.selectedPiece;
	}
}
