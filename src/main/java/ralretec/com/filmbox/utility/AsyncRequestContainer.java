package ralretec.com.filmbox.utility;

/**
 * Carries one request outcome, either a result or hasError with its exception.
 */
public class AsyncRequestContainer
{
	public boolean hasError;
	public Exception exception;
	public Object result;

	public AsyncRequestContainer()
	{

	}
}
