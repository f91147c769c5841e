package prirono;

import prirono.collect.util.HashMap;

/**
 * Picks the flow control named by the "flowControl" setting.
 */
final class FlowControlFactory {

    static ConnectionFactory3 create(final HashMap map) {
        final String spec = (String) map.get("flowControl");
        if (spec == null || spec.equals("window"))
            return new PacketStreamFactory();
        // Form chosen here: "rate" or "rate:v1:v2:..." with the values in CongestionController.writeValues order.
        final String[] parts = spec.split(":");
        if (parts.length < 2)
            return new RequestFactory(null);
        final Object[] values = new Object[parts.length - 1];
        System.arraycopy(parts, 1, values, 0, values.length);
        return new RequestFactory(values);
    }
}
