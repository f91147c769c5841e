/*
 * Builds an EPG request URL from the channel, country, current local time and time zone, then
 * fetches it as a JSON array on an AsyncTask started in the constructor. A progress bar is made
 * visible before the request. When the request finishes, the titles of the array's second and
 * third entries go to the listener's GetListEpg. SetListener must be called before the task
 * completes, and DisableTask cancels a pending task.
 */
package ralretec.com.filmbox.config;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import ralretec.com.filmbox.interfaces.IChannelDetailListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelManager {

	private IChannelDetailListener listener;
	/**
	 * Kept so DisableTask can cancel the request.
	 */
	private AsyncTask task;
	
	public void SetListener(IChannelDetailListener listener){
		this.listener = listener;
	}
	
	public void DisableTask(){
		if(task !=null)
		{
			task.cancel(true);
		}
	}

	public ChannelManager(final String channel,String country, String timeZone,final ProgressBar pbar  ) throws Exception {
		String configUrl = "http://admin.epg-service.example/service/api/epg/GetItems?"; 

		// Locale.US keeps the formatted digits ASCII whatever the device locale; the time itself
		// is in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String currentDateandTime = sdf.format(Calendar.getInstance().getTime());

		// Each value is URL-encoded with spaces as %20, so the space in the time becomes %20;
		// offset is fixed at 1.
		String params = "channel=" + encodeParam(channel) + "&country=" + encodeParam(country) + "&currentTime=" + encodeParam(currentDateandTime) +	"&offset=1&timeZone="+encodeParam(timeZone);

		System.out.println("URL    " + configUrl + params.replaceAll(" ", "%20"));

		task  = new AsyncTask<String, Void, JSONArray>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pbar.setVisibility(View.VISIBLE);
			}

			@Override
			protected void onPostExecute(JSONArray result) {
				super.onPostExecute(result);
				// Runs on the UI thread; a failed request yields null here, and the listener then
				// receives an empty list.
				listener.GetListEpg(ParseAppConfigXml(result));
			}

			@Override
			protected JSONArray doInBackground(String... params) {
				JSONArray obj = null;
				DefaultHttpClient httpclient = new DefaultHttpClient();
				try {

					HttpGet getRequest = new HttpGet(params[0]);

					HttpResponse response = httpclient.execute(getRequest);
					HttpEntity entity = response.getEntity();

					// Any exception from the network call or from JSON parsing is printed, and
					// null is returned.
					String result = EntityUtils.toString(entity);

					obj = new JSONArray(result);

				} catch (Exception e) {
					e.printStackTrace();
				}

				return obj;
			}



		}.execute(configUrl + params.replaceAll(" ", "%20"),null,null);


	}


	/**
	 * String.valueOf turns a null value into the text "null" before encoding; URLEncoder writes
	 * spaces as +, which are replaced by %20.
	 */
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
	}

	/**
	 * Reads the entries at index 1 and 2, not 0. If index 2 is missing, the exception fires before
	 * any add and the list is empty; if only its Title is missing, the list holds one title.
	 */
	ArrayList<String> ParseAppConfigXml(JSONArray doc) {
		ArrayList<String> lstepg= new ArrayList<String>();
		if (doc != null) {
			JSONObject obj1 = null;
			JSONObject obj2 = null;
			try {
				obj1 = doc.getJSONObject(1);
				obj2 = doc.getJSONObject(2);
				lstepg.add(obj1.getString("Title"));
				lstepg.add(obj2.getString("Title"));
			} catch (JSONException e) {
				e.printStackTrace();
			}


		}
		return lstepg;
	}


}
