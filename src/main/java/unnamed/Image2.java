package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite with one or more animations: each animation is a SpriteSet whose
 * frames (SpriteData) are timed. Copies share the sets and keep their own
 * animation, time and loop count.
 */
public final class Image2 {
	private SpriteSet[] sets;
	private int id = -1;
	private int animation;
	private int time;
	// -1 (or any negative value) loops forever, n plays n times
	private int loops = -1;
	// a frame held by setFrame, or -1 while the animation runs
	private int heldFrame = -1;

	public Image2() {
	}

	public Image2(int resId) {
		this(ImageCache.loadSprite(resId));
		id = resId;
	}

	public Image2(SpriteSet set) {
		this(new SpriteSet[] { set });
	}

	public Image2(SpriteSet[] sets) {
		this.sets = sets;
	}

	public final Image2 clone() {
		Image2 copy = new Image2();
		copyTo(copy);
		return copy;
	}

	/** target shares this sprite's data and starts its own animation state */
	public final void copyTo(Image2 target) {
		target.sets = sets;
		target.id = id;
		target.setAnimation(0, -1, true);
	}

	public final void release() {
		if (sets != null) {
			for (int i = sets.length; --i >= 0;) {
				if (sets[i] != null) {
					sets[i].release();
				}
			}
			sets = null;
		}
	}

	public final void setAnimation(int anim, int loops, boolean restart) {
		if (restart || anim != animation) {
			time = 0;
		}
		animation = anim;
		this.loops = loops;
		heldFrame = -1;
	}

	public final void setLoop(int loops) {
		setAnimation(animation, loops, true);
	}

	/** holds the current animation on frame index */
	public final void setFrame(int index) {
		SpriteSet set = getSpriteSet();
		if (index >= set.getSegmentCount()) {
			index = set.getSegmentCount() - 1;
		}
		heldFrame = index;
		time = set.getSegmentOffset(index);
	}

	public final void update(int ms) {
		if (heldFrame < 0) {
			time += ms;
			if (isFinished()) {
				time = getDuration() * loops;
			}
		}
	}

	/** sets the time within the animation, as a sub-animation follows its parent */
	public final void setTime(int ms) {
		time = ms;
	}

	public final boolean isFinished() {
		int total = getDuration();
		return loops > 0 && total != Integer.MAX_VALUE && time >= total * loops;
	}

	public final boolean isAnimating() {
		return heldFrame < 0 && !isFinished() && getFrameCount() > 1;
	}

	/** the animation shown now */
	public final int getFrame() {
		return animation;
	}

	// the index of the frame shown now
	private int frameIndex() {
		if (heldFrame >= 0) {
			return heldFrame;
		}
		SpriteSet set = getSpriteSet();
		int t = frameTime();
		int frame = set.getSegmentCount();
		while (--frame > 0 && t < set.getSegmentOffset(frame)) {
		}
		return frame;
	}

	// the time within the current animation, the last instant once finished
	private int frameTime() {
		int total = getDuration();
		if (total == Integer.MAX_VALUE) {
			return time;
		}
		return isFinished() ? total - 1 : time % total;
	}

	public final int getCount() {
		return sets.length;
	}

	public final int getFrameCount() {
		return getSpriteSet().getSegmentCount();
	}

	public final int getDuration() {
		return getSpriteSet().getTotalLength();
	}

	public final SpriteSet getSpriteSet() {
		return sets[animation];
	}

	public final int getId() {
		return id;
	}

	public final int getWidth() {
		return getSpriteSet().getBoundsRight();
	}

	public final int getHeight() {
		return getSpriteSet().getBoundsBottom();
	}

	public final int getOriginX() {
		return getSpriteSet().getOriginX();
	}

	public final int getOriginY() {
		return getSpriteSet().getOriginY();
	}

	/** the width of a frame: its first marker cell's, else the sprite's */
	public final int getFrameWidth(int frame) {
		FrameInfo[] cells = getSpriteSet().getSegment(frame).getCells();
		return cells != null && cells.length > 0 ? cells[0].getWidth() : getWidth();
	}

	public final int getFrameHeight(int frame) {
		FrameInfo[] cells = getSpriteSet().getSegment(frame).getCells();
		return cells != null && cells.length > 0 ? cells[0].getHeight() : getHeight();
	}

	/** the marker cell with this index in the frame shown now */
	public final FrameInfo getFrameInfo(int index) {
		return getSpriteSet().getSegment(frameIndex()).getCell(index);
	}

	public final FrameInfo[] getFrames() {
		return getSpriteSet().getSegment(frameIndex()).getCells();
	}

	public final void draw(int x, int y) {
		if (sets != null) {
			getSpriteSet().drawSegment(x, y, frameTime());
		}
	}

	public final void draw(Graphics g, int x, int y) {
		Screen.getCanvas().paint(g);
		draw(x, y);
	}
}
