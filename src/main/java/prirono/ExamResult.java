package prirono;

import prirono.util.xml.XmlElement;

/**
 * What an examination of the network path found.
 */
public interface ExamResult {
    boolean isAnyPortWorking();

    boolean isTransmissionOk(int txNo);

    int getMaxPacketSize();

    InetEndpoint getProxyAddress();

    XmlElement getClientInfoElement();
}
