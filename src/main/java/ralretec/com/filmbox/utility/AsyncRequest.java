/*
 * Base class for background HTTP requests. A subclass sets requestStr, calls execute, and
 * overrides Success and Failed. doInBackground picks a RequestUtility call by type and wraps
 * either the result or the caught exception in an AsyncRequestContainer. onPostExecute then calls
 * Success or Failed on the UI thread.
 */
package ralretec.com.filmbox.utility;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class AsyncRequest extends AsyncTask<String, Void, AsyncRequestContainer>
{
	/**
	 * Read only when the task runs, so subclasses may set it after construction but before
	 * execute.
	 */
	protected String requestStr;
	protected RequestType type;
	/**
	 * Used only by the JsonWData type and left null by the two-argument constructor.
	 */
	protected List<NameValuePair> nameValuePairs;

	public AsyncRequest(String request, RequestType requestType)
	{
		requestStr = request;
		type = requestType;
	}

	public AsyncRequest(String request, RequestType requestType, List<NameValuePair> NameValuePairs)
	{
		requestStr = request;
		type = requestType;
		nameValuePairs = NameValuePairs;
	}

	/**
	 * Default does nothing; result is a JSONObject, JSONArray, Document or String, depending on
	 * type.
	 */
	public void Success(Object result)
	{
	}

	public void Failed(Exception ex)
	{
		Log.d("Failed()", requestStr + ":" + ex.getMessage());
	}

	@Override
	protected AsyncRequestContainer doInBackground(String... params)
	{
		AsyncRequestContainer ret = new AsyncRequestContainer();
		try
		{
			switch (type)
			{
			case Json:
				ret.result = DoJsonRequest();
				break;
			case JsonArray:
				ret.result = DoJsonArrayRequest();
				break;
			case Xml:
				ret.result = DoXmlRequest();
				break;
			case HttpsJson:
				ret.result = DoJsonReqWithHttps();
				break;
			case JsonWData:
				ret.result = DoStringPostRequest();
				break;
			// Covers Http, the only value not named above.
			default:
				ret.result = DoHttpRequest();
				break;
			}
		}
		catch (Exception e)
		{
			ret.hasError = true;
			ret.exception = e;
		}
		return ret;
	}

	public JSONObject DoJsonReqWithHttps() throws Exception
	{
		return RequestUtility.GetJsonObjectHttps(requestStr);
	}

	public JSONObject DoJsonRequest() throws Exception
	{
		return RequestUtility.GetJsonObject(requestStr);
	}

	public JSONArray DoJsonArrayRequest() throws Exception
	{
		return RequestUtility.GetJsonArray(requestStr);
	}

	public String DoStringPostRequest() throws Exception 
	{
		return RequestUtility.GetString(requestStr, nameValuePairs);
	}

	public String DoHttpRequest() throws Exception
	{
		return RequestUtility.DoHttpRequest(requestStr);
	}

	public Document DoXmlRequest() throws Exception
	{
		return RequestUtility.GetXmlDocument(requestStr);
	}

	@Override
	protected void onPostExecute(AsyncRequestContainer retValue)
	{
		if (!retValue.hasError)
		{
			Success(retValue.result);
		}
		else
		{
			Failed(retValue.exception);
		}
	}

	public enum RequestType
	{
		Json, JsonArray, Xml, Http, HttpsJson, JsonWData
	}
}
