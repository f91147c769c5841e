/*
 * Closes every non-null entry of the lookup's answers, passing the lookup; the array is fetched
 * again on each step.
 */
package prirono;

public
class ListenerNotifier implements Runnable {
	ListenerNotifier(DirectoryLookup $) {
		owner = $;
	}
	
	@Override public
	void run() {
		for (int i = 0; i < DirectoryLookup.getAnswers(owner).length; i++) {
			if (DirectoryLookup.getAnswers(owner)[i] != null) {
				DirectoryLookup.getAnswers(owner)[i].close(owner);
			}
		}
	}
	
	final DirectoryLookup owner;
	
}
