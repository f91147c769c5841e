/*
 * Shows the about page in a WebView whose address is the translated "AboutUsURL" entry, hiding the
 * progress bar once the page finishes loading. When recreated from saved state, it checks that the
 * shared AppConfiguration still holds a menu; if not, it restores Helper data and restarts from
 * SplashActivity with FLAG_ACTIVITY_CLEAR_TOP. destroy2 links onCreate to onSaveInstanceState:
 * once the restart path has run, later saves write nothing.
 */
package ralretec.com.filmbox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.utility.Helper;

public class AboutActivity extends Activity{
	private WebView webView;
	/**
	 * Set only in onCreate when restored state finds no menu configuration, and never cleared
	 * afterwards.
	 */
	private boolean destroy2 = false;
	
	@Override
    protected void onSaveInstanceState(Bundle outState) 
	{
        // Skipped once the restart branch has run, so the abandoned instance writes neither the
        // key nor Helper data.
        if (!destroy2)
        {
            System.out.println("onSaveInstanceState ----------------------- ");
            outState.putInt("last_index_act", 1);
            Helper helper=Helper.GetInstnce();
            helper.SaveData(this);
        }
		super.onSaveInstanceState(outState);
	}
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        if (savedInstanceState != null)
        {
            System.out.println("saved !!! packages -------------- ");
            AppConfiguration appconfig=AppConfiguration.SharedInstance();
            
            try{
            	// Only probes for element 0; a null menu or an empty list throws and sends control
            	// into the restart branch.
            	appconfig.menu.menuElements.get(0);
	    	}
	    	catch(Exception e){// menu configuration is missing, restart from the splash screen
	    		destroy2 = true;
	    	}
	    	if (destroy2)
	    	{
	            Helper helper=Helper.GetInstnce();
	            // GetData runs before SplashActivity starts and ClearData after it, so the splash
	            // sees the restored data for the start call.
	            helper.GetData(this);
	            Intent nn = new Intent(this, SplashActivity.class);
    			nn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(nn);
    			helper.ClearData(this);
	    	}
        }

        Helper helper=Helper.GetInstnce();
        helper.CustomizeActionBarBasic(this);
        
        webView = (WebView) findViewById(R.id.webviewabout);
        final ProgressBar pd=(ProgressBar) findViewById(R.id.pBarAbout);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				pd.setVisibility(View.GONE);
			}
		});
        
        webView.loadUrl(helper.Translate("AboutUsURL", 0));
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
