package prirono;

/**
 * Ends the delayed close of a ShapedStream: clears its closed flag and hands the remembered read
 * handler back to the inner stream.
 */
final class FlagFlushTask implements Runnable {

    private final ShapedStream stream;

    FlagFlushTask(ShapedStream stream) {
        this.stream = stream;
    }

    @Override
    public void run() {
        if (ShapedStream.isClosed(stream)) {
            ShapedStream.setClosed(stream, false);
            Callback2 handler = ShapedStream.getPendingPacket(stream);
            if (handler != null) {
                stream.installWriteHandler(handler);
            }
        }
    }
}
