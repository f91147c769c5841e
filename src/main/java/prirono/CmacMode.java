/*
 * Computes a CMAC tag with a block cipher whose block size is cipher.available(). writeRange XORs
 * input into a running state and runs the cipher on a full block only once more data follows,
 * leaving the last block open for fillBuffer, which applies a derived subkey, encrypts, copies the
 * tag out and resets.
 */
package prirono;

import prirono.util.ByteOrderUtil;

/**
 * CMAC Implementation.
 */

public final class CmacMode extends ChecksumBuffer {

	@Override
	public int writeRange(byte[] r, int p, int len) {
		if (len > 0) {
			int remaining = len;
			while (true) {
				if (position==capacity) {
					// Must merge
					cipher.write(buffer2,0);
					position=0;
				}
				int mCount=Math.min(remaining,capacity-position);
				ByteOrderUtil.xor(r, p, buffer2, position, mCount);
				position+=mCount;
				if (mCount==remaining) {
					return len;
				}
				// advance
				remaining-=mCount;
				p+=mCount;
			}
		} else {
			return 0;
		}
	}

	@Override
	public void reset() {
		// Position is 0 only right after resetBuffer, because writeRange always XORs at least one
		// byte after a merge, so the copy can be skipped then.
		if (position != 0)
			this.resetBuffer();
	}

	public static void computeMac(final byte[] r, final int start, ByteChannel cipher, byte lastXorPattern) {		
		int len = cipher.available();
		for (int i = 0; i < len; i++) {
			r[start + i] = (byte) 0;
		}
		// First block
		cipher.write(r, start);
		doubleBlock(r, start, len);
		if (lastXorPattern != (byte) -1) {
			r[start + len - 1] ^= lastXorPattern;
		} else {
			doubleBlock(r, start, len);
			r[start] ^= (byte) 0x80;
		}
		cipher.write(r, start);
	}

	private final byte[] buffer2;

	private int position;
	
	private final ByteChannel cipher;

	private final byte marker;

	/**
	 * Shifts the block left by one bit, with byte start as the most significant; when the top bit
	 * falls out, size-specific constants are XORed into the low bytes, so size 16 with first byte
	 * 0x80 and the rest zero ends with last byte 0x87. Other sizes throw.
	 */
	private static void doubleBlock(final byte[] buffer2, int start, int blocksize) {
		// Shift left by one bit
		int carry = 0;
		for (int i = start + blocksize - 1; i >= start; i--) {
			int x1 = (int) (buffer2[i] & 0xFF);
			buffer2[i] = (byte) (carry | (x1 << 1));
			carry = x1 >>> 7;
		}
		int carry2 = -carry; // if msb==1 then 0xFFFFFFFF
		switch (blocksize) {
		case 32:
			buffer2[start + blocksize - 1] ^= carry2 & (0x25);
			buffer2[start + blocksize - 2] ^= carry2 & (0x04);
			break;
		case 28:
			buffer2[start + blocksize - 1] ^= carry2 & (0x05);
			buffer2[start + blocksize - 2] ^= carry2 & (0x03);
			break;
		case 24:
			buffer2[start + blocksize - 1] ^= carry2 & (0x87);
			break;
		case 20:
			buffer2[start + blocksize - 1] ^= carry2 & (0x2f);
			break;
		case 16:
			buffer2[start + blocksize - 1] ^= carry2 & (0x87);
			break;
		case 12:
			buffer2[start + blocksize - 1] ^= carry2 & ('A');
			buffer2[start + blocksize - 2] ^= carry2 & (0x06);
			break;
		case 8:
			buffer2[start + blocksize - 1] ^= carry2 & (0x1b);
			break;
		default:
			throw new RuntimeException("Unexpected block size "
					+ blocksize);
		}
	}

	public CmacMode(ByteChannel cipher, byte lastXorPattern) {
		super(cipher.available(), cipher.available());
		this.cipher = cipher;
		this.marker = lastXorPattern;
		// Layout: block 0 is the running state, block 1 the starting state that resetBuffer
		// restores, block 2 the first subkey and block 3 the second subkey.
		this.buffer2 = new byte[capacity * 4];
		// First and Second image
		if (lastXorPattern != (byte) -1) {
			buffer2[capacity * 2 - 1] = lastXorPattern;
			cipher.write(buffer2, capacity);
		}
		cipher.write(buffer2, capacity * 2);

		doubleBlock(buffer2, capacity * 2, capacity);
		// Second image
		System.arraycopy(buffer2, capacity * 2, buffer2, capacity * 3, capacity);

		doubleBlock(buffer2, capacity * 3, capacity);

		this.resetBuffer();

	}

	@Override
	public int fillBuffer(byte[] r, int offset2) {
		// Three endings: if nothing was written and a marker is set, the first subkey is copied in
		// and the marker is XORed into its last byte; a full final block XORs the first subkey; a
		// partial or empty block gets 0x80 at position and then the second subkey.
		if (position == 0 && marker != (byte) -1) {
			System.arraycopy(buffer2, capacity * 2, buffer2, 0, capacity);
			buffer2[capacity - 1] ^= marker;
		} else if (position == capacity) {
			ByteOrderUtil.xor(buffer2, capacity * 2, buffer2, 0, capacity);
		} else {
			// last is k2
			buffer2[position] ^= (byte) 0x80;
			ByteOrderUtil.xor(buffer2, capacity * 3, buffer2, 0, capacity);
		}

		cipher.write(buffer2, 0);
		System.arraycopy(buffer2, 0, r, offset2, capacity);
		resetBuffer();
		return capacity;
	}

	private void resetBuffer() {
		System.arraycopy(buffer2, capacity, buffer2, 0, capacity);
		this.position = 0;
	}

}
