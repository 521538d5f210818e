/*
 * Holds a float focus point in world space and converts between screen pixels, world coordinates
 * and grid cells, using half the frame size as the screen centre. scroll refreshes the focus from
 * the followed unit according to mode, clamps it to the bounds in modes 0 to 2, notifies
 * MapCursor, and then truncates it into screenX and screenY. Every conversion reads those integer
 * copies, so they only change when scroll runs. setTarget always switches to mode 1, and until
 * setBounds is called the bounds span the whole int range.
 */
package unnamed;

final public class Camera {

	private int mode = 0;// 在摄像机中提供了多种状态，主要用于控制移动摄像机的方式
	private float minX, maxX, minY, maxY;
	private float posX, posY;
	private int scrollPos;
	private int screenX, screenY;
	private GameUnit target;
	/**
	 * Anchor 0 adds an orbiting offset around the followed unit; every other value adds nothing.
	 */
	private int anchor = 1;
	private int offsetX, offsetY;
	private int frameWidth, frameHeight;
	private int halfWidth, halfHeight;

	public Camera() {
		this.minX = this.minY = -2147483648.0f;
		this.maxX = this.maxY = 2147483647.0f;
	}

	public final void scroll(int amount, boolean instant) {
		this.scrollPos += amount;
		// With instant set, the focus is neither refreshed nor clamped and MapCursor is not told;
		// only the integer copies are refreshed.
		if (!instant) {
			this.updateTarget();
			if ((mode == 0) || (mode == 1) || (mode == 2)) {
				if (this.posX < this.minX) {
					this.posX = this.minX;
				} else if (this.posX > this.maxX) {
					this.posX = this.maxX;
				}

				if (this.posY < this.minY) {
					this.posY = this.minY;
				} else if (this.posY > this.maxY) {
					this.posY = this.maxY;
				}
			}

			MapCursor.updateCamera();
		}

		// The cast truncates toward zero, so a posX of -3.7 gives -3.
		this.screenX = (int) this.posX;
		this.screenY = (int) this.posY;
	}

	private void updateTarget() {
		GameUnit followed = null;
		switch (this.mode) {
		case 0:
			if ((followed = this.target) != null) {
				this.posX = followed.getPosX();
				this.posY = followed.getPosY();
			}
			break;
		case 1:
			if ((followed = this.target) != null) {
				this.posX = followed.getPosX();
				// Raises the view by a quarter of the target's tileY.
				this.posY = followed.getPosY() - (followed.getTileY() >> 2);
			}
			break;
		case 2:
			if ((followed = this.target) != null) {
				this.posX = followed.getPosX();
				this.posY = followed.getPosY();
				SpriteAnimation animation;
				Image2 frame;
				if ((animation = followed.getCurrentAnimation()) != null && (frame = followed.getCurrentAnimation().getCurrentFrame()) != null) {
					// Shifts from the sprite origin to the frame centre: width 32 with originX 10
					// adds 6.
					this.posX += (frame.getWidth() >> 1) - frame.getOriginX();
					this.posY += (frame.getHeight() >> 1) - frame.getOriginY();
				}
			}
			break;
		case 3:
			this.posX = 0.0f;
			this.posY = 0.0f;
			break;
		default:
			break;
		}

		// only applied when the mode above picked up a target
		if (followed != null) {
			switch (this.anchor) {
			case 0:
				// Scales the player value from 16 bits to degrees, so 16384 gives 90; the focus
				// then moves 27 units along that angle plus a quarter of the cell coordinates.
				int angle = (followed.getPlayer() * 360) >> 16;
				this.posX += FixedMath.cos(angle) * 27;
				this.posY += FixedMath.sin(angle) * 27;
				this.posX += followed.getCellX() >> 2;
				this.posY += followed.getCellY() >> 2;
				break;
			default:
				break;
			}
		}
	}

	public final void setBounds(float minX, float minY, float width, float height) {
		this.minX = minX;
		this.maxX = minX + width;
		this.minY = minY;
		this.maxY = minY + height;
		// A negative height collapses the vertical range to the single value minY.
		if (this.maxY < this.minY) {
			this.maxY = this.minY;
		}
	}

	public final float getMinX() {
		return this.minX;
	}

	public final float getMaxX() {
		return this.maxX;
	}

	public final float getMinY() {
		return this.minY;
	}

	public final float getMaxY() {
		return this.maxY;
	}

	public final float getX() {
		return this.posX;
	}

	public final float getY() {
		return this.posY;
	}

	public final int getScreenX() {
		return this.screenX;
	}

	public final int getScreenY() {
		return this.screenY;
	}

	public final void setFrame(int x, int y, int width, int height) {
		// Offsets are zeroed, so width 240 and height 320 give a centre of 120,160.
		this.offsetX = 0;
		this.offsetY = 0;
		this.frameWidth = width + this.offsetX;
		this.frameHeight = height + this.offsetY;
		this.halfWidth = this.offsetX + (width >> 1);
		this.halfHeight = this.offsetY + (height >> 1);
	}

	public final void setFrameSize(int width, int height) {
		// Keeps the current offsets and changes only the size.
		this.frameWidth = this.offsetX + width;
		this.frameHeight = this.offsetY + height;
		this.halfWidth = this.offsetX + (width >> 1);
		this.halfHeight = this.offsetY + (height >> 1);
	}

	public final GameUnit getTarget() {
		return this.target;
	}

	public final void setTarget(GameUnit target, int anchor) {
		this.target = target;
		this.anchor = anchor;
		mode = 1;
	}

	public final void setAutoAim(boolean aim) {
		// Refreshes the focus and then runs a non-instant zero-length scroll to clamp it and
		// publish it.
		this.updateTarget();
		this.scroll(0, false);
	}

	public final int toScreenX(float x) {
		// World x 150 with screenX 100 and halfWidth 120 lands at pixel 170; toLocalX undoes this.
		return (int) x + this.halfWidth - this.screenX;
	}

	public final int toScreenY(float y) {
		return (int) y + this.halfHeight - this.screenY;
	}

	public final float toLocalX(int x) {
		return x + this.screenX - this.halfWidth;
	}

	public final float toLocalY(int y) {
		return y + this.screenY - this.halfHeight;
	}

	public final int cellX(int x, int spacing) {
		// Integer division truncates toward zero, so world offsets from -15 to 15 all fall in cell
		// 0.
		return (x + this.screenX - this.halfWidth) / spacing;
	}

	public final int cellY(int y, int spacing) {
		return (y + this.screenY - this.halfHeight) / spacing;
	}

	public static float intToFloat(int bits) {
		// A numeric widening of the int, not a reinterpretation of its bits.
		return bits;
	}

	public static float intToFloatAlt(int bits) {
		return bits;
	}

	public static int floatToInt(float value) {
		return (int) value;
	}

	public static int floatToIntAlt(float value) {
		return (int) value;
	}

	public static int fixedScale(int value) {
		// Returns its argument unchanged.
		return value;
	}

	public static int fixedScaleAlt(int value) {
		return value;
	}
}
