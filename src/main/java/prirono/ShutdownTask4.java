package prirono;

public
class ShutdownTask4 implements Runnable {
	final NetContext owner;
	
	@Override public
	void run() {
		// Lowers the context's TCP socket count by one.
		NetContext.tcpSocketsOf(this.owner).scheduleEvery(-1L);
	}
	
	ShutdownTask4(NetContext mu) {
		owner = mu;
	}
}
