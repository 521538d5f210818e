/*
 * Software sprite and rectangle renderer on top of the MIDP Graphics API. Setters fill a 13-slot
 * state array, and pushState/popState save and restore it together with the target Graphics and
 * the blend source canvas. drawSprite draws plain sprites straight through Graphics. Otherwise it
 * reads the sprite's pixels into buffers kept in the sprite's tile grid and runs them through
 * flips, tint, rotation or scaling, and blur, then hands the ARGB result to drawPixels, which
 * clips it and draws it directly or blends it against pixels read from the source canvas. The
 * state recorded on the sprite after each render lets later calls skip stages whose inputs have
 * not changed. setBounds fills rectangles, and a rotated rectangle becomes a scanline-filled
 * polygon with optional faded edges.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer implements Renderer
{
	/**
	 * Static scratch arrays shared by every instance and sized on demand by ensureBuffer. Slot 0
	 * holds flip copies, polygon corners and translucent fills, and slot 2 holds blend
	 * backgrounds, so their contents only last until the next call that reuses the same slot.
	 */
	private static int[][] buffers;
	static
	{
		buffers = new int[4][];
	}
	/**
	 * Pixel size of the sprite being drawn. drawSprite swaps it for 90-degree turns, and
	 * updateTransform reads it.
	 */
	private int width, height;
	// 0 tint, 1 flags, 2 rotation, 3/4 scale (1024 = 1.0), 5/6 cache markers,
	// 7/8 translation, 9 blend mode, 10/11 blur radii, 12 colour
	private int[] state;
	/**
	 * These three vectors run in parallel, so one index gives the saved state, Graphics and source
	 * canvas of a single pushState. They are created lazily by pushState, so popState needs a
	 * matching pushState first.
	 */
	private Vector stateStack;
	private Vector graphicsStack;
	private Vector spriteStack;
	/**
	 * Pool of retired state arrays that pushState reuses before allocating new ones.
	 */
	private Vector freeStates;

	/**
	 * Written by updateTransform: the pixel bounding box of the rotated, scaled sprite, with its
	 * top-left relative to the sprite centre, and the four rotated corners in fixed point.
	 */
	private int boundWidth, boundHeight,
		originX, originY,
		cornersX[],
		cornersY[];
	private ImageCanvas source;
	/**
	 * A 1x1 image used to find out which colour the device really stores when magenta is drawn. It
	 * is shared by all instances and filled on first use.
	 */
	private static int[] probePixel;
	private static Graphics probeGraphics;
	private static Image probeImage;
	private Graphics graphics;
	/**
	 * Edge tables for the scanline polygon fill in setBounds. They are reallocated only when the
	 * vertex count exceeds their length.
	 */
	private static int[] activeIndices,
			edgeTopY,
			edgeBottomY,
			edgeX,
			edgeStepX,
			spanEnds,
			sortedYs;
	/**
	 * Rotated polygon corners computed by setBounds before the edge tables are built.
	 */
	private int[] transformedX;
	private int[] transformedY;

	public SpriteRenderer()
	{
		// reset sets every default except slot 12, so the colour starts as 0 and setBounds draws
		// nothing until a colour with non-zero alpha is set.
		state = new int[13];
		reset();
	}

	/**
	 * Reallocates a slot only when it is null or too small, and the old contents are never copied
	 * across. With preserve set, 20% slack is added so slightly larger later requests reuse the
	 * array, e.g. minSize 1000 allocates 1200.
	 */
	private static void ensureBuffer(int index, int minSize, boolean preserve, int buffers[][])
	{
		if(buffers[index] == null
				|| minSize > buffers[index].length)
		{
			buffers[index] =
					new int[preserve ? (minSize * 120) / 100 : minSize];
		}
	}

	public final void setRotation(int rotation)
	{
		state[2] = rotation;
	}

	/**
	 * Slot 1 holds the tinted copy and slot 0 the raw pixels, so any tint other than the neutral
	 * 0xFF808080 reads from slot 1.
	 */
	private int[] selectBuffer(int[][] buffers)
	{
		return (state[0] != 0xFF808080)
				? buffers[1]
				: buffers[0];
	}

	/**
	 * Computes the rotated corners and the pixel bounding box that drawSprite uses to size the
	 * rotation buffer. The extents run from -width to +width, so they are in doubled units; e.g.
	 * width 10 at scale 512 gives left -5 and right 5. Multiplying by the Trig factors and then
	 * shifting right by 16 brings the corners back to whole pixels, matching the >> 15 that
	 * setBounds applies to the same Trig values for undoubled coordinates.
	 */
	private void updateTransform(int theta, int scaleX, int scaleY)
	{
		int cosine,
			sine;
		cosine = Trig.cosine(theta);
		sine = Trig.sine(theta);

		int left = -this.width * scaleX >> 10;
		int right = left + ((this.width << 1) * scaleX >> 10);
		int top = -this.height * scaleY >> 10;
		int bottom = top + ((this.height << 1) * scaleY >> 10);
		this.cornersX[0] =
				left * cosine
				- top * sine;
		this.cornersY[0] =
				top * cosine
				+ left * sine;
		this.cornersX[1] =
				right * cosine
				- top * sine;
		this.cornersY[1] =
				top * cosine
				+ right * sine;
		this.cornersX[2] =
				right * cosine
				- bottom * sine;
		this.cornersY[2] =
				bottom * cosine
				+ right * sine;
		this.cornersX[3] =
				left * cosine
				- bottom * sine;
		this.cornersY[3] =
				bottom * cosine
				+ left * sine;
		int minX,
			maxX,
			minY,
			maxY,
			i;
		i = 4;
		minX = (Integer.MAX_VALUE);
		maxX = (Integer.MIN_VALUE);
		minY = (Integer.MAX_VALUE);
		maxY = (Integer.MIN_VALUE);
		while (--i >= 0)
		{
			if (this.cornersX[i] > maxX)
				maxX = this.cornersX[i];
			if (this.cornersX[i] < minX)
				minX = this.cornersX[i];
			if (this.cornersY[i] > maxY)
				maxY = this.cornersY[i];
			if (this.cornersY[i] < minY)
				minY = this.cornersY[i];
		}
		minX >>= 16;
		minY >>= 16;
		maxX >>= 16;
		maxY >>= 16;
		// One is added so the box includes its last pixel. The zero checks below keep the size at
		// least 1, so buffer sizes and loop counts never reach zero.
		maxX++;
		maxY++;
		this.boundWidth = maxX - minX;
		if (this.boundWidth == 0)
		{
			this.boundWidth = 1;
		}
		boundHeight = maxY - minY;
		if (boundHeight == 0)
		{
			boundHeight = 1;
		}
		originX = minX;
		originY = minY;
	}

	/**
	 * These two values go into slots 10 and 11, which drawSprite uses as blur radii. Values of 1
	 * or less turn the blur off.
	 */
	public final void setOrigin(int x, int y)
	{
		this.state[10] = x;
		this.state[11] = y;
	}

	public final int getTileWidth()
	{
		return this.state[10];
	}

	public final int getTileHeight()
	{
		return this.state[11];
	}

	/**
	 * Draws the sprite at (x, y) plus the translation in slots 7 and 8. The flags select mirrors
	 * and 90- or 180-degree turns. The caller's reserved argument is never read.
	 */
	public final void drawSprite(ImageCanvas sprite, int x, int y, int flags, int reserved)
	{
		int destX;
		int destY;
		// This stays true unless the sprite carries a state from an earlier render that matches
		// the current one in every slot except the colour.
		boolean stateChanged = true;
		// untinted, unscaled, unrotated, unblended and unblurred: draw the image directly
		boolean canDraw = (this.state[0] == 0xFF808080)
				&& (this.state[3] == 1024)
				&& (this.state[4] == 1024)
				&& (this.state[2] == 0)
				&& (this.state[9] == 0)
				&& (this.state[10] <= 1)
				&& (this.state[11] <= 1);
		if(canDraw) {
			Graphics g;
			Image source;
			source = sprite.getImage();
			g = this.graphics;
			destX = x + this.state[7];
			destY = y + this.state[8];
			boolean hasClip = sprite.hasClip();
			// The flag bits are mapped to the MIDP Sprite transform values: 2 is mirror, 1 is
			// mirror plus 180 (a vertical flip), 3 is a 180-degree turn, 5 and 6 are the 90 and
			// 270 turns. Flags 1|2 give 2|1 = 3, the same as flipping both axes. Anchor 20 is
			// TOP|LEFT.
			if(flags != 0) {
				int transform = 0;
				if((flags & 1) != 0) {
					transform = 2;
				}
				if((flags & 2) != 0) {
					transform |= 1;
				}
				if((flags & 4) != 0) {
					transform |= 5;
				} else if((flags & 8) != 0) {
					transform = 3;
				} else if((flags & 16) != 0) {
					transform |= 6;
				}
				if(hasClip) {
					g.drawRegion(source, sprite.getClipOffsetX(), sprite.getClipOffsetY(), sprite.getClipWidth(), sprite.getClipHeight(), transform, destX, destY, 20);
					return;
				}
				g.drawRegion(source, 0, 0, sprite.getWidth(), sprite.getHeight(), transform, destX, destY, 20);
				return;

			} else {
				// This branch only runs when flags is 0. A clipped sprite is drawn by narrowing
				// the Graphics clip to the sprite's rectangle and shifting the whole image back by
				// the clip offset. The saved clip is restored afterwards, and if the rectangle
				// misses the current clip the method returns before drawing.
				int clipX = 0;
				int clipY = 0;
				int clipW = 0;
				int clipH = 0;
				if(hasClip) {
					clipX = g.getClipX();
					clipY = g.getClipY();
					clipW = g.getClipWidth();
					clipH = g.getClipHeight();
					int drawW;
					int drawH;
					if((flags & 4) == 0 && (flags & 0x10) == 0) {
						drawW = sprite.getClipWidth();
						drawH = sprite.getClipHeight();
					} else {
						drawW = sprite.getClipHeight();
						drawH = sprite.getClipWidth();
					}
					if(destX + drawW <= clipX || destY + drawH <= clipY || destX >= clipX + clipW || destY >= clipY + clipH)
						return;
					g.clipRect(destX, destY, drawW, drawH);
				}
				if(flags == 0) {
					if(hasClip) {
						destX -= sprite.getClipOffsetX();
						destY -= sprite.getClipOffsetY();
					}
					g.drawImage(source, destX, destY, 20);
				}
				if(hasClip) {
					g.setClip(clipX, clipY, clipW, clipH);
				}
			}
			return;
		}
		// The state array that setPixels stored on the sprite at the end of its last render, or
		// null if it was never rendered this way.
		int[] spriteState = sprite.getPixels();
		if(spriteState != null) {
			stateChanged = false;
			for(int i = 13; --i >= 0;) {
				if(i == 12)
					continue;
				if(spriteState[i] != this.state[i]) {
					stateChanged = true;
					break;
				}
			}

		}
		int[][] buffer;
		// Per-sprite cache: slot 0 holds raw or flipped pixels, 1 the tinted copy, 2 the rotated
		// or scaled copy, 3 the blurred copy and 4 the summed-area table.
		if((buffer = sprite.getTileGrid()) == null) {
			buffer = new int[5][];
			sprite.setTileGrid(buffer);
		}
		this.width = sprite.getWidth();
		this.height = sprite.getHeight();
		// Pixels are read again when there is no cache, when the flags differ, or when slot 5 is
		// non-zero. setSprite increments slot 5 when the sprite becomes a render target, and the
		// end of this method resets it to 0.
		if(spriteState == null || spriteState[5] != 0 || flags != spriteState[6]) {
			int[][] grid = sprite.getTileGrid();
			ensureBuffer(0, this.width * this.height, false, grid);
			sprite.readPixels(grid[0], 0, this.width, 0, 0, this.width, this.height);
			// Mutable images cannot hold transparency, so pixels equal to the probed colour key
			// are set to 0 (fully transparent). drawAt fills with that same key.
			if(sprite.isMutable()) {
				// the colour key becomes transparent
				int[] data = grid[0];
				int w = this.width;
				int h = this.height;
				int c = probeColorKey();
				int j = w * h;
				while (--j >= 0)
					if (data[j] == c)
						data[j] = 0;
			}
			int[] pix = grid[0];
			int wd = this.width;
			int ht = this.height;
			int flip = flags;
			int fhalf = flip & 3;
			if(flip != 0) {
				// Both mirrors together equal a 180-degree turn, which is just a reversal of the
				// whole array, e.g. 2x2 [a,b,c,d] becomes [d,c,b,a].
				if(fhalf == 3) {
					int tot = wd * ht;
					int half = tot >> 1;
					int i = 0;
					for(int j = tot - 1; j >= half;) {
						int tmp = pix[j];
						pix[j--] = pix[i];
						pix[i++] = tmp;
					}

				} else if((flip & 1) != 0) {
					// Mirrors each row from both ends inward. After a row's swaps i sits at
					// rowStart+half, and the step wd-half moves it to the next row. With wd=5 the
					// swaps are columns 0↔4 and 1↔3, and column 2 stays.
					int half = wd >> 1;
					int i = 0;
					for(int j = ht; --j >= 0; i += wd - half) {
						int k = (i + wd) - 1;
						int l = i + half;
						while (i < l) {
							int tmp = pix[i];
							pix[i++] = pix[k];
							pix[k--] = tmp;
						}
					}

				} else if((flip & 2) != 0) {
					// Vertical flip, done column by column: the upper index moves down and the
					// lower index moves up until they meet at the middle row.
					int lastRow = (ht - 1) * wd;
					int halfRows = (ht >> 1) * wd;
					for(int col = wd; --col >= 0;) {
						int upper = col;
						int lower = lastRow + col;
						int end = upper + halfRows;
						while (upper < end) {
							int tmp = pix[upper];
							pix[upper] = pix[lower];
							pix[lower] = tmp;
							upper += wd;
							lower -= wd;
						}
					}

				}
				// Flag 8 reverses the array again, adding a 180-degree turn to any mirror already
				// applied. Flags 4 and 16 transpose the pixels, which cannot be done in place, so
				// the pixels are first copied into the static scratch slot.
				if((flip & 8) != 0) {
					int tot = wd * ht;
					int half = tot >> 1;
					int i = 0;
					for(int j = tot - 1; j >= half;) {
						int tmp = pix[j];
						pix[j--] = pix[i];
						pix[i++] = tmp;
					}

				} else if((flip & 4) != 0 || (flip & 0x10) != 0) {
					ensureBuffer(0, wd * ht, true, buffers);
					int src[] = buffers[0];
					int n = wd * ht;
					while (--n >= 0)
						src[n] = pix[n];
					int k = 0;
					// Output row n is source column n read from bottom to top, which turns the
					// image 90 degrees clockwise. The other branch reads columns from right to
					// left, top to bottom, which turns it counter-clockwise.
					if((flip & 4) != 0) {
						for(int col = 0; col < wd; col++) {
							int s = (ht - 1) * wd + col;
							for(int row = ht; --row >= 0; s -= wd) {
								pix[k++] = src[s];
							}

						}

					} else {
						for(int col = wd; --col >= 0;) {
							int s = col;
							for(int row = ht; --row >= 0; s += wd) {
								pix[k++] = src[s];
							}
						}

					}
				}
			}
			// New base pixels make every later stage recompute.
			stateChanged = true;
		}
		// After a quarter turn the width and height swap, so every later stage works with the
		// turned size. The swap is done on every call, including cached ones.
		if((flags & 4) != 0 || (flags & 0x10) != 0) {
			int swap = this.width;
			this.width = this.height;
			this.height = swap;
		}
		int drawWidth = this.width;
		int scaleX = this.state[3];
		int scaleY = this.state[4];
		int scaledWidth;
		// A sprite that scales below one pixel is skipped without updating its cached state, e.g.
		// width 3 at scale 256 gives 3*256>>10 = 0.
		if((scaledWidth = drawWidth * scaleX >> 10) < 1)
			return;
		int drawHeight = this.height;
		int scaledHeight;
		if((scaledHeight = drawHeight * scaleY >> 10) < 1)
			return;

		int rotation = this.state[2];
		int tint = this.state[0];
		// Each tint channel becomes a signed offset equal to twice its distance from 0x80. So 0x80
		// adds nothing, 0xC0 adds 128, and 0x00 subtracts 256. 0xFF would give 254 and is bumped
		// to 255 so that full tint reaches white. The tint's alpha byte sets or scales the output
		// alpha.
		if(stateChanged || spriteState == null || tint != spriteState[0]) {
			if(tint != 0xFF808080) {
				int[][] grid = sprite.getTileGrid();
				int[] src = grid[0];
				ensureBuffer(1, this.width * this.height, false, grid);
				int[] dst = grid[1];
				int alpha = tint & 0xFF000000;
				int red;
				if((red = ((tint & 0xFF0000) - 0x800000) << 1) == 0xFE0000)
					red = 0xFF0000;
				int green;
				if((green = ((tint & 0xFF00) - 0x8000) << 1) == 0xFE00)
					green = 0xFF00;
				int blue;
				if((blue = ((tint & 0xFF) - 128) << 1) == 254)
					blue = 255;
				// For mutable images, pixels with zero alpha stay transparent and every other
				// pixel takes the tint's alpha. With all offsets at zero, only the alpha changes.
				if(sprite.isMutable()) {
					if(red == 0 && green == 0 && blue == 0) {
						for(int l = this.width * this.height; --l >= 0;) {
							int pix;
							if(((pix = src[l]) & 0xFF000000) == 0)
								dst[l] = 0;
							else
								dst[l] = alpha | (pix & 0xFFFFFF);
						}

					} else {
						for(int l = this.width * this.height; --l >= 0;) {
							int pix;
							if(((pix = src[l]) & 0xFF000000) == 0) {
								dst[l] = 0;
							} else {
								int r;
								if((r = (pix & 0xFF0000) + red) > 0xFF0000)
									r = 0xFF0000;
								else if(r < 0)
									r = 0;
								int g;
								if((g = (pix & 0xFF00) + green) > 0xFF00)
									g = 0xFF00;
								else if(g < 0)
									g = 0;
								int b;
								if((b = (pix & 0xFF) + blue) > 255)
									b = 255;
								else if(b < 0)
									b = 0;
								dst[l] = alpha | r | g | b;
							}
						}

					}
				} else if(alpha == 0xFF000000) {
					for(int l = this.width * this.height; --l >= 0;) {
						int pix = src[l];
						int r;
						if((r = (pix & 0xFF0000) + red) > 0xFF0000)
							r = 0xFF0000;
						else if(r < 0)
							r = 0;
						int g;
						if((g = (pix & 0xFF00) + green) > 0xFF00)
							g = 0xFF00;
						else if(g < 0)
							g = 0;
						int b;
						if((b = (pix & 0xFF) + blue) > 255)
							b = 255;
						else if(b < 0)
							b = 0;
						dst[l] = (pix & 0xFF000000) | r | g | b;
					}

				} else {
					// This moves the tint alpha into bits 16..23, so multiplying by the pixel's
					// alpha byte and masking the top byte scales one by the other. For example,
					// pixel alpha 255 and tint alpha 0x80 give 255*0x800000 = 0x7F800000, which
					// becomes alpha 0x7F.
					alpha >>>= 8;
					if(red == 0 && green == 0 && blue == 0) {
						for(int l = this.width * this.height; --l >= 0;) {
							int pix = src[l];
							dst[l] = ((pix >>> 24) * alpha & 0xFF000000) | (pix & 0xFFFFFF);
						}

					} else {
						for(int l = this.width * this.height; --l >= 0;) {
							int pix = src[l];
							int r;
							if((r = (pix & 0xFF0000) + red) > 0xFF0000)
								r = 0xFF0000;
							else if(r < 0)
								r = 0;
							int g;
							if((g = (pix & 0xFF00) + green) > 0xFF00)
								g = 0xFF00;
							else if(g < 0)
								g = 0;
							int b;
							if((b = (pix & 0xFF) + blue) > 255)
								b = 255;
							else if(b < 0)
								b = 0;
							dst[l] = ((pix >>> 24) * alpha & 0xFF000000) | r | g | b;
						}

					}
				}
			}
			stateChanged = true;
		}
		int[] pix = selectBuffer(buffer);
		// A change to the rotation or either scale invalidates the rotated or scaled cache in slot
		// 2.
		if(spriteState == null || rotation != spriteState[2] || scaleX != spriteState[3] || scaleY != spriteState[4])
			stateChanged = true;
		if(rotation != 0) {
			if(stateChanged) {
				int[][] dest = buffer;
				// The corner arrays are allocated lazily because updateTransform writes into them.
				if(this.cornersY == null) {
					this.cornersX = new int[4];
					this.cornersY = new int[4];
				}
				int src[] = selectBuffer(dest);
				int oldWidth = this.width;
				int oldHeight = this.height;
				updateTransform(rotation, scaleX, scaleY);
				ensureBuffer(2, this.boundWidth * this.boundHeight, true, dest);
				int dst[] = dest[2];
				int dstWidth = this.boundWidth;
				// The loop maps each destination pixel back to the source, so it uses the inverse
				// rotation and divides by the scale. At scale 2048 each destination step moves
				// half a source pixel.
				int sine = Trig.sine(-rotation);
				int cosine = Trig.cosine(-rotation);
				int sineX = (sine << 10) / scaleX;
				int sineY = (sine << 10) / scaleY;
				int cosineX = (cosine << 10) / scaleX;
				int cosineY = (cosine << 10) / scaleY;
				// 15-bit fixed-point source position of the first destination pixel
				int startX = this.originX * cosineX - this.originY * sineX + (oldWidth << 14);
				int startY = this.originY * cosineY + this.originX * sineY + (oldHeight << 14);
				boolean filtered = hasFlag(1);
				// With filtering on, the lower bound is -1.0 in 15-bit units, so pixels up to one
				// pixel left of or above the image are still sampled and sampleBilinear blends
				// them into the transparent border.
				int lowerBound = filtered ? -32768 : 0;
				int position = 0;
				for(int j = this.boundHeight; --j >= 0;) {
					int fpImageX = startX;
					int fpImageY = startY;
					// Moving down one destination row moves the source position along the
					// perpendicular direction.
					startX -= sineX;
					startY += cosineY;
					// pixels to skip at both ends of the row because they map outside the source
					int leading = 0;
					int trailing = 0;
					// For each axis, this counts how many pixels at the start (lead) and end
					// (trail) of the row fall outside [lowerBound, limit << 15). For example,
					// fpAxis -65536 (-2.0) with step 32768 and lower bound 0 gives lead 2, and the
					// check confirms that pixel 2 lands exactly on 0 and is inside. If the
					// position starts outside and does not move toward the range, the whole row is
					// skipped.
					for(int dim = 0; dim < 2; dim++) {
						int lead = 0;
						int trail = 0;
						int fpAxis = fpImageX;
						int fpStep = cosineX;
						int limit = oldWidth;
						if(dim == 1) {
							fpAxis = fpImageY;
							fpStep = sineY;
							limit = oldHeight;
						}
						int fpLimit = limit << 15;
						if(fpAxis < lowerBound) {
							lead = dstWidth;
							if(fpStep > 0) {
								lead = -(fpAxis - lowerBound) / fpStep;
								if(fpAxis + lead * fpStep < lowerBound)
									lead++;
							}
						} else if(fpAxis >= fpLimit) {
							lead = dstWidth;
							if(fpStep < 0) {
								lead = (fpAxis - fpLimit) / -fpStep;
								if(fpAxis + lead * fpStep >= fpLimit)
									lead++;
							}
						}
						int endAxis;
						if((endAxis = fpAxis + (dstWidth * fpStep - fpStep)) < lowerBound) {
							trail = dstWidth;
							if(fpStep < 0) {
								trail = (endAxis - lowerBound) / fpStep;
								if(endAxis - trail * fpStep < lowerBound)
									trail++;
							}
						} else if(endAxis >= fpLimit) {
							trail = dstWidth;
							if(fpStep > 0)
							{
								trail = (endAxis - fpLimit) / fpStep;
								if(endAxis - trail * fpStep >= fpLimit)
									trail++;
							}
						}
						// The larger skip of the two axes wins. Once either covers the full row,
						// the other axis does not need to be checked.
						if(trail > trailing)
						{
							trailing = trail;
							if(trail >= dstWidth)
							{
								trailing = dstWidth;
								break;
							}
						}
						if(lead > leading)
						{
							leading = lead;
							if(lead >= dstWidth)
							{
								leading = dstWidth;
								break;
							}
						}
					}

					// If the skips cover the whole row, the row becomes all padding. Otherwise the
					// source position moves forward to the first visible pixel.
					if(leading + trailing >= dstWidth)
					{
						leading = 0;
						trailing = dstWidth;
					} else
					if(leading != 0)
					{
						fpImageX += leading * cosineX;
						fpImageY += leading * sineY;
					}
					int rowEnd = position + dstWidth;
					int start = leading + position;
					int end = rowEnd - trailing;
					// Zero is fully transparent ARGB, so the padding outside the rotated sprite
					// draws nothing.
					while (position < start)
						dst[position++] = 0;
					if(!filtered) {
						while (position < end) {
							dst[position++] = src[(fpImageX >> 15) + (fpImageY >> 15) * oldWidth];
							fpImageX += cosineX;
							fpImageY += sineY;
						}
					} else {
						while (position < end) {
							// >> 7 turns the 15-bit source position into the 8-bit fixed point
							// that sampleBilinear expects.
							dst[position++] = sampleBilinear(src, fpImageX >> 7, fpImageY >> 7, oldWidth, oldHeight);
							fpImageX += cosineX;
							fpImageY += sineY;
						}
					}
					while (position < rowEnd)
						dst[position++] = 0;
				}

			} else {
				updateTransform(rotation, scaleX, scaleY);
			}
			int sine = Trig.sine(rotation);
			int cosine = Trig.cosine(rotation);
			// The sprite centre (x + w/2, y + h/2) is taken in doubled, scaled, negated units and
			// rotated about the translation point. Subtracting half the bounding box then gives
			// the box's top-left corner on screen, so the sprite turns about its own centre while
			// its position turns about the origin.
			int offsetX = ((-x << 1) - this.width) * scaleX >> 10;
			int offsetY = ((-y << 1) - this.height) * scaleY >> 10;
			drawWidth = this.boundWidth;
			drawHeight = this.boundHeight;
			x = -((offsetX * cosine - offsetY * sine + (drawWidth << 15)) >> 16);
			y = -((offsetY * cosine + offsetX * sine + (drawHeight << 15)) >> 16);
			// When nothing has changed, this reuses the rotated pixels cached in slot 2.
			pix = buffer[2];
		} else {
			if(scaleX != 0x400 || scaleY != 0x400) {
				ensureBuffer(2, scaledWidth * scaledHeight, true, buffer);
				int[] upscale = buffer[2];
				if(stateChanged) {
					// These are source pixels per destination pixel in 10-bit fixed point. For
					// example, width 10 scaled to 20 gives 10240/20 = 512, which is half a source
					// pixel per step.
					int stepX = (drawWidth << 10) / scaledWidth;
					int stepY = (drawHeight << 10) / scaledHeight;
					int upY = 0;
					int position = 0;
					if(!this.hasFlag(1))
					{
						for(int k = scaledHeight; --k >= 0;)
						{
							int srcPos = (upY >> 10) * drawWidth << 10;
							for(int i = scaledWidth; --i >= 0;)
							{
								upscale[position++] = pix[srcPos >> 10];
								srcPos += stepX;
								// Unrolled copy: one pixel is written above and eight here, and i
								// -= 8 together with the loop's --i accounts for all nine.
								if(i > 8)
								{
									upscale[position++] = pix[srcPos >> 10];
									srcPos += stepX;
									upscale[position++] = pix[srcPos >> 10];
									srcPos += stepX;
									upscale[position++] = pix[srcPos >> 10];
									srcPos += stepX;
									upscale[position++] = pix[srcPos >> 10];
									srcPos += stepX;
									upscale[position++] = pix[srcPos >> 10];
									srcPos += stepX;
									upscale[position++] = pix[srcPos >> 10];
									srcPos += stepX;
									upscale[position++] = pix[srcPos >> 10];
									srcPos += stepX;
									upscale[position++] = pix[srcPos >> 10];
									srcPos += stepX;
									i -= 8;
								}
							}

							upY += stepY;
						}

					} else
					{
						for(int k = scaledHeight; --k >= 0;)
						{
							int upX = 0;
							// >> 2 turns the 10-bit positions into the 8-bit fixed point of
							// sampleBilinear.
							int rowY = upY >> 2;
							for(int i = scaledWidth; --i >= 0;)
							{
								upscale[position++] = sampleBilinear(pix, upX >> 2, rowY, drawWidth, drawHeight);
								upX += stepX;
							}

							upY += stepY;
						}

					}
				}
				pix = upscale;
				drawWidth = scaledWidth;
				drawHeight = scaledHeight;
				// The position is scaled as well, so scaling is centred on the translation point
				// rather than on the sprite.
				x = (x * scaleX) >> 10;
				y = (y * scaleY) >> 10;
			}
		}
			// Box blur with the radii in slots 10 and 11. When the state has not changed, the
			// blurred pixels cached in slot 3 are reused.
			if((this.state[10] > 1) || (this.state[11] > 1)) {
				if(stateChanged) {
					int radiusX = (this.state[10]);
					int radiusY = (this.state[11]);
					int[][] dest = buffer;
					int src[] = pix;
					int wd = drawWidth;
					int ht = drawHeight;
					if(radiusX < 1)
						radiusX = 1;
					if(radiusY < 1)
						radiusY = 1;
					int pixels = wd * ht;
					ensureBuffer(3, pixels, true, dest);
					ensureBuffer(4, pixels, true, dest);
					int buf[] = dest[3];
					int sum[] = dest[4];
					int sumRegions = (radiusX << 1) + 1;
					sumRegions *= (radiusY << 1) + 1;
					// The reciprocal of the window area in 16-bit fixed point, e.g. radius 2,2
					// gives area 25, div 2621, and (value*2621)>>16 ≈ value/25. Every pixel,
					// including those near the edges, is divided by the full area.
					int div = 0x10000 / sumRegions;
					// Cleared because each channel is ORed in separately below.
					for(int n = pixels; --n >= 0;)
						buf[n] = 0;

					// box blur per channel through a summed-area table
					for(int color = 0; color <= 24; color += 8) {
						sum[0] = (src[0] >>> color) & 0xff;
						int s = 1;
						int end = wd;
						for(; s < end; s++)
							sum[s] = ((src[s] >>> color) & 0xff) + sum[s - 1];

						// The first column of each row adds the entry above it. The other entries
						// use the inclusion-exclusion rule, so sum[s] holds the total of the
						// rectangle from (0,0) to s.
						for(int row = ht; --row >= 1;) {
							sum[s] = ((src[s] >>> color) & 0xff) + sum[s - wd];
							s++;
							end = (s + wd) - 1;
							for(; s < end; s++)
								sum[s] = (((src[s] >>> color) & 0xff) + sum[s - 1]) - sum[s - wd - 1] + sum[s - wd];

						}

						int locOffset = 0;
						for(int row = 0; row < ht; row++) {
							int top = row - radiusY;
							int bottom = row + radiusY;
							if(top < 0)
								top = 0;
							if(bottom >= ht)
								bottom = ht - 1;
							top *= wd;
							bottom *= wd;
							for(int col = 0; col < wd; col++) {
								int left = col - radiusX;
								int right = col + radiusX;
								if(left < 0)
									left = 0;
								if(right >= wd)
									right = wd - 1;
								// The four-corner difference sums columns left+1..right and rows
								// top+1..bottom of the clamped window.
								int value = ((sum[right + bottom] + sum[left + top]) - sum[left + bottom]) - sum[right + top];
								buf[locOffset++] |= ((value * div) >> 16) << color;
							}

						}

					}

					pix = buf;
				} else
				{
					pix = buffer[3];
				}
			}
		int dstX = this.state[7] + x;
		int dstY = this.state[8] + y;
		drawPixels(pix, dstX, dstY, drawWidth, drawHeight);
		// Slot 5 is cleared and the flags are recorded so that the next call can tell whether the
		// base pixels are still valid. The state is then stored on the sprite for that comparison.
		this.state[5] = 0;
		this.state[6] = flags;
		sprite.setPixels(this.state);
	}

	/**
	 * Clips the scaleWidth × scaleHeight image against the Graphics clip, with a negative clip
	 * origin treated as 0. It passes the visible part to drawRGB using an offset and a scanline
	 * length of scaleWidth, so argb never has to be copied.
	 */
	private void drawPixels(int argb[], int destinationX, int destinationY, int scaleWidth,
							int scaleHeight)
	{
		if(scaleWidth <= 0 || scaleHeight <= 0)
			return;
		int clipLeft;
		int clipRight;
		if((clipRight = (clipLeft = graphics.getClipX()) + graphics.getClipWidth()) <= 0)
			return;
		int clipTop;
		int clipBottom;
		if((clipBottom = (clipTop = graphics.getClipY()) + graphics.getClipHeight()) <= 0)
			return;
		if(clipTop < 0)
			clipTop = 0;
		if(clipLeft < 0)
			clipLeft = 0;
		if(destinationX >= clipRight)
			return;
		if(destinationY >= clipBottom)
			return;
		if(destinationX + scaleWidth <= clipLeft)
			return;
		if(destinationY + scaleHeight <= clipTop)
			return;
		int targetX = destinationX;
		int targetY = destinationY;
		int drawWidth = scaleWidth;
		int drawHeight = scaleHeight;
		int sourceX = 0;
		int sourceY = 0;
		if(destinationX + scaleWidth > clipRight)
			drawWidth = scaleWidth - ((destinationX + scaleWidth) - clipRight);
		if(destinationX < clipLeft)
		{
			sourceX = 0 - (destinationX - clipLeft);
			drawWidth = drawWidth + (destinationX - clipLeft);
			targetX = clipLeft;
		}
		if(destinationY + scaleHeight > clipBottom)
			drawHeight = scaleHeight - ((destinationY + scaleHeight) - clipBottom);
		if(destinationY < clipTop)
		{
			sourceY = 0 - (destinationY - clipTop);
			drawHeight = drawHeight + (destinationY - clipTop);
			targetY = clipTop;
		}
		int blendingMode = this.state[9];
		if(blendingMode == 0)
		{
			graphics.drawRGB(argb, (sourceX + (sourceY * scaleWidth)), scaleWidth,
					targetX, targetY, drawWidth, drawHeight, true);
			return;
		}
		// Blending needs a canvas to read the background from, and only setSprite sets one.
		if(this.source == null)
			return;
		int pixels = scaleWidth * scaleHeight;
		ensureBuffer(2, pixels, true, buffers);
		int[] s = buffers[2];
		// The background is read into the static slot 2 with the same offset and stride as argb,
		// so index i refers to the same screen pixel in both arrays.
		this.source.readPixels(s, (sourceX + (sourceY * scaleWidth)),
				scaleWidth, targetX, targetY, drawWidth, drawHeight);
		if(blendingMode == 1)
		{
			// additive
			int i = pixels;
			while (--i >= 0)
			{
				int background = s[i];
				int foreground = argb[i];
				int alpha = foreground >>> 24;
				// Red and blue are scaled by the foreground alpha in one multiply. For example,
				// background red 200 plus foreground red 100 at alpha 128 gives 200+50 = 250, and
				// sums above 255 are clamped.
				int redBlue = (foreground & 0xFF00FF) * alpha >> 8;
				int r;
				if((r = (background & 0xFF0000) + (redBlue & 0xFF0000)) > 0xFF0000)
					r = 0xFF0000;
				int g;
				if((g = (background & 0xFF00) + ((foreground & 0xFF00) * alpha >> 8 & 0xFF00)) > 0xFF00)
					g = 0xFF00;
				int b;
				if((b = (background & 0xFF) + (redBlue & 0xFF)) > 255)
					b = 255;
				s[i] = r | g | b;
			}
		} else
		{
			// subtractive
			int i = pixels;
			while (--i >= 0)
			{
				int background = s[i];
				int foreground = argb[i];
				int alpha = foreground >>> 24;
				// Same premultiplied foreground as the additive case, but subtracted, with each
				// channel clamped at 0.
				int redBlue = (foreground & 0xFF00FF) * alpha >> 8;
				int r;
				if((r = (background & 0xFF0000) - (redBlue & 0xFF0000)) < 0)
					r = 0;
				int g;
				if((g = (background & 0xFF00) - ((foreground & 0xFF00) * alpha >> 8 & 0xFF00)) < 0)
					g = 0;
				int b;
				if((b = (background & 0xFF) - (redBlue & 0xFF)) < 0)
					b = 0;
				s[i] = r | g | b;
			}
		}
		// The blended result already includes the background, so it is drawn without alpha
		// processing.
		graphics.drawRGB(s, (sourceX + (sourceY * scaleWidth)), scaleWidth,
				targetX, targetY, drawWidth, drawHeight, false);
	}

	public final int getRotation()
	{
		return this.state[2];
	}

	public final int getTint()
	{
		return this.state[0];
	}

	/**
	 * Returns slot 4, the vertical scale, where 1024 means 1.0.
	 */
	public final int getHeight()
	{
		return this.state[4];
	}

	/**
	 * Returns slot 3, the horizontal scale, where 1024 means 1.0.
	 */
	public final int getWidth()
	{
		return this.state[3];
	}

	public final void setSize(int width, int height)
	{
		this.state[3] = width;
		this.state[4] = height;
	}

	public final int getBlendMode()
	{
		return this.state[9];
	}

	/**
	 * Restores tint, rotation, scale, blend mode, slots 10 and 11, and the flags. The translation,
	 * colour and cache markers are left as they are.
	 */
	public final void reset()
	{
		this.state[0] = 0xFF808080;
		this.state[2] = 0;
		setSize(1024, 1024);
		this.state[9] = 0;
		setOrigin(0, 0);
		this.state[1] = 0;
	}

	/**
	 * Fills the rectangle in the colour from slot 12, scaled by slots 3 and 4 and offset by the
	 * translation. A colour with zero alpha draws nothing.
	 */
	public final void setBounds(int x, int y, int width, int height)
	{
		int colour = this.state[12];
		int alpha;
		if((alpha = colour >>> 24) == 0)
			return;
		if(this.getRotation() != 0)
		{
			// The four corners, in clockwise order, are written into static slot 0 as x,y pairs.
			ensureBuffer(0, 8, false, buffers);
			int polygon[] = buffers[0];
			polygon[0] = x;
			polygon[1] = y;
			polygon[2] = x + width - 1;
			polygon[3] = y;
			polygon[4] = polygon[2];
			polygon[5] = y + height - 1;
			polygon[6] = x;
			polygon[7] = polygon[5];
			int vertexCount = 4;
			int vertexPointer = 0;
			int scaleWidth = this.getWidth();
			int scaleHeight = this.getHeight();
			int originX;
			int originY;
			originX = this.state[7];
			originY = this.state[8];
			int angle;
			int cos;
			int sin;
			if(this.transformedX == null || this.transformedX.length < 4)
			{
				this.transformedX = new int[4];
				this.transformedY = new int[4];
			}
			angle = this.getRotation();
			sin = Trig.sine(angle);
			cos = Trig.cosine(angle);
			for(int v = 0; v < vertexCount; v++)
			{
				// Each corner is scaled, then rotated about (0,0) with the 15-bit Trig factors,
				// then moved by the translation.
				int offsetX = ((polygon[vertexPointer++] * scaleWidth) >> 10);
				int offsetY = ((polygon[vertexPointer++] * scaleHeight) >> 10);
				this.transformedX[v] = originX + ((offsetX * cos - offsetY * sin) >> 15);
				this.transformedY[v] = originY + ((offsetY * cos + offsetX * sin) >> 15);
			}

			// edges are faded into a buffer instead of being filled directly
			boolean antialiased = hasFlag(2);
			if(activeIndices == null || vertexCount > activeIndices.length)
			{
				activeIndices = new int[vertexCount];
				edgeTopY = new int[vertexCount];
				edgeBottomY = new int[vertexCount];
				edgeX = new int[vertexCount];
				edgeStepX = new int[vertexCount];
				sortedYs = new int[vertexCount];
			}
			if(antialiased && (spanEnds == null || vertexCount > spanEnds.length))
				spanEnds = new int[vertexCount];
			int minX = Integer.MAX_VALUE,
					minY = Integer.MAX_VALUE,
					maxX = Integer.MIN_VALUE,
					maxY = Integer.MIN_VALUE;
			int bufWidth = 0;
			int bufHeight = 0;
			int fillColour;
			if(antialiased)
				fillColour = this.state[12] | 0xFF000000;
			else
				fillColour = 0;
			int buffer[] = null;

			if(antialiased)
			{
				for(int v = 0; v < vertexCount; ++v)
				{
					int i;
					if((i = this.transformedX[v]) > maxX)
						maxX = i;
					if(i < minX)
						minX = i;
					if((i = this.transformedY[v]) > maxY)
						maxY = i;
					if(i < minY)
						minY = i;
				}
				bufHeight = maxY - minY + 1;
				bufWidth = maxX - minX + 1;
				// Slot 0 still holds the polygon corners, but they have already been copied into
				// transformedX/Y, so growing it here loses nothing.
				ensureBuffer(0, bufWidth * bufHeight, true, buffers);
				buffer = buffers[0];
			}
			for(int v = 0; v < vertexCount; ++v)
			{
				if(antialiased)
				{
					// X is stored in 16.16 fixed point. In the buffered case both coordinates are
					// made relative to the bounding box so they index the buffer directly.
					edgeX[v] = this.transformedX[v] - minX << 16;
					edgeTopY[v] = this.transformedY[v] - minY;
				} else
				{
					edgeX[v] = this.transformedX[v] << 16;
					edgeTopY[v] = this.transformedY[v];
				}
			}

			for(int edge = 0; edge < vertexCount; ++edge)
			{
				int next = edge + 1;
				if(next == vertexCount)
					next = 0;
				// Edge i runs from vertex i to vertex i+1. edgeStepX briefly holds the end x until
				// it is turned into a per-row step below.
				edgeBottomY[edge] = edgeTopY[next];
				edgeStepX[edge] = edgeX[next];
			}

			int totalHeight = 0;
			for(int edge = 0; edge < vertexCount; ++edge)
			{
				int deltaY = edgeBottomY[edge] - edgeTopY[edge];
				// Edges are oriented top to bottom, and the step becomes the x change per row. A
				// horizontal edge keeps its end x here, but it is never active because top <= y <
				// bottom cannot hold for it.
				if(deltaY != 0)
				{
					if(deltaY < 0)
					{
						int temp = edgeTopY[edge];
						edgeTopY[edge] = edgeBottomY[edge];
						edgeBottomY[edge] = temp;
						temp = edgeX[edge];
						edgeX[edge] = edgeStepX[edge];
						edgeStepX[edge] = temp;
						deltaY = -deltaY;
					}
					edgeStepX[edge] -= edgeX[edge];
					edgeStepX[edge] /= deltaY;
				}
				int top = edgeTopY[edge];
				int bottom = edgeBottomY[edge];
				boolean containsTop = false;
				boolean containsBottom = false;
				// Collects each distinct endpoint y once, and the exchange sort below orders them.
				// Between two neighbouring values the set of active edges does not change.
				for(int yIndex = totalHeight; --yIndex >= 0;)
				{
					if(sortedYs[yIndex] == top)
						containsTop = true;
					if(sortedYs[yIndex] == bottom)
						containsBottom = true;
				}

				if(!containsTop)
					sortedYs[totalHeight++] = top;
				if(!containsBottom)
					sortedYs[totalHeight++] = bottom;
			}

			for(int first = 0; first < totalHeight; ++first)
			{
				for(int nIndex = first + 1; nIndex < totalHeight; ++nIndex)
				{
					if(sortedYs[first] > sortedYs[nIndex])
					{
						int temp = sortedYs[first];
						sortedYs[first] = sortedYs[nIndex];
						sortedYs[nIndex] = temp;
					}
				}

			}

			int startY = sortedYs[0];
			int sortedIndex = 1;
			int previousActiveCount = -1;
			do
			{
				int activeCount = 0;
				for(int nIndex = vertexCount; --nIndex >= 0;)
				{
					if(edgeTopY[nIndex] <= startY && edgeBottomY[nIndex] > startY)
						activeIndices[activeCount++] = nIndex;
				}

				if(antialiased && activeCount != previousActiveCount)
				{
					for(int nIndex = activeCount; --nIndex >= 0;)
						spanEnds[nIndex] = Integer.MAX_VALUE;

					previousActiveCount = activeCount;
				}
				// Active edges are sorted by x, with ties broken by step, so that entries 0–1, 2–3
				// and so on form left/right span pairs.
				for(int first = 0; first < activeCount; ++first)
				{
					for(int second = first + 1; second < activeCount; ++second)
					{
						int firstEdge = activeIndices[first];
						int farX = edgeX[firstEdge];
						int secondEdge = activeIndices[second];
						int nearX = edgeX[secondEdge];
						if(farX > nearX || (farX == nearX && edgeStepX[firstEdge] > edgeStepX[secondEdge]))
						{
							activeIndices[second] = firstEdge;
							activeIndices[first] = secondEdge;
						}
					}

				}
				int endY = sortedYs[sortedIndex++];
				// In the final band endY is raised by one so the polygon's bottom row is filled as
				// well.
				if(sortedIndex == totalHeight)
					endY++;
				for(; startY < endY; startY++)
				{
					int leftLimit = Integer.MIN_VALUE;
					if(antialiased)
					{
						int i;
						int j = (i = startY * bufWidth) + bufWidth;
						while (i < j)
							buffer[i++] = 0;
					}
					int k = 0;
					while (k < activeCount)
					{
						int leftEdge = activeIndices[k++];
						int aX = edgeX[leftEdge];
						int rightEdge = activeIndices[k++];
						int bX = edgeX[rightEdge];
						// Rounds the 16.16 x to the nearest pixel using bit 15, e.g. 3.5 (0x38000)
						// becomes 4. leftLimit keeps a span from starting before the end of the
						// previous span on the same row.
						int minimumX = (aX >> 16) + ((aX & 0xFFFF) >> 15);
						int maximumX = (bX >> 16) + ((bX & 0xFFFF) >> 15) + 1;
						if(minimumX < leftLimit)
							minimumX = leftLimit;
						leftLimit = maximumX;
						if(antialiased)
						{
							int aI = k - 2;
							int bI = k - 1;
							int c = startY * bufWidth + minimumX;
							int cEnd = c + (maximumX - minimumX);
							while (c < cEnd)
								buffer[c++] = fillColour;
							// spanEnds holds each edge's position on the previous row. The gap
							// between the old and new position is faded over that many pixels,
							// rising for left edges and falling for right edges. The fade goes on
							// whichever row has the wider span.
							if(spanEnds[aI] != Integer.MAX_VALUE)
							{
								int inset;
								if((inset = minimumX - spanEnds[aI]) < 0)
								{
									fadeSpan(buffer, (startY - 1) * bufWidth + minimumX, -inset, fillColour, true);
								} else
								{
									if(inset > 0)
										fadeSpan(buffer, startY * bufWidth + spanEnds[aI], inset, fillColour, true);
								}
							}
							if(spanEnds[bI] != Integer.MAX_VALUE)
							{
								int inset;
								if((inset = maximumX - spanEnds[bI]) < 0)
								{
									fadeSpan(buffer, startY * bufWidth + maximumX, -inset, fillColour, false);
								} else
								{
									if(inset > 0)
										fadeSpan(buffer, (startY - 1) * bufWidth + spanEnds[bI], inset, fillColour, false);
								}
							}
							spanEnds[aI] = minimumX;
							spanEnds[bI] = maximumX;
						} else
						{
							// Fills with the Graphics colour that setColor set, one row per call.
							graphics.fillRect(minimumX, startY, maximumX - minimumX, 1);
						}
						edgeX[leftEdge] += edgeStepX[leftEdge];
						edgeX[rightEdge] += edgeStepX[rightEdge];
					}

				}
			} while (sortedIndex < totalHeight);
			if(antialiased)
				drawPixels(buffer, minX, minY, bufWidth, bufHeight);
			return;
		}
		int screenWidth = this.getWidth();
		int screenHeight = this.getHeight();
		// The unrotated case only scales and translates, so the rectangle stays axis-aligned.
		int destinationX = ((x * screenWidth) >> 10) + this.state[7];
		int destinationY = ((y * screenHeight) >> 10) + this.state[8];
		int scaleWidth = (width * screenWidth) >> 10;
		int scaleHeight = (height * screenHeight) >> 10;
		// An opaque colour can use fillRect. A translucent one is drawn as a solid ARGB block
		// through drawPixels so that alpha and blend mode apply.
		if(alpha == 255)
		{
			graphics.fillRect(destinationX, destinationY, scaleWidth, scaleHeight);
		} else
		{
			int pixels = scaleWidth * scaleHeight;
			ensureBuffer(0, pixels, true, buffers);
			int buffer[] = buffers[0];
			for(int p = pixels; --p >= 0;)
				buffer[p] = colour;
			drawPixels(buffer, destinationX, destinationY, scaleWidth, scaleHeight);
		}
	}

	public final void setColorRgb(int colour)
	{
		setColor(colour | 0xFF000000);
	}

	/**
	 * The full ARGB value is kept in slot 12 for setBounds. MIDP Graphics.setColor ignores the top
	 * byte, so fillRect always paints opaque.
	 */
	public final void setColor(int colour)
	{
		this.state[12] = colour;
		this.graphics.setColor(colour);
	}

	public final void setTint(int tint)
	{
		this.state[0] = tint;
	}

	public final void setSprite(ImageCanvas sprite)
	{
		// paint clears the blend source, so the source is assigned after it. Incrementing slot 5
		// of the canvas's stored state makes drawSprite read its pixels again, because drawing
		// into it may have changed them.
		paint(sprite.getGraphics());
		this.source = sprite;
		int frame[] = sprite.getPixels();
		if(frame != null) ++frame[5];

	}

	public final void paint(Graphics graphics)
	{
		// Switching the target also drops the blend source, so blend modes other than 0 draw
		// nothing until setSprite is called.
		this.graphics = graphics;
		this.source = null;
	}

	public final Graphics getGraphics()
	{
		return this.graphics;
	}

	// the colour the device actually stores for magenta, used as colour key
	private int probeColorKey()
	{
		// Magenta is drawn into the 1x1 image and read back, because the device may store it at a
		// lower colour depth. The result is then compared exactly against pixels read from mutable
		// sprites. It is computed once and shared.
		if(probePixel == null)
		{
			int key = 0xFFFF00FF;
			if(probePixel == null)
			{
				probePixel = new int[1];
				probeImage = Image.createImage(1, 1);
				probeGraphics = probeImage.getGraphics();
			}
			probeGraphics.setColor(key);
			probeGraphics.fillRect(0, 0, 1, 1);
			probeImage.getRGB(probePixel, 0, 1, 0, 0, 1, 1);
		}
		return probePixel[0];
	}

	public final void setPosition(int x, int y)
	{
		this.state[7] = x;
		this.state[8] = y;
	}

	public final int getX()
	{
		return this.state[7];
	}

	public final int getY()
	{
		return this.state[8];
	}

	// x and y are 8-bit fixed point
	private static int sampleBilinear(int pixels[], int x, int y, int screenWidth, int screenHeight)
	{
		int topLeft;
		int topRight;
		int bottomLeft;
		int bottomRight;
		// The integer and 8-bit fraction parts of the position. An index of -1 means the sample
		// lies up to one pixel left of or above the image.
		int xStep = x >> 8;
		int yStep = y >> 8;
		int index = yStep * screenWidth + xStep;
		// Missing neighbours past the right or bottom edge copy a known neighbour with its alpha
		// cleared, so edge samples fade into transparency instead of reading outside the array.
		if(xStep != -1 && yStep != -1)
		{
			topLeft = pixels[index];
			if(xStep < screenWidth - 1)
				topRight = pixels[index + 1];
			else
				topRight = topLeft & 0xFFFFFF;
			bottomRight = topRight & 0xFFFFFF;
			bottomLeft = topLeft & 0xFFFFFF;
			if(yStep < screenHeight - 1)
			{
				int below = index + screenWidth;
				if(xStep < screenWidth - 1)
					bottomRight = pixels[below + 1];
				bottomLeft = pixels[below];
			}
		} else
		if(xStep == -1)
		{
			index++;
			if(yStep == -1)
			{
				bottomRight = pixels[index + screenWidth];
				topLeft =
						topRight =
								bottomLeft = bottomRight & 0xFFFFFF;
			} else
			{
				topRight = pixels[index];
				topLeft =
						bottomRight = topRight & 0xFFFFFF;
				if(yStep < screenHeight - 1)
					bottomRight = pixels[index + screenWidth];
				bottomLeft = bottomRight & 0xFFFFFF;
			}
		} else
		{
			int below = index + screenWidth;
			bottomLeft = pixels[below];
			topLeft =
					bottomRight = bottomLeft & 0xFFFFFF;
			if(xStep < screenWidth - 1)
				bottomRight = pixels[below + 1];
			topRight = bottomRight & 0xFFFFFF;
		}
		int fracY = y & 0xFF;
		int fracX = x & 0xFF;
		int alphaTop = topLeft >>> 24;
		int alphaLeft = alphaTop + (((bottomLeft >>> 24) - alphaTop) * fracY >> 8);
		int alphaTopRight = topRight >>> 24;
		int alphaRight = alphaTopRight + (((bottomRight >>> 24) - alphaTopRight) * fracY >> 8);
		int alpha = (alphaLeft + ((alphaRight - alphaLeft) * fracX >> 8)) << 24;
		// Red and blue are interpolated together in one int, and the masks drop any bits that
		// spill between the fields. Green is done separately. For example, fracX 128 lands halfway
		// between the left and right values.
		int redBlueTop = topLeft & 0xFF00FF;
		int redBlueLeft = (redBlueTop + (((bottomLeft & 0xFF00FF) - redBlueTop) * fracY >> 8)) & 0xFF00FF;
		int redBlueTopRight = topRight & 0xFF00FF;
		int redBlueRight = (redBlueTopRight + (((bottomRight & 0xFF00FF) - redBlueTopRight) * fracY >> 8)) & 0xFF00FF;
		int result = alpha | ((redBlueLeft + ((redBlueRight - redBlueLeft) * fracX >> 8)) & 0xFF00FF);
		int greenTop = topLeft & 0xFF00;
		int greenLeft = greenTop + (((bottomLeft & 0xFF00) - greenTop) * fracY >> 8);
		int greenTopRight = topRight & 0xFF00;
		int greenRight = greenTopRight + (((bottomRight & 0xFF00) - greenTopRight) * fracY >> 8);
		return result | ((greenLeft + ((greenRight - greenLeft) * fracX >> 8)) & 0xFF00);
	}

	public final int getClipHeight()
	{
		return this.graphics.getClipHeight();
	}

	/**
	 * True only when every bit of flag is set. Flag 1 turns on bilinear filtering for rotation and
	 * scaling, and flag 2 turns on faded polygon edges.
	 */
	private boolean hasFlag(int flag)
	{
		if((this.state[1] & flag) == flag)
			return true;
		return false;
	}

	public final void setFlags(int flags)
	{
		this.state[1] = flags;
	}

	public final void popState()
	{
		// Copies the saved values into the current array and puts the popped array back in the
		// pool. paint runs before the source is restored because paint clears it, and setColor
		// applies the restored colour to the restored Graphics.
		int selectedState =
				(stateStack.size() - 1);
		int selectedInt[] = (int[]) stateStack.elementAt(selectedState);
		stateStack.removeElementAt(selectedState);
		for(int cIndex = 13; --cIndex >= 0;)
			this.state[cIndex] = selectedInt[cIndex];
		freeStates.addElement(selectedInt);
		paint((Graphics) graphicsStack.elementAt(selectedState));
		graphicsStack.removeElementAt(selectedState);
		this.source = (ImageCanvas) spriteStack.elementAt(selectedState);
		spriteStack.removeElementAt(selectedState);
		setColor(this.state[12]);
	}

	public final void pushState()
	{
		if(stateStack == null)
		{
			stateStack = new Vector();
			freeStates = new Vector();
			graphicsStack = new Vector();
			spriteStack = new Vector();
		}
		// The current array goes onto the stack as it is, and a copy, taken from the pool when one
		// is available, becomes the new current state.
		stateStack.addElement(this.state);
		graphicsStack.addElement(this.graphics);
		spriteStack.addElement(this.source);
		int createdArray[];
		if(freeStates.size() > 0)
		{
			createdArray = (int[]) freeStates.elementAt(0);
			freeStates.removeElementAt(0);
		} else
		{
			createdArray = new int[13];
		}
		for(int cIndex = 13; --cIndex >= 0;)
			createdArray[cIndex] = this.state[cIndex];
		this.state = createdArray;
	}

	/**
	 * True when the sprite's stored render state matches slots 0–6: tint, flags, rotation, scale
	 * and cache markers. Translation, blend mode, slots 10–11 and colour are ignored, and a sprite
	 * with no stored state gives false.
	 */
	public final boolean overlaps(ImageCanvas sprite)
	{
		int[] spriteState;
		if((spriteState = sprite.getPixels()) == null)
			return false;
		for(int i = 13; --i >= 0;)
		{
			switch(i)
			{
				default:
					if(this.state[i] != spriteState[i])
						return false;
					break;
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					break;
			}
		}
		return true;
	}

	public final int getClipX()
	{
		return this.graphics.getClipX();
	}

	public final int getClipWidth()
	{
		return this.graphics.getClipWidth();
	}

	public final int getClipY()
	{
		return this.graphics.getClipY();
	}

	public final int probeClipY()
	{
		return this.graphics.getClipY();
	}

	public final void setClip(int clipX, int clipY, int width, int height)
	{
		this.graphics.setClip(clipX, clipY, width, height);
	}

	/**
	 * Intersects the rectangle (left, top, width right, height bottom) with the current clip and
	 * sets the result. For example, clip 0,0,100,100 with -10,20,50,200 becomes
	 * setClip(0,20,40,80). A rectangle that misses the clip gives a zero-size clip.
	 */
	public final void translate(int left, int top, int right, int bottom)
	{
		int clipX = this.graphics.getClipX();
		int clipY = this.graphics.getClipY();
		int clipW = this.graphics.getClipWidth();
		int clipH = this.graphics.getClipHeight();
		if(right + left <= clipX || bottom + top <= clipY || left >= clipX + clipW || top >= clipY + clipH)
		{
			this.graphics.setClip(clipX, clipY, 0, 0);
			return;
		}
		if(right + left > clipX + clipW)
			right = (clipX + clipW) - left;
		if(left < clipX)
		{
			right -= clipX - left;
			left = clipX;
		}
		if(top + bottom > clipY + clipH)
			bottom = (clipY + clipH) - top;
		if(top < clipY)
		{
			bottom -= clipY - top;
			top = clipY;
		}
		this.graphics.setClip(left, top, right, bottom);
	}

	private static void fadeSpan(int pixels[], int offset, int length, int colour, boolean fadeIn)
	{
		// Ramps the alpha over length pixels and ORs it with the colour. length 3 fading in gives
		// alpha 63, 127, 191, and fading out gives 192, 128, 64. A single pixel gets alpha 0x80.
		// Pixels that are already opaque are not changed by the OR.
		colour &= 0xFFFFFF;
		if(length == 1)
		{
			pixels[offset] |= 0x80000000 | colour;
			return;
		}
		int sum = 0;
		int increment = 65535 / (length + 1);
		if(!fadeIn)
		{
			increment = -increment;
			sum = 65535;
		}
		sum += increment;
		int end = offset + length;
		while (offset < end)
		{
			pixels[offset++] |= (sum >> 8) << 24 | colour;
			sum += increment;
		}
	}

	public final void drawAt(ImageCanvas sprite, int width, int height)
	{
		Graphics g;
		// Fills the area with the colour key, which drawSprite turns transparent for mutable
		// sprites, and then restores the canvas's previous colour.
		int colour = (g = sprite.getGraphics()).getColor();
		g.setColor(probeColorKey());
		g.fillRect(0, 0, width, height);
		g.setColor(colour);
	}
}
