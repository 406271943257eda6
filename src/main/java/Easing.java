/**
 * 16.16 fixed-point helpers for the eased piece positions.
 */
public final class Easing {

	private static final int SHIFT = 16;

	public static long toFixed(int value) {
		return (long) value << SHIFT;
	}

	public static long mulFixed(long a, long b) {
		return (a * b) >> SHIFT;
	}

	/** Rounds to the nearest whole value, so an eased position reaches its target exactly. */
	public static long fromFixed(long a) {
		// Adds half a unit (32768) before shifting: 2.5, which is 163840, becomes 3.
		return (a + (1L << (SHIFT - 1))) >> SHIFT;
	}
}
