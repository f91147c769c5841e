/*
 * Redeems a voucher in two steps. The first request, built by PromoRequest and run with
 * RequestType.Http, yields a result that Success casts to String and uses as a URL. An AsyncTask
 * then fetches that URL and keeps its response object. The background step returns null on any
 * failure, and onPostExecute turns null, a non-success status or a parse error into listener.error
 * with the translated service_error text.
 */
package ralretec.com.filmbox.utility;

import android.os.AsyncTask;

import ralretec.com.filmbox.interfaces.IPromoServiceListener;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoService extends AsyncRequest {
	static final String PROMO_SERVICE="http://streaming-app.example/android/android_service_V2/services.aspx?";
	/**
	 * Must be set before GetPromoLogin, because every outcome reports to it without a null check.
	 */
	IPromoServiceListener listener;
	String email;
	String promo;
	String referrer;
	String pub_id;

	public PromoService(String email, String promo, String referrer,String pub_id) {
		super("",RequestType.Http);
		this.email=email;
		this.promo=promo;
		this.referrer=referrer;
		this.pub_id=pub_id;
	}
	
	public void  SetPromoServiceListener(IPromoServiceListener listener){
		this.listener=listener;
	}
	
	@Override
	public void Success(Object result) {
		
		// doInBackground runs the second GET off the UI thread, and onPostExecute reports the
		// outcome, so the listener callbacks arrive on the main thread.
		new AsyncTask<String, Void, JSONObject>(){

			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
				if(result==null){
					listener.error(Helper.GetInstnce().Translate("service_error", 0));
					return;
				}
				try {
					if(result.getString("status").equalsIgnoreCase("success"))
						listener.success();
					else listener.error(result.getString("message"));
				} catch (JSONException e) {
					e.printStackTrace();
					listener.error(Helper.GetInstnce().Translate("service_error", 0));
				}
				
			}
			@Override
			protected JSONObject doInBackground(String... params) {
				JSONObject obj=null;
				try {
					DefaultHttpClient client=new DefaultHttpClient();
					HttpGet get=new HttpGet(params[0]);
					HttpResponse response = client.execute(get);
					String strResponse=EntityUtils.toString(response.getEntity());
					obj=new JSONObject(strResponse);
					obj=obj.getJSONObject("response");
					
				} catch (Exception e) {
					e.printStackTrace();
				} 
				return obj;
			}
			
		}.execute((String)result,null,null);
	}
	public void GetPromoLogin(){
		
		try {
			requestStr=PromoRequest().toString();
		} catch (Exception e) {
			Failed(e);
			Helper helper=Helper.GetInstnce();
			listener.error(helper.Translate("service_error", 0));
		}
		
		execute();
	}
	
	public URL PromoRequest() throws MalformedURLException{
		// The email and voucher code are encoded through LoginService.Encode, while referrer and
		// pub_id go in as given, with pub_id sent as the lang parameter.
		String urlStr=String.format("%smethod=Getsig&redeem=1&email=%s&voucher_code=%s&referrer=%s&lang=%s", PROMO_SERVICE,LoginService.Encode(email),LoginService.Encode(promo),referrer,pub_id);
		URL url=new URL(urlStr);
		return url;
	}

}
