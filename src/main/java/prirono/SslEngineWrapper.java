/*
 * Wraps an SSLEngine for non-blocking use, moving bytes between the engine and an inbound and an
 * outbound buffer. readInbound reads network bytes into inbound, unwrap decrypts them, wrap
 * encrypts into outbound and fillOutbound writes outbound to the connection. The last engine
 * result is kept so callers can choose the next handshake step. A state number tracks progress: a
 * server starts at 0 and reaches 1 when enqueueInbound supplies initial bytes, a client starts at
 * 1, markClosed moves to 2, and the task builders require 1.
 */
package prirono;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import prirono.syncexec2.BufferedComponent;
import prirono.syncexec2.RunnableComponent;
import prirono.syncexec2.SampledComponent;
import prirono.syncexec2.SyncIOException;
import prirono.util.DataReader;
import prirono.util.StreamBuffer;
import prirono.util.WriteBufferView;

public final class SslEngineWrapper {

	final SSLEngine engine;
	private SSLEngineResult lastResult;

	private final StreamBuffer netInView;
	private final WriteBufferView netOutView;
	private final WriteBufferView appInView;
	private final StreamBuffer appOutView;
	private final prirono.util.OctoBuffer inbound = new prirono.util.OctoBuffer();
	private final prirono.util.OctoBuffer outbound = new prirono.util.OctoBuffer();
	private int handshakeState;

	private final String roleTag;
	private final int packetBufferSize;
	private final int inboundCapacity;
	private boolean endOfStream;
	private int consumedMark; // inbound size at the last BUFFER_UNDERFLOW

	private static final Monitor LOG = Monitor.create("SSLCore");
	// Used as the application buffer when the caller passes none.
	private static ByteBuffer sharedAppBuffer;


	SslEngineWrapper(SSLContext ctx, boolean isServer) {
		handshakeState = isServer ? 0 : 1;
		roleTag = isServer ? "[server] " : "[client] ";

		// Seeds the result before any engine call with the first step for the role: a server
		// unwraps, a client wraps.
		lastResult = new SSLEngineResult(
				SSLEngineResult.Status.OK,
				isServer ? SSLEngineResult.HandshakeStatus.NEED_UNWRAP : SSLEngineResult.HandshakeStatus.NEED_WRAP,
				0,0);

		synchronized(ctx){
			engine = ctx.createSSLEngine();
		}
		engine.setUseClientMode(!isServer);
		engine.setWantClientAuth(false);

		// Views are sized from the session's packet and application buffer sizes; the overflow
		// assertions in wrap and unwrap depend on this.
		packetBufferSize = engine.getSession().getPacketBufferSize();
		netInView = new StreamBuffer(packetBufferSize);
		netOutView = new WriteBufferView(packetBufferSize);

		int dataBuffRequiredSize = engine.getSession().getApplicationBufferSize();
		appInView = new WriteBufferView(dataBuffRequiredSize);
		appOutView = new StreamBuffer(dataBuffRequiredSize);

		// readInbound stops filling once inbound holds one packet size plus 32768 bytes.
		inboundCapacity = packetBufferSize+32768;

		// Created once, under the class-wide monitor, at the first instance's application buffer
		// size.
		synchronized(LOG){if(sharedAppBuffer==null){
			sharedAppBuffer = ByteBuffer.allocate(dataBuffRequiredSize);
		}}
	}

	/**
	 * Null appData makes the engine read from the shared buffer, which must still be at position
	 * 0; outbound must be empty because the record is written into it.
	 */
	void wrap(DataReader appData) throws SSLException {
		Assert.assertion(sharedAppBuffer.position()==0);
		Assert.logAssertion(outbound.isEmpty());
		try {
			lastResult = engine.wrap(appData == null ? sharedAppBuffer : appOutView.attach(appData),
					netOutView.open(outbound));
			Assert.assertion(lastResult.getStatus() != SSLEngineResult.Status.BUFFER_OVERFLOW);
		} finally {
			// The application view is consumed and the network view closed even when the engine
			// throws.
			if (appData!=null) {
				appOutView.consume();
			}
			netOutView.close();
			lastResult.toString().replace('\n',' ');
		}
	}

