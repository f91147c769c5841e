/*
 * Runs once the proxy's answer to an authentication request is available. It logs the response,
 * stores a token on the owning AuthRequest and then reports a status code to it. Every branch sets
 * the token before handleStatus is called, so the request sees the final value.
 */
package prirono;

import prirono.platform.ProxyAuthenticator;
import prirono.p.cjava.noobfs.AuthenticateException;
import prirono.syncexec2.SessionComponent;

    /**
     * Handles the proxy's answer to an authentication request. A 2xx status
     * needs no authentication; otherwise an NTLM header is built.
     */
public class ProxyAuthTask implements Runnable {

    final AuthRequest request;
    private final SessionComponent challenge;
    private final ProxyAuthenticator ntlm;

    @Override
    public void run() {
        Logger.logFull(challenge.getResponse(), "Got challenge from proxy " + AuthRequest.connectionOf(this.request), 15, "socksys");

        if (challenge.getResponse().getStatusCode() / 100 == 2) {
            AuthRequest.setAuthToken(this.request, "");
            AuthRequest.handleStatus(this.request, 40035);
        }
        else {
            try {
                // The raw token is stored, read back and then replaced by a full header line
                // ending in CRLF. A null token becomes an empty string instead.
                AuthRequest.setAuthToken(this.request, ntlm.authenticate(challenge.getResponse()));

                AuthRequest.setAuthToken(this.request, AuthRequest.tokenOf(this.request) == null ? "" : ProxyAuthenticator.PROXY_AUTHORIZATION + ": NTLM " + AuthRequest.tokenOf(this.request) + "\r\n");
            }
            catch (AuthenticateException ae) {
                // A failed authentication still reports 40001, but with an empty token.
                Logger.logFull(ae, "Aborting authentication", 12, "socksys");
                AuthRequest.setAuthToken(this.request, "");
            }
            AuthRequest.handleStatus(this.request, 40001);
        }
    }

ProxyAuthTask(AuthRequest object,SessionComponent challenge,ProxyAuthenticator ntlm){
this.request = object;
this.challenge = challenge;
this.ntlm = ntlm;
}
}
