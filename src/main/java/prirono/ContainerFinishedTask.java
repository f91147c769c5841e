/*
 * When run, logs the status name of the held task holder's handle at level 15 under the pe.TsPTCP
 * facility.
 */
package prirono;

public class ContainerFinishedTask implements Runnable {

    final ReceiveDataTask container;
    private final TaskHolder connection;

    @Override
    public void run() {
        Logger.logLevel((new StringBuilder()).append("container.or finished with status ").append(connection.handle.getStatusName()).toString(), 15, "pe.TsPTCP");
    }

    ContainerFinishedTask(ReceiveDataTask or, TaskHolder ts) {
        container = or;
        connection = ts;
    }
}
