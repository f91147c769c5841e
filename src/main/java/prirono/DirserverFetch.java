/*
 * Handles the XML reply of a directory-server HTTP request made for a DirServerQuery. A null reply
 * is treated as a failure: onFailure logs it and zeroes the client's lastQueryTime. Otherwise a
 * true retiredServer flag also zeroes lastQueryTime before the reply is handed to the owner.
 */
package prirono;

import prirono.syncexec2.XmlHttpRequestOperation;
import prirono.util.ConfigParser;
import prirono.util.xml.XmlNode;

public class DirserverFetch extends XmlHttpRequestOperation {
	final DirServerQuery owner;
	
	@Override
	protected int parseNode(AbstractSession session, XmlNode response) {
		if (response == null) {
			onFailure(session, "Got 404 return");
			return 40104;
		}

		if (ConfigParser.readBoolOr(response,"retiredServer",false)) {
			DirServerQuery.getClient(owner).lastQueryTime = 0;
		}
		DirServerQuery.deliverResponse(owner,response);
		return 40001;
	}
	
	@Override
	protected void onFailure(AbstractSession session, String message) {
		Logger.logLevel("Dirserver "+session.getName()+" failed: " + message,12,name2);
		DirServerQuery.getClient(owner).lastQueryTime = 0;
	}

	
	DirserverFetch(DirServerQuery owner,NetContext context, String location, AddressList args,HttpRequestHeader header) {
		super(context, location, args, header);
		this.owner=owner;
	}
}
