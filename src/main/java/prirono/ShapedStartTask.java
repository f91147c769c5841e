package prirono;

import prirono.util.OctoBuffer;

/**
 * Receives the inner connection's result for a ShapedSocket and hands it to the outer connection
 * wrapped in a ShapedStream; a failed result is passed on as it is.
 */
final class ShapedStartTask implements OptionsMarker {

    private final ShapedSocket route;
    private final Connection2 outer;

    ShapedStartTask(ShapedSocket route, Connection2 inner, Connection2 outer) {
        this.route = route;
        this.outer = outer;
    }

    @Override
    public void handle(OctoBuffer error, PacketBase result) {
        if (result.isShutdown()) {
            outer.handle(null, result);
        } else {
            outer.handle(null, new ShapedStream(result, route.shaper));
        }
    }
}
