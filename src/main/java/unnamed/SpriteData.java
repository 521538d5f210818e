/*
 * Holds one sprite frame: an anchor, a list of indexed cells, and a list of draw operations, each
 * an int array whose first element is its type. read parses all three from a ValueSource in
 * compact (byte) or wide (short) coordinate form, registering images and animations with
 * ImageCache and putting particle emitters into layers. paint replays the operations at a
 * position. The other methods query cells, the image operations or a lazily built bounds canvas.
 * frames and cells must be set by the constructor or by read before use.
 */
package unnamed;

public final class SpriteData {
    // anchor offset
    private int anchorX;
    private int anchorY;

    // frame definitions
    private FrameInfo[] cells;

    // instruction state
    private int[][] frames;
    private ImageCanvas boundsCache;
    private SpriteSet host;

    private static final FrameInfo[] EMPTY_CELLS = new FrameInfo[0];
    private static final ParticleEmitter[] EMPTY_LAYERS = new ParticleEmitter[0];
    private static final int[][] EMPTY_FRAMES = new int[0][];
    private static int[] scratch = new int[2];
    private ParticleEmitter[] layers;

    /**
     * With shouldInit false the arrays stay null until read fills them.
     */
    public SpriteData(boolean shouldInit, SpriteSet host) {
        if (shouldInit) {
            cells = EMPTY_CELLS;
            layers = EMPTY_LAYERS;
            frames = EMPTY_FRAMES;
        }

        this.host = host;
    }

    public final int getAnchorX() {
        return anchorX;
    }

    public final int getAnchorY() {
        return anchorY;
    }

