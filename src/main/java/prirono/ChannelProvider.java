/*
 * Opens a Connection from input data and two endpoints, and reads connection data into a buffer.
 */
package prirono;

import prirono.util.ChainedException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public interface ChannelProvider {
    void readInto(Connection connection, OctoBuffer out);

    Connection openConnection(DataReader in, EndPoint target, EndPoint local) throws ChainedException;
}
