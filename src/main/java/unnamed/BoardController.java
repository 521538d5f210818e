/*
 * Turns taps and key presses on the board into a two-step selection. Picking a cell either selects
 * an active piece and opens its option dialog, or toggles plot selection on that cell. Key
 * handlers only raise the static confirm and cancel flags. processPending, run later while a piece
 * is held, consumes those flags to remove the piece or drop it. The field selected changes only
 * through setSelected, which moves ability 131 from the old selection to the new one, and
 * inputLocked stays raised from the dialog opening until a confirm or cancel is handled.
 */
package unnamed;

public final class BoardController {
    private GameWorld world;
    private GameUnit selected;
    private Camera camera;
    /**
     * Cell size in pixels used to turn tap positions into grid cells; the constructor fixes it at
     * 16.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Set by onKeyEvent and cleared by processPending; being static, the flags are shared by every
     * controller instance.
     */
    private static boolean confirmPending = false;
    private static boolean cancelPending = false;
    /**
     * Raised when the option dialog opens and lowered in processPending once a confirm or cancel
     * is consumed.
     */
    public static boolean inputLocked = false;

    public BoardController(GameWorld world) {
        this.world = world;
        camera = world.getCamera();
        cellWidth = 16;
        cellHeight = 16;
    }

    /**
     * Does nothing while a piece is already selected, so a second tap cannot replace the choice
     * before it is confirmed or cancelled.
     */
    public final void onCellTapped(int px, int py) {
        if (selected == null) {
            int col = camera.cellX(px, cellWidth);
            int row = camera.cellY(py, cellHeight);
            if (PlotGrid.isSlotLocked(col, row)) {
                return;
            }
            GameUnit piece = PlotGrid.getPieceSafe(col, row);
            if (piece != null && piece.isActive()) {
                // Channeling pieces, kind 6 and mode 5 are refused, and the tap ends with nothing
                // selected.
                if (piece.isChanneling() || piece.getKind() == 6 || piece.getMode() == 5) {
                    setSelected(null);
                    return;
                }
                setSelected(piece);
                String actionName = HudLayout.getString(piece.getLayer());
                // The dialog figure comes from the piece price through scaleByPercent; mode 3
                // pieces are shown as structures.
                int prompt = ToolBox.scaleByPercent(piece.getPrice(), 0, true);
                boolean isStructure = piece.getMode() == 3;
                HudLayout.showOptionDialog(actionName, prompt, isStructure);
                // Input stays locked and the panel and overlay stay hidden while the dialog is up;
                // processPending releases the lock.
                inputLocked = true;
                HudLayout.setPanelVisible(false);
                HudLayout.setOverlayOpen(false);
                CityScreen.requestSoftkeyRefresh();
                return;
            }
            // This local boolean shadows the field and holds the plot-selection result, not the
            // selected unit.
            boolean selected = PlotGrid.selectPlot(col, row);
            // When the plot cannot be selected, the cell is unmarked instead, and only an actual
            // removal spawns an effect carrying the plot price at the tap's local coordinates.
            if (!selected) {
                float swx = camera.toLocalX(px);
                float swy = camera.toLocalY(py);
                boolean removed = PlotGrid.unmarkCell(col, row);
                if (removed) {
                    int price = ToolBox.getPlotPrice();
                    ToolBox.spawnEffect(price, swx, swy, world, false);
                }
                return;
            }
            SpriteTable.drawWall(col, row);
        }
    }

    public final void onKeyEvent(int keycode, int keyChar, int gameAction) {
        // With nothing selected, either key combination acts as a tap on the map cursor's focus;
        // with a selection, keyChar 0 with game action 53 flags a confirm instead.
        if ((keyChar == 0 && gameAction == 53 || keyChar == 3 && keycode == 0) && selected == null) {
            int col = MapCursor.getFocusX();
            int row = MapCursor.getFocusY();
            onCellTapped(col, row);
        } else if (keyChar == 0 && gameAction == 53) {
            confirmPending = true;
        }
        // Checked after the tap so that a selection made just above is seen; keycode 0 then
        // matches neither branch, so the same press cannot also confirm.
        if (keyChar == 3 && selected != null) {
            if (keycode == 2) {
                confirmPending = true;
            } else if (keycode == 7) {
                cancelPending = true;
            }
        }
    }