    /**
     * Stream order is anchor, cell count and cells, then an op count and ops. Every coordinate
     * uses the same shortCoords width as the anchor; in byte form, positions are signed and sizes
     * unsigned.
     */
    public final void read(ValueSource resource, boolean shortCoords, boolean font) {
        if (shortCoords) {
            anchorX = resource.readUnsignedByte();
            anchorY = resource.readUnsignedByte();
        } else {
            anchorX = resource.readShort();
            anchorY = resource.readShort();
        }

        int cellCount;
        if ((cellCount = resource.readUnsignedByte()) == 0)
            cells = EMPTY_CELLS;
        else
            cells = new FrameInfo[cellCount];

        // Each cell keeps its own index byte, which getCell matches instead of the array position.
        for (int i = 0; i < cellCount; i++) {
            int index = resource.readUnsignedByte();

            short x, y;
            int w, h;
            if (shortCoords) {
                x = resource.readByte();
                y = resource.readByte();
                w = resource.readUnsignedByte();
                h = resource.readUnsignedByte();
            } else {
                x = resource.readShort();
                y = resource.readShort();
                w = resource.readShort();
                h = resource.readShort();
            }

            cells[i] = new FrameInfo(x, y, w, h, index);
        }

        short opCount;
        if ((opCount = resource.readShort()) == 0)
            frames = EMPTY_FRAMES;
        else
            frames = new int[opCount][];

        for (int i = 0; i < opCount; i++) {
            int[] frame;

            int type;
            if ((type = resource.readUnsignedByte()) == 1) {
                frame = new int[5];
                if (shortCoords) {
                    frame[1] = resource.readByte();
                    frame[2] = resource.readByte();
                } else {
                    frame[1] = resource.readShort();
                    frame[2] = resource.readShort();
                }

                // The flag byte packs a span in the high nibble and a 4-bit value in the low one:
                // 0x35 gives span 4 and value 5. ImageCache returns two values through the shared
                // scratch array, and these are stored as op[3] and op[4].
                int flags = resource.readUnsignedByte();
                int span = (flags >> 4) + 1;
                ImageCache.enqueueImage(resource.readInt(), resource.readUnsignedByte(), flags & 15,
                        span, font, scratch);
                frame[3] = scratch[0];
                frame[4] = scratch[1];
            } else if (type == 9) {
                frame = new int[5];
                if (shortCoords) {
                    frame[1] = resource.readByte();
                    frame[2] = resource.readByte();
                } else {
                    frame[1] = resource.readShort();
                    frame[2] = resource.readShort();
                }

                // This byte is read and discarded so the stream stays aligned.
                resource.readUnsignedByte();
                frame[4] = ImageCache.registerAnimation(resource.readInt(), font);
            } else if (type == 7) {
                frame = new int[5];
                if (shortCoords) {
                    frame[1] = resource.readByte();
                    frame[2] = resource.readByte();
                    frame[3] = resource.readUnsignedByte();
                    frame[4] = resource.readUnsignedByte();
                } else {
                    frame[1] = resource.readShort();
                    frame[2] = resource.readShort();
                    frame[3] = resource.readShort();
                    frame[4] = resource.readShort();
                }
            } else if (type == 10) {
                // Layout: op[1] is the emitter slot, op[2] the animation count, and op[3] onward
                // the animation indices.
                short count = resource.readShort();
                frame = new int[count + 3];
                frame[2] = count;
                Image2[] images = new Image2[count];

                for (int j = 0; j < count; j++) {
                    int index = ImageCache.registerAnimation(resource.readInt(), font);
                    frame[j + 3] = index;
                    images[j] = ImageCache.getAnimator(index);
                }

                // Allocate new particle system.
                ParticleEmitter emitter;
                if (shortCoords) {
                    byte x = resource.readByte();
                    byte y = resource.readByte();
                    int w = resource.readUnsignedByte();
                    int h = resource.readUnsignedByte();
                    emitter = new ParticleEmitter(x, y, w, h);
                } else {
                    short x = resource.readShort();
                    short y = resource.readShort();
                    short w = resource.readShort();
                    short h = resource.readShort();
                    emitter = new ParticleEmitter(x, y, w, h);
                }

                emitter.setFrames(images);
                emitter.setRandomFrames(resource.readByte() == 1);
                emitter.setRandomOrder(resource.readByte() == 1);
                emitter.setRandomRotation(resource.readByte() == 1);
                emitter.setLooping(resource.readByte() == 1);
                emitter.setRandomSpawn(resource.readByte() == 1);
                // One short between the flag bytes and the count is read and dropped.
                resource.readShort();
                emitter.setCount(resource.readShort());
                emitter.setSizeX(resource.readShort());
                emitter.setSizeY(resource.readShort());
                emitter.setMinAlpha(resource.readShort());
                emitter.setMaxAlpha(resource.readShort());
                emitter.setMinTint(resource.readShort());
                emitter.setMaxTint(resource.readShort());
                emitter.setRotationStep(resource.readShort());
                emitter.setMinScale(resource.readShort());
                emitter.setMaxScale(resource.readShort());
                emitter.setPivotX(resource.readShort());
                emitter.setPivotY(resource.readShort());
                emitter.setMinRotation(resource.readInt());
                emitter.setMaxRotation(resource.readInt());
                emitter.setLimit(resource.readInt());
                emitter.setInterval(resource.readInt());
                // The first emitter sizes layers to the ops still unread, which leaves one slot
                // each if all remaining ops are emitters. Later emitters take the first null slot,
                // and that slot number goes into op[1].
                if (layers == null || layers.length == 0)
                    layers = new ParticleEmitter[opCount - i];

                // Find first empty particle system slot.
                int slot = 0;

                while (slot < layers.length) {
                    if (layers[slot] == null) {
                        layers[slot] = emitter;
                        frame[1] = slot;
                        break;
                    }

                    ++slot;
                }
            } else {
                // Any other type: op[1] holds the int read first, which paint uses as a colour,
                // and op[2] to op[5] hold a rectangle.
                int offset = resource.readInt();

                // Allocate new layer int array.
                frame = new int[6];

                // Read frame position and size.
                if (shortCoords) {
                    frame[2] = resource.readByte();
                    frame[3] = resource.readByte();
                    frame[4] = resource.readUnsignedByte();
                    frame[5] = resource.readUnsignedByte();
                } else {
                    for (int j = 0; j < 4; ++j)
                        frame[j + 2] = resource.readShort();
                }

                frame[1] = offset;
            }

            // Save frame type.
            frame[0] = type;
            frames[i] = frame;
        }
    }

