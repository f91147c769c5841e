/*
 * Runnable marker whose run does nothing. It also carries an XML element field.
 */
package prirono;

import prirono.util.xml.XmlElement;

public class NoOpTask extends BaseMarker implements Runnable
{ final public void run(){}


    XmlElement xmlRoot;

}
