/*
 * Opens an HttpPostConnection on the owning Http10StreamSocket with an empty DataReader and starts
 * it. It then hands the connection to dispatchMd and posts a CompletionNotifier to it. A
 * BufferEmptyException is logged, and status 40025 is then checked on the owner.
 */
package prirono;

import prirono.util.BufferEmptyException;
import prirono.util.DataReader;

public class Http10ConnectTask implements Runnable {
	final Http10StreamSocket owner;
	@Override
	public void run() {
		try {
			HttpPostConnection httpConnection = new HttpPostConnection(owner, DataReader.EMPTY,0,false);
			httpConnection.start();
			
			Http10StreamSocket.dispatchMd(owner, httpConnection);
			
			httpConnection.post(new CompletionNotifier(owner, httpConnection));
		} catch (BufferEmptyException bee) {
			Logger.logLevel(bee.getMessage(), 5, "http10cc");
			Http10StreamSocket.checkStatus(owner, 40025);
		}
	}

	Http10ConnectTask(Http10StreamSocket http10Connection) {
		this.owner = http10Connection;
	}
	
	static Http10StreamSocket getOwner(Http10ConnectTask httpConnectTask) {
		return httpConnectTask.owner;
	}

}
