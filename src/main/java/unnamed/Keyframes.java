/*
 * Holds one animated track: keyframe positions, searched as ascending, with per-key interpolation
 * kinds and values read from a stream. length is the track length used when wrapping. sample finds
 * the key at or before a position and blends toward the next one by holding, by ImageCache.lerp or
 * by quadratic ease curves. Colour tracks of type 0 are eased one byte channel at a time. Empty
 * tracks return fixed defaults per type.
 */
package unnamed;

public final class Keyframes 
{
    private int type;
    private int[] positions;
    private int[] values;
    private int[] kinds;
    private int length;
    private static final int[] EMPTY = new int[0];

    public Keyframes(int type, int length)
    {
        this.type = type;
        this.length = length;
    }

    /**
     * Each track is a count byte, then for each key an int position, a kind byte and a value whose
     * size depends on type. Types 1 and 2 read a signed byte when colorFlag is set and a short
     * otherwise. Types outside 0 to 5 store -1. A zero count shares the EMPTY array.
     */
    public final void load(ValueSource source, boolean colorFlag)
    {
        int count;
        if((count = source.readUnsignedByte()) == 0)
        {
        	values = EMPTY;
            positions = EMPTY;
            kinds = EMPTY;
        }
        else
        {
        	values = new int[count];
            positions = new int[count];
            kinds = new int[count];
        }

        for(int i = 0; i < count; i++) 
        {
        	int position = source.readInt();
            positions[i] = position;

            int kind = source.readUnsignedByte();
            kinds[i] = kind;

            int value = -1;

            switch(type)
            {
                case 0:
                case 3:
                case 4:
                    value = source.readInt();
                    break;

                case 1:
                case 2:
                    if(colorFlag) value = source.readByte();
                    else value = source.readShort();
                    break;

                case 5:
                    value = source.readInt();
            }

            values[i] = value;
        }
    }

    public final int sample(int position, boolean loop) 
    {
        if(positions.length == 0)
        {
            if(type == 0) return 0xFF807F80;
            if(type == 3 || type == 4) return 0x400;       
            return 0;
        }

        int segment = positions.length, i = position;
        int index = -1;

        // Walks back from the last key until it reaches one at or before position; with positions
        // 0, 10 and 20 and position 15 it stops at index 1. If every key lies after the position
        // the loop runs out and the first value is returned.
        do
        {
            if(--segment < 0) break;
            if(i >= positions[segment]) index = segment;
        }
        while(i < positions[segment]);

        if(index == -1) return values[0];
        // Kind 1 holds its value until the next key.
        if(kinds[index] == 1) return values[index];

        int elapsed = position - positions[index];
        int target = index + 1;
        int length_delta;

        // Past the last key, a looping track blends back to the first value over the rest of the
        // track length; a non-looping one holds.
        if(target == positions.length)
        {
            if(!loop)
            {
                return values[index];
            }

            target = 0;
            length_delta = length - positions[index];
        }
        else 
        {
            length_delta = positions[target] - positions[index];
        }

        int from = values[index];
        int to = values[target];

        if(kinds[index] == 0)
        {
            if(type == 0) 
            {
                return ImageCache.blendColor(from, to, elapsed, length_delta);
            }

            return ImageCache.lerp(from, to, elapsed, length_delta);
        }

        if(kinds[index] == 2)
        {
            if(type == 0) 
            {
            	int r0 = from >>> 24, r1 = to >>> 24;
                int g0 = (from >> 16) & 0xFF, g1 = (to >> 16) & 0xFF;
                int b0 = (from >> 8) & 0xFF, b1 = (to >> 8) & 0xFF;
                int a0 = from & 0xFF, a1 = to & 0xFF;
                
                return (linear(r0, r1, elapsed, length_delta) << 24) | (linear(g0, g1, elapsed, length_delta) << 16) 
                		| (linear(b0, b1, elapsed, length_delta) << 8) | linear(a0, a1, elapsed, length_delta);
            }

            return linear(from, to, elapsed, length_delta);
        }

        if(kinds[index] == 3)
        {
            if(type == 0)
            {
            	int r0 = from >>> 24, r1 = to >>> 24;
                int g0 = (from >> 16) & 0xFF, g1 = (to >> 16) & 0xFF;
                int b0 = (from >> 8) & 0xFF, b1 = (to >> 8) & 0xFF;
                int a0 = from & 0xFF, a1 = to & 0xFF;

                return (easeOut(r0, r1, elapsed, length_delta) << 24) | (easeOut(g0, g1, elapsed, length_delta) << 16) 
                		| (easeOut(b0, b1, elapsed, length_delta) << 8) | easeOut(a0, a1, elapsed, length_delta);
            }

            return easeOut(from, to, elapsed, length_delta);
        }

        if(kinds[index] == 4)
        {
            if(type == 0)
            {
            	int r0 = from >>> 24, r1 = to >>> 24;
                int g0 = (from >> 16) & 0xFF, g1 = (to >> 16) & 0xFF;
                int b0 = (from >> 8) & 0xFF, b1 = (to >> 8) & 0xFF;
                int a0 = from & 0xFF, a1 = to & 0xFF;

                return (easeInOut(r0, r1, elapsed, length_delta) << 24) | (easeInOut(g0, g1, elapsed, length_delta) << 16)
                		| (easeInOut(b0, b1, elapsed, length_delta) << 8) | easeInOut(a0, a1, elapsed, length_delta);
            }

            return easeInOut(from, to, elapsed, length_delta);
        }
        
        // Any other kind yields -1.
        return -1;
    }

    public final int getCount()
    {
        return positions.length;
    }

    /**
     * Quadratic ease-in with integer steps: 0 to 100 at position 5 of 10 gives 100 * (25 / 10) /
     * 10 = 20.
     */
    private static int linear(int a, int b, int position, int length) 
    {
        return a + (b - a) * ((position * position) / length) / length;
    }

    private static int easeOut(int a, int b, int position, int length)
    {
        // Quadratic ease-out, evaluated left to right: 0 to 100 at 5 of 10 gives -500 / 10 = -50,
        // times -15 = 750, over 10 = 75.
        return a + -(b - a) * position / length * (position - (length << 1)) / length;
    }

    /**
     * The first half eases in toward the midpoint and the second half eases out from it; 0 to 100
     * at 2 of 10 gives 50 * (16 / 10) / 10 = 5.
     */
    private static int easeInOut(int a, int b, int position, int length) 
    {
        int doubledPosition = position << 1;
        int result;

        if(doubledPosition < length)
        {
        	result = (a + ((b - a) >> 1) * ((doubledPosition * doubledPosition) / length) / length);
        }
        else
        {
            doubledPosition -= length;
            result = (a + -((b - a) >> 1) * (doubledPosition * (doubledPosition - (length << 1)) / length - length) / length);
        }
        
        return result;
    }
}
