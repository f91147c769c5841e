package prirono;

/**
 * Helpers for classifying status codes.
 */
public final class StatusCodes
{

	/**
	 * Return true, if this status code represents a redirect message.
	 * 
	 * @param statusCode
	 *            A <code>int</code> containing the status code.
	 * @return true if the status codes represents a redirect.
	 */
	public static boolean isRedirect(int statusCode)
	{
		// Both bounds are inclusive: 300 and 399 are redirects.
		return statusCode >= 300 && statusCode <= 399;
	}

	/**
	 * Return true, if this status code represents a informational message.
	 * 
	 * @param statusCode
	 *            A <code>int</code> containing the status code.
	 * @return true if the status codes represents a informational message.
	 */
	public static boolean isInformational(int statusCode)
	{
		// Both bounds are inclusive: 100 and 199 are informational.
		return statusCode >= 100 && statusCode <= 199;
	}
}