    /**
     * Consumes at most one pending flag per call and always returns 0.
     */
    public final int processPending(int dt) {
        if (selected != null) {
            // A selected unit that has moved to mode 5 is dropped without touching the flags.
            if (selected.getMode() == 5) {
                setSelected(null);
            } else {
                int charging = 0;
                // A charging piece is mode 4 with any behavior other than 3; removing one takes
                // its getPlayer value off every mode 1 unit's bonus percent and then refreshes
                // MenuPanel's item total.
                if (selected.getMode() == 4 && selected.getBehavior() != 3) {
                    charging = 1;
                }
                HudLayout.updateTimer();
                // Confirm is tested before cancel, so a confirm wins when both are pending.
                if (confirmPending) {
                    confirmPending = false;
                    HudLayout.musicEnabled = false;
                    inputLocked = false;
                    GameUnit defLevel = selected;
                    ToolBox.spawnFromSprite(defLevel);
                    SpriteTable.drawArea(defLevel);
                    if (charging != 0) {
                        GameUnit player = defLevel;
                        GameObjectController list = defLevel.getWorld().getUnits();
                        // Example: a charging piece with getPlayer 10 lowers a mode 1 unit's bonus
                        // from 30 to 20; MenuPanel.addToItems adjusts the same units in the other
                        // direction.
                        int i = list.getCount() - 1;
                        while (i >= 0) {
                            GameUnit def = list.getObject(i);
                            if (def.getMode() == 1) {
                                def.setBonusPercent(def.getBonusPercent() - player.getPlayer(), false);
                            }
                            --i;
                        }
                    }
                    // The piece is stopped and removed before setSelected(null), which still needs
                    // the reference to take ability 131 off it.
                    selected.stop();
                    PlotGrid.removePiece(selected, true);
                    setSelected(null);
                    if (charging != 0) {
                        MenuPanel.computeTotalItems();
                    }
                    MapCursor.enabled = true;
                    CityScreen.requestSoftkeyRefresh();
                } else if (cancelPending) {
                    cancelPending = false;
                    HudLayout.soundEnabled = false;
                    inputLocked = false;
                    setSelected(null);
                    MapCursor.enabled = true;
                    CityScreen.requestSoftkeyRefresh();
                }
            }
        }
        return 0;
    }

    /**
     * Draws nothing. While a busy, non-channeling kind 5 unit is selected, it keeps ability 125
     * present and winds that ability's elapsed count back by its limit once the count passes 50.
     */
    public final void paintSelection(Renderer canvasBuffer) {
        if (selected != null && selected.getMode() != 5) {
            GameUnit unit = selected;
            if (selected != null && unit.getKind() == 5 && unit.isBusy() && !unit.isChanneling()) {
                TimerState effectRep = unit.findAbility(125);
                if (effectRep != null) {
                    if (effectRep.getElapsed() > 50) {
                        int remaining = effectRep.getElapsed();
                        int limit = effectRep.getLimit();
                        // Example: elapsed 70 with limit 30 becomes 40; a result of exactly -1 is
                        // forced to 0, while other negative results are kept.
                        remaining -= limit;
                        if (remaining == -1) {
                            remaining = 0;
                        }
                        int newElapsed = remaining;
                        effectRep.setElapsed(newElapsed);
                    }
                } else {
                    unit.addAbility(BuffManager.findBuff(125));
                }
            }
        }
    }

    public final void paintOverlay(Renderer g) {
        if (selected != null) {
            HudLayout.paintTimerScreen(g);
        }
    }

    public final void clearSelection() {
        ToolBox.busy = false;
        setSelected(null);
    }

    /**
     * Selecting the same unit again removes ability 131 and then adds it back.
     */
    private void setSelected(GameUnit pEntity) {
        if (selected != null) {
            selected.removeAbility(131);
        }
        if (pEntity != null) {
            pEntity.addAbility(BuffManager.findBuff(131));
        }
        selected = pEntity;
    }

    protected final GameWorld getWorld() {
        return world;
    }
}
