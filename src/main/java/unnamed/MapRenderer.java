package unnamed;

/**
 * A grid of tiles drawn through a camera: render walks the cells in view and
 * hands each to drawCell, which subclasses fill in.
 */
public abstract class MapRenderer {
	protected int tileWidth, tileHeight;

	protected MapRenderer(int tileWidth, int tileHeight) {
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
	}

	/** draws the cells the camera shows; clip keeps the drawing inside the view */
	public void render(Renderer g, Camera camera, boolean clip) {
		int width = Screen.getWidth();
		int height = Screen.getHeight();
		if (clip) {
			ClipState.saveClip(g);
			ClipState.clipRect(g, 0, 0, width, height);
		}
		// The range runs inclusively from the cell under pixel 0 to the cell under the last pixel,
		// so partly visible edge cells are drawn too.
		int firstCol = camera.cellX(0, tileWidth);
		int firstRow = camera.cellY(0, tileHeight);
		int lastCol = camera.cellX(width - 1, tileWidth);
		int lastRow = camera.cellY(height - 1, tileHeight);
		for (int row = firstRow; row <= lastRow; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				drawCell(g, camera.toScreenX(col * tileWidth), camera.toScreenY(row * tileHeight),
						col, row, 0, 255);
			}
		}
		// Pairs with the save above; both are guarded by the same clip flag.
		if (clip) {
			ClipState.restoreClip(g);
		}
	}

	/**
	 * Does nothing by default; render always passes color 0 and alpha 255.
	 */
	protected void drawCell(Renderer g, int x, int y, int col, int row, int color, int alpha) {
	}
}
