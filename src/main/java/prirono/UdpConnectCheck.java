package prirono;

/**
   Starts the UDP connection of a time request, or, once it has finished, either
   goes on with the request or reports the failure.
 */
public class UdpConnectCheck implements Runnable
{
final TimeGetter4 owner;
@Override
public void run() {
	// Before the connection has started, this only starts the pipe.
	if(!owner.connectStarted()) {
		TimeGetter4.pipeOf(owner).start(TimeGetter4.getWorker(owner));
		return;
	}
	// A normal finish goes on with the request, and any other outcome is logged and forwarded.
	if(TimeGetter4.pipeOf(owner).isDone()) {
		TimeGetter4.startSessionFor(owner);
		return;
	}
	Logger.logLevel("UDP connection to timeserver "+owner.serverKey+" failed: "+
		TimeGetter4.pipeOf(owner).getStatusName(),12,"TimeGetter");
	TimeGetter4.forwardRequest(owner, TimeGetter4.pipeOf(owner), "connect");
}

UdpConnectCheck(TimeGetter4 experiment) {
	super();
	owner = experiment;
}

}
