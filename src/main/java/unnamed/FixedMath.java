package unnamed;

/**
 * Fixed point and integer trigonometry helpers, accessed using static methods.
 */
public final class FixedMath {
	/**
	 * Filled by initTables: 360 sine values in 8.8 fixed point, so sin(90) is about 256.
	 */
	private static int[] sinTable;
	private static short[] atanTable;

	private static boolean tablesReady;

	/**
	 * Maps tan(angle) * 64 (0..64) to a whole angle of 0..45 degrees.
	 */
	private static int[] atanIndex;

	static {
		System.currentTimeMillis();
		tablesReady = false;
	}

	/**
	 * Uses a fast, integer approximate method for calculating a distance
	 * vector.
	 * 
	 * @param x0
	 * @param y0
	 * @param x1
	 * @param y1
	 * 
	 * @return <code>|(x0,y0)-(x1, y1)|</code>
	 */
	public static final int approxDistance(int x0, int y0, int x1, int y1) {
		int minv, maxv;
		x0 -= x1;
		y0 -= y1;

		if (x0 < 0) x0 = -x0;
		if (y0 < 0) y0 = -y0;

		if (x0 < y0) {
			minv = x0;
			maxv = y0;
		} else {
			minv = y0;
			maxv = x0;
		}

		// About 0.97 * max + 0.375 * min, that is (max*248 + min*96) >> 8. Example: (0,0)-(3,4)
		// gives (1024 - 32 + 384 - 96) >> 8 = 5.
		return ((maxv << 8) - (maxv << 3) + (minv << 7) - (minv << 5)) >> 8;
	}

	/**
	 * Returns true if the tables already existed and false when this call built them. sin, cos and
	 * atan2 need this to have run.
	 */
	public static boolean initTables() {
		if (tablesReady) {
			return true;
		}

		int i, xv, yv, dt, x;
		yv = 1 << 15;
		// One degree in radians scaled by 2^15: 32768 * 62832 / 3600000 = 571.
		dt = (int) (((long) yv * 31416 << 1) / 3600000);
		x = 0;

		sinTable = new int[360];

		// rotate the (x, yv) vector by one degree per step
		for (int j = 0; j < 360; j++) {
			sinTable[j] = x;
			// x is updated with the new yv. This order keeps the rotated vector on a closed curve,
			// so its amplitude holds over the 360 steps.
			yv -= (x * dt) >> 15;
			x += (yv * dt) >> 15;
		}

		for (i = 0; i < 360; i++) {
			// Shifting by 7 scales the 2^15 amplitude down to 256, matching the 8-bit fraction
			// used by mulFixed, toFixed and toInt.
			sinTable[i] = sinTable[i] >> 7;
		}

		int prevValue = -1;

		atanIndex = new int[65];
		for (int i1 = 0; i1 <= 45; i1++) {
			xv = 16384 * sin(i1);
			yv = sin(i1 + 90);

			// 16384 * tan >> 8 gives tan * 64, an index from 0 to 64 for 0 to 45 degrees.
			xv /= yv;
			xv >>= 8;

			atanIndex[xv] = i1;

			// Fills any skipped indexes below this one with the current angle, so every index has
			// an entry.
			for (int j = xv - 1; j > prevValue; j--) {
				atanIndex[j] = i1;
			}

			prevValue = xv;
		}

		atanIndex[atanIndex.length - 1] = 45;

		/** init square root table */
		if (atanTable == null) {
			atanTable = new short[256];

			for (int k = 0; k < 256; k++) {
				// Entry k becomes floor(sqrt(k * 256)). Example: k = 4 gives 32.
				int num = k << 8;

				int res = 0;
				int temp = 1 << 8;

				// set each bit from the highest one and keep it while the
				// square does not exceed the number
				while (temp != 0) {
					res = res ^ temp;
					if ((res * res) > num) res = res ^ temp;
					temp = temp >> 1;
				}
				atanTable[k] = (short) res;
			}
		}

		tablesReady = true;

		return false;
	}

	/**
	 * Returns the sine of an integral angle
	 * 
	 * @param angle
	 *            the integral angle, in degrees
	 */
	public static int sin(int angle) {
		int i;

		// Java's % keeps the sign of the dividend, so negative angles use sin(-a) = -sin(a).
		// Example: -370 gives -sinTable[10].
		if ((i = angle % 360) < 0) {
			return -sinTable[-i];
		}

		return sinTable[i];
	}

	/**
	 * Returns the cosine of an integral angle
	 * 
	 * @param i
	 * @return
	 */
	public static int cos(int i) {
		return sin(i + 90);
	}

	public static int atan2(int x, int y) {
		int n;

		// Halving both values keeps their ratio. The limit keeps value * 16384 inside an int:
		// 131070 * 16384 = 2147450880.
		while ((x > 131070) || (x < -131070)) {
			x >>= 1;
			y >>= 1;
		}

		while ((y > 131070) || (y < -131070)) {
			y >>= 1;
			x >>= 1;
		}

		// Each branch divides the smaller magnitude by the larger, so the 0..16384 ratio >> 8
		// indexes atanIndex. The result is 0..359 degrees.
		if (x > 0) {
			if (y > 0) {
				if (x >= y) {
					n = y * 16384 / x;
					n = atanIndex[n >> 8];
					return n;
				}

				n = x * 16384 / y;
				n = atanIndex[n >> 8];
				return 90 - n;
			} else if (y < 0) {
				if (x >= -y) {
					n = -y * 16384 / x;
					n = atanIndex[n >> 8];
					return 360 - n;
				}

				n = x * 16384 / -y;
				n = atanIndex[n >> 8];
				return 270 + n;
			}
			return 0;
		}

		if (x < 0) {
			if (y > 0) {
				if (-x >= y) {
					n = y * 16384 / -x;
					n = atanIndex[n >> 8];
					return 180 - n;
				}

				n = -x * 16384 / y;
				n = atanIndex[n >> 8];
				return 90 + n;
			} else if (y < 0) {
				// Both values are negative here, so x < y means |x| > |y|.
				if (x < y) {
					n = y * 16384 / x;
					n = atanIndex[n >> 8];
					return 180 + n;
				}

				n = x * 16384 / y;
				n = atanIndex[n >> 8];
				return 270 - n;
			}
			return 180;
		}

		if (y > 0) {
			return 90;
		} else if (y < 0) {
			return 270;
		}

		return 0;
	}

	public static final int mulFixed(int x, int y) {
		return (int) (((long) x * (long) y) >> 8);
	}

	public static final int toInt(int x) {
		return x >> 8;
	}

	public static final int toFixed(int x) {
		return x << 8;
	}
}
