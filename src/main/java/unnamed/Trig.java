package unnamed;

public final class Trig
{
	private static int[] table;

	private static int seed;

	// Fixed-point sine: a full turn is 65536 units, the result is scaled by 32768.
	// The 256-entry table is built lazily and values in between are interpolated.
	public static final int sine(int degree256)
	{
		if (table == null)
		{
			table = new int[256];
			int i = 0;
			int d = 32768;

			int x;
			for (x = 0; x < 64; x++)
			{
				table[x] = i;
				// Each step rotates by 804/32768, about 2π/256 radians; computing i from the
				// updated d keeps the oscillation from growing.
				d -= i * 804 >> 15;
				i += d * 804 >> 15;
			}

			table[x++] = 32768;
			for (; x <= 128; x++)
				table[x] = table[64 - (x - 64)];
			for (; x < 256; x++)
				table[x] = -table[x - 128];
		}
		int x = degree256 & 0xff;
		degree256 = degree256 >> 8;
		// x weights the next entry, which wraps from 255 to 0.
		return table[degree256 + 1 & 0xff] * x + table[degree256 & 0xff] * (256 - x) >> 8;
	}
	
	public static final int cosine(int degree256)
	{
		return sine(degree256 + 16384);
	}
	
	// Linear congruential generator; returns a value in [0, range).
	public static final int random(int range)
	{
		seed = 1103515245 * seed + 12345;

		return (seed >>> 15) * range >>> 17;
	}
}
