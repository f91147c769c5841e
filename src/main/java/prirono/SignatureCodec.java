/*
 * Converts between a DER-encoded pair of integers r and s and a fixed form of two 20-byte values.
 * validateDerSignature checks an ASN.1 SEQUENCE of two INTEGERs, also accepting an
 * indefinite-length sequence ended by two zero bytes. It writes r then s, each left-padded or cut
 * to 20 bytes, to a sink. writeSignature does the reverse: it reads 40 bytes from a stream and
 * emits minimal positive DER INTEGERs inside a SEQUENCE. A static initializer also builds two
 * Curve constants from fixed 64-bit words.
 */
package prirono;

import java.math.BigInteger;
import java.security.SignatureException;
import prirono.util.BufferEmptyException;
import prirono.util.ByteSink;
import prirono.util.ByteStream;
import prirono.util.OctoBuffer;

public final class SignatureCodec {

    public static final Curve primeCurve;
    public static final Curve secondCurve;


    static {
        // Each BigInteger below is built from buffer.readRemaining() after a batch of writes, so
        // the numbers come from consecutive runs of written bytes.
        OctoBuffer buffer = new OctoBuffer(0x80);

        buffer.writeLongValue(-180333646061432279L);
        buffer.writeLongValue(5971573665579197671L);
        buffer.writeLongValue(-715589301937683456L);
        buffer.writeLongValue(-4386999164965149079L);
        buffer.writeLongValue(4998221677599611197L);
        buffer.writeLongValue(-8261577814844261840L);
        buffer.writeLongValue(-663265728906428101L);
        buffer.writeLongValue(-9215151607117356873L);
        buffer.writeLongValue(7753316905856770024L);
        buffer.writeLongValue(322869539762060201L);
        buffer.writeLongValue(-2882664649969878185L);
        buffer.writeLongValue(-1745522374288145157L);
        buffer.writeLongValue(-8937723566892056011L);
        buffer.writeLongValue(6058284976715265653L);
        buffer.writeLongValue(-887724377323671566L);
        buffer.writeLongValue(2450830787831398855L);

        // Signum 1 reads the bytes as a non-negative magnitude, so a leading byte with its top bit
        // set does not yield a negative value.
        BigInteger prime_a = new BigInteger(1, buffer.readRemaining());

        buffer.writeLength(-1755295601);
        buffer.writeLongValue(1523074072778553730L);
        buffer.writeLongValue(-6707122033226408715L);

        BigInteger prime_b = new BigInteger(1, buffer.readRemaining());

        buffer.writeLongValue(-585009979889861154L);
        buffer.writeLongValue(-3765946775845185607L);
        buffer.writeLongValue(8760820397034367618L);
        buffer.writeLongValue(-479831224139414937L);
        buffer.writeLongValue(5861812660530862415L);
        buffer.writeLongValue(-1841683005144255415L);
        buffer.writeLongValue(1617113221819799059L);
        buffer.writeLongValue(-5201928931874658591L);
        buffer.writeLongValue(4329782830599802152L);
        buffer.writeLongValue(-2259771143404411275L);
        buffer.writeLongValue(-7967250924714712779L);
        buffer.writeLongValue(7129756085476467771L);
        buffer.writeLongValue(-3700567192621707127L);
        buffer.writeLongValue(-6303948894402928890L);
        buffer.writeLongValue(-7887097766340766427L);
        buffer.writeLongValue(7206124699331283242L);

        // signed -> unsigned
        BigInteger prime_c = new BigInteger(1, buffer.readRemaining());

        // Each Curve takes three such numbers in the order they were read.
        primeCurve = new Curve(prime_a, prime_b, prime_c);

        new_curve:
        {
            buffer.writeLongValue(-241361706359272774L);
            buffer.writeLongValue(2805686454390248045L);
            buffer.writeLongValue(-5730636604317643490L);
            buffer.writeLongValue(-5430768357964638290L);
            buffer.writeLongValue(140556694466751990L);
            buffer.writeLongValue(3752560485473487259L);
            buffer.writeLongValue(-3669542210063724207L);
            buffer.writeLongValue(-4772620542318924265L);

            BigInteger curve_a = new BigInteger(1, buffer.readRemaining());

            buffer.writeLength(-1775313460);
            buffer.writeLongValue(3935225296602926822L);
            buffer.writeLongValue(-5286901773226854203L);

            BigInteger curve_b = new BigInteger(1, buffer.readRemaining());

            buffer.writeLongValue(7459211894207607886L);
            buffer.writeLongValue(-1649925202676698711L);
            buffer.writeLongValue(-6128760343800623772L);
            buffer.writeLongValue(-8749617571601900642L);
            buffer.writeLongValue(3819909493151750679L);
            buffer.writeLongValue(-8040698648852077810L);
            buffer.writeLongValue(2026727813382251018L);
            buffer.writeLongValue(7800637322654469284L);

            BigInteger curve_c = new BigInteger(1, buffer.readRemaining());

            secondCurve = new Curve(curve_a, curve_b, curve_c);
        }
    }


