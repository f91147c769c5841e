package prirono;

import prirono.collect.util.MapCollection;

/**
 * The routes a listener chooses among: their address list, the routes themselves (children, in
 * listening order) and the options they are opened with.
 */
public final class ChooseSequence {
    final AddressList addresses;
    final ComponentRoute[] children;
    final ConnectionOptions options;
    // Attributes of this sequence, as in its sibling SplitNode; null when it has none.
    final MapCollection attributes;

    ChooseSequence(AddressList addresses, ComponentRoute[] children, ConnectionOptions options, MapCollection attributes) {
        this.addresses = addresses;
        this.children = children;
        this.options = options;
        this.attributes = attributes;
    }
}
