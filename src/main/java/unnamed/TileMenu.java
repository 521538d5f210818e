/*
 * A map renderer overlay that draws the first frame of the large font image on cells where
 * PlotGrid refuses placement at the current level. In selected mode, only cells listed in the
 * coordinate arrays are marked.
 */
package unnamed;

public final class TileMenu extends MapRenderer {
    private static Image2 smallFont;
    private static Image2 largeFont;
    private static boolean loaded = false;
    private int level;
    private int[] xs;
    private int[] ys;
    private boolean selected;

    public TileMenu(int totalWidth, int totalHeight) {
        super(totalWidth, totalHeight);
        xs = new int[10];
        ys = new int[10];
        selected = false;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Loads one image per call: the first call loads the small font, the second loads the large
     * one, and only a third call sets loaded.
     */
    public static void loadFonts() {
        if (loaded) {
            return;
        }

        if (smallFont == null) {
            smallFont = FontRenderer.loadImage(65717, false);
            return;
        } else if (largeFont == null) {
            largeFont = FontRenderer.loadImage(65624, false);
        } else {
            loaded = true;
        }

    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setCoords(int[] xs, int[] ys) {
        this.xs = xs;
        this.ys = ys;
    }

    /**
     * Linear scan of paired coordinates; ys must be at least as long as xs. The constructor's
     * zero-filled arrays match (0, 0) until setCoords replaces them.
     */
    public final boolean containsPoint(int x, int y) {
        if (xs == null) {
            return false;
        }

        int count = xs.length;

        for (int i = 0; i < count; ++i) {
            if (xs[i] == x && ys[i] == y) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected final void drawCell(Renderer gfx, int tileX, int tileY, int x, int y, int color, int alpha) {
        boolean canEvolve;
        if (!(canEvolve = PlotGrid.canPlaceAt(x, y, level))
                && (!selected || containsPoint(x, y))) {
            largeFont.setFrame(0);
            largeFont.draw(tileX, tileY);
        }
    }
}
