/*
 * Keeps one lazily created instance holding up to three Image2 animations, each with a packed
 * screen offset. tick advances them and clears finished ones, and refresh draws the rest. Both
 * return at once while activeCount is zero.
 */
package unnamed;

public final class AnimationManager
{	
	private int activeCount;
    private Image2[] animations;

    static
    {
        (new int[1])[0] = 65679;
    }

    private int[] offsets;
    private static AnimationManager instance;

    private AnimationManager()
    {
    	activeCount = 0;  
        animations = new Image2[3];
        offsets = new int[3];
    }

    public static AnimationManager getInstance()
    {
        if(instance == null) instance = new AnimationManager();
        return instance;
    }

    public final void refresh()
    {
        if(activeCount == 0) return;

        for(int i = 0; i < 3; i++)
        {
            if(animations[i] == null) continue;
            
            // The offset is a linear index over rows of screen width; width 240 and offset 500
            // draw at x 20, y 2.
            animations[i].draw(offsets[i] % Screen.getWidth(), offsets[i] / Screen.getWidth());
        }
    }

    public final int tick(int delta)
    {
        if(activeCount == 0) return -1;

        for(int i = 0; i < 3; i++)
        {
            if(animations[i] == null) continue;

            animations[i].update(delta);

            if(animations[i].isFinished())
            {
                animations[i] = null;
                activeCount--;
            }
        }

        // Returns -1 on every path, whether or not anything was advanced.
        return -1;
    }
}
