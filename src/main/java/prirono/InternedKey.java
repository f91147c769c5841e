package prirono;

/**
 * A lookup key made from a name. Keys with equal names are equal; the name is interned, so they
 * compare by identity.
 */
public final class InternedKey implements Connector3 {
    public static final InternedKey EMPTY = new InternedKey("");

    private final String name;

    public InternedKey(String name) {
        this.name = name.intern();
    }

    /** The key of a dirserver query: EMPTY stands for the default dirservers, any other name for that server list. */
    @Override
    public ServiceHandle resolve(HostResolver2 q) {
        return new DirserverQuery(q, this == EMPTY ? null : name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InternedKey && ((InternedKey) o).name == name;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