    /**
     * Parse a DER signature and write r and s, each padded or cut to
     * 20 bytes, to the sink.
     *
     * @return length of signature
     * @param buf data buffer
     * @param off start offset of signature
     * @param l4 signature length or 0 to use the rest of the buffer
     * @param sink result sink
     */
    public static
    int
    validateDerSignature(
            final byte[] buf,
            final int off,
            final int l4,
            final
            ByteSink      sink)
            throws
            SignatureException {

        // With l4 zero, every byte from off to the end of buf is available and a shorter encoding
        // is accepted. With l4 set, the encoding must fill exactly l4 bytes, which is checked near
        // the end.
        int l = (l4 != 0) ? l4 : buf.length - off;
        int    seqLen;
        int    rLen;
        int    off2;
        int    len2;
        int    end2;

        // Eight bytes is the smallest possible form: 30 len 02 01 r 02 01 s.
        if (l < 8) {
            throw new SignatureException("too short in general");
        }

        if (buf[off] != 0x30) {
            throw new SignatureException("not an ASN.1 sequence");
        }
        // The length byte is read signed. 0x00 to 0x7F give a short definite length, and 0x80
        // reads as -128 for an indefinite length. Any other byte above 0x7F is negative and
        // rejected, so long-form lengths are not accepted.
        seqLen = buf[off + 1];
        if ((seqLen < 0) && (seqLen != -128)) {
            // -128 (0x80) means indeterminate length. This is valid
            // only for CER encoding.
            throw new SignatureException("bad ASN.1 CER/DER syntax");
        }

        if (seqLen + 2 > l) {
            throw new SignatureException("encoding ends prematurely");
        }

        if (buf[off + 2] != 0x02) {
            throw new SignatureException("bad ASN.1 key syntax");
        }
        // Masking makes rLen range from 0 to 255 instead of taking a negative byte value.
        rLen = 0xff & buf[off + 3];

        // rLen + 6 covers the sequence header, r's tag and length, r itself, and s's tag and
        // length bytes.
        if (rLen + 6 > l) {
            throw new SignatureException("encoding ends prematurely");
        }

        // r must be 1 to 21 bytes with a clear top bit. A 21-byte r is allowed only when its first
        // byte is the zero that keeps it positive, so at most 20 value bytes remain.
        if ((rLen == 0) ||
            (buf[off + 4] < 0) ||
            (rLen > 21) ||
            ((rLen == 21) && (buf[off + 4] != 0))) {
            throw new SignatureException("r is void, too large, or negative");
        }

        // off2 points at s's tag, right after r's bytes.
        off2 = off + 4 + rLen;

        if (buf[off2] != 0x02) {
            throw new SignatureException("bad ASN.1 key syntax");
        }

        len2 = 0xff & buf[off2 + 1];
        end2 = off2 + 2 + len2;

        // Example: with off 0, rLen 20 and len2 20, off2 is 24 and end2 is 46, so l must be at
        // least 46.
        if (end2 > off + l) {
            throw new SignatureException("encoding ends prematurely");
        }

        if ((len2 == 0) ||
            (buf[off2 + 2] < 0) ||
            (len2 > 21)
                || ((len2 == 21) && (buf[off2 + 2] != 0))) {
            throw new SignatureException("s is void, too large, or negative");
        }


        // For a definite length, the content is two 2-byte headers plus both values; for example,
        // rLen 21 and len2 20 need seqLen 45. Any seqLen not above zero, including the -128
        // marker, takes the terminator path.
        if (seqLen > 0) {
            // definite length
            if (seqLen != len2 + rLen + 4) {
                                             throw new SignatureException(
                "inconsistent ASN.1 lengths");
            }
        } else {
            // indefinite length, terminated by two zero bytes
            if (end2 + 2 > l + off) {
                throw new SignatureException("encoding ends prematurely");
            }

            if (buf[end2] != 0 ||
                buf[end2 + 1] != 0) {
                throw new SignatureException("bad terminator bytes");
            }

            end2 += 2;
        }

        // With an explicit l4 the parsed encoding must fill it exactly. With l4 zero, trailing
        // bytes in buf are ignored.
        if (l4 != 0 && l4 != end2 - off) {
            throw new SignatureException(
                "good ASN.1, but got only takes up " + (end2 - off) +
                " of " + l4 + " bytes");
        }

        // pad/chop each component to 20 bytes
        padComponent(buf, off + 4, rLen, sink, 20);
        // r has been written just above and s follows, so the sink receives exactly 40 bytes.
        padComponent(buf, off2 + 2, len2, sink, 20);

        // When the length was indefinite, the returned count includes the two terminator bytes.
        return end2 - off;
    }