    /**
     * Draws every op with the renderer's position moved to (offset, param), then restores the
     * position and any clip. tIdx is the time given to animations and particles.
     */
    public final void paint(int offset, int param, int tIdx) {
        boolean clipped = false;
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        Renderer gfx = Screen.getCanvas();
        int tX = gfx.getX();
        int tY = gfx.getY();
        gfx.setPosition(offset, param);

        for (int i = 0, l = frames.length; i < l; i++) {
            int[] op = frames[i];
            int type;
            if ((type = op[0]) == 1) {
                int x = op[1];
                int y = op[2];
                ImageCanvas image = ImageCache.getCachedImage(op[3]);
                int flags = op[4];
                int transform = 0;
                // Bits 1 and 2 of the stored value become bits 1 and 2 of the transform.
                if ((flags & 1) != 0)
                    transform = 1;
                if ((flags & 2) != 0)
                    transform |= 2;
                gfx.drawSprite(image, x, y, transform, 20);
            } else if (type == 7) {
                // The first clip op saves the renderer's clip. Later ones restore it before
                // applying their own, so clips replace each other instead of nesting.
                if (!clipped) {
                    clipped = true;
                    clipX = gfx.getClipX();
                    clipY = gfx.getClipY();
                    clipW = gfx.getClipWidth();
                    clipH = gfx.getClipHeight();
                } else {
                    gfx.setClip(clipX, clipY, clipW, clipH);
                }

                gfx.translate(op[1] + offset, op[2] + param, op[3], op[4]);
            } else if (type == 9) {
                int x = op[1] + offset;
                int y = op[2] + param;
                Image2 elem = ImageCache.getAnimator(op[4]);
                SpriteSet set = elem.getSpriteSet();
                // Animations are culled: each is drawn only when its sprite-set bounds, shifted by
                // the start offsets, overlap the current clip.
                if (x - set.getStartX() + set.getEndX() > gfx.getClipX() &&
                        y - set.getStartY() + set.getEndY() > gfx.getClipY() &&
                        x - set.getStartX() < gfx.getClipX() + gfx.getClipWidth() &&
                        y - set.getStartY() < gfx.getClipY() + gfx.getClipHeight()) {
                    elem.setTime(tIdx);
                    elem.draw(x, y);
                }
            } else if (type == 10) {
                int idx = op[1];
                ParticleEmitter emitter;
                // Looping emitters spawn at the draw position and move their particles by zero.
                // Other emitters spawn at the origin, and the whole system is shifted by the
                // position.
                if ((emitter = layers[idx]).isLooping()) {
                    emitter.updateEmitted(tIdx, offset, param);
                    emitter.moveParticles(0, 0);
                } else {
                    emitter.updateEmitted(tIdx, 0, 0);
                    emitter.moveParticles(offset, param);
                }
            } else {
                gfx.setColor(op[1]);

                // Every other type sets the colour; type 2 also sets bounds from the rectangle.
                if (type == 2) {
                    gfx.setBounds(op[2], op[3], op[4], op[5]);
                }
            }
        }

        // Puts back the clip saved by the first clip op.
        if (clipped)
            gfx.setClip(clipX, clipY, clipW, clipH);

        gfx.setPosition(tX, tY);
    }

    /**
     * Scans from the end, so with duplicate indexes the last cell wins. Returns null when none
     * matches.
     */
    public final FrameInfo getCell(int index) {
        for (int i = cells.length; --i >= 0; ) {
            int idx;
            if ((idx = cells[i].getIndex()) == index) {
                return cells[i];
            }
        }

        return null;
    }

    public final FrameInfo[] getCells() {
        return cells;
    }

    public final int[][] getFrames() {
        return frames;
    }

    /**
     * Built on first use from the host's bounds and kept until clearBounds drops it.
     */
    public final ImageCanvas getBounds() {
        if (boundsCache == null) {
            int w = host.getBoundsRight();
            int h = host.getBoundsBottom();
            boundsCache = new ImageCanvas(w, h);
        }

        return boundsCache;
    }

    /**
     * True when any op is an animation (type 9).
     */
    public final boolean hasEffect() {
        int[][] frameList;
        for (int[] op : frameList = frames) {
            int type;
            if ((type = op[0]) == 9) {
                return true;
            }
        }

        return false;
    }

    public final void clearBounds() {
        if (boundsCache != null)
            boundsCache = null;
    }

    /**
     * Counts image ops (type 1) and fills boxes up to its length. The total is returned even past
     * that length, so passing null gives just the count for sizing an array.
     */
    public final int collectBoxes(ImageCanvas[] boxes) {
        int total = 0;
        int cap = 0;
        if (boxes != null)
            cap = boxes.length;
        for (int i = 0, l = frames.length; i < l; i++) {
            int[] op = frames[i];
            int type;
            if ((type = op[0]) == 1) {
                if (total < cap) {
                    boxes[total] = ImageCache.getCachedImage(op[3]);
                }

                total++;
            }
        }

        return total;
    }
}
