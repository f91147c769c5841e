package prirono;

/**
 * An interface that carries UDP, with its MTU; an MTU of 0 or less is unknown.
 */
public final class UdpInterfaceInfo implements InterfaceInfo {
    private final int mtu;

    public UdpInterfaceInfo(int mtu) {
        this.mtu = mtu;
    }

    @Override
    public boolean isMtuKnown() {
        return mtu > 0;
    }

    @Override
    public int getMtu() {
        return mtu;
    }
}
