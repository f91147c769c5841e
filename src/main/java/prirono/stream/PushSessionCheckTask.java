package prirono.stream;

import prirono.client.Problem2;

public class PushSessionCheckTask implements Runnable {
	final PushSession2 pushSession2;
	/**
	 * Does nothing once finished. A done open session leaves this session open to run what waited
	 * for it, a Problem2 reason is reported, and any other reason, including null, is dispatched
	 * under 40029.
	 */
	public void run() {
		if(!pushSession2.isShutdown()){
			if(PushSession2.getOpenSession(pushSession2).isDone()){
				pushSession2.runPendingTasks(); // open: the session is ready and runs what waited for it
			}else if(PushSession2.getOpenSession(pushSession2).getReason() instanceof Problem2){
				PushSession2.checkSession(pushSession2, (Problem2) PushSession2.getOpenSession(pushSession2).getReason());
			}else{
				PushSession2.completeSession(pushSession2, 40029, PushSession2.getOpenSession(pushSession2).getReason());				
			}						
		}
	}
	PushSessionCheckTask(PushSession2 pushSession2) {
		this.pushSession2 = pushSession2;
	}
}
