/*
 * Immutable name value with six string slots, a kind, an array dimension count and a base
 * ComponentPath. The with* methods each return a new instance. equals compares slots by reference,
 * the base with equals and arrayDims, but not kind. This matches hashCode, which is computed
 * without kind, while fullHash includes kind but leaves out the base. Text output appends the
 * parts chosen by a flag mask, each followed by a dot, then the base and a bracketed dimension
 * count.
 */
package prirono;

/**
 * A qualified name made of up to six name parts, a base path and an array
 * index. Parts are compared by identity, so they are expected to be interned.
 */
public final class QualifiedName implements prirono.util.TextAppender {
    private static final int FILE = 3;
    private static final int NUMBER_OF_PARTS = 6; // the number of name parts

    private final String[] parts;

    public final int kind;

    public static final QualifiedName EMPTY = new QualifiedName(new String[NUMBER_OF_PARTS], -1,
            0, ComponentPath.EMPTY);

    public final int arrayDims;

    private final int hash;
    private final int fullHash;

    /**
     * Mixes the base hash when non-null, the kind when non-zero, arrayDims always, then each
     * non-null part in slot order; null slots add nothing, so {"a", null} and {null, "a"} feed the
     * same ints.
     */
    public static int computeHash(ComponentPath base, int kind, String[] parts, int arrayDims) {
        int i;
        final prirono.util.JenkinsHasher hash = new prirono.util.JenkinsHasher();
        if (base != null) {
            hash.addInt(base.hashCode());
        }
        if (kind != 0) {
            hash.addInt(kind);
        }
        hash.addInt(arrayDims);
        for (i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                hash.addInt(parts[i].hashCode());
            }
        }
        return hash.hash();
    }

    /**
     * Bit i of flags selects slot i; flags 17 (bits 0 and 4) with parts "x" and "y" in those
     * slots, base b and arrayDims 2 gives "x.y.b[2]".
     */
    public prirono.util.AbstractTextAppender appendParts(prirono.util.AbstractTextAppender ta, short flags) {
        int i;
        for (i = 0; i < NUMBER_OF_PARTS; i++) {
            if (((1 << i) & flags) != 0 && parts[i] != null) {
                ta.appendNullable(parts[i]).appendChar('.');
            }
        }
        ta.appendObject(base);
        if (arrayDims != 0) {
            ta.appendChar('[');
            ta.appendInt(arrayDims);
            ta.appendChar(']');
        }
        return ta;
    }

    private QualifiedName(String[] parts, int kind, int arrayDims, ComponentPath base) {
        int i;
        // Shorter arrays are copied into a fresh six-slot array; an array of six or more is kept
        // as given, not copied.
        if (parts.length < NUMBER_OF_PARTS) {
            this.parts = new String[NUMBER_OF_PARTS];
            for (i = 0; i < parts.length; i++) {
                this.parts[i] = parts[i];
            }
        } else {
            this.parts = parts;
        }
        this.kind = kind;
        this.base = base;
        this.arrayDims = arrayDims;
        this.hash = computeHash(base, 0, parts, arrayDims);
        this.fullHash = computeHash(null, kind, parts, arrayDims);
    }

    public final ComponentPath base;

    public QualifiedName withBase(String name) {
        return new QualifiedName(parts, kind, arrayDims, base.append(name));
    }

    public QualifiedName withPartAt(int index, String part) {
        String[] pp = new String[NUMBER_OF_PARTS];
        // Exactly six slots are copied; an index outside 0..5 throws
        // ArrayIndexOutOfBoundsException.
        System.arraycopy(parts, 0, pp, 0, NUMBER_OF_PARTS);
        // Interned because matches compares slots with != rather than equals.
        pp[index] = part == null ? null : part.intern();
        return new QualifiedName(pp, kind, arrayDims, base);
    }

    public QualifiedName withArrayDims(int arrayDims) {
        return new QualifiedName(parts, kind, arrayDims, base);
    }

    @Override
    public String toString() {
        prirono.util.CharArray ca = new prirono.util.CharArray(60);
        copyTo(ca);
        return ca.toString();
    }

    @Override
    public prirono.util.AbstractTextAppender copyTo(prirono.util.AbstractTextAppender ta) {
        // When the FILE slot is the same reference as unicastServerId, flags 17 print slots 0 and
        // 4; otherwise flags 16 print slot 4 only.
        if (parts[FILE] == SuperNodeIds.unicastServerId) {
            return appendParts(ta, (short) 17);
        } else {
            return appendParts(ta, (short) 16);
        }
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        return matches(o, true, false);
    }

    /**
     * checkKind is false from equals, so two names differing only in kind are equal.
     */
    private boolean matches(Object o, boolean checkBase, boolean checkKind) {
        QualifiedName on;
        int i;
        if (o instanceof QualifiedName) {
            on = (QualifiedName) o;
            for (i = 0; i < NUMBER_OF_PARTS; i++) {
                if (on.parts[i] != parts[i]) {
                    return false;
                }
            }
            if ((checkBase && !base.equals(on.base)) || (checkKind && kind != on.kind) ||
                    arrayDims != on.arrayDims) {
                return false;
            } else {
                return true;
            }
        }
        return false;

    }

    public String format(short flags) {
        prirono.util.CharArray ca = new prirono.util.CharArray(64);
        appendParts(ca, flags);
        return ca.toString();
    }
}
