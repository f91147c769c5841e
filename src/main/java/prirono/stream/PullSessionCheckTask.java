/*
 * Settles a pull session's open step, unless the session has shut down. A done open requests the
 * player type, then waits for authorization through the player listener when there is one and the
 * open session is open; otherwise it triggers playback at once.
 */
package prirono.stream;

import prirono.client.Problem2;

public class PullSessionCheckTask implements Runnable {
	final PullSession2 pullSession2;
	PullSessionCheckTask(PullSession2 pullSession2) {
		this.pullSession2 = pullSession2;
	}
	public void run() {
		if(!pullSession2.isShutdown()){
			if(PullSession2.getOpenSession(pullSession2).isDone()){
				PullSession2.requestPlayerType(pullSession2);
				if(pullSession2.playerListener!=null&&PullSession2.getOpenSession(pullSession2).isOpen()){
					PullSession2.setWaitingForAuth(pullSession2, true);
					pullSession2.playerListener.onLanguageChanged(PullSession2.getOpenSession(pullSession2).getAuthId());					
				}else{
					PullSession2.triggerPlayback(pullSession2);
				}
			}else if(PullSession2.getOpenSession(pullSession2).getReason() instanceof Problem2){
				PullSession2.checkSession(pullSession2, (Problem2) PullSession2.getOpenSession(pullSession2).getReason());
			}else{
				// Any reason that isn't a Problem2, null included, completes the session with code
				// 40029.
				PullSession2.completeSession(pullSession2, 40029, PullSession2.getOpenSession(pullSession2).getReason());				
			}
		}
	}
}
