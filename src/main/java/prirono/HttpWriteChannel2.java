/*
 * Serves the downstream half of an HTTP stream: a listener on the request path with "/read"
 * appended hands it requests, each answered at once or when body data arrives. accept records the
 * request and re-arms a 40 second timeout; when ready it sends an empty body, status 204 if the
 * stream status is 1 and 200 otherwise, and reports the FIN as sent. Otherwise it waits, pauses
 * the stream's input and schedules an idle responder after 10 seconds; the next write sends up to
 * capacity bytes as a 200 body and ends the wait.
 */
package prirono;

import prirono.syncexec2.MappedComponent;
import prirono.syncexec2.Operation;
import prirono.syncexec2.Status;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ByteSequence;
import prirono.util.DataReader;

/** HTTP 1.1 write channel: answers pending requests with the buffered body
 * data of its stream. */
public final class HttpWriteChannel2 extends MappedComponent implements NamedLookup {
	final HttpStream owner;
	private final NetContext context;
	private final HttpAddress header;

	private boolean ready = false;
	private boolean waiting = false;

	private HttpRequest response = null;

	private final Runnable timeoutTask = new HttpIdleTimeoutTask(this);

	private final Runnable idleTask = new StatusResponder(this);

	public HttpWriteChannel2(HttpStream owner2, SyncTSComponent comp, NetContext context2, HttpAddress request) {
		super(comp);
		this.owner = owner2;
		this.context = context2;
		// The listen address keeps the request's parent, host and nodelay mode but appends "/read"
		// to its path.
		this.header = new HttpAddress(request.parent, request.path + "/read", request.host, request.nodelayMode);
	}

	@Override
	public int indexOf(String prefix) {
		// A fixed 16384 whatever prefix is given.
		return 16384;
	}

	@Override
	protected void onInit() {
		registerTask(header.listen(context, this));

		// The timeout is armed at start; every accepted request pushes it back another 40 seconds.
		component.scheduleAfterDelay(40000L, timeoutTask);
		post(component.wrapOnce(timeoutTask));
	}

	public void markReady() {
		ready = true;
	}

	@Override
	public void accept(HttpRequest wrapped) {
		component.scheduleAfterDelay(40000L, timeoutTask);

		response = wrapped;
		attachWatcher((Operation) wrapped);

		if (ready) {
			int scode = HttpStream.statusOf(owner) == 1 ? 204 : 200;
			HttpResponseHeader resp = createResponse(scode, (ByteSequence) DataReader.EMPTY);
			response.sendResponse(resp);
			HttpStream.onFinSent(owner);
		} else {
			waiting = true;
			HttpStream.inputSideOf(owner).pauseReading();
			response.getComponent().scheduleAfterDelay(10000L, idleTask);
			post(response.getComponent().wrapOnce(idleTask));
		}
	}
	@Override
	public String toString() {
		return "HTTP 1.1 write channel " + this.owner.getOutputStream() + " <-> " + this.owner.getInputStream();
	}

	private HttpResponseHeader createResponse(int scode, ByteSequence zcu) {
		HttpResponseHeader resp = new HttpResponseHeader();
		resp.setProtocol("HTTP/1.1");
		resp.setHeaderValue(HeaderName.CACHE_CONTROL, "no-cache");
		resp.setContentType("application/octet-stream");
		resp.setStatusCode(scode);
		resp.setBody(zcu);
		return resp;
	}
	public int write(DataReader reader, int capacity) {
		// writeBusy is set for any positive capacity, even when nothing is written below.
		if (capacity > 0) owner.writeBusy = true;

		int ret;
		// Nothing is taken when shut down, when no request waits, or once ready; e.g. capacity 500
		// with 1200 bytes buffered and a request waiting sends 500 bytes.
		if (isShutdown() || !waiting || ready) ret = 0;
		else {
			ret = Math.min(capacity, reader.size());

			if (ret > 0) owner.writeBusy = true;
			waiting = false;
			// The idle responder is cancelled because this request is now answered with data.
			response.getComponent().unschedule(idleTask);

			HttpResponseHeader resp = createResponse(200, HttpStreamSocket.takeBody(reader, ret));
			response.sendResponse(resp);
		}
		return ret;
	}

	static void setWaiting(HttpWriteChannel2 ch, boolean b) { ch.waiting=b; }

	static boolean handleStatusFor(HttpWriteChannel2 s, Status status) { return s.shutdownWith(status); }

	static HttpRequest responseOf(HttpWriteChannel2 s) { return s.response; }

	static HttpResponseHeader responseFor(HttpWriteChannel2 s, int scode, ByteSequence zcu) { return s.createResponse(scode, zcu); }

	static HttpStream ownerOf(HttpWriteChannel2 s) { return s.owner; }

	public boolean isWaiting() { return waiting; }
}
