/*
 * Receives the name and int bitrate of one base stream, or arrays for several streams.
 */
package prirono.osa2.listeners;

public interface MultiStreamInfoListener {
    void gotBaseStreamInfo(String name, int bitrate);

    void gotMultiStreamInfo(String[] names, int[] bitrates);
}
