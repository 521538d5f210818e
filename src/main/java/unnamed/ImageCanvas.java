package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps an Image. Only mutable images get a Graphics; for immutable ones getGraphics() returns
 * null.
 */
public final class ImageCanvas {
    /** Holds the reference to the Image object */
    private Image image;
    /** Holds the reference to the Graphics object taken by this canvas */
    private Graphics graphics;

    /** Holds a table with pixel data for this ImageCanvas */
    private int[] pixels;
    private int[][] tileGrid;

    /* these values are used for simple bounds checking and clipping */
    private int clipHeight, clipWidth, clipOffsetX, clipOffsetY;

    /**
     * Creates an ImageCanvas from an mutable or immutable image. If the image
     * is immutable, it's read-only
     * 
     * @param image
     *            the image to use for the canvas
     */
    public ImageCanvas(Image image) {
        this.image = image;

        if (image.isMutable()) {
            // MIDP only gives a Graphics for mutable images.
            graphics = image.getGraphics();
        }
    }

    /**
     * Creates an ImageCanvas using a mutable Image with a specified size
     * 
     * @param width
     *            width of the canvas
     * @param height
     *            height of the canvas
     */
    public ImageCanvas(int width, int height) {
        image = Image.createImage(width, height);
        graphics = image.getGraphics();
    }

    /**
     * Creates an ImageCanvas from the image with the given ID
     */
    public ImageCanvas(int imageId) {
        this(Screen.loadImage(imageId));
    }

    public final void setTileGrid(int[][] tileGrid) {
        this.tileGrid = tileGrid;
    }

    public final int[][] getTileGrid() {
        return tileGrid;
    }

    public final int[] getPixels() {
        return pixels;
    }

    /**
     * @param rgb
     *            the pixels to set
     */
    public final void setPixels(int[] rgb) {
        // Copies the data into the internal buffer and reuses the buffer when the length matches.
        // Passing null drops it.
        if (rgb != null) {
            int len = rgb.length;

            if (pixels == null || pixels.length != len) {
                pixels = new int[len];
            }

            while(--len >= 0) {
                pixels[len] = rgb[len];
            }

        } else {
            pixels = null;
        }
    }

    public final void setClip(int x, int y, int width, int height) {
        // Offsets are stored even for immutable images, so readPixels still applies them.
        clipOffsetX = x;
        clipOffsetY = y;
        clipWidth = width;
        clipHeight = height;

        if (!image.isMutable()) {
            return;
        }

        // A width or height of 0 means no clip, and drawing covers the whole image again.
        if (!hasClip()) {
            graphics.setClip(0, 0, image.getWidth(), image.getHeight());
        } else {
            graphics.setClip(x, y, clipWidth, clipHeight);
        }
    }

    public final boolean hasClip() {
        return (clipWidth != 0) && (clipHeight != 0);
    }

    public final int getClipOffsetX() {
        return clipOffsetX;
    }

    public final int getClipOffsetY() {
        return clipOffsetY;
    }

    public final int getClipWidth() {
        return clipWidth;
    }

    public final int getClipHeight() {
        return clipHeight;
    }

    public final Image getImage() {
        return image;
    }

    public final Graphics getGraphics() {
        return graphics;
    }

    public final int getHeight() {
        // When clipHeight is set it replaces the image height, even if clipWidth is 0.
        return clipHeight != 0 ? clipHeight : image.getHeight();
    }

    /**
     * Reads pixel data, relative to the clip offset when a clip is set
     */
    public final void readPixels(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        // Example: with a clip at (10, 20), reading (0, 0) reads image pixel (10, 20).
        if (hasClip()) {
            x += clipOffsetX;
            y += clipOffsetY;
        }

        image.getRGB(rgbData, offset, scanlength, x, y, width, height);
    }

    public final int getWidth() {
        return clipWidth != 0 ? clipWidth : image.getWidth();
    }

    public final boolean isMutable() {
        return image.isMutable();
    }

}
