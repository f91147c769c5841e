package prirono;

public
class ShutdownTask4 implements Runnable {
	final NetContext owner;
	
	@Override public
	void run() {
		// Sets the owner table's deadline to -1.
		NetContext.ownerTableOf(this.owner).setDeadline(-1L);
	}
	
	ShutdownTask4(NetContext mu) {
		owner = mu;
	}
}
