/*
 * Installed as a pull session's player listener. Each non-null hash it receives is sent, together
 * with the stream player, to the session's authenticator when one is set.
 */
package prirono.stream;

import prirono.LanguageListener;

public class IdAuthenticationListener implements LanguageListener {
	final PullStreamSession owner;
	public void onLanguageChanged(String authHash) {
		// authenticates the id.
		if (owner.streamingAuthenticator != null && authHash!=null) {
			owner.streamingAuthenticator.authenticateId(authHash, PullStreamSession.getStreamPlayer(owner));
		}
	}

	IdAuthenticationListener(PullStreamSession owner) {
		this.owner = owner;
	}
}
