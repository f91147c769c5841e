/*
 * Adapts a packet ConnectionHandler to the stream-socket interface. Writes of up to twice the
 * handler's maximum packet size go out whole, and larger ones go out one blockSize chunk at a
 * time. Incoming packets arrive through onConnect and build up in pendingBuffer, which readUpTo
 * drains; an empty packet marks end of stream. The flusher action runs on each arrival and is
 * scheduled from updateHandler. create wraps the result in a WriteBufferedSocket, and onShutdown
 * sends one empty packet as FIN.
 */
package prirono;

import prirono.syncexec2.ScheduledAction;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ByteSpan;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * Exposes a packet based connection as a stream socket.
 */
public final class Streamified extends AbstractSyncSocket implements ConnectionCallback,Provider {
	private boolean finished;
	/**
	 * ConnectLoop bound to this socket; it runs at once on each arrival and is scheduled from
	 * updateHandler and get.
	 */
	private final ScheduledAction flusher=new ConnectLoop(this,this);
	
	final ConnectionHandler stream;
	final ComponentRoute inputFormat;
	final ComponentRoute outputFormat;
	final int blockSize;
	/**
	 * Received data not yet read; onConnect may swap it for a pooled buffer instead of copying
	 * into it.
	 */
	private OctoBuffer pendingBuffer;
	boolean endSeen;
	/**
	 * True once FIN has been written.
	 */
	boolean finWritten;
	
	/**
	 * Copy onto a new transport: the formats, block size, end and FIN flags are taken over, and
	 * pendingBuffer is the same object, not a copy.
	 */
	private Streamified(ConnectionHandler transport, Streamified copy) {
		super(transport.getComponent());
		stream=transport;
		inputFormat = copy.inputFormat;
		outputFormat = copy.outputFormat;
		blockSize= copy.blockSize;
		pendingBuffer = copy.pendingBuffer;
		endSeen = copy.endSeen;
		finWritten = copy.finWritten;
		attachNamed(stream,"packetbase");
	}
	
	@Override
	public int writeFromLimit(DataReader data, int maxToRead) {
		// Returns 0 after FIN, with nothing to write, or while the stream is not writable. With
		// blockSize 1000, 1500 bytes go out as one packet of 1500, while 2500 bytes send 1000 now
		// and leave the rest for the caller's next call.
		int dna=Math.min(maxToRead,data.remaining());
		if(finWritten || dna <= 0) return 0;
		readBusy=true;
		
		if (!stream.isWritable()) {
			return 0;
		}
		if (dna<=(blockSize*2)){
			OctoBuffer z=new OctoBuffer(dna);
			z.readFrom(data,dna);
			stream.send(z,false,null);
			return dna;
		}
		OctoBuffer z=new OctoBuffer(blockSize);
		z.readFrom(data,blockSize);
		stream.send(z,true,z);
		return blockSize;
	}
	
	@Override
	public boolean writePacket(SyncTSComponent target, OctoBuffer z, ResultHandler cb) {
		component.checkWorkingThread("moveComponent");
		if (isDone()) return false;
		if(finWritten){
			Logger.logLevel("Cannot move "+this+" after writing FIN", 5, "socksys");
			shutdownWithCode(40025);
			return false;
		}
		
		if (component == target) {
			cb.handle(z,this);
			return true;
		}
		
		stream.onRemove(this);
		stream.removeListener(this);
		removeChild(stream);
		shutdownWithCode(40036);
		return stream.attach(target,new ForwardingListener(this,cb,z));
	}
	
	
	@Override
	public int readUpTo(OctoBuffer dst, int limit) {
		// Returns 0 when no data is buffered before the end, and -1 once the end is seen and the
		// buffer is drained.
		if(limit<=0) return 0;
		writeBusy=true;
		if(pendingBuffer.isEmpty()){
			if(!endSeen) return 0;
			return -1;
		}
		else{
			return dst.readFrom(pendingBuffer,Math.min(limit,pendingBuffer.remaining()));
		}
	}
	
	@Override
	public Object handleControl(int code, Object send) {
		// Control code 14 is answered with true locally; every other code is forwarded to the
		// stream.
		return code==14 ? Boolean.TRUE : stream.get(code, send);
	}
	
	// ConnectionCallback interface
	@Override
	public boolean onConnect(ByteSpan newBuffer, boolean firstOfStream, OctoBuffer pooled) {
		// The first packet, when nothing is pending, adopts the pooled buffer instead of copying
		// it. The return value is true only when pendingBuffer is now the newBuffer object itself.
		if (newBuffer.isEmpty()){
			endSeen=true;
		} else if (firstOfStream && pooled != null && pendingBuffer.isEmpty())
		{
			pendingBuffer = pooled;
		} else {
			pendingBuffer.append(newBuffer);
		}
		flusher.runNow();		
		return pendingBuffer == newBuffer;
	}
	
	
	@Override
	public String toString(){
		return "streamified "+stream;
	}
	
	static boolean isFinished(Streamified socket) {
		return socket.finished;
	}
	
	private Streamified(ConnectionHandler endpoint, ComponentRoute inLink, ComponentRoute outLink) {
		super(endpoint.getComponent());
		stream = endpoint;
		inputFormat = inLink;
		outputFormat = outLink;
		blockSize = endpoint.getMaxCount();
		attachNamed(stream,"packetbase");
		
		pendingBuffer = new OctoBuffer();
	}
	
	@Override
	public OctoBuffer get() {
		finished=false;
		updateHandler();
		return null;
	}
	
	private boolean hasPending() {
		return !pendingBuffer.isEmpty() || endSeen;
	}
	
	@Override
	public boolean isBusy() {
		return true;
	}
	
	@Override
	public int write(byte[] outbound, int pos, int len) {
		// Lengths of at least twice blockSize are cut to blockSize: with blockSize 1000, len 2000
		// sends 1000, while len 1999 goes out whole.
		if(len>= blockSize*2) len=blockSize;
		stream.send(new OctoBuffer(outbound,pos,len),true,null);
		return len;
	}
	
	@Override
	protected void onShutdown() {
		// Sends an empty packet as FIN at most once; finWritten then blocks further writes and
		// moves.
		if(!finWritten){
			stream.send(DataReader.EMPTY,true,null);
			finWritten=true;
		}
	}
	
	public static PacketBase create(ConnectionHandler p,ComponentRoute in, ComponentRoute out) {
		Streamified z=new Streamified(p,in,out);
		return new WriteBufferedSocket(z,p.getMaxCount());
	}
	
	static void setFinished(Streamified socket, boolean finished) {
		socket.finished = finished;
	}
	
	@Override
	protected void updateHandler() {
		flusher.schedule();
	}
	
	static boolean checkPending(Streamified socket) {
		return socket.hasPending();
	}
	
	@Override
	public ComponentRoute getOutputStream() {
		return inputFormat;
	}
	
	Streamified(ConnectionHandler transport, Streamified copy, Streamified unused) {
		this(transport, copy);
	}
	
	@Override
	public int available() {
		return stream.getMaxCount();
	}
	
	@Override
	public ComponentRoute getInputStream() {
		return outputFormat;
	}
}
