/*
 * Keeps an int that threads change through synchronized methods, so each add, increment and swap
 * is atomic; toString reads the value without taking the lock.
 */
package prirono.util;

import prirono.Monitor;

public final class IntCounter extends Monitor {
	private int value;

	public IntCounter() {
		value = 0;
	}

	public IntCounter(int value) {
		this.value = value;
	}

	public synchronized int addAndGet(int x) {
		return value += x;
	}

	public synchronized int increment() {
		return ++value;
	}

	public synchronized int getAndSet(int x) {
		int temp = value;
		value = x;
		return temp;
	}

	public synchronized int get() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

}
