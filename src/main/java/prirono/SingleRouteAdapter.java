/*
 * Presents one AddressList as a sequence of size one; getAt returns it for every index.
 */
package prirono;

public class SingleRouteAdapter extends AddressSequence {
  private final AddressList route;

  @Override
  public int size() {
    return 1;
  }

  SingleRouteAdapter(AddressList route) {
    this.route = route;
  }

  @Override
  public AddressList getAt(int index) {
    return route;
  }
}
