/*
 * Hands out increasing int ids from a static counter that starts just above Integer.MIN_VALUE,
 * while kind 1 always gets MIN_VALUE itself.
 */
package unnamed;

public final class IdGenerator
{
	private static int counter = 0x80000001;

    private IdGenerator() {}

    public static int next(int kind)
    {
        if(kind == 1) return 0x80000000;
        
        counter++;
        
        // After the counter wraps, zero is skipped.
        if(counter == 0) counter++;

        return counter;
    }

    public static void reset()
    {
        counter = 0x80000001;
    }

    public static void ensureAtLeast(int id)
    {
        if(id > counter) counter = id;
    }
}
