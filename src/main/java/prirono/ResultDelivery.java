/*
 * Passes a connector's result to the test that owns the connect task, answering its challenge.
 */
package prirono;

import prirono.syncexec2.SyncConnector;

public class ResultDelivery implements Runnable
{
final ConnectTask4 owner;
private final SyncConnector result;
ResultDelivery(ConnectTask4 task,SyncConnector connector) {
	super();
	owner = task;
	result = connector;
}
@Override
public void run() {
	HttpProxyTest.replyChallenge(ConnectTask4.getOwner(owner),result.getResult());
}
}
