package prirono.syncexec2;

import prirono.AbstractSession;
import prirono.AddressList;
import prirono.HttpRequestHeader;
import prirono.HttpResponseHeader;
import prirono.Logger;
import prirono.NetContext;
import prirono.util.ChainedException;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

/** An HttpRequestOperation that expects an XML reply and parses it into {@link #parsedXml}.
 */
public class XmlHttpRequestOperation extends HttpRequestOperation {

	/**
	 * Override this method to check the parsed XML node.
	 * 
	 * @param attempt
	 * @param parsed the parsed node, null for a 404 reply
	 * @return the status code
	 */
	protected int parseNode(AbstractSession attempt, XmlNode parsed)  {
		return 40001;
	}

	/**
	 * Set by parseResponse on success.
	 */
	public XmlNode parsedXml;

	public XmlHttpRequestOperation(NetContext client, String name, AddressList address, HttpRequestHeader request) {
		super(client, name,address,request);
	}

	@Override
	protected final int parseResponse(final AbstractSession attempt, final HttpResponseHeader response) {
		// Wrong content type, bad XML and unexpected statuses all return this 40104.
		int code = 40104;
		int status = response.getStatusCode();
		XmlNode parsed;
		switch (status) {
		case 200: {
			String mt = response.getMimeType();
			if (!isXmlContentType(mt)) {
				onFailure(attempt, "Got content type "+mt);
				return code;
			}
			// An attempt that is still running yields 40001 without parsing.
			if (attempt.isRunning()) {
				return 40001;
			}
			try {
				parsed = XmlParser.parse(response);
				break;
			} catch (ChainedException x) {
				logFailure(attempt, "Parse exception "+x.getMessage());
				failureReason = "Got bad XML";
				return code;
			}
		}
		// A 404 still reaches parseNode, with a null node.
		case 404:
			failureReason = response.getStatusLine();
			parsed = null;
			break;
		default:
			failureReason = response.getStatusLine();
			logFailure(attempt, "Got "+status + " response");
			return code;
		}
		code = parseNode(attempt, parsed);
		if (code == 40001) {
			// A 404 that parseNode accepts becomes 40021, and parsedXml is set to null.
			if (parsed == null) {
				code = 40021;
			}
			parsedXml = parsed;
		}
		return code;
	}
	private void logFailure(final AbstractSession attempt, final String msg) {
		Logger.logLevel((Object) ("XMl server "+attempt.getName()+" failed: "+msg), 12, name2);
	}

	/** This is called to report an unexpected content type. 
	 * The default calls logFailure.
	 * @param message
	 */
	protected void onFailure(AbstractSession attempt, String message) {
		logFailure(attempt, message);
	}


	/** The status line of a failed reply, or a short reason
	 */
	public String failureReason;
	
	public static boolean isXmlContentType(final String mt) {
		// "text/xml" and "application/atom+xml" match; null does not. The match is case sensitive.
		return mt != null && (mt.endsWith("/xml") || mt.endsWith("+xml"));
	}
	

	@Override
	protected final Object transformStatus(final int status, final Object reason) {
		final Object code = super.transformStatus(status,reason);
		// A success without parsed XML is reported as 40003 instead.
		if (status == 40001) {
			if (parsedXml == null) {
				setStatus(40003, "Got 404 reply");
			}
		}
		return code;
	}
}
