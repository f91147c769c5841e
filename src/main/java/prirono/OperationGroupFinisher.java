package prirono;

/**
   Runs when an operation group has finished. It counts down the outstanding groups
   and completes the owner when none are left or the owner is otherwise ready.
 */
public class OperationGroupFinisher implements Runnable
{
final TransportComponent2 owner;
@Override
public void run() {
	TransportComponent2 tch = owner;
	int cba = TransportComponent2.getState(tch);
	// The state holds the count of outstanding groups, and this run accounts for one of them.
	TransportComponent2.setState(tch,--cba);
	// While groups remain, the owner completes only if its channels are ready. At zero it always
	// completes.
	if(cba!=0) {
		if(ProxyExaminer2.isDebugMode())
			Logger.logLevel("finished an operation group, now "+TransportComponent2.getState(owner)+" left.",15,"pe.PrExam");
		if(TransportComponent2.isChannelsReady(owner))
			TransportComponent2.canAccept(owner,40001);
	}
	else TransportComponent2.canAccept(owner,40001);
}

OperationGroupFinisher(TransportComponent2 component) {
	super();
	owner = component;
}
}
