/*
 * Connection factory that creates nothing: both methods return null for every argument, so callers
 * get a null stream or transport.
 */
package prirono;

public class NullFactory implements ConnectionFactory5 {

	public StreamingBase createStream(NetContext ctx,
									  HttpAddress address,
									  ConnectionOptions prefs,
									  HttpRequestHeader requestData) {
		return null;
	}

	NullFactory() {
	}

	public AbstractSession createTransport(NetContext ctx,
			HttpAddress address,
			ConnectionOptions prefs,
			HttpRequestHeader requestData)  {
		return null;
	}
}
