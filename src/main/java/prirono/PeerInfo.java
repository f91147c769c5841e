/*
 * Reads a peer description from an XML element: its superid attribute, the public key stored under
 * "public", and its bind addresses.
 */
package prirono;

import java.math.BigInteger;

import prirono.util.ChainedException;
import prirono.util.xml.XmlElement;

public final class PeerInfo {
    final String superId;
    final BigInteger publicKey;
    final AddressList addresses;

    PeerInfo(final XmlElement element) throws ChainedException {
        this.superId = element.getAttribute("superid");
        this.publicKey = OctoSakeKeyAgreement.parseKeyType1(element, "public");
        this.addresses = IntercomConfig.readBind(element);
    }
}
