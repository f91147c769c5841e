/*
 * Sends a card registration or payment to the streaming service as an HTTPS JSON request and maps
 * the reply onto an IRegisterListener. The constructor takes the form values from a positional
 * array. RegisterRequest picks the registerex or the payex method. Success checks the Status field
 * and reports either success with the email and password, or error with the server's message.
 */
package ralretec.com.filmbox.utility;

import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.interfaces.IRegisterListener;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterService extends AsyncRequest{
	static final String PROMO_SERVICE="https://www.streaming-app.example/android/android_service_V2/services.aspx?";
	
	/**
	 * Every failure passed to the base class is first sent to the listener as the translated
	 * service_error text, with no status and no credentials.
	 */
	@Override
	public void Failed(Exception ex) {
		listener.error(Helper.GetInstnce().Translate("service_error", 0), null, null, null);
		super.Failed(ex);
	}
	
	IRegisterListener listener;
	String email;
	String cardnumber;
	String exp_month;
	String exp_year;
	String labeloncard;
	String cvv;
	String pass;
	String passrp;
	String fullname;
	String referrer;
	String vouchercode;
	/**
	 * params must hold at least nine entries in this order: email, card number, expiry month,
	 * expiry year, label on card, CVV, password, repeated password, and full name at index 8. A
	 * shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public RegisterService(String[] params,String referrer,String vouchercode) {
		super("",RequestType.HttpsJson);
		this.email=params[0];
		this.cardnumber=params[1];
		this.exp_month=params[2];
		this.exp_year=params[3];
		// Spaces are removed from the card label, while the full name keeps its spaces until
		// RegisterRequest writes them as %20.
		this.labeloncard=params[4].replaceAll(" ", "");
		this.cvv=params[5];
		this.pass=params[6];
		this.passrp=params[7];
		this.referrer=referrer;
		this.vouchercode=vouchercode;
		this.fullname=params[8];
	}
	
	public void  SetListener(IRegisterListener listener){
		this.listener=listener;
	}
	@Override
	public void Success(Object res) {
		try {
			JSONObject result=(JSONObject)res;
			// The reply uses capitalised Status and Message keys. A missing key lands in the
			// catch, which reports a null message and status but still passes the email and
			// password.
			if(result.getString("Status").equalsIgnoreCase("Success"))
				listener.success(email,pass);
			else listener.error(result.getString("Message"),result.getString("Status"),email,pass);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.error(null, null,email,pass);
		}
		
	}
	public void GetRegister(){
		try {
			requestStr=RegisterRequest().toString();
		} catch (Exception e) {
			Failed(e);
			Helper helper=Helper.GetInstnce();
			listener.error(helper.Translate("service_error", 0), null,null,null);
		}
		
		execute();
	}
	
	public URL RegisterRequest() throws MalformedURLException{

		AppConfiguration appconfig=AppConfiguration.SharedInstance();
		String urlStr="";
			// new account when nobody is logged in, payment for the current user otherwise
			if(AppConfiguration.SharedInstance().user==null)
				urlStr=String.format("%smethod=registerex&PublisherId=%s&PackageId=%s&EMail=%s" +
						"&CardNumber=%s&ExpireMonth=%s&ExpireYear=%s&LabelOnCard=%s&CVV=%s&Password=%s&PasswordRepeat=%s&Referer=%s" +
						"&VoucherCode=%s&FullName=%s", PROMO_SERVICE,appconfig.publisher_id,
								appconfig.packagetariffId,email,cardnumber,exp_month,exp_year,labeloncard,cvv,pass,passrp,referrer,vouchercode,fullname.replaceAll(" ", "%20"));
			else
				urlStr=String.format("%smethod=payex&PublisherId=%s&PackageId=%s&EMail=%s" +
						"&CardNumber=%s&ExpireMonth=%s&ExpireYear=%s&LabelOnCard=%s&CVV=%s&Password=%s&PasswordRepeat=%s&Referer=%s" +
						"&VoucherCode=%s&SessionId=%s", PROMO_SERVICE,appconfig.publisher_id,
								appconfig.packagetariffId,AppConfiguration.SharedInstance().user.email,
								cardnumber,exp_month,exp_year,labeloncard,cvv,pass,passrp,referrer,
								vouchercode,AppConfiguration.SharedInstance().user.sessionId);
		
		URL url=new URL(urlStr);
		return url;
	}
}