    /**
     * Encode an extended ASN.1 DER signature.
     *
     * @throws BufferEmptyException when fewer than 40 bytes are available
     *         from the source
     */
    public static
    int
    writeSignature(
            final
            ByteStream src,
            final byte[] buf,
            final int off)
            throws BufferEmptyException {

        int l = off;

        int       l2;
        int       b;

        // Both values are read as 20 bytes each, so 40 must be available before anything is
        // written.
        if (src.available() < 40) {
            throw new BufferEmptyException();
        }

        // The two bytes at off are reserved for the SEQUENCE tag and length, which are filled in
        // at the end once the content size is known.
        l += 2;

        for (int i = 0; i < 2; i ++) {

            // INTEGER tag for this value.
            buf[l ++] = 0x2;


            // l2 counts the bytes of this 20-byte value not yet read from src.
            l2 = 20;

            // skip leading zero bytes
            do {
                // After k reads, l2 is 20 - k. The loop stops at the first nonzero byte or when no
                // bytes are left, so an all-zero value still emits a single 0 byte.
                b = src.readChar();
            } while (--l2 > 0 && b == 0);


            // positive big-endian
            if ((b & 0x80) != 0) {
                // A set top bit would make DER read the value as negative, so a zero byte is
                // prepended and the length counts the zero, b and the l2 remaining bytes. Example:
                // a first byte of 0x85 leaves l2 at 19 and gives length 21.
                buf[l ++] = (byte)(l2 + 2);
                buf[l ++] = 0;
            } else {
                buf[l ++] = (byte)(l2 + 1);
            }

            buf[l ++] = (byte)b;

            // copy the remaining bytes
            if (l2 != 0) {
                // read4 copies the rest of the value straight into buf after b.
                src.read4(buf, l, l2);
                l += l2;
            }
        }

        // The content is at most 2 * (2 + 21) = 46 bytes, so a single short-form length byte
        // always fits.
        buf[off] = 0x30;
        buf[off + 1] = (byte)(l - (off + 2));

        // Returns the total bytes written, headers included.
        return l - off;
    }

    /**
     * Writes len bytes from in at off to the sink as exactly size bytes, left-padding with zeros
     * or keeping the trailing size bytes.
     */
    private static
    void
    padComponent (
            final byte[] in,
            final int off,
            final int len,
            final
            ByteSink sink,
            final
            int size) {
        int npad = size - len;

        // Example with size 20: len 18 writes two zero bytes then the 18 bytes, while len 21 drops
        // the first byte and writes the last 20.
        if (npad > 0) {
            for (int i = len; i < size; i ++) {
                sink.writeByte(0);
            }
            sink.write(in, off, len);
        } else {
            // keep the last size bytes
            sink.write(in, off + len - size, size);
        }
    }
}