	/**
	 * Only a server in state 0 accepts bytes read elsewhere; since readInbound reads only when
	 * nothing usable is buffered, these bytes are unwrapped before any socket read.
	 */
	void enqueueInbound(prirono.util.OctoBuffer inboundData) {
		Assert.assertion(handshakeState == 0);
		this.inbound.append((DataReader) inboundData);
		handshakeState = 1;
	}

	void unwrap(prirono.util.OctoBuffer appData) throws SSLException {
		Assert.assertion(sharedAppBuffer.position()==0);
		ByteBuffer dstBuf = appData == null ? sharedAppBuffer : appInView.open(appData);
		try {
			ByteBuffer srcBuf = netInView.attach(inbound);
			try {
				lastResult = engine.unwrap(srcBuf, dstBuf);
				// Overflow fails the assertion, reporting the destination capacity and remaining
				// space.
				if (lastResult.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
					String extra = appData==null ? "" : " "+appData.size()+" "+appData.readVarInt();
					Assert.assertWithMessage(false, dstBuf.capacity()+" "+dstBuf.remaining()+extra);
				}
				if (lastResult.getStatus() == SSLEngineResult.Status.OK) {
					consumedMark = 0;
				}
				else if (lastResult.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
					consumedMark = inbound.size();
				}
			}
			finally {
				netInView.consume();
				lastResult.toString().replace('\n',' ');
			}
		} finally {
			if (appData!=null)
				appInView.close();
		}
	}

	RunnableComponent newReadTask(PacketBase conn, int readHighWaterMark) {
		Assert.assertion(handshakeState == 1);
		BufferedComponent t = new BufferedComponent(conn, inbound, 1, 100000);
		t.setLimit(readHighWaterMark);
		return t;
	}

	/**
	 * True only after end of stream was seen and no usable inbound bytes remain.
	 */
	boolean needsFlush() {
		if(endOfStream && !hasInbound()) {
			return true;
		}
		return false;
	}



	/**
	 * A closed connection throws SyncIOException instead of reading; a read result of -1 marks end
	 * of stream. Example: with 100 bytes of a partial record pending, at most inboundCapacity -
	 * 100 more are read.
	 */
	boolean readInbound(PacketBase conn) throws IOException {
		inbound.size();
		if(!hasInbound()) {
			if(conn.isClosed()) {
				throw new SyncIOException();
			}
			int lastReadBytes = conn.readUpTo(inbound, inboundCapacity-inbound.size());
			this.endOfStream = (lastReadBytes == -1);
		}
		return hasInbound();
	}

	/**
	 * Returns true when the outbound buffer is empty.
	 */
	boolean fillOutbound(PacketBase conn) throws IOException {
		if(outbound.isEmpty()) {
			// There is nothing to write.
			return true;
		}
		else {
			if(conn.isClosed())
				throw new SyncIOException();

			// A partial write leaves the rest in outbound and returns false.
			conn.writeFrom(outbound);
			return outbound.isEmpty();
		}
	}

	/**
	 * The engine returns null when no delegated task is pending.
	 */
	Runnable takeDelegatedTask() {
		return engine.getDelegatedTask();
	}

	RunnableComponent newWriteTask(PacketBase conn, int flushHighWaterMark) {
		Assert.assertion(handshakeState == 1);
		SampledComponent t =
			new SampledComponent(conn, outbound);
		t.setLimit(flushHighWaterMark);
		return t;
	}

	boolean isOutboundDone() {
		return engine.isOutboundDone();
	}

	int getOutboundSize() {
		return outbound.size();
	}

	void closeOutbound() {
		engine.closeOutbound();
	}

	SSLEngineResult getLastResult() {
		Assert.assertion(lastResult != null);
		return lastResult;
	}

	boolean hasInbound() {
		return inbound.size() > consumedMark;
	}

	boolean isEndOfStream() {
		return endOfStream;
	}

	/**
	 * Moves state 1 to 2 and returns this for chaining.
	 */
	SslEngineWrapper markClosed() {
		Assert.assertion(handshakeState == 1);
		handshakeState = 2;
		return this;
	}
}
