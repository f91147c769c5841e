/*
 * Draws random shorts from -32768 to -17 and redraws any value AddressMatcher2 matches;
 * currentValue always draws anew because cached is always false.
 */
package prirono;

import java.util.Random;

/** Generates random short integers.
 */
public final class ShortGenerator {
	private short last;
	private final Random random;
	private final boolean cached;

	ShortGenerator(Random r) {
		random = r;
		cached = false;
	}

	public short nextValue() {
		short r;
		do {
			r = (short)(random.nextInt(32752) - 0x8000);
		} while(AddressMatcher2.matchesSignature(r));
		last = r;
		return r;
	}

	public short currentValue() {
		return cached ? last : nextValue();
	}
}
