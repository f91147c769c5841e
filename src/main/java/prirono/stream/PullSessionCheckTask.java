package prirono.stream;

import prirono.client.Problem2;

public class PullSessionCheckTask implements Runnable {
	final PullSession2 pullSession2;
	PullSessionCheckTask(PullSession2 pullSession2) {
		this.pullSession2 = pullSession2;
	}
	/**
	 * Does nothing once finished. When done, the player type is sent first. With a listener and an
	 * available result, the session is marked as waiting for auth before onReady is called, so the
	 * flag is set when the listener runs. Otherwise playback restarts. A reason that is not a
	 * Problem2, including null, is dispatched under 40029.
	 */
	public void run() {
		if(!pullSession2.isShutdown()){
			if(PullSession2.getPullSession(pullSession2).isDone()){
				PullSession2.sendPlayerTypeOf(pullSession2);
				if(pullSession2.playerListener!=null&&PullSession2.getPullSession(pullSession2).isAvailable()){
					PullSession2.setWaitingForAuth(pullSession2, true);
					pullSession2.playerListener.onReady(PullSession2.getPullSession(pullSession2).getResult());					
				}else{
					PullSession2.restartPlayback(pullSession2);
				}
			}else if(PullSession2.getPullSession(pullSession2).getReason() instanceof Problem2){
				PullSession2.reportProblem(pullSession2, (Problem2) PullSession2.getPullSession(pullSession2).getReason());
			}else{
				PullSession2.dispatch(pullSession2, 40029, PullSession2.getPullSession(pullSession2).getReason());				
			}
		}
	}
}
