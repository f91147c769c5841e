package prirono;

/**
 * The sequence of an address list without addresses: it holds no entry.
 */
public final class EmptyIterator extends AddressSequence {
    private final AddressList list;

    public EmptyIterator(AddressList list) {
        this.list = list;
    }

    @Override
    public AddressList getAt(int index) {
        throw new IndexOutOfBoundsException(index + " of 0 in " + list);
    }

    @Override
    public int size() {
        return 0;
    }
}
