/*
 * Caches decoded images in parallel slot arrays and keeps a second table of shared Image2
 * animators with reference counts. enqueueImage either decodes at once or adds a five-int job to a
 * queue kept sorted by id, and loadNextQueued then works through that queue one job per call.
 * decodeImage reads raw pixel streams from Screen, using palettes from loadFrameTables, then
 * scales and flips them into an ImageCanvas. adjustUsage moves the counts of images and animators
 * per sprite, evictUnused drops images whose count is zero, and freed slots are reused.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache 
{
	/**
	 * Slot i of images, keys, flags, scales and useCounts describes one cached image; a key of -1
	 * marks a freed slot.
	 */
	private static Vector images;
    private static short[] useCounts;
    private static int[] keys;
    private static byte[] flags;
    private static short[] scales;
    private static int[][] frameData;
    /**
     * Five ints per job: slot, id, mode, flip, span. queueHead is the next job to run.
     */
    private static int[] queue;
    private static int queueSize;
    private static int queueHead;
    private static Vector animators;
    private static short[] animCounts;
    private static int[] animKeys;
    /**
     * Placeholder stored in an animator slot while its Image2 is being built.
     */
    private static Object marker;

    // static initializers
    static
    {
        // Starts with 432 slots; enqueueImage doubles the arrays when the Vector reaches their
        // length.
        images = new Vector(432, 432);
        useCounts = new short[432];
        keys = new int[432];
        flags = new byte[432];
        scales = new short[432];
    }

    public static void loadFrameTables()
    {
        // The index stream holds four-byte ids, so its length over four gives the number of
        // palettes.
        ValueSource source = Screen.openStream(0xB0000);
        int entryCount = source.getLength();
        int tablesCount = entryCount >> 2;

        frameData = new int[tablesCount][];

        for(int i = 0; i < tablesCount; i++)
        {
            ValueSource streamSource = Screen.openStream(source.readInt());
            // Each palette stream is packed RGB triplets, turned into opaque ARGB.
            int pixelCount = streamSource.getLength() / 3;
            frameData[i] = new int[pixelCount];

            for(int p = 0; p < pixelCount; p++)
            {
                int r = streamSource.readUnsignedByte();
                int g = streamSource.readUnsignedByte();
                int b = streamSource.readUnsignedByte();

                frameData[i][p] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }

            // Entry 0 is forced to fully transparent, so palette index 0 draws nothing.
            frameData[i][0] = 0;
        }
    }

    public static void resetQueueHead()
    {
        queueHead = 0;
    }

    public static SpriteSet openSprite(int id, boolean isMulti)
    {
        // A single-sprite open rewinds the queue; loadNextQueued skips jobs whose slot is already
        // filled, so a rewind does not decode twice.
        if(!isMulti) queueHead = 0;

        return new SpriteSet(id, isMulti);
    }

    public static SpriteSet loadSprite(int id)
    {
        return openSprite(id, false);
    }

    public static SpriteSet[] loadSprites(int[] ids)
    {
        int count = ids.length;
        SpriteSet[] results = new SpriteSet[count];

        for(int i = 0; i < ids.length; i++)
        {
            results[i] = openSprite(ids[i], false);
        }

        return results;
    }

    /**
     * id must not be -1, for which loadImage returns null.
     */
    public static Image getImage(int id)
    {
        return loadImage(id).getImage();
    }

    public static ImageCanvas loadImage(int id)
    {
        ImageCanvas result = null;

        if(id != -1)
        {
            ValueSource source = Screen.openStream(id);

            // A six-byte stream is a descriptor: a byte whose high nibble plus one gives an
            // integer scale, then the int id of the pixel data and a format byte. The scale is
            // passed in 1024ths, so nibble 1 doubles the size. Any other length is opened as a
            // sprite, and the first box image of its segment 0 is taken.
            if(source.getLength() == 6)
            {
                int blockSize = (source.readUnsignedByte() >> 4) + 1;
                result = decodeImage(source.readInt(), source.readUnsignedByte(), 0, blockSize << 10, -1);
            }
            else
            {
                SpriteSet sprite = openSprite(id, true);
                ImageCanvas[] images = new ImageCanvas[1];
                sprite.getSegment(0).collectBoxes(images);
                result = images[0];
                sprite.release();
            }
        }

        return result;
    }

    /**
     * The lookup key is id, mode and (span - 1) << 8, so span 1 gives 0 and span 2 gives 256. On a
     * hit or a new slot, outFlags[0] gets the slot and outFlags[1] the colorIndex. With font set
     * the image is decoded now; otherwise a job is queued and the slot stays null until
     * loadNextQueued fills it.
     */
    public static void enqueueImage(int id, int mode, int colorIndex, int span, boolean font, int[] outFlags)
    {
        outFlags[1] = 0;

        int scale = span - 1;
        int scaledKey = (scale << 8);

        int existingIndex = findCached(id, mode, scaledKey);

        if(existingIndex != -1)
        {
            outFlags[0] = existingIndex;
            outFlags[1] = colorIndex;
        }
        else
        {
            // Reuses a slot freed by evictUnused if one exists, otherwise appends.
            int slot = findCached(-1, 0, 0);

            if(slot == -1)
            {
                slot = images.size();

                if(slot == keys.length)
                {
                    int[] newKeys = new int[slot << 1];
                    byte[] newFlags = new byte[slot << 1];
                    short[] newUseCounts = new short[slot << 1];
                    short[] newScales = new short[slot << 1];

                    System.arraycopy(keys, 0, newKeys, 0, slot);
                    System.arraycopy(flags, 0, newFlags, 0, slot);
                    System.arraycopy(useCounts, 0, newUseCounts, 0, slot);
                    System.arraycopy(scales, 0, newScales, 0, slot);

                    keys = newKeys;
                    flags = newFlags;
                    useCounts = newUseCounts;
                    scales = newScales;
                }

                useCounts[slot] = 0;
            }

            keys[slot] = id;
            flags[slot] = (byte)mode;
            scales[slot] = (short)scaledKey;

            // A reused slot already exists in the Vector; only a new slot needs a placeholder
            // element before setElementAt.
            if(slot == images.size())
            {
                images.addElement(null);
            }

            if(font)
            {
                ImageCanvas image = decodeImage(id, mode, 0, span << 10, -1);
                images.setElementAt(image, slot);
            }
            else
            {
                if(queue == null)
                {
                    // Room for 432 jobs of five ints.
                    queue = new int[720 * 3];
                }

                int index = queueSize * 5;

                // index equals the used length, so the buffer doubles exactly when full.
                if(index == queue.length)
                {
                    int[] newQueue = new int[queue.length << 1];
                    System.arraycopy(queue, 0, newQueue, 0, index);
                    queue = newQueue;
                }

                queue[index] = slot;
                queue[index + 1] = id;
                queue[index + 2] = mode;
                queue[index + 3] = 0;
                queue[index + 4] = span;
                
                queueSize++;

                // keep the queue sorted by id
                int movePos = index;
                // Insertion step: the new job is swapped five ints at a time toward the front
                // while its id is smaller than the previous job's, so equal ids keep arrival
                // order.
                while(movePos > 0 && queue[movePos + 1] < queue[movePos + 1 - 5])
                {
                    int swapCount = 5;
                    int src = movePos - 5;
                    int dst = movePos;

                    while(--swapCount >= 0)
                    {
                        int temp = queue[dst];
                        queue[dst] = queue[src];
                        queue[src] = temp;
                        dst++;
                        src++;
                    }

                    movePos -= 5; 
                }
            }

            outFlags[0] = slot;
            outFlags[1] = colorIndex;
        }
    }

    public static int queueSizeOf()
    {
        return queueSize;
    }

    /**
     * Needs a queue with at least one job left. After the last job the queue is dropped and both
     * counters reset, so queueSizeOf then reports 0.
     */
    public static void loadNextQueued()
    {
        int index = queueHead * 5;
        int slot = queue[index++];

        if(getCachedImage(slot) == null)
        {
            // Reads the job fields in layout order: id, mode and flip, then span turned into
            // 1024ths.
            ImageCanvas image = decodeImage(queue[index++], queue[index++], queue[index++], queue[index] << 10, -1);
            images.setElementAt(image, slot);
        }

        if(++queueHead == queueSize)
        {
            queue = null;
            queueHead = 0;
            queueSize = 0;
        }
    }

    /**
     * Format 253 wraps the id without reading pixels. Other formats read a stream whose first two
     * bytes are a big-endian width. scale is in 1024ths of the original size. Flip bits 1 and 2
     * together reverse the whole image, bit 1 alone mirrors rows, and any other nonzero value
     * mirrors columns.
     */
    private static ImageCanvas decodeImage(int id, int format, int flip, int scale, int reserved)
    {
        if(format == 253) return new ImageCanvas(id);

        byte[] data = Screen.loadData(id);
        int width = data[0] << 8 | data[1] & 0xFF;
        int[] palette = null;
        int pixelFormat;
        int offset;
        int height;

        if(format != 254 && format != 255)
        {
            // one byte per pixel, indexing a palette table
            offset = 10;
            // Bytes 2 to 9 are skipped, and the height is the number of whole rows that fit: width
            // 16 and 266 bytes give 16 rows.
            height = (data.length - 10) / width;
            palette = frameData[format];
            pixelFormat = -1;
        }
        else
        {
            // 254: three bytes per pixel, 255: four bytes per pixel
            pixelFormat = format;
            offset = 2;
            // With width 4 and 62 bytes, 60 / 4 gives 15 bytes per column, which is 5 rows for
            // format 254.
            int heightBytes = (data.length - 2) / width;

            if(format == 254) height = heightBytes / 3;
            else height = heightBytes >> 2;
        }

        int outWidth = width;
        int outHeight = height;
        int[] pixels = new int[outWidth * outHeight];
        int pos = 0;
        int rows = outHeight;

        while(--rows >= 0)
        {
            if(pixelFormat == -1)
            {
                int cols = outWidth;

                while(--cols >= 0)
                {
                    pixels[pos++] = palette[data[offset++] & 0xFF];
                }

                continue;
            }

            int cols = outWidth;

            while(--cols >= 0)
            {
                int r = (data[offset++] & 0xFF) << 16;
                int g = (data[offset++] & 0xFF) << 8;
                int b = data[offset++] & 0xFF;
                int alpha = 0xFF000000;

                // Format 255 reads a fourth byte as alpha; 254 stays opaque.
                if(pixelFormat == 255) alpha = (data[offset++] & 0xFF) << 24;

                pixels[pos++] = alpha | r | g | b;
            }
        }

        if(scale != 1024)
        {
            // nearest neighbour resize, 1024 is the unscaled size
            int newWidth = scaledSize(outWidth, scale);
            int newHeight = scaledSize(outHeight, scale);
            int[] resized = new int[newWidth * newHeight];
            int dst = 0;

            for(int y = 0; y < newHeight; y++)
            {
                // Start of the source row for output row y; with 4 rows scaled to 8, y 5 reads
                // source row 2.
                int row = y * outHeight / newHeight * outWidth;

                for(int x = 0; x < newWidth; x++)
                {
                    resized[dst++] = pixels[row + x * outWidth / newWidth];
                }
            }

            pixels = resized;
            outWidth = scaledSize(outWidth, scale);
            outHeight = scaledSize(outHeight, scale);
        }

        if(flip != 0)
        {
            if((flip & 3) == 3)
            {
                // both axes: reverse the whole buffer
                int start = 0;
                int total = outWidth * outHeight;
                int half = total >> 1;
                int end = total - 1;

                // Swapping stops at the middle; for an odd count the centre pixel swaps with
                // itself.
                while(end >= half)
                {
                    int temp = pixels[end];
                    pixels[end--] = pixels[start];
                    pixels[start++] = temp;
                }
            }
            else if((flip & 1) != 0)
            {
                // mirror every row
                int half = outWidth >> 1;
                int left = 0;
                int rowsLeft = outHeight;

                while(--rowsLeft >= 0)
                {
                    int right = left + outWidth - 1;
                    int rowEnd = left + half;

                    while(left < rowEnd)
                    {
                        int temp = pixels[left];
                        pixels[left++] = pixels[right];
                        pixels[right--] = temp;
                    }

                    // left has already moved half a row during the swaps, so this lands on the
                    // start of the next row.
                    left += outWidth - half;
                }
            }
            else
            {
                // mirror every column
                int lastRow = (outHeight - 1) * outWidth;
                int halfRows = (outHeight >> 1) * outWidth;
                int column = outWidth;

                while(--column >= 0)
                {
                    int top = column;
                    int bottom = lastRow + column;
                    int topEnd = top + halfRows;

                    while(top < topEnd)
                    {
                        int temp = pixels[top];
                        pixels[top] = pixels[bottom];
                        pixels[bottom] = temp;
                        top += outWidth;
                        bottom -= outWidth;
                    }
                }
            }
        }

        // The alpha flag given to createRGBImage is false only for format 254, the three-byte form
        // without alpha.
        return new ImageCanvas(Image.createRGBImage(pixels, scaledSize(width, scale), scaledSize(height, scale), pixelFormat != 254));
    }

    /**
     * Returns size * scale / 1024, never below 1: 30 at 2048 gives 60, and 1 at 512 gives 1.
     */
    private static int scaledSize(int size, int scale)
    {
        int result;

        if((result = size * scale >> 10) > 0) return result;

        return 1;
    }

    /**
     * Applies delta to everything a sprite set references, skipping segments for which hasSegment
     * returns true. A kind 1 frame holds an image slot in element 3, and a kind 9 frame holds an
     * animator index in element 4. A kind 10 frame holds a count in element 2, followed by that
     * many animator indices. Image counts clamp at 0, and a null set does nothing.
     */
    public static void adjustUsage(SpriteSet set, int delta)
    {
        if(set != null)
        {
            int segCount = set.getSegmentCount();

            while(--segCount >= 0)
            {
                if(set.hasSegment(segCount)) continue;
                
                SpriteData segment = set.getSegment(segCount);
                int[][] frames = segment.getFrames();
                int frameCount = frames.length;

                while(--frameCount >= 0)
                {
                    int[] frame = frames[frameCount];
                    int kind = frame[0];

                    if(kind == 1)
                    {
                        int slot = frame[3];
                        int newCount = useCounts[slot] + delta;

                        if(newCount < 0) newCount = 0;
                        
                        useCounts[slot] = ((short)newCount);
                    }
                    else
	                    if(kind == 9)
	                    {
	                        int refIndex = frame[4];
	                        adjustRefCount(refIndex, delta);
	                    }
                    else
	                    if(kind == 10)
	                    {
	                        int entryCount = frame[2];
	
	                        for(int i = 0; i < entryCount; i++)
	                        {
	                            int refIndex = frame[i + 3];
	                            adjustRefCount(refIndex, delta);
	                        }
	                    }
                }
            }
        }
    }

    /**
     * When the count drops to zero or below it is pinned at 0, and the animator is released and
     * its slot nulled so registerAnimation can reuse it.
     */
    private static void adjustRefCount(int index, int delta)
    {
        animCounts[index] += delta;

        if(animCounts[index] <= 0)
        {
            animCounts[index] = 0;
            Image2 animation = getAnimator(index);

            if(animation != null)
            {
                animation.release();
                animators.setElementAt(null, index);
            }
        }
    }

    /**
     * Scans from the newest slot down. id -1 matches any freed slot regardless of mode and scale.
     * flags are masked because modes such as 254 are stored as negative bytes.
     */
    private static int findCached(int id, int mode, int scaledKey)
    {
        for(int i = images.size(); --i >= 0; )
        {
            if(keys[i] == id && (id == -1 || (mode == (flags[i] & 0xFF) && scaledKey == scales[i])))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Only images with a zero use count are dropped; their keys become -1 so findCached reports
     * the slot as free.
     */
    public static void evictUnused()
    {
        int count = images.size();

        while(--count >= 0)
        {
            if(useCounts[count] == 0 && getCachedImage(count) != null)
            {
                images.setElementAt(null, count);
                keys[count] = -1;
            }
        }
    }

    /**
     * If a live animator already exists for id, returns its index without changing its count.
     * Otherwise takes the first null slot or appends one, builds a new Image2 there and returns
     * its index. The bookkeeping arrays start at 432 and double when full.
     */
    public static int registerAnimation(int id, boolean isMulti)
    {
        if(animKeys == null)
        {
            animKeys = new int[432];
            animCounts = new short[432];
            animators = new Vector(432);
        }

        int freeIndex;
        int count = animators.size();

        for(freeIndex = 0; freeIndex < count; freeIndex++)
        {
            if(id == animKeys[freeIndex])
            {
                Object obj = animators.elementAt(freeIndex);

                if(obj != null) return freeIndex;
            }
        }

        for(freeIndex = 0; freeIndex < count; freeIndex++)
        {
            if(animators.elementAt(freeIndex) == null) break;
        }

        if(freeIndex >= animKeys.length)
        {
            int newSize = animKeys.length << 1;
            short[] newCounts = new short[newSize];
            int[] newKeys = new int[newSize];
            System.arraycopy(animCounts, 0, newCounts, 0, animKeys.length);
            System.arraycopy(animKeys, 0, newKeys, 0, animKeys.length);
            animCounts = newCounts;
            animKeys = newKeys;
        }

        if(freeIndex == count)
        {
            animators.addElement(null);
        }

        if(marker == null)
        {
            marker = new Object();
        }

        // The marker keeps the slot from reading as null until the Image2 replaces it.
        animators.setElementAt(marker, freeIndex);
        animKeys[freeIndex] = id;

        SpriteSet sprite = openSprite(id, isMulti);
        Image2 animation = new Image2(sprite);
        animation.setAnimation(0, -2, false);
        animators.setElementAt(animation, freeIndex);

        return freeIndex;
    }

    /**
     * Vector.elementAt throws for an index outside the cache.
     */
    public static ImageCanvas getCachedImage(int index)
    {
    	return (ImageCanvas)images.elementAt(index);
    }

    public static Image2 getAnimator(int index)
    {
    	return (Image2)animators.elementAt(index);
    }

    /**
     * Interpolates a packed colour one channel at a time. The top byte is taken with an unsigned
     * shift so it stays non-negative, and the third channel stays in place under 0xFF00 and is
     * masked again on output. steps must be nonzero.
     */
    public static int blendColor(int from, int to, int step, int steps)
    {
        int r0 = from >>> 24, r1 = to >>> 24;
        int g0 = (from >> 16) & 0xFF, g1 = (to >> 16) & 0xFF;
        int b0 = (from & 0xFF00), b1 = (to & 0xFF00);
        int a0 = from & 0xFF, a1 = to & 0xFF;

        int outR = lerp(r0, r1, step, steps);
        int outG = lerp(g0, g1, step, steps);
        int outB = lerp(b0, b1, step, steps);
        int outA = lerp(a0, a1, step, steps);

        return (outR << 24) | (outG << 16) | (outB & 0xFF00) | outA;
    }

    /**
     * Integer interpolation truncated toward zero: lerp(0, 100, 3, 10) gives 30, and lerp(10, 0,
     * 1, 3) gives 7.
     */
    public static int lerp(int from, int to, int step, int steps)
    {
        return from + ((to - from) * step) / steps;
    }
}
