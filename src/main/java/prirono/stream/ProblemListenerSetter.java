/*
 * Installs the given problem listener on the stream core when run, after logging the call. Because
 * the assignment is wrapped in a Runnable, it happens wherever the task is executed.
 */
package prirono.stream;

import prirono.Logger;
import prirono.osa2.listeners.ProblemListener;

public class ProblemListenerSetter implements Runnable {
    final StreamSuperClass streamSuperClass;
    private final ProblemListener listener;

    ProblemListenerSetter(StreamSuperClass streamSuperClass, ProblemListener listener) {
        this.streamSuperClass = streamSuperClass;
        this.listener = listener;
    }

    @Override
    public void run() {
        Logger.log((Object) "setProblemListener called", 15, "stmsupw");
        this.streamSuperClass.getCore().problemListener = this.listener;
    }
}
