package prirono;

import prirono.util.ChainedException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * Opens connections from buffered data and reads data into them.
 */
public interface Named {
	/**
	 * Reads the buffered data base into endPoint.
	 */
	void readInto(Connection endPoint, OctoBuffer base);

	/**
	 * Throws ChainedException when no connection can be opened from base.
	 */
	Connection openConnection(DataReader base,
			EndPoint interest, EndPoint client) throws ChainedException;
}
