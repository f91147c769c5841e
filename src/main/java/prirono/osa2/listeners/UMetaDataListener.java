/*
 * Callback that receives a user name together with a raw byte array.
 */
package prirono.osa2.listeners;

public interface UMetaDataListener {
    void gotUMetaData(String username, byte[] data);
}
