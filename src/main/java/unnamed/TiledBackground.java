/*
 * Fills a viewport with one image repeated in a grid, shifted by a pattern offset, narrowing the
 * canvas clip to the viewport while drawing and restoring it afterwards.
 */
package unnamed;

public final class TiledBackground {
	private int viewWidth;
	private int viewHeight;

	/**
	 * Tile pattern offset
	 */
	private int offsetX;
	private int offsetY;

	private Image2 tileMap;

	public TiledBackground(Image2 tilemap) {
		this.tileMap = tilemap;
	}

	protected final void render(Renderer canvas) {
		if (tileMap == null) {
			return;
		}

		ClipState.saveClip(canvas);

		ClipState.clipRect(canvas, 0, 0, viewWidth, viewHeight);

		int pixelOffsetX = offsetX;
		int pixelOffsetY = offsetY;

		int tw = tileMap.getWidth();
		int th = tileMap.getHeight();

		int px = tileMap.getOriginX();
		int py = tileMap.getOriginY();

		pixelOffsetX %= tw;
		pixelOffsetY %= th;

		// Moves the remainder into (-tw, 0] so the first column starts at or left of 0; with tw
		// 32, offset 40 gives 8, then -24, drawing columns at -24, 8, 40 and so on.
		if (pixelOffsetX > 0) {
			pixelOffsetX -= tw;
		}

		if (pixelOffsetY > 0) {
			pixelOffsetY -= th;
		}

		int startTx = 0;
		int startTy = 0;
		int endTx = viewWidth;
		int endTy = viewHeight;

		for (int ty = startTy + pixelOffsetY + (0 - startTy % th); ty < endTy; ty += th) {
			for (int tx = startTx + pixelOffsetX + (0 - startTx % tw); tx < endTx; tx += tw) {
				tileMap.draw(tx + px, ty + py);
			}
		}

		ClipState.restoreClip(canvas);
	}

	public final void setSize(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
	}

	public final void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}
}
