/*
 * Reads the timeservers entry from a DirectoryLookup, parses it into an address list and loads it
 * into the TimeGetter; a missing entry or an empty parsed list is logged and reported through
 * checkIndex with 40021 instead.
 */
package prirono;

import prirono.util.xml.XmlNode;

public class TimeServerFetcher implements Runnable {
	final TimeGetter owner;

	private final DirectoryLookup config;

	@Override
	public void run() {
		XmlNode val = config.getValue("timeservers");
		if (val == null) {
			Logger.logFull("Dirserver provides no timeserver addresses",
					"Cannot locate timeserver", 12, "TimeGetter");
			TimeGetter.checkIndex(owner, 40021);
		} else {
			AddressList ml = XmlAddressParser.parseAddressSafe(val, 138);
			if (ml.isEmpty2()) {
				Logger.logNamed("Dirserver gave no good timeservers addresses",
						"Cannot locate timeserver", 5,
						"TimeGetter");
				TimeGetter.checkIndex(owner, 40021);
			} else {
				TimeGetter.loadServers(owner, ml);
			}
		}
	}

	TimeServerFetcher(TimeGetter parent, DirectoryLookup config) {
		this.owner = parent;
		this.config = config;
	}
}
