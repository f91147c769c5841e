package prirono;

/**
 * The addresses of an array, one entry each.
 */
public class ArrayAddressSequence extends AddressSequence {
    private final AddressList[] lists;

    ArrayAddressSequence(AddressList[] lists) {
        this.lists = lists;
    }

    @Override
    public AddressList getAt(int index) {
        return lists[index];
    }

    @Override
    public int size() {
        return lists.length;
    }
}
