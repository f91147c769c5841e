/*
 * Receives an authentication id string together with a StreamPlayer.
 */
package prirono.osa2.listeners;

import prirono.stream.StreamPlayer;

public interface StreamingAuthenticator {
    void authenticateId(String authId, StreamPlayer player);
}
