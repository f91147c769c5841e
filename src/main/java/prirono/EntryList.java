package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.collect.util.HashMap;

/**
 * The addresses of a PacketArray in groups, one per server id, in the order of the ids given.
 * groups maps each id to the CircularArrayList of its addresses.
 */
public final class EntryList extends AddressSequence {
    private final PacketArray list;
    private final String[] ids;
    private final HashMap groups;

    EntryList(PacketArray list, String[] ids, HashMap groups) {
        this.list = list;
        this.ids = ids;
        this.groups = groups;
    }

    /**
     * One address gives that address itself, more give a new list of them.
     */
    @Override
    public AddressList getAt(int index) {
        return AddressList.fromCollection((CircularArrayList) groups.get(ids[index]));
    }

    /**
     * The server id of the group.
     */
    @Override
    public String toStringAt(int index) {
        return ids[index];
    }

    @Override
    public int size() {
        return ids.length;
    }

    @Override
    public String toString() {
        return list + " by server id";
    }
}
