package unnamed;

public final class IdGenerator
{
	private static int counter = 0x80000001;

    private IdGenerator() {}

    public static int next(int par0)
    {
        if(par0 == 1) return 0x80000000;
        
        counter++;
        
        if(counter == 0) counter++;

        return counter;
    }

    public static void reset()
    {
        counter = 0x80000001;
    }

    public static void ensureAtLeast(int par0)
    {
        if(par0 > counter) counter = par0;
    }
}
