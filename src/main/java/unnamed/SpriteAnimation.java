/*
 * Picks and draws one of several images according to an angle, where 65536 is a full turn divided
 * evenly among the images. The constructor loads the images by id through FontRenderer, and
 * release gives them back by id. After release the frames array is null, so the drawing and frame
 * methods must not be called.
 */
package unnamed;

public class SpriteAnimation {
	private Image2[] frames;
	private int[] sourceIds;
	private int frameIndex;
	private int stepSize;
	private int phase;
	private int lastAngle;
	private int idleCount;

	/**
	 * spriteIds must not be empty, or the stepSize computation divides by zero. stepSize is half a
	 * sector: with 8 images, 65536 / 8 = 8192, and shifting right once gives 4096.
	 */
	public SpriteAnimation(int[] spriteIds) {
        this.frames = new Image2[spriteIds.length];


        for (int i = 0; i < spriteIds.length; i++) {
            this.frames[i] = FontRenderer.loadImage(spriteIds[i], false);
        }


        this.sourceIds = spriteIds;
        this.frameIndex = 0;
        this.stepSize = 65536 / spriteIds.length >> 1;
        this.phase = 0;
        this.lastAngle = 0;
        this.idleCount = 0;
    }

	public final void draw(int x, int y, int angle)
	{
		// An unchanged angle, or a new angle that stays in the same sector, advances the current
		// image with update(0).
		if (this.lastAngle == angle)
		{
			if (frameIndex >= frames.length)
			{
				System.out.println("mSpriteIndex = " + frameIndex);
			}
			frames[frameIndex].update(0);

			idleCount = 0;
		}
		else
		{
			// Adding half a sector centres each sector on its angle. With 8 images, angle 0 gives
			// 4096 and index 0; angle 4096 gives 8192 and index 1; angle -5000 gives -904, then
			// 64632, and index 7. The correction is needed because Java's % keeps the sign of the
			// left operand.
			int wrapped = (angle + stepSize) % 65536;
			if (wrapped < 0)
			{
				wrapped += 65536;
			}
			int newIndex;

			if ((newIndex = wrapped * frames.length / 65536) != frameIndex)
			{
				frameIndex = newIndex;
				if (frameIndex >= frames.length)
				{
					System.out.println("mSpriteIndex = " + frameIndex);
				}
				// Switching to another image restarts it at frame 0 instead of advancing it.
				frames[frameIndex].setFrame(0);
			}
			else
			{
				if (frameIndex >= frames.length)
				{
					System.out.println("mSpriteIndex = " + frameIndex);
				}
				frames[frameIndex].update(0);

				idleCount = 0;
			}
		}
		if (frameIndex >= frames.length)
		{
			System.out.println("mSpriteIndex = " + frameIndex);
		}
		frames[frameIndex].draw(x, y);

		lastAngle = angle;
	}

    public final void release() {
        if (this.sourceIds != null) {
            for (int i = 0; i < sourceIds.length; i++) {
                FontRenderer.releaseImage(sourceIds[i]);
            }


            this.sourceIds = null;
            this.frames = null;
        }

        frameIndex = 0;
        stepSize = 0;
        phase = 0;
        lastAngle = 0;
        idleCount = 0;
    }

	/**
	 * Returns 0 when the current slot holds no image.
	 */
	public final int getSpriteWidth() {
		if (frames[frameIndex] == null) {
			return 0;
		}
		return frames[frameIndex].getWidth();
	}

	public final Image2 getCurrentFrame()
	{
		return frames[frameIndex];
	}

	public final void resetFrame(int index)
	{
		if (frames[frameIndex] == null) {
			return;
		}
		frames[frameIndex].setFrame(0);
	}

	public final void applyFlags(int flags)
	{
		if (frames[frameIndex] == null) {
			return;
		}
		frames[frameIndex].setFrame(flags);
	}

	public SpriteAnimation() {}
}
