/*
 * Keeps a long that threads change through synchronized methods, so each add, increment and swap
 * is atomic; addition wraps on overflow as Java long arithmetic does.
 */
package prirono.util;

import prirono.Monitor;

public final class LongCounter extends Monitor {
	private long value;

	public LongCounter() {
		value = 0;
	}

	public LongCounter(long value) {
		this.value = value;
	}

	public synchronized long addAndGet(long x) {
		value += x;
		return value;
	}

	public synchronized long increment() {
		return ++value;
	}

	public synchronized long getAndSet(long x) {
		long temp = value;
		value = x;
		return temp;
	}

	public synchronized long get() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

}
