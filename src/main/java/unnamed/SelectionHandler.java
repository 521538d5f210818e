package unnamed;

/**
 * Keeps one selected GameUnit that follows the cursor snapped to the grid and is placed on the
 * next confirmed update.
 */
public class SelectionHandler {
	/**
	 * The cell size of the GameUnit that will be moved
	 */
	private int cellWidth, cellHeight;

	protected final int getCellWidth() {
		return cellWidth;
	}

	protected final int getCellHeight() {
		return cellHeight;
	}

	/**
	 * Grid step, in camera units, to which the cursor position is snapped
	 */
	private int gridStepX, gridStepY;

	/**
	 * Buff applied to the pieces found under the selected unit
	 */
	private TimerState listener;

	private GameWorld world;
	private GameUnit selected;

	/**
	 * Set by key input; the next update then tries to place the selected unit
	 */
	public static boolean consumed = false;

	/**
	 * The selected unit will be spawned to that tile coordinate instead of the
	 * cursor position
	 */
	public static int pendingX = -1, pendingY;

	private Camera camera;
	private TileMenu navigator;

	public SelectionHandler(GameWorld world) {
		this.world = world;
		this.camera = world.getCamera();

		cellWidth = cellHeight = 16;

		listener = BuffManager.findBuff(125);
		// Cell size converted to camera units for the snapping in snapToViewport, snapCursorTo and
		// selectActor.
		gridStepX = (int) Camera.intToFloat(cellWidth);
		gridStepY = (int) Camera.intToFloatAlt(cellHeight);

		navigator = new TileMenu(cellWidth, cellHeight);
	}

	/**
	 * Moves the selected unit to the current focus point, snapped to the grid
	 * 
	 * @param cam
	 */
	public final void snapToViewport(Camera cam) {
		if (selected == null) return;

		int x = MapCursor.getFocusX();
		int y = MapCursor.getFocusY();
		int width = cellWidth;
		int height = cellHeight;

		int screenW = Screen.getWidth(), screenH = Screen.getHeight();
		// Keeps a margin of two cells from the screen edges, where snapCursorTo keeps one.
		width <<= 1;
		height <<= 1;

		// keep the position inside the screen
		x = Math.min(Math.max(x, width), screenW - width);
		y = Math.min(Math.max(y, height), screenH - height);

		float scrX = cam.toLocalX(x);
		float scrY = cam.toLocalY(y);

		// >> binds looser than -, so this is (tileX*16 - 16) >> 1. Example: tileX 3 gives 16.
		float newX = scrX - (selected.getTileX() * cellWidth - cellWidth >>
				1);
		float newY = scrY - (selected.getTileY() * cellHeight - cellHeight >>
				1);

		// this is a weird way to "snap" someone to a grid...
		newX -= (int) newX % gridStepX;
		newY -= (int) newY % gridStepY;

		selected.setPosition(newX, newY);
	}

