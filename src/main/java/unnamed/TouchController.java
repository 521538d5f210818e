/*
 * Turns screen touches into actions on a 16×16-pixel cell grid, converting coordinates through the
 * game camera. mode decides the action: 1 places a plot, paying out the shared plotPrice first
 * when a marked cell is there; 2 spends plotPrice to mark the cell, or shows a message when
 * spending fails. render draws the selection board at the level matching mode 1 or 2 and draws
 * nothing otherwise. setBoard keeps the board's selection in step with the cells passed in.
 */
package unnamed;

public final class TouchController {
	private TileMenu board;
	private int cellWidth, cellHeight;
	private int mode;
	private GameWorld game;

	/**
	 * Static, so every instance charges and pays the same amount.
	 */
	private static int plotPrice;

	private Camera grid;

	protected TouchController(GameWorld g) {

		game = g;
		grid = g.getCamera();

		cellWidth = 16;
		cellHeight = 16;

		BuffManager.findBuff(125);
		mode = 0;
		board = new TileMenu(cellWidth, cellHeight);
	}

	public static void resetPlotPrice(int price) {
		// Sets the shared price to 1000.
		TouchController.plotPrice = 1000;
	}

	public static int getPlotPrice() {
		return plotPrice;
	}

	public final void setBoard(int[] selectedCell, int[] x2) {

		// A non-null selection array turns the selection on; null turns it off before the
		// coordinates are stored.
		board.setSelected(selectedCell != null);
		board.setCoords(selectedCell, x2);

	}

	public final void render(Renderer graphics) {

		if (mode == 1) {
			board.setLevel(1);
			board.render(graphics, grid, false);
		}
		else if (mode == 2) {
			board.setLevel(2);
			board.render(graphics, grid, false);
		}

	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final void onTouch(int x, int y) {

		/* convert the coordinates to grid coordinates */
		int gridX = grid.cellX(x, cellWidth);
		int gridY = grid.cellY(y, cellHeight);
		/* with an active selection only points inside it are accepted */
		final boolean accepted = !(board.isSelected()
			&& (!board.isSelected()
			|| !board.containsPoint(gridX, gridY)));

		switch (mode) {

			case 1:
				// The handler returns unless the touch is accepted and canPlaceAt reports false
				// for level 1.
				if (!(accepted && !PlotGrid.canPlaceAt(gridX, gridY,
					1))) {
					return;
				}
				if (PlotGrid.getMarkedCell(gridX, gridY) != null) {

					// A coin effect unit lives for 3000 time units at the touch point in
					// camera-local coordinates. Its screen position is refreshed at once so it
					// appears on the next frame.
					int coinAnimation[][] = {{65731}};
					GameUnit coin = game.getUnits().createObject(
						(byte) 3, coinAnimation, game, true);
					coin.setTimer(3000);
					coin.setPosition(grid.toLocalX(x), grid.toLocalY(y));
					coin.setActive(true);
					coin.refreshScreenPos(game.getCamera());
					ToolBox.addEffectTo(
						coin,
						TouchController.plotPrice,
						137);
					// The payout is added to money only when a marked cell was found; placing the
					// plot happens either way.
					Rules.addMoney(TouchController.plotPrice);
				}

				/* mark a cell at the coordinates */
				PlotGrid.placePlot(gridX, gridY);
				Tutorial.onCellPickB(gridX, gridY);
				/* draw the tile at the coordinates */
				SpriteTable.drawTile(0, gridX, gridY);
				CityScreen.requestRedraw();

				break;
			case 2:
				if (!(accepted && !PlotGrid.canPlaceAt(gridX, gridY,
					2))) {
					return;
				}
				// Nothing changes unless trySpend succeeds; on failure only a message is shown.
				boolean res = Rules.trySpend(TouchController.plotPrice);
				if (res) {
					Tutorial.onCellPickA(gridX, gridY);
					int coinAnimation[][] = {{65731}};
					GameUnit coin = game.getUnits().createObject(
						(byte) 3, coinAnimation, game, true);
					coin.setTimer(3000);
					coin.setPosition(grid.toLocalX(x), grid.toLocalY(y));
					coin.setActive(true);
					coin.refreshScreenPos(game.getCamera());
					SpriteTable.resetSprite(0, coin);
					ToolBox.addEffectTo(
						coin,
						-TouchController.plotPrice,
						137);
					/* mark a cell at the coordinates */
					PlotGrid.markCell(gridX, gridY);
					CityScreen.requestRedraw();

					break;

				}
				else {
					CityScreen.showMessage(HudLayout.getString(240));
				}
		}
	}

	public final void update(Renderer graphics) {

		final GameUnit player = null;
		if (player == null || player.getMode() == 5) {
			return;
		}

		if (player != null) {

			if (player.getKind() == 5
				&& player.isBusy() == true && !player.isChanneling()) {

				TimerState countdown = player.findAbility(125);

				if (countdown != null) {

					if (countdown.getElapsed() > 50) {
						int deltaValue = 0;
						int overrun;
						if (((overrun = countdown.getElapsed()
							- countdown.getLimit()) != 0 ? overrun
							: 1) != -1) {
							deltaValue = overrun;
						}
						countdown.setElapsed(deltaValue);

					}
				}
				else {
					player.addAbility(BuffManager.findBuff(125));
				}
			}
			if (ToolBox.busy) {
				HudLayout.paintTimerScreen(graphics);

			}

		}

	}

}
