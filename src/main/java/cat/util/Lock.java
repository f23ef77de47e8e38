package cat.util;

/**
 * A lock object LockFactory hands out; it remembers when it was last used.
 */
public class Lock {
	/**
	 * Volatile, so a use on one thread is seen by getIdle on another.
	 */
	private volatile long lastActive = System.currentTimeMillis();

	public Lock() {}

	/** Marks the lock as used now. */
	public void active() {
		lastActive = System.currentTimeMillis();
	}

	/** Milliseconds since the last use. */
	public long getIdle() {
		return System.currentTimeMillis() - lastActive;
	}
}
