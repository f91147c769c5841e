package prirono.stream;

import prirono.osa2.listeners.ProblemListener;
import prirono.osa2.listeners.ProgressListener;
import prirono.osa2.listeners.StatusChangedListener;

/**
 * Common superclass for both push (StreamPusher) and pull (StreamPlayer) interfaces in this package.
 * 
 */
public abstract class StreamSuperClass{
	protected StreamSuperClass(){
	}
	/**
	 * Guards status and statusListener. All reads and writes of either go through it.
	 */
	private final Object lock=new Object();
	/**
	 * Finishes off previously opened pull transactions/push sessions.
	 */
	public final void close(Runnable onClose){
		getCore().component.scheduleMT(new CloseTask(this, onClose));
	}
	protected abstract StreamSession getCore();
	
	/**
	 * Not yet initialized.
	 */
	public final static byte STATUS_UNINITIALIZED=0; 
	/**
	 * Initialization is in progress.
	 */
	public final static byte STATUS_INITIALIZING=1;
	/**
	 * What it says, it's ready for usage.
	 */
	public final static byte STATUS_READY=2;
	/**
	 * Closed.
	 */
	public final static byte STATUS_CLOSED=5;
	
	
	private byte status = STATUS_UNINITIALIZED;
	
	private StatusChangedListener statusListener;
	
	/**Changes the status if it currently equals ifAs (any status if ifAs is -1) and notifies the status listener.*/
	protected final void transitionStatus(byte ifAs,byte status){
		applyTransition(ifAs, status);
	}

	/**
	 * A transition happens only when ifAs matches (or is -1) and the new status differs. The
	 * listener is captured under the lock and called after releasing it, so listener code never
	 * runs while holding the lock. An oldStatus of -1 marks that nothing changed, and then nobody
	 * is notified.
	 */
	private void applyTransition(byte ifAs,byte newStatus) {
		byte oldStatus=-1;
		StatusChangedListener xlistener=null;
		synchronized(lock){
			// Setting the same status again is a no-op and sends no notification.
			if((ifAs==-1||ifAs==status) && status!=newStatus){
				oldStatus=status;
				status=newStatus;
				xlistener=statusListener;
			}
		}
		if(xlistener!=null && oldStatus!=-1){
			xlistener.statusChanged(oldStatus, newStatus);
		}
	}
	
	public final void setStatusChangedListener(StatusChangedListener listener){
		storeStatusListener(listener);
	}
	
	private void storeStatusListener(StatusChangedListener listener){
		synchronized (lock) {
			// A listener set later receives only transitions made after this point.
			this.statusListener = listener;
		}
	}
	
	/**Sets the status regardless of the current one.*/
	protected final void forceStatus(byte status){
		// Still skips notification if the status is already the requested one.
		applyTransition((byte)-1,status);	
	}
	
	public byte getStatus() {
		synchronized (lock) {
			return status;
		}
	}
	protected void setProblemListener(ProblemListener pl){
		getCore().component.scheduleMT(new ProblemListenerSetter(this, pl));
	}

	public final void setProgressListener(ProgressListener pl){
		getCore().component.scheduleMT(new ProgressListenerSetter(this, pl));
	}
}