	/**
	 * Returns 0 when nothing happened, 1 when the unit was placed, 2 when it was deselected and 4
	 * when the price could not be spent.
	 */
	public int update(int ms) {
		if (selected == null) return 0;

		GameUnit auxUnit = selected;

		if (auxUnit != null && auxUnit.getExtra() > 0) {
			// mark the pieces found under the selected unit
			PlotGrid.beginSearch(auxUnit, false);
			GameUnit piece;

			while ((piece = PlotGrid.findNextPiece(1)) != null) {
				if (piece.isBusy() && !piece.isChanneling())
					piece.addAbility(listener);
			}
		}

		auxUnit.addTicks(ms);

		// Without a pending confirm nothing is placed. If tutorialDone is also set, it is cleared
		// and the unit dropped.
		if (!consumed) {
			if (HudLayout.musicEnabled == false) {
				if (HudLayout.tutorialDone) {
					HudLayout.tutorialDone = false;
					deselect();
					return 2;
				}
				return 0;
			}
		}

		// Both flags are cleared so one confirm is handled only once.
		HudLayout.musicEnabled = false;
		consumed = false;

		int auxI = 0;
		GameUnit placed = auxUnit;

		if (this.isMovable()) {
			// In tutorial state 25 a unit outside the active navigator area is dropped instead of
			// placed.
			if (Tutorial.getState() == 25) {
				int tileX = placed.getCellX(), tileY = placed.getCellY();

				// leave when the unit is outside the navigator area
				if (navigator.isSelected() &&
						(!navigator.containsPoint(tileX, tileY))) {
					deselect();
					auxI = 2;
					return auxI;
				}
			}

			// Placement only happens once the price is spent. Otherwise the unit stays selected
			// and 4 is returned.
			if ((Rules.trySpend(placed.getPrice()))) {
				PlotGrid.placePiece(placed, true);
				placed.startGather();

				placed.refreshScreenPos(world.getCamera());
				SpriteTable.resetSprite(0, placed);

				ToolBox.addEffectTo(placed, -(placed.getPrice()),
						137);
				ToolBox.addEffectTo(placed, placed.getXp(),
						136);
				Rules.addXp(placed.getXp());

				// Selection is cleared, which removes buff 131 from the unit, before the world
				// takes it.
				setSelected(null);
				world.attachSprite(placed);
				Tutorial.onUnitEvent(placed);

				MissionManager.onEvent(placed);

				MapCursor.resetInput();
				auxI = 1;
			} else {
				auxI = 4;
			}
		}
		else {
			if (Tutorial.isFinished()) {
				GameUnit building = selected;
				String s;
				if (building.getMode() == 3)
					s = HudLayout.getString(206);
				else
				{
					boolean areaFree = PlotGrid.isAreaFree(building);
					s = HudLayout.formatString(HudLayout.getString(areaFree
							? 204 : 205),
							  new String[]{"" + building.getTileX(), "" + building.getTileY()});
				}

				CityScreen.showMessage(s);
			} else {
				switch (Tutorial.getState()) {
				case 11:
					Tutorial.changeState((byte) 8, true);
					break;

				case 25:
					Tutorial.changeState((byte) 21, true);
					break;
				}
			}

			auxI = 0;
		}

		ms = auxI;

		return ms;
	}

	/**
	 * Called to render to the main layer
	 * 
	 * @param g
	 */
	public final void render(Renderer g) {
		if (selected == null) return;

		renderNavigator(g);

		int x, y;

		g.pushState();

		// Green tint when placeable. Otherwise it switches between two red tints every 250 ms.
		if (isMovable()) {
			g.setTint(0xFF70AF70);
		} else if ((System.currentTimeMillis() % 500) < 250) {
			g.setTint(0xFB9F6060);
		} else {
			g.setTint(0xFB9F8060);
		}
		x = camera.toScreenX(selected.getPosX());
		y = camera.toScreenY(selected.getPosY());

		g.setSize(Camera.fixedScale(1024), Camera.fixedScaleAlt(1024));
		selected.getCurrentAnimation().draw(x, y, 0);

		g.popState();
	}

	/**
	 * Draws the navigator with a shape depending on the selected unit's mode
	 */
	private void renderNavigator(Renderer g) {
		TileMenu m = getNavigator();

		int i;
		// Modes 1 to 4 map to navigator levels 3 to 6. Any other mode passes -1.
		switch (selected.getMode()) {
		case 1:
			i = 3;
			break;
		case 2:
			i = 4;
			break;
		case 3:
			i = 5;
			break;
		case 4:
			i = 6;
			break;
		default:
			i = -1;
		}

		m.setLevel(i);
		getNavigator().render(g, camera, false);
	}

	public final void drawSelection(Renderer g) {
		if (selected == null) return;

		renderNavigator(g);
	}

