/*
 * Runs one HTTP GET or POST on an AsyncTask and hands the response to a listener as a JSONObject.
 * callApi stores the type, POST body and optional loading dialog in Api fields, and the inner
 * Query task reads them at run time. The background step joins the body's lines into one string.
 * The UI-thread step parses it as JSON, dismisses the dialog and calls the listener.
 */
package ralretec.com.filmbox.utility;

import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;

import ralretec.com.filmbox.listener.OnTaskCompleted;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Api
{
	/**
	 * Read by Query when the task runs, so a second callApi on the same Api before the first
	 * finishes replaces the values the first task uses.
	 */
	private String HttpPostFields;
	public requestType type;
	private static String TAG = "Api";
	private Dialog loading;

	public enum requestType
	{
		POST, GET
	}

	public void callApi(requestType t, String url, String fields, Dialog load, OnTaskCompleted listener)
	{
		HttpPostFields = fields;
		type = t;
		loading = load;
		// The URL reaches doInBackground as params[0].
		new Query(listener).execute(url);
	}

	private class Query extends AsyncTask<String, Integer, String>
	{
		private OnTaskCompleted listener;

		public Query(OnTaskCompleted listener)
		{
			this.listener = listener;
		}

		protected void onPreExecute()
		{
			super.onPreExecute();
			if (loading != null)
				loading.show();
		}

		@Override
		protected String doInBackground(String... params)
		{
			// Errors are only logged, so the returned string holds whatever was read, possibly
			// nothing.
			final StringBuilder builder = new StringBuilder();
			DefaultHttpClient httpclient = new DefaultHttpClient();
			try
			{
				switch (type)
				{
					case POST:
						PostRequest(params[0], httpclient, builder);
						break;
					case GET:
						GetRequest(params[0], httpclient, builder);
						break;
				}
			}
			catch (Exception e)
			{
				// writing error to Log
				Log.e(TAG, e.toString());
			}
			finally
			{
				// Shutting down the connection manager in finally releases the client even when
				// the request fails.
				httpclient.getConnectionManager().shutdown();
			}
			return builder.toString();
		}

		private void GetRequest(String url, DefaultHttpClient httpclient, StringBuilder builder) throws ClientProtocolException, IOException
		{
			final HttpGet httpget = new HttpGet(url);
			final HttpResponse response = httpclient.execute(httpget);
			final HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			// readLine drops line breaks, so the lines are joined with no separator; the reader's
			// buffer is 8 characters.
			BufferedReader reader = new BufferedReader(new InputStreamReader(content), 8);
			String line;
			try
			{
				while ((line = reader.readLine()) != null)
				{
					builder.append(line);
				}
			}
			finally
			{
				reader.close();
			}
		}

		private void PostRequest(String url, DefaultHttpClient httpclient, StringBuilder builder) throws ClientProtocolException, IOException
		{
			HttpPost httppost = new HttpPost(url);
			// A body is sent only when fields is non-null, and then as UTF-8 text with a JSON
			// content type.
			if (HttpPostFields != null)
			{
				StringEntity se = new StringEntity(HttpPostFields, "UTF-8");
				httppost.setEntity(se);
				httppost.setHeader("Content-Type", "application/json");
			}
			final HttpResponse response = httpclient.execute(httppost);
			final HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(content), 8);
			String line;
			try
			{
				while ((line = reader.readLine()) != null)
				{
					builder.append(line);
				}
			}
			finally
			{
				reader.close();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			JSONObject jsonObject = null;
			try
			{
				// If parsing fails, the return inside catch still runs the finally block, so the
				// dialog is dismissed and the listener gets null; an empty body ends this way.
				jsonObject = new JSONObject(result);
			} catch (JSONException e)
			{
				return;
			}
			finally
			{
				if (loading != null)
					loading.dismiss();
				if (listener != null)
					listener.onTaskCompleted(jsonObject);
			}
		}
	}
}
