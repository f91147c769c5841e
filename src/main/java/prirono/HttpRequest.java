package prirono;

import prirono.syncexec2.ShutdownOperation;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

/** A received HTTP request.
 */
public abstract class HttpRequest extends ShutdownOperation {
	/** The path and query parts of the request. */
	protected String path, query;

	public long contentLength;
	public abstract ConnectionEndpoint getEndpoint();
	public abstract HttpRequestHeader getRequestHeader();

	/** Starts reading the entity.
	 * @param v the entity received.
	 * @return a task for reading the entity.
	 */
	public abstract PacketBase parse(OctoBuffer v);

	public abstract ComponentRoute getRoute();

	public abstract ComponentRoute getDefaultRoute();

	/** Sends a response header.
	 */
	public abstract void sendResponse(HttpResponseHeader obj);

	/** Responds with the given status and entity.
	 */
	public abstract void respond(int statusCode, PacketSink obj);

	/** Responds with a 404.
	 */
	public final void rejectNotFound() {
		// Path and query are joined directly into the reason text.
		reject(404, "This URL does not exist: " + path + query);
	}

	public final void reject(int status, String reason) {
		Logger.logLevel("Rejecting " + this + ":\n" + status + " " + reason,
			10, "disHTTPreq");
		// Only a header is sent, with the reason as its text.
		sendResponse(new HttpResponseHeader(status, reason));
	}

	/** Helper method to reject the request.
	 */
	public final void rejectStatus(int status) {
		// The reason text is looked up from the status code.
		reject(status, HttpMisc.statusReason(status));
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Calls getRequestHeader, which every log line of reject passes through, so it must not
		// fail.
		return "HTTP request for " + this.getRequestHeader().getFilePath();
	}

	/** Constructor.
	 * @param path the url path to request.
	 * @param query the query to append to the path.
	 */
	protected HttpRequest(SyncTSComponent op, String path, String query) {
		super(op);
		this.path = path;
		this.query = query;
	}

	/** Returns the query part of the request URL.
	 */
	public final String getQuery() {
		// Returns whatever the constructor received.
		return query;
	}

	// Served by the lookup that found this request's query at the given index.
	public final void dispatch(final int index, final NamedLookup lookup) {
		lookup.accept(this);
	}
}
