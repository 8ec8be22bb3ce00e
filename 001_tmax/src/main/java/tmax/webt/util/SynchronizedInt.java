package tmax.webt.util;

/**
 * An int shared between threads. With bounds, increment and decrement wrap between min and max.
 */
public class SynchronizedInt {

	private int value;

	private final int min;

	private final int max;

	public SynchronizedInt(int initial) {
		this(initial, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	public SynchronizedInt(int initial, int min, int max) {
		this.value = initial;
		this.min = min;
		this.max = max;
	}

	public synchronized int get() {
		return value;
	}

	public synchronized void set(int value) {
		this.value = value;
	}

	public synchronized int increment() {
		value = (value >= max) ? min : value + 1;
		return value;
	}

	public synchronized int decrement() {
		value = (value <= min) ? max : value - 1;
		return value;
	}
}
