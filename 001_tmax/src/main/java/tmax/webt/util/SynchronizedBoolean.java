package tmax.webt.util;

/**
 * A boolean shared between threads.
 */
public class SynchronizedBoolean {

	private boolean value;

	public synchronized boolean get() {
		return value;
	}

	/**
	 * Sets change only when the value is expected; returns whether it did.
	 */
	public synchronized boolean commit(boolean expected, boolean change) {
		if (value != expected)
			return false;
		value = change;
		return true;
	}
}
