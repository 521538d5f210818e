package unnamed;

/** One marker cell of a sprite frame: a rectangle with an index. */
public final class FrameInfo {
	private short x, y;
	private int width, height, index;

	public FrameInfo(short x, short y, int width, int height, int index) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.index = index;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final int getBottom() {
		return y + height;
	}

	public final int getIndex() {
		return index;
	}
}
