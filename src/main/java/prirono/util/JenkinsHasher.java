/*
 * Accumulates ints, chars and byte runs into three int state words, using a counter of filled
 * 16-bit halves and mixing whenever all three words are full. hash() applies a final mix if any
 * halves are pending and returns the third word. reset() or initState() starts a new hash.
 */
package prirono.util;

public final class JenkinsHasher {

    private int stateA;
    private int stateB;
    private int stateC;
    /**
     * Number of 16-bit halves filled so far, from 0 to 6; every mix sets it back to 0.
     */
    private int pending;

    public JenkinsHasher() {
        reset();
    }

    public void addInt(int value) {
        // Rounds an odd count up so the int lands on a whole word. For example, after one char
        // pending is 1, so it becomes 4 and the int goes into stateB.
        int gap = pending & 1;
        pending += gap + 2;
        switch (pending) {
            // Reached only from 5, when stateC's high half is filled: the state is mixed first and
            // the int starts the next block in stateA.
            case 8:
                mixRound();
                stateA ^= value;
                pending = 2;
                break;
            case 6:
                stateC += value;
                mixRound();
                break;
            case 4:
                stateB += value;
                break;
            case 2:
                stateA += value;
                break;
            default:
                break;
        }
    }

    public void addChar(char value) {
        pending++;
        // Odd counts place the char in a word's high half and even counts place it in the low
        // half.
        switch (pending) {
            case 6:
                stateC += value;
                mixRound();
                break;
            case 5:
                stateC += value << 16;
                break;
            case 4:
                stateB += value;
                break;
            case 3:
                stateB += value << 16;
                break;
            case 2:
                stateA += value;
                break;
            case 1:
                stateA += value << 16;
                break;
            default:
                break;
        }
    }

    public int hash() {
        // finalMix clears pending, so a second call without new input returns the same value.
        if (pending != 0) {
            finalMix();
        }
        return stateC;
    }

    public void initState(int seed) {
        int c = -1640531527 + seed;
        stateC = c;
        stateB = c;
        stateA = c;
        pending = 0;
    }

    public void reset() {
        initState(0x12345678);
    }

    private void mixRound() {
        int a = stateA;
        int b = stateB;
        int c = stateC;
        a -= c;
        // Each shift pair rotates a 32-bit word left; c << 4 | c >>> 28 rotates c by 4.
        a ^= c << 4 | c >>> 28;
        c += b;
        b -= a;
        b ^= a << 6 | a >>> 26;
        a += c;
        c -= b;
        c ^= b << 8 | b >>> 24;
        b += a;
        a -= c;
        a ^= c << 16 | c >>> 16;
        c += b;
        b -= a;
        b ^= a << 19 | a >>> 13;
        a += c;
        c -= b;
        c ^= b << 4 | b >>> 28;
        b += a;
        pending = 0;
        stateA = a;
        stateB = b;
        stateC = c;
    }

    private void finalMix() {
        int a = stateA;
        int b = stateB;
        int c = stateC;
        c ^= b;
        c -= b << 14 | b >>> 18;
        a ^= c;
        a -= c << 11 | c >>> 21;
        b ^= a;
        b -= a << 25 | a >>> 7;
        c ^= b;
        c -= b << 16 | b >>> 16;
        a ^= c;
        a -= c << 4 | c >>> 28;
        b ^= a;
        b -= a << 14 | a >>> 18;
        c ^= b;
        c -= b << 24 | b >>> 8;
        pending = 0;
        stateA = a;
        stateB = b;
        stateC = c;
    }

    public void addBytes(byte[] bytes) {
        hashFrom(new OctoBuffer(bytes));
    }

    public void hashFrom(DataReader r) {
        try {
            int len = r.remaining();
            // The length is hashed first, so inputs of different lengths start from different
            // states.
            addInt(len);
            // Feeds single ints until a mix empties pending, so the 12-byte loop can add whole
            // words directly.
            while (pending != 0 && len >= 4) {
                addInt(r.readInt2());
                len -= 4;
            }
            while (len >= 12) {
                stateA += r.readInt2();
                stateB += r.readInt2();
                stateC += r.readInt2();
                mixRound();
                len -= 12;
            }
            while (len >= 4) {
                addInt(r.readInt2());
                len -= 4;
            }
            // Here len is 0 to 3, so at most one short and then one byte are left. For example, 7
            // bytes give the length, one int, one short and one byte.
            if (len >= 2) {
                addChar((char) r.readShort2());
            }
            if ((len & 1) != 0) {
                addChar((char) r.readByte());
            }
        } catch (BufferEmptyException e) {
            // Thrown if the reader holds fewer bytes than remaining() reported.
            throw new RuntimeException(e);
        }
    }
}
