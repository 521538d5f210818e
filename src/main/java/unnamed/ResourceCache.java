/*
 * Caches Image2 objects by int id in a static hash table with separate chaining. Each bucket holds
 * three parallel arrays with keys, images and use counts at matching positions. put adds or
 * replaces an entry, touch raises its count, and release lowers it, freeing the image at zero.
 * purgeUnused frees every entry whose count is zero or less. Keys are never removed, so a freed
 * entry stays in its bucket with a null image, and get returns null for it until put fills it
 * again.
 */
package unnamed;

public final class ResourceCache
{
	/**
	 * Always makes 3673 buckets, and capacityHint is not read. The lazy allocation in get and put
	 * uses the capacity set here, and with capacity 0 there would be no buckets and hash's modulo
	 * would divide by zero. touch, release and purgeUnused never allocate, so initialize, get or
	 * put must have run first.
	 */
	public static void initialize(int capacityHint)
	{
		keys = new int[3673][];
		values = new Image2[3673][];
		useCounts = new int[3673][];
		capacity = 3673;
	}

	public static Image2 get(int id)
	{
		if (keys == null || values == null || useCounts == null)
		{
			keys = new int[capacity][];
			values = new Image2[capacity][];
			useCounts = new int[capacity][];
		}
		int bucket;
		int slot;
		if ((slot = indexOf(bucket = hash(id), id)) < 0)
		{
			return null;
		}
		return values[bucket][slot];
	}

	public static void put(int id, Image2 image)
	{
        if (keys == null || values == null || useCounts == null) {
            keys = new int[capacity][];
            values = new Image2[capacity][];
            useCounts = new int[capacity][];
        }


        int key = id;
        Image2 value = image;
        int index = hash(key);
        int existingIndex = indexOf(index, key);


        if (existingIndex != -1) {
            values[index][existingIndex] = value;
            return;
        }

        Image2 newValue = value;
        int newKey = key;
        int newIndex = index;


        // The first entry in an empty bucket gets one-slot arrays. Every new entry starts with use
        // count 0.
        if (keys[newIndex] == null) {
            keys[newIndex] = new int[1];
            keys[newIndex][0] = newKey;

            values[newIndex] = new Image2[1];
            values[newIndex][0] = newValue;

            useCounts[newIndex] = new int[1];
            useCounts[newIndex][0] = 0;
            return;
        }


        boolean replaced = false;
        for (int i = 0; i < keys[newIndex].length; i++) {
            if (keys[newIndex][i] == newKey) {
                values[newIndex][i] = newValue;
                replaced = true;
                break;
            }
        }

        // If key was not found, insert new entry
        if (!replaced) {
            // Grows the bucket by one slot. The three arrays are copied into longer ones and the
            // new key, image and count 0 are appended, so existing entries keep their positions.
            int keyLen = keys[newIndex].length;
            int valLen = values[newIndex].length;
            int useLen = useCounts[newIndex].length;

            int[] newKeys = new int[keyLen + 1];
            Image2[] newVals = new Image2[valLen + 1];
            int[] newUse = new int[useLen + 1];

            for (int i = 0; i < keys[newIndex].length; i++) {
                newKeys[i] = keys[newIndex][i];
                newVals[i] = values[newIndex][i];
                newUse[i] = useCounts[newIndex][i];
            }


            newKeys[newKeys.length - 1] = newKey;
            newVals[newVals.length - 1] = newValue;
            newUse[newVals.length - 1] = 0;


            keys[newIndex] = newKeys;
            values[newIndex] = newVals;
            useCounts[newIndex] = newUse;
        }
    }

	/**
	 * Ids not in the table are ignored. Example: after put the count is 0, two touches raise it to
	 * 2, and two releases bring it back to 0, with the second release freeing the image.
	 */
	public static void touch(int id)
	{
		int bucket;
		int slot;
		if ((slot = indexOf(bucket = hash(id), id)) >= 0)
			useCounts[bucket][slot]++;
	}

	private static int indexOf(int bucket, int key)
	{
		byte notFound = -1;
		if (keys[bucket] != null)
		{
			for (int i = 0; i < keys[bucket].length; i++)
			{
				if (keys[bucket][i] == key)
					return i;
			}
		}
		else
			return notFound;
		return notFound;
	}

	private static int hash(int key)
	{
		// Scrambles the id and maps it onto a bucket
		int h = key - 1644122275;
		h = h * -1644122275 - 1644122275;
		h = h * -1644122275 - 1644122275 + key;
		h = h * -1644122275 - 1644122275;
		h = h ^ h >> 10;
		h = h * -1644122275 - 1644122275;

		// The multiplications wrap around in int arithmetic. h >>> 16 is never negative, so the
		// result is a bucket index from 0 to keys.length - 1.
		return (h >>> 16) % keys.length;
	}

	public static void release(int id)
	{
		int bucket;
		int slot;
		if ((slot = indexOf(bucket = hash(id), id)) < 0)
			return;
		useCounts[bucket][slot]--;
		// At zero or below, the image is released and its slot nulled, but the key stays in the
		// bucket. The count is set back to 0, so further releases cannot drive it lower.
		if (useCounts[bucket][slot] <= 0)
		{
			if (values[bucket][slot] != null)
			{
				values[bucket][slot].release();
			}
			values[bucket][slot] = null;
			useCounts[bucket][slot] = 0;
		}
	}

	/**
	 * Frees every entry with a count of 0 or less, including entries that were put but never
	 * touched, since put starts each count at 0.
	 */
	public static void purgeUnused()
	{
		for (int bucket = 0; bucket < keys.length; bucket++)
		{
			if (values[bucket] != null)
			{
				for (int i = 0; i < values[bucket].length; i++)
				{
					if (useCounts[bucket][i] <= 0)
					{
						if (values[bucket][i] != null)
						{
							values[bucket][i].release();
						}
						values[bucket][i] = null;
						useCounts[bucket][i] = 0;
					}
				}
			}
		}
	}

	private static int capacity;
	private static int[][] keys;
	private static Image2[][] values;
	private static int[][] useCounts;
}
