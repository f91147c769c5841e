/*
 * Receives a stream's name and bitrate, the bitrate here given as text.
 */
package prirono.osa2.listeners;

public interface StreamInfoListener {
    void gotStreamInfo(String name, String bitrate);
}
