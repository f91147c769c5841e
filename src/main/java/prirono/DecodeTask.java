package prirono;

import prirono.util.PayloadBuilder;

/**
 * Turns the configured "unique" bytes into the app's callback payload, stamped with the time
 * source's time.
 */
final class DecodeTask implements Runnable {
    private final ClientApp app;
    private final byte[] bytes;

    DecodeTask(ClientApp app, byte[] bytes) {
        this.app = app;
        this.bytes = bytes;
    }

    @Override
    public void run() {
        ClientApp.setCallback(app, PayloadBuilder.build(bytes, ClientApp.timeSourceOf(app).currentTimeMillis()));
    }
}
