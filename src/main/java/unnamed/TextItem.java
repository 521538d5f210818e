package unnamed;

/**
 * A number label drawn with a NumberFont's digit sheet: mode 2 shows a
 * minus sign before a negative value, every other mode the plain count.
 */
public final class TextItem {
	private int value;
	private int mode;
	private NumberFont font;
	private int align;
	private int anchorX, anchorY;

	public TextItem() {
		// Value 0 in mode 1, the plain count, using the number font from ClipState.
		this(0, 1);
	}

	public TextItem(int value, int mode) {
		this.value = value;
		this.mode = mode;
		font = ClipState.getNumberFont();
	}

	/** sets the number shown */
	public final void setValue(int value) {
		this.value = value;
	}

	public final void setFont(NumberFont font) {
		this.font = font;
	}

	public final NumberFont getFont() {
		return font;
	}

	/** the Graphics anchor the number is drawn at */
	public final void setAlign(int align) {
		this.align = align;
	}

	public final void setAnchor(int x, int y) {
		anchorX = x;
		anchorY = y;
	}

	public final void setAnchorY(int y) {
		anchorY = y;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	/** draws the number; (-1, -1) draws it at its anchor */
	public final void draw(int x, int y) {
		// (-1, -1) means "use the anchor", so a number cannot be drawn at exactly that point.
		if (x == -1 && y == -1) {
			x = anchorX;
			y = anchorY;
		}
		layout(x, y);
	}

	private int layout(int x, int y) {
		return mode == 2 ? font.layoutSigned(value, x, y, align) : font.layoutCount(value, x, y, align);
	}

	/** the width of the number in pixels */
	public final int getSize() {
		// NumberFont holds the measure-only flag for every font, so it is switched off straight
		// after. The width is what the layout call returns.
		NumberFont.setMeasureOnly(true);
		int width = layout(0, 0);
		NumberFont.setMeasureOnly(false);
		return width;
	}

	public final int getHeight() {
		return font.getDigitHeight();
	}
}
