package prirono;

import prirono.syncexec2.SampledComponent;

public class Http10WriteHeaderTask implements Runnable {

    final Http10StreamSocket2 socket;

    private final SampledComponent sampler;

    /**
     * Runs when the write header has been written (40001) or failed: only then may the stream
     * take data and the write handler, otherwise the stream has ended.
     */
    @Override
    public void run() {
        if (sampler.getStatusCode() == 40001) {
            Http10StreamSocket2.setWriteEnabled(socket, true);
            if (socket.writeHandler != null)
                Http10StreamSocket2.getStream(socket).installWriteHandler(socket.writeHandler);
        } else {
            Http10StreamSocket2.notifyStreamEnd(socket, sampler);
        }
    }

    Http10WriteHeaderTask(Http10StreamSocket2 q, SampledComponent s) {
        socket = q;
        sampler = s;
    }
}