	/**
	 * Creates a unit for the given item, selects it and places it on the
	 * screen
	 * 
	 * @param unit
	 *            The item to select
	 */
	public final void selectActor(int unit) {
		GameUnit prototype = null;
		GameUnit newUnit;

		if ((prototype = BuffManager.prepareItem(unit)) != null) {
			setSelected(newUnit = GameUnit.obtain((byte) 5));

			// copy the properties of the item to the new unit
			GameUnit.copyFrom(prototype, newUnit);

			float x, y;

			// pendingX of -1 means no pending tile, so the unit is centred on the screen and
			// snapped to the grid.
			if (pendingX == -1) {
				x = camera.toLocalX((Screen.getWidth() >> 1) -
						(newUnit.getTileX() * cellWidth >> 1));
				y = camera.toLocalY((Screen.getHeight() >> 1) -
						(newUnit.getTileY() * cellHeight >> 1));

				newUnit.setPosition(x - (int) x % gridStepX, y - (int) y %
						gridStepY);
			} else {
				x = pendingX * cellWidth;
				y = pendingY * cellHeight;
				newUnit.setPosition(x, y);
				// The pending tile is used once.
				pendingX = -1;
			}

			HudLayout.musicEnabled = false;

			newUnit.startConstruct();
			newUnit.setWorld(world);

			if (!Tutorial.isFinished() &&
					newUnit.getMode() == 1) {
				newUnit.setPaused(true);
				newUnit.updateReward();
			}
		}
	}

	public final void deselect() {
		if (selected != null) {
			selected.stop();
		}

		setSelected(null);
	}

	public final void moveCursor(int screenX, int screenY) {
		snapCursorTo(screenX, screenY);
	}

	/**
	 * Updates the cursor position based on given screen position
	 * 
	 * @param x
	 * @param y
	 */
	public final void snapCursorTo(int x, int y) {
		if (selected == null) return;

		Camera cam = camera;

		int width = cellWidth;
		int height = cellHeight;

		int screenW = Screen.getWidth(), screenH = Screen.getHeight();
		int outBoundsX = Math.max(x, width);
		int outBoundsY = Math.max(y, height);

		// keep the position inside the screen
		outBoundsX = Math.min(outBoundsX, screenW - width);
		outBoundsY = Math.min(outBoundsY, screenH - height);

		float scrX = cam.toLocalX(outBoundsX);
		float scrY = cam.toLocalY(outBoundsY);

		float newX = scrX - (selected.getTileX() * getCellWidth() -
				getCellWidth() >> 1);
		float newY = scrY - (selected.getTileY() * getCellHeight() -
				getCellHeight() >> 1);

		// this is a weird way to "snap" someone to a grid...
		newX -= (int) newX % gridStepX;
		newY -= (int) newY % gridStepY;

		selected.setPosition(newX, newY);
	}

	/**
	 * Triggered when a key is pressed
	 * 
	 * @param keyCode
	 */
	public final void onKey(int keyCode, int ud, int eee) {
		// Ignores keys until update has handled the previous confirm.
		if (consumed) return;

		if (keyCode == 22) {
			consumed = true;

		}
		else if (ud == 0 && (eee == 53)) {
			consumed = true;

		}
		else if (ud == 0) {
			int rx = MapCursor.getFocusX();
			int ry = MapCursor.getFocusY();
			snapCursorTo(rx, ry);
		}
	}

	public final void setNavigationData(int[] xPositions, int[] yPositions) {
		// null x positions turn the navigator selection off.
		getNavigator().setSelected(xPositions != null);
		getNavigator().setCoords(xPositions, yPositions);
	}

	protected boolean isMovable() {
		return PlotGrid.canPlacePiece(selected);
	}

	protected TileMenu getNavigator() {
		return navigator;
	}

	protected final void setSelected(GameUnit selected) {
		// Keeps buff 131 only on the currently selected unit.
		if (this.selected != null)
			this.selected.removeAbility(131);

		if (selected != null)
			selected.addAbility(BuffManager.findBuff(131));

		this.selected = selected;
	}

	protected final GameWorld getWorld() {
		return world;
	}

	protected final GameUnit getSelected() {
		return selected;
	}
}
