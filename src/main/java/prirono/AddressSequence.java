package prirono;

public abstract class AddressSequence
{ public abstract AddressList getAt(int index);
  public abstract int size();

  public final void hookRange(int from, int to){}

  public String toStringAt(int index)
  { return getAt(index).toString();
  }

  public static AddressSequence fromSingle(AddressList list)
  { return new SingleRouteAdapter(list);
  }

  public static AddressSequence fromArray(AddressList[] lists)
  { return new ArrayAddressSequence(lists);
  }

  /**
   * A ConfigElement list is wrapped whole as one entry; any other list is split into its addresses.
   */
  public static AddressSequence forTarget(AddressList list)
  { return (list instanceof ConfigElement) ? fromSingle(list) : fromArray(list.getAddresses());
  }
}
