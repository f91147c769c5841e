/*
 * Logs a user in through a JSON GET request. GetLogin builds the URL from the encoded username and
 * password plus the referrer and publisher id in AppConfiguration, then runs the request. Success
 * reads response.status: "success" passes a User built from result.user_info to the listener, and
 * "error" passes a wrong-credentials text. A JSON error or a failed request passes a translated
 * service error.
 */
package ralretec.com.filmbox.utility;

import android.content.Context;

import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.interfaces.ILoginServiceListener;
import ralretec.com.filmbox.objects.User;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginService extends AsyncRequest
{
	static final String LOGIN_SERVICE = "https://api.invideous.com/plugin/login?";

	/**
	 * Set through SetMovieServiceListener; Success calls it without a null check, so it has to be
	 * set before GetLogin.
	 */
	ILoginServiceListener listener;

	String username;

	String pass;

	public void Failed(Exception ex)
	{
		super.Failed(ex);
		if (listener != null)
			listener.error(Helper.GetInstnce().Translate("service_error", 0));
	}

	public LoginService(String username, String pass, Context con)
	{
		super("", RequestType.Json);
		this.username = username;
		this.pass = pass;
	}

	public void SetMovieServiceListener(ILoginServiceListener listener)
	{
		this.listener = listener;
	}

	public void Success(Object result)
	{
		Helper clh = Helper.GetInstnce();
		try
		{
			JSONObject res = (JSONObject) (((JSONObject) result).get("response"));
			// A status other than "success" or "error" reaches neither listener method.
			if (res.getString("status").equalsIgnoreCase("success"))
			{
				res = ((JSONObject) res.get("result")).getJSONObject("user_info");
				listener.success(ParseUser(res));
			}
			else if (res.getString("status").equalsIgnoreCase("error"))
			{
				listener.error(clh.Translate("wrong_username_or_password", 0));
			}
		} catch (JSONException e) 
		{
			super.Failed(e);
			listener.error(clh.Translate("service_error", 0));
		}
	}

	public void GetLogin()
	{
		try
		{
			// If building the URL throws, Failed reports it and execute still runs with the empty
			// request string.
			requestStr = LoginRequest().toString();
		} catch (Exception e)
		{
			Failed(e);
		}
		execute();
	}

	public URL LoginRequest() throws MalformedURLException
	{
		AppConfiguration cfg = AppConfiguration.SharedInstance();

		String ref;
		if (cfg.appReferrer != null)
			ref = cfg.appReferrer;
		else
			ref = "spi_and_cfg_err";

		String publisherId;
		if (cfg.publisher_id != null)
			publisherId = cfg.publisher_id;
		else
			publisherId = "";

		// Only the username and password are encoded; ref and publisherId are inserted as they
		// are. Example: username "a b" becomes "username=a+b".
		String urlStr = String.format("%susername=%s&password=%s&platform=%s&publisher_id=%s", LOGIN_SERVICE, Encode(username), Encode(pass), ref, publisherId);

		URL url = new URL(urlStr);
		return url;
	}

	// escapes a value for use as a query parameter; null stays null
	static String Encode(String value)
	{
		if (value == null)
			return null;
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}

	User ParseUser(JSONObject result)
	{
		// A null JSON object yields a null user instead of throwing.
		return result == null ? null : new User(result);
	}

}
