/*
 * Installs the given progress listener on the stream core when the task is run.
 */
package prirono.stream;

import prirono.osa2.listeners.ProgressListener;

public class ProgressListenerSetter implements Runnable {
    final StreamSuperClass streamSuperClass;
    private final ProgressListener listener;

    ProgressListenerSetter(StreamSuperClass streamSuperClass, ProgressListener listener) {
        this.streamSuperClass = streamSuperClass;
        this.listener = listener;
    }

    @Override
    public void run() {
        this.streamSuperClass.getCore().progressListener = this.listener;
    }
}
