/*
 * Static helpers around a Renderer's clip rectangle. One saved copy is shared by saveClip and
 * restoreClip, and the other methods intersect a requested span or box with the current clip and
 * install the result. Each clip call can only narrow the existing clip, so callers restore the
 * saved one to widen it again. Font references set elsewhere are also held here.
 */
package unnamed;

public final class ClipState 
{
	private static FontRenderer font;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static NumberFont numberFont;

    /**
     * Only one rectangle is stored, so a second save before restoring overwrites the first.
     */
    public static void saveClip(Renderer screen)
    {
        clipX = screen.getClipX();
        clipY = screen.getClipY();
        clipWidth = screen.getClipWidth();
        clipHeight = screen.getClipHeight();
    }

    public static void restoreClip(Renderer screen)
    {
        screen.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Intersects [x, x + width) with the clip's horizontal range and keeps the vertical range.
     * With clip x 10 and width 100, x 100 with width 30 becomes width 10, and x 5 with width 20
     * becomes x 10 with width 15. When nothing is left it installs a zero-width clip and returns
     * false.
     */
    public static boolean clipHorizontal(Renderer screen, int x, int width)
    {
        int originX = screen.getClipX();
        int rightBound = originX + screen.getClipWidth();

        if(x + width > rightBound) width -= (x + width) - rightBound;
        if(x < originX)
        {
        	width -= originX - x;
            x = originX;
        }

        if(width > 0)
        {
            screen.setClip(x, screen.getClipY(), width, screen.getClipHeight());
            return true;
        }

        screen.setClip(x, screen.getClipY(), 0, screen.getClipHeight());  
        
        return false;
    }

    /**
     * Same steps as clipHorizontal, on the vertical axis.
     */
    public static boolean clipVertical(Renderer screen, int y, int height)
    {
        int originY = screen.getClipY();
        int bottomBound = originY + screen.getClipHeight();

        if(y + height > bottomBound) height -= (y + height) - bottomBound;

        if(y < originY)
        {
        	height -= originY - y;
            y = originY;
        }

        if(height > 0)
        {
            screen.setClip(screen.getClipX(), y, screen.getClipWidth(), height);
            return true;
        }

        screen.setClip(screen.getClipX(), y, screen.getClipWidth(), 0);
        
        return false;
    }

    public static boolean clipRect(Renderer screen, int x, int y, int width, int height)
    {
        int originX = screen.getClipX();
        int rightBound = originX + screen.getClipWidth();

        if(x + width > rightBound) width -= (x + width) - rightBound;
        if(x < originX) 
        {
            width -= originX - x;
            x = originX;
        }

        int originY = screen.getClipY();
        int bottomBound = originY + screen.getClipHeight();

        if(y + height > bottomBound) height -= (y + height) - bottomBound;
        if(y < originY)
        {
            height -= originY - y;
            y = originY;
        }

        if(width > 0 && height > 0)
        {
            screen.setClip(x, y, width, height);
            return true;
        } 

        // On an empty result both sizes become zero, and y is the existing clip top, not the
        // requested y.
        screen.setClip(x, screen.getClipY(), 0, 0);

        return false;
    }

    public static void setFont(FontRenderer renderer)
    {
        font = renderer;
    }
    
    public static NumberFont getNumberFont()
    {
        return numberFont;
    }
    
    public static void setNumberFont(NumberFont numbers)
    {
        numberFont = numbers;
    }
}
