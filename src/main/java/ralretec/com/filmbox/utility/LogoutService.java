/*
 * Logs out the current session with a JSON GET that carries the user's session id. On success it
 * clears the user in AppConfiguration; success and failure both run Clear.
 */
package ralretec.com.filmbox.utility;

import ralretec.com.filmbox.config.AppConfiguration;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.DefaultHttpClient;

public class LogoutService extends AsyncRequest
{
	static final String LOGOUT_SERVICE = "https://api.invideous.com/plugin/logout?";

	public void Failed(Exception ex)
	{
		super.Failed(ex);
		Clear();
	}

	private void Clear()
	{
		// Clears the cookie store of the DefaultHttpClient created here.
		DefaultHttpClient client = new DefaultHttpClient();
		CookieStore cookieStore = client.getCookieStore();
		cookieStore.clear();
	}

	public LogoutService()
	{
		super("", RequestType.Json);
	}

	@Override
	public void Success(Object result)
	{
		AppConfiguration.SharedInstance().user = null;
		Clear();
	}

	public void GetLogout()
	{
		try
		{
			requestStr = LoginRequest().toString();
		} catch (Exception e)
		{
			Failed(e);
		}
		execute();
	}

	public URL LoginRequest() throws MalformedURLException
	{
		// Requires a non-null AppConfiguration user; otherwise the exception goes to Failed in
		// GetLogout, and execute still runs.
		String urlStr = String.format("%ssession_id=%s", LOGOUT_SERVICE, AppConfiguration.SharedInstance().user.sessionId);
		URL url = new URL(urlStr);
		return url;
	}

}
