/*
 * When the owner has an HTTP request, writes 2, the connect id, a CRLF and the request path into
 * the owner's timer. It then runs a SampledComponent over authResult and the timer, with a
 * runnable for 40001. Without a request, it calls checkMode with 40001.
 */
package prirono;

import prirono.syncexec2.SampledComponent;

public class TrackerRequestTask implements Runnable {
	final HttpAuthConnect owner;

	@Override
	public void run() {
		if (owner.httpRequest != null) {
			owner.timer.writeLongValue(2L);
			owner.timer.writeLongValue(owner.httpConnect.getId());
			owner.timer.writeCrLf();
			owner.timer.writeAscii(owner.httpRequest.getPath());
			HttpAuthConnect.runNext(owner, new SampledComponent(owner.authResult,owner.timer), HttpAuthConnect.createRunnable(owner, 40001));
		} else {
			HttpAuthConnect.checkMode(owner, 40001);
		}
	}

	TrackerRequestTask(HttpAuthConnect httpConnector) {
		owner = httpConnector;
	}

}
