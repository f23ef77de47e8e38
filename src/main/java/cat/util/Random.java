package cat.util;

/**
 * One shared random number source.
 */
public class Random {
	/**
	 * One generator shared by all callers; java.util.Random is thread-safe.
	 */
	static final java.util.Random random = new java.util.Random();

	public static int nextInt() {
		return random.nextInt();
	}

	/** A value in [0, n). */
	public static int nextInt(int n) {
		// n must be positive, or IllegalArgumentException is thrown.
		return random.nextInt(n);
	}
}
