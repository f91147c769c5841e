/*
 * Callback that receives a stream configuration as an XML string.
 */
package prirono.osa2.listeners;

public interface StreamConfigurationListener {
    void gotStreamConfiguration(String xml);
}
