/*
 * Maps int keys to objects in one static table shared by the whole program, using separate
 * chaining. Each bucket holds three parallel arrays of keys, values and used flags that share
 * indexes. get and put allocate the outer arrays on first use, then hash the key to a bucket and
 * scan it with findIndex. New keys are appended by copying the bucket, and remove clears only the
 * value.
 */
package unnamed;

public final class IntKeyMap {
    private static int[][] bucketKeys;
    private static Object[][] bucketValues;
    private static boolean[][] bucketUsed;

    private static int bucketCount;

    /**
     * Creates 673 empty buckets and records that count, which get and put use to allocate the
     * arrays when they are null.
     */
    public static void initBuckets(int count) {
        bucketKeys = new int[673][];
        bucketValues = new Object[673][];
        bucketUsed = new boolean[673][];
        bucketCount = 673;
    }

    public static Object get(int key) {
        if (bucketKeys == null || bucketValues == null || bucketUsed == null) {
            bucketKeys = new int[bucketCount][];
            bucketValues = new Object[bucketCount][];
            bucketUsed = new boolean[bucketCount][];
        }

        int bucketIndex = hashBucket(key);
        int entryIndex = findIndex(bucketIndex, key);

        // Null comes back both for a key never stored and for one whose value is null or was
        // removed.
        if (entryIndex < 0) {
            return null;
        }

        return bucketValues[bucketIndex][entryIndex];
    }

    public static void put(int key, Object value) {
        if (bucketKeys == null || bucketValues == null || bucketUsed == null) {
            bucketKeys = new int[bucketCount][];
            bucketValues = new Object[bucketCount][];
            bucketUsed = new boolean[bucketCount][];
        }

        int bucketIndex = hashBucket(key);
        int entryIndex = findIndex(bucketIndex, key);

        // An existing key, including one cleared by remove, keeps its slot and only has its value
        // replaced.
        if (entryIndex != -1) {
            bucketValues[bucketIndex][entryIndex] = value;
        } else {
            int length1, length2, length3;
            length1 = length2 = length3 = 1;
            Object object = value;
            int hashKey = key;
            int bucketHash = bucketIndex;

            // For the first key in an empty bucket, each of the three arrays is created holding
            // that single entry.
            if (bucketKeys[bucketHash] == null) {
                bucketKeys[bucketHash] = new int[length1];
                bucketKeys[bucketHash][0] = hashKey;
                bucketValues[bucketHash] = new Object[length2];
                bucketValues[bucketHash][0] = object;
                bucketUsed[bucketHash] = new boolean[length3];
                bucketUsed[bucketHash][0] = true;

                return;
            }

            boolean replaced = false;

            for (int aux = 0; aux < bucketKeys[bucketHash].length; aux++) {
                if (bucketKeys[bucketHash][aux] == hashKey) {
                    bucketValues[bucketHash][aux] = object;
                    bucketUsed[bucketHash][aux] = true;

                    replaced = true;
                    break;
                }
            }

            // Grows the bucket by one: all three arrays are copied into arrays of length n+1 and
            // the new entry goes last, so inserting into a bucket of n keys costs O(n).
            if (!replaced) {
                int size1, size2, size3;
                size1 = bucketKeys[bucketHash].length;
                size2 = bucketValues[bucketHash].length;
                size3 = bucketUsed[bucketHash].length;

                int[] newKeys = new int[size1 + 1];
                Object[] newValues = new Object[size2 + 1];
                boolean[] newUsed = new boolean[size3 + 1];

                for (int k = 0; k < bucketKeys[bucketHash].length; k++) {
                    newKeys[k] = bucketKeys[bucketHash][k];
                    newValues[k] = bucketValues[bucketHash][k];
                    newUsed[k] = bucketUsed[bucketHash][k];
                }

                newKeys[newKeys.length - 1] = hashKey;
                newValues[newValues.length - 1] = object;
                newUsed[newValues.length - 1] = true;

                bucketKeys[bucketHash] = newKeys;
                bucketValues[bucketHash] = newValues;
                bucketUsed[bucketHash] = newUsed;
            }
        }
    }

    /**
     * Gives the key's index within the bucket's parallel arrays, or -1 when the bucket is
     * unallocated or lacks the key.
     */
    private static int findIndex(int bucketIndex, int key) {
        int result = -1;

        if (bucketKeys[bucketIndex] != null) {
            for (int i = 0; i < bucketKeys[bucketIndex].length; i++) {
                if (bucketKeys[bucketIndex][i] == key) {
                    return i;
                }
            }
        }

        return result;
    }

    /**
     * Multiply-and-add steps and one xor-shift scramble the key with int overflow; the unsigned
     * shift by 16 leaves 0 to 65535, so the remainder is a valid bucket index.
     */
    private static int hashBucket(int value) {
        int first = value - 1644122275;
        int second = (first * -1644122275 - 1644122275);
        int third = (second * -1644122275 - 1644122275 + value);
        int fourth = (third * -1644122275 - 1644122275);
        int fifth = (fourth = (fourth ^ (fourth >> 10))
                * -1644122275 - 1644122275);

        return (fifth >>> 16)
                % bucketKeys.length;
    }

    public static void remove(int key, boolean fullErase) {
        if (bucketValues == null) {
            return;
        }

        int bucketIndex = hashBucket(key);
        int entryIndex = findIndex(bucketIndex, key);

        if (entryIndex < 0) {
            return;
        }

        // The key stays in the bucket, so get then yields null and a later put of the same key
        // writes back into this slot.
        if (fullErase || bucketUsed[bucketIndex][entryIndex]) {
            bucketValues[bucketIndex][entryIndex] = null;
        }
    }
}
