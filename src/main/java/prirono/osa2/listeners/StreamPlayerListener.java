/*
 * Player callbacks: a URL with seek offset and play-after-buffer flag, which of three seek modes
 * was resolved, and a new on-demand duration.
 */
package prirono.osa2.listeners;

public interface StreamPlayerListener {
    void gotUrl(String url, long seekOffset, boolean playAfterBuffer);

    void resolvedNoSeek(boolean live, String playerId);

    void resolvedOsaSeek(boolean live, long duration, String playerId);

    void resolvedNativeSeek(boolean live, String playerId);

    void gotNewOnDemandStreamDuration(long duration);
}
