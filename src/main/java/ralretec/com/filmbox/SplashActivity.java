/*
 * Sizes the UI for the device on the shared Helper, then loads startup data online or offers
 * offline mode. Online, it may start a background login from stored credentials, runs
 * StartupManager, and on completion walks AppConfiguration.contentLists one entry at a time.
 * UpdateConfig requests the entry at indx and MovieListResult stores the reply and advances, so
 * only one request is pending at once. After the last entry it opens FilmboxActivity and finishes.
 * Offline, it asks whether to switch to offline movies or shows a no-connection alert.
 */
package ralretec.com.filmbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.config.Common;
import ralretec.com.filmbox.config.ContentListItem;
import ralretec.com.filmbox.config.StartupManager;
import ralretec.com.filmbox.interfaces.ILoginServiceListener;
import ralretec.com.filmbox.interfaces.IMovieServiceListener;
import ralretec.com.filmbox.movie.MovieOfflineActivity;
import ralretec.com.filmbox.objects.Movie;
import ralretec.com.filmbox.objects.User;
import ralretec.com.filmbox.utility.Helper;
import ralretec.com.filmbox.utility.LoginService;
import ralretec.com.filmbox.utility.MovieService;

import java.util.ArrayList;

public class SplashActivity extends Activity implements IMovieServiceListener{
	/**
	 * Position in appconfig.contentLists shared by UpdateConfig and MovieListResult; it only
	 * grows, so the walk runs once per instance.
	 */
	int indx=0;
	AppConfiguration appconfig;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)	{
			// Back on the splash screen ends the whole process, not just this activity.
			System.exit(0);
		    return false;
		}
		else{
				return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GetWidth and GetHeight swap display axes in landscape, so these are always the portrait
        // width and height.
        int height = GetHeight();
        int width = GetWidth();
			
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        
		Helper helper = Helper.GetInstnce();
		
		// Scale factors against a 480x800 portrait reference; a 720x1280 screen gives Wrate 1.5
		// and Hrate 1.6.
		helper.Wrate = (float) width / (float) 480;
		helper.Hrate = (float) height / (float) 800;

	    // Each size bucket sets text sizes and image and side menu widths from the portrait
	    // dimensions; for a normal screen 720 wide, IMAGE_WIDTH is (int)(720/3.4f)-4 = 211-4 =
	    // 207.
	    if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 
	    		Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
	    	helper.isTablet = 1;
			helper.MOVDET_TITLE_SIZE = 40;
			helper.MOVDET_TEXT_LITTLE_SIZE = 17;
			helper.MOVDET_TEXT_BIG_SIZE = 22;
			helper.TEXT_SIZE_RATE = (float) 1.4;
			helper.IMAGE_WIDTH = (int) (width / 4.4f) - 2;
			helper.IMAGE_WIDTH_GENRE = (int) (width / 4.0f) - 2;
			helper.SIDEMENU_WIDTH = (int) (width / 2.0f);
			helper.SIDEMENU_WIDTHL = (int) (height / 3.0f);
		}
		else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 
	    		Configuration.SCREENLAYOUT_SIZE_NORMAL) {
	    	helper.isTablet = 0;
			helper.MOVDET_TITLE_SIZE = 30;
			helper.MOVDET_TEXT_LITTLE_SIZE = 15;
			helper.MOVDET_TEXT_BIG_SIZE = 18;
			helper.TEXT_SIZE_RATE = 1;
			helper.IMAGE_WIDTH = (int) (width / 3.4f) - 4;
			helper.IMAGE_WIDTH_GENRE = (int) (width / 3.0f) - 4;
			helper.SIDEMENU_WIDTH = (int) (width / 1.25f);
			helper.SIDEMENU_WIDTHL = (int) (height / 1.9f);
	    }
	    else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 
	    		Configuration.SCREENLAYOUT_SIZE_XLARGE) {
	    	helper.isTablet = 1;
			helper.MOVDET_TITLE_SIZE = 41;
			helper.MOVDET_TEXT_LITTLE_SIZE = 19;
			helper.MOVDET_TEXT_BIG_SIZE = 23;
			helper.TEXT_SIZE_RATE = (float) 1.8;
			helper.IMAGE_WIDTH = (int) (width / 5.2f) - 1;
			helper.IMAGE_WIDTH_GENRE = (int) (width / 5.0f) - 1;
			helper.SIDEMENU_WIDTH = (int) (width / 2.4f);
			helper.SIDEMENU_WIDTHL = (int) (height / 3.8f);
	    }
	    else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 
	    		Configuration.SCREENLAYOUT_SIZE_SMALL) {
	    	helper.isTablet = 0;
			helper.MOVDET_TITLE_SIZE = 27;
			helper.MOVDET_TEXT_LITTLE_SIZE = 13;
			helper.MOVDET_TEXT_BIG_SIZE = 17;
			helper.TEXT_SIZE_RATE = 1;
			helper.IMAGE_WIDTH = (int) (width / 3.0f) - 3;
			helper.IMAGE_WIDTH_GENRE = (int) (width / 3.0f) - 3;
			helper.SIDEMENU_WIDTH = (int) (width / 2.0f);
			helper.SIDEMENU_WIDTHL = (int) (height / 2.0f);
	    }
	    else {
	    	helper.isTablet = 0;
			helper.MOVDET_TITLE_SIZE = 30;
			helper.MOVDET_TEXT_LITTLE_SIZE = 15;
			helper.MOVDET_TEXT_BIG_SIZE = 18;
			helper.TEXT_SIZE_RATE = 1;
			helper.IMAGE_WIDTH = (int) (width / 3.4f) - 4;
			helper.IMAGE_WIDTH_GENRE = (int) (width / 3.0f) - 4;
			helper.SIDEMENU_WIDTH = (int) (width / 1.25f);
			helper.SIDEMENU_WIDTHL = (int) (height / 1.9f);
	    }
	    
		appconfig = AppConfiguration.SharedInstance();
		if(helper.isOnline(this)){
			// Login runs only when both name and pass are stored, and startup does not wait for
			// its result.
			SharedPreferences login = getApplication().getSharedPreferences("login", 0);
			String name = login.getString("name",null);
			String pass = login.getString("pass",null);
			if(name!=null && pass!=null)
				Login(name, pass);
			StartupManager sm = new StartupManager(new StartupManager.IStartupListener() {
				@Override
				public void StartupFinished() {
					appconfig = AppConfiguration.SharedInstance();
					// The constructor argument only sets capacity, so the list starts empty; one
					// null per content list gives it the size needed for set(indx, ...) later.
					appconfig.MainContentListResult = new ArrayList<ArrayList<Movie>>(appconfig.contentLists.size());
					for (int x = 0; x < appconfig.contentLists.size(); x++) {
						appconfig.MainContentListResult.add(null);
					}
					UpdateConfig();
				}
			}, this);
			sm.StartInit();
		}
		else{
			helper.langmanager.context = this;
			helper.langmanager.SetLanguageInternal(null, "0");
			// The offline prompt appears only when a translation exists that differs from its own
			// key; a result equal to the key counts as missing and the no-connection alert is used
			// instead.
			if (helper.Translate("switch_offline_mode", 1) != null && !helper.Translate("switch_offline_mode", 0).equalsIgnoreCase("switch_offline_mode")){
        		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        		helper.splashact=this;	
        		alertDialog.setMessage(helper.Translate("switch_offline_mode", 0));
        		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, helper.Translate("yes", 0), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				Intent i =new Intent(SplashActivity.this,MovieOfflineActivity.class);
                        startActivity(i);
        			}
        		});
        		alertDialog.setCancelable(false);
        		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, helper.Translate("no", 0), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				dialog.cancel();
        				// Declining offline mode exits the process.
        				System.exit(0);
        			}
        		});
                alertDialog.show();
			}
			else
				NoConnectionError(helper);
		}
	}
	
	/**
	 * The listener stores the user in AppConfiguration on success and sets it to null on error.
	 */
	private void Login(String name, String pass){
		LoginService lservice = new LoginService(name, pass, this);
		lservice.SetMovieServiceListener(new ILoginServiceListener() {
    		
    		AppConfiguration appconfig = AppConfiguration.SharedInstance();
			
			@Override
			public void success(User result) {
				appconfig.user = result;				
			}
			
			@Override
			public void error(String message) {
				appconfig.user = null;
			}
		});
		lservice.GetLogin();
	}
	
	@SuppressWarnings("deprecation")
	private int GetWidth() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//landscape
	        return getWindowManager().getDefaultDisplay().getHeight();
		}
		else{//portrait
			return getWindowManager().getDefaultDisplay().getWidth();
		}
	}
	@SuppressWarnings("deprecation")
	private int GetHeight() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//landscape
	        return getWindowManager().getDefaultDisplay().getWidth();
		}
		else{//portrait
			return getWindowManager().getDefaultDisplay().getHeight();
		}
	}
	private void NoConnectionError(Helper helper) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		// Empty translations fall back to the app's string resources for both the message and the
		// button text.
		String no_connection = helper.Translate("no_connection", 1);
		if (no_connection.equalsIgnoreCase("")) no_connection = this.getResources().getString(R.string.no_connection);
		String oktext = helper.Translate("ok", 1);
		if (oktext.equalsIgnoreCase("")) oktext = this.getResources().getString(R.string.ok);
		
		helper.UpdateAlertDialogwithOK(alertDialog, no_connection, 0, oktext);
		alertDialog.setCancelable(false);
	}
	/**
	 * Clearing Helper.splashact and finishing means back from the main screen does not return
	 * here.
	 */
	private void finished(){
		Intent intent=new Intent(this, FilmboxActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        Helper.GetInstnce().splashact=null;
        finish();
	}
	
	/**
	 * Recursive on indx: entries with imageElements need no request, so their slot stays null and
	 * the walk moves straight on; otherwise a request is sent and the walk resumes in
	 * MovieListResult. It reads index 0 first, so contentLists must be non-empty.
	 */
	public void UpdateConfig() {
    	ContentListItem item = appconfig.contentLists.get(indx);
    	System.out.println("UpdateConfig " + indx);
    	if(item.imageElements!=null){
    		appconfig.MainContentListResult.set(indx, null);
			if(indx != appconfig.contentLists.size() - 1){
				indx++;
				UpdateConfig();
			}
			else
				finished();
        }
    	else{
	    	MovieService mserv = null;
			if (item.type == Common.ContentType.ContentTypeMovieIdList) {
				mserv = new MovieService();
	    		mserv.SetMovieServiceListener(this);
	    		String ids = "";
	    		// Builds a comma-separated id list and trims the trailing comma: ["12","34"] gives
	    		// "12,34," and then "12,34".
	    		for (String x : item.list)
	    			ids += x + ",";
	    		ids = ids.substring(0, ids.length() - 1);
				mserv.GetMovieDetailsRequestWithIds(ids);
			} else {
		    	mserv = new MovieService();
		    	mserv.SetMovieServiceListener(this);
		    	mserv.GetMovieListWithPackageName(item.packageName, item.value, 20, 1);
			}
    	}
    }
    @Override
	public void MovieListResult(ArrayList<Movie> result) 
    {
    	// indx still points at the entry UpdateConfig requested, so the reply lands in the
    	// matching slot before the walk advances or finishes.
    	appconfig.MainContentListResult.set(indx, result);
		if(indx != appconfig.contentLists.size() - 1){
			indx++;
			UpdateConfig();
		}
		else
			finished();
    }

	/**
	 * Single-movie replies are ignored; only list replies drive the startup walk.
	 */
	@Override
	public void MovieResult(Movie result) {
	}
}
