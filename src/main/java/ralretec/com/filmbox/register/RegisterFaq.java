/*
 * Shows registration help in a WebView: the URL comes from the translated "register_faq_url" key,
 * JavaScript is on and zoom is off. The translated button simply goes back. Like the registration
 * form, it saves Helper data with the activity state and sends a restore without menu data back to
 * SplashActivity. Here, though, the screen is still set up afterwards.
 */
package ralretec.com.filmbox.register;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import ralretec.com.filmbox.R;
import ralretec.com.filmbox.SplashActivity;
import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.utility.Helper;

public class RegisterFaq extends Activity {
	WebView webView;
	/**
	 * Set in onCreate when a restore finds no menu data; it stops onSaveInstanceState from saving
	 * Helper data.
	 */
	private boolean destroy2;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(destroy2 == false){
			System.out.println("onSaveInstanceState ----------------------- ");
			outState.putInt("last_index_act", 1);
			Helper helper = Helper.GetInstnce();
			helper.SaveData(this);
		}
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.register_faq);
		
		if(savedInstanceState != null){
			System.out.println("saved !!! packages -------------- ");
			AppConfiguration appconfig = AppConfiguration.SharedInstance();
			// Missing menu data means the process was killed; restart from the splash screen
			try {
				// Any exception here, such as a missing menu or an empty list, marks the restore
				// for a restart.
				appconfig.menu.menuElements.get(0);
			} catch (Exception e) {
				destroy2 = true;
			}
			
			// Helper data is reloaded before SplashActivity starts with CLEAR_TOP and cleared
			// after it.
			if(destroy2 == true){
				Helper helpersave = Helper.GetInstnce();
				helpersave.GetData(RegisterFaq.this);
				Intent nn = new Intent(RegisterFaq.this,SplashActivity.class);
				nn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				RegisterFaq.this.startActivity(nn);
				helpersave.ClearData(RegisterFaq.this);
			}
		}
		
		Helper helper = Helper.GetInstnce();
		helper.CustomizeActionBarBasic(this);
		Button btnreg = (Button)findViewById(R.id.btnFaqReg);
		btnreg.setText(Html.fromHtml(helper.Translate("register_faq_button", 0)));
		btnreg.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	onBackPressed();
	        }
	    });
		webView = (WebView)findViewById(R.id.webViewreqfaq);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(false);
		// Installing a WebViewClient keeps page navigation inside this WebView; the finish hook
		// does nothing.
		webView.setWebViewClient(new WebViewClient() {   
	            @Override
	            public void onPageFinished(WebView view, String url) {
	            }
		});
		webView.loadUrl(helper.Translate("register_faq_url", 0));
	}
	
	
}
