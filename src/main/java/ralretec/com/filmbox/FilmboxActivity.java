/*
 * Builds the app's home screen. It has an optional image slider, one horizontal row of movie
 * thumbnails or channel images per configured content list, a button for all genres, a left
 * sliding menu and, when configured, a second right-hand menu for account, lists, FAQ and about.
 * Almost all data comes from the shared AppConfiguration singleton, and layout sizes and dialogs
 * come from the shared Helper singleton. The side menu must exist before the login dialog and the
 * action bar, and the login dialog before the right menu. When the process was restarted and the
 * configuration is empty, the screen sends the user back to SplashActivity, and the destroy flag
 * then turns off analytics and state saving.
 */
package ralretec.com.filmbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.viewpagerindicator.CirclePageIndicator;

import ralretec.com.filmbox.adpter.ExpandableListAdapter;
import ralretec.com.filmbox.adpter.ImagePagerAdapter;
import ralretec.com.filmbox.channel.ChannelSelectActivity;
import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.config.Common;
import ralretec.com.filmbox.config.ContentListItem;
import ralretec.com.filmbox.config.ImageElement;
import ralretec.com.filmbox.config.MenuElement;
import ralretec.com.filmbox.interfaces.ILoginAndPromoListener;
import ralretec.com.filmbox.listener.OnTaskCompleted;
import ralretec.com.filmbox.movie.MovieDetailActivity_nw;
import ralretec.com.filmbox.movie.MovieListActivity;
import ralretec.com.filmbox.movie.MovieOfflineActivity;
import ralretec.com.filmbox.movie.MovieSearchActivity;
import ralretec.com.filmbox.movie.MovieSelectActivity;
import ralretec.com.filmbox.objects.ExpListView;
import ralretec.com.filmbox.objects.Movie;
import ralretec.com.filmbox.register.RegisterHome;
import ralretec.com.filmbox.utility.Api;
import ralretec.com.filmbox.utility.Helper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilmboxActivity extends Activity{
	 /**
	  * Replaced by the same singleton in onCreate, which initialises it once per process if it has
	  * not been set up yet.
	  */
	 protected ImageLoader imageLoader = ImageLoader.getInstance();

	 /**
	  * Shared Helper singleton, assigned in onCreate and used by most view builders for
	  * translations, scale rates and image sizes.
	  */
	 Helper helper;
	 /**
	  * Built once in onCreate and reused by the options menu and the right menu for both member
	  * login and voucher (promo) login. UpdateLoginDialog switches its mode before each show.
	  */
	 Dialog login_dialog;
	 /**
	  * The sliding side menu. It holds the primary menu built in CreateSideMenu and, when
	  * secondsidemenu is 1, the secondary right menu read by UpdateRightMenuwithLogin.
	  */
	 SlidingMenu menu;

	 /**
	  * Names of the side-menu entries that have sub elements, filled by CreateSubMenu. Helper uses
	  * them to size the expandable lists after creation and on each configuration change.
	  */
	 ArrayList <String> tags=new ArrayList<String>();
	
	 /**
	  * Set in onCreate when a saved state is restored but the shared menu configuration is empty.
	  * While true, analytics and state saving are skipped and the image loader is stopped.
	  */
	 Boolean destroy=false;
	 
	@Override
    public void onBackPressed() {
		// Asks for confirmation before leaving. Yes dismisses the dialog and ends the whole
		// process with System.exit, and no only dismisses it.
		AlertDialog alert=new AlertDialog.Builder(this).create();
		alert.setMessage(helper.Translate("question_exit",0));
		alert.setButton(AlertDialog.BUTTON_POSITIVE,helper.Translate("yes",0), new DialogInterface.OnClickListener() {
 		
 		@Override
 		public void onClick(DialogInterface dialog, int which) {
 			 dialog.dismiss();
 			 System.exit(0);
 			
 		}
 		 });
 		alert.setButton(AlertDialog.BUTTON_NEGATIVE, helper.Translate("no",0), new DialogInterface.OnClickListener() {

 		 		@Override
 		 		public void onClick(DialogInterface dialog, int which) {

 		 			 dialog.dismiss();
 		 		}
 		 	});
 		alert.show();
    }
	
	 @Override
	     public boolean onCreateOptionsMenu(Menu menu) {
		    // Returning false here keeps the overflow options menu from being shown when the right
		    // side menu is configured, because that menu offers the same account, FAQ and about
		    // entries.
		    AppConfiguration appconfig=AppConfiguration.SharedInstance();
		    if(appconfig.secondsidemenu == 1){
		    	return false;
		    }
		    else{
		    	return super.onCreateOptionsMenu(menu);
		    }
	      }
	 @Override
	protected void onSaveInstanceState(Bundle outState) {
		// State is saved only for a normal run. After a restart into SplashActivity, saving would
		// store the empty configuration found in onCreate.
		if(destroy==false)
		{
			System.out.println("onSaveInstanceState ----------------------- ");
			// Saves a marker of 1 under "last_index_act", and Helper.SaveData writes its own data
			// for a later restore.
			outState.putInt("last_index_act", 1);
			Helper helper=Helper.GetInstnce();
			helper.SaveData(this);
		}
	super.onSaveInstanceState(outState);
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with EasyTracker use in onStart through SendAnalyticsLog, so the screen session is
		// closed when the activity is no longer visible.
		EasyTracker.getInstance().activityStop(this);
	}
	
	
	/**
	 * Records a screen view under the given screen name and sends it straight away with dispatch.
	 * Nothing is sent while destroy is true.
	 */
	public void SendAnalyticsLog(String param,String uid)
	{
		if(destroy==false)
		{
		EasyTracker.getInstance().setContext(getApplicationContext());
		Tracker easyTracker = EasyTracker.getTracker();
		easyTracker.setAppScreen(param);
		AppConfiguration cfg=AppConfiguration.SharedInstance();
		// Custom dimension 1 carries the logged-in user's id and is set only when both the user
		// and the id are non-null. Before login the view goes out without it.
		if(cfg.user!=null)
		{
			if(cfg.user.id!=null)
				easyTracker.setCustomDimension(1, cfg.user.id);
		}
		easyTracker.sendView();
		GAServiceManager.getInstance().dispatch();
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filmbox);
		
		// A non-null bundle means Android is recreating the activity, possibly in a new process
		// where the static configuration has been lost.
		if(savedInstanceState!=null)
		{
			System.out.println("saved !!! packages -------------- ");
			AppConfiguration appconfig=AppConfiguration.SharedInstance();
			// the menu is empty when the process was restarted
			try
			{
			// Used only as a probe. A null menu, null element list or empty list all throw here
			// and set destroy.
			appconfig.menu.menuElements.get(0);
			}
			catch(Exception e)
			{
				destroy=true;
			}
			// Restores Helper data, relaunches SplashActivity with CLEAR_TOP so the configuration
			// is loaded again, then clears the saved data. The rest of onCreate still runs, with
			// destroy set.
			if(destroy==true)
			{
				Helper helper=Helper.GetInstnce();
				helper.GetData(this);
				Intent nn=new Intent(this,SplashActivity.class);
				nn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(nn);
				helper.ClearData(this);
			}
		}
		
		helper=Helper.GetInstnce();
		
		 imageLoader=ImageLoader.getInstance();
		 AppConfiguration appconfig=AppConfiguration.SharedInstance();
		 
		 // The image loader must be initialised once per process before any displayImage call in
		 // the rows or the slider.
		 if(!imageLoader.isInited())
		 {
		
		ImageBuilder();
		ImageLoader.getInstance().init(GetImgLoaderConfig());	
		 }
		
	
		FindViews();
		
		// Creates the SlidingMenu that CreateLoginDialog, CreateCustomActionBar, SetSearchView and
		// the right menu all read, so it must come first.
		CreateSideMenu();
		
		
		// Built before the action bar and the right menu, because both attach behaviour to this
		// dialog instance.
		login_dialog = CreateLoginDialog();
		
				
				
		CreateCustomActionBar(login_dialog);
		
		
		helper.UpdateActionBarRightMenu(getActionBar(), menu, this);
		
		// The right menu is built only when the configuration asks for it. Its buttons then get
		// their handlers in CreateRightSideMenu.
		if(appconfig.secondsidemenu==1)
		{
			CreateRightSideMenu();
		}
		    
		// Sizes the expandable side-menu entries named in tags, which CreateSubMenu filled during
		// CreateSideMenu.
		helper.UpdateSideMenuTabSize(menu, this, tags);
		
		/*INITIALIZE IMAGE PAGER*/
		ViewPager pagerSlider=(ViewPager)findViewById(R.id.pagerSlider);
		
		// The slider and its indicator are hidden and disabled when the configuration has no
		// slider elements, so the content rows start at the top.
		CirclePageIndicator mIndicator = (CirclePageIndicator)findViewById(R.id.indicatorSliderMain);
		
		if(appconfig.sliderElements!=null && appconfig.sliderElements.size()>0)	
			CreateSlider(pagerSlider,mIndicator);
		else
		{
			pagerSlider.setVisibility(View.GONE);
			mIndicator.setVisibility(View.GONE);
			pagerSlider.setEnabled(false);
			mIndicator.setEnabled(false);
			
		}
			
		
		// Each result list i is shown under the name of contentLists entry i. contentLists must
		// hold at least as many entries as MainContentListResult, or get(i) throws.
		for(int i=0;i<appconfig.MainContentListResult.size();i++)
		{	  
			  ContentListItem list=appconfig.contentLists.get(i);
			  ArrayList<Movie> movs=appconfig.MainContentListResult.get(i);
			  
			  AddViewOnMainScreen(CreateText(list.name));
			  AddViewOnMainScreen(CreateHorizontalList(list,i,movs));
		 
		}
		
		// The genre button is added last, so it sits below every content row in the scroll layout.
		AddViewOnMainScreen(AddViewCategory());
		// The indicator is bound only after CreateSlider has set the pager's adapter, because
		// setViewPager needs an adapter to count the pages.
		if(appconfig.sliderElements!=null && appconfig.sliderElements.size()>0)	
			mIndicator.setViewPager(pagerSlider);
		
		SetSearchView();
		
		
		// When the screen is only passing through to SplashActivity, the loader is stopped so the
		// rows built above do not start downloads.
		imageLoader.resume();
		if(destroy==true)
			imageLoader.stop();
		
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Recomputes the expandable menu sizes for the new screen size and orientation.
		helper.UpdateSideMenuTabSize(menu, this, tags);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		// Helper.onlowmemory is handed the loader, so cached images can be released when the
		// system runs low on memory.
		helper.onlowmemory(imageLoader);
		
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Helper helper=Helper.GetInstnce();
		// The screen name is chosen by device class, "Phone Home" when isTablet is 0 and "Tablet
		// Home" otherwise.
		if(helper.isTablet==0)
		SendAnalyticsLog("Phone Home",null);
		else
		SendAnalyticsLog("Tablet Home",null);	
		
		// Returning to the home screen finishes any movie select or detail activity that Helper
		// still references, and then drops the references.
		if(helper.movieaselectctivity!=null){
			helper.movieaselectctivity.finish();
		}
		if(helper.moviedetactivity!=null){
			helper.moviedetactivity.finish();
		}
		if(helper.moviedetactivity_nw!=null){
			helper.moviedetactivity_nw.finish();
		}
		helper.movieaselectctivity=null;
		helper.moviedetactivity=null;
		helper.moviedetactivity_nw=null;
		
		// Keeps the soft keyboard hidden, so the search view in the side menu does not open it
		// when the screen appears.
		getWindow().setSoftInputMode(
	            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Brings the right menu's labels and list buttons up to date with the current login state
		// each time the screen becomes visible.
		UpdateRightMenuwithLogin();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on each prepare, so its items follow the current login state.
		// Logged-in users get account, FAQ, about and logout, and guests get login, voucher, FAQ
		// and about.
		menu.clear();
		AppConfiguration appconfig=AppConfiguration.SharedInstance();
		
		Helper helper=Helper.GetInstnce();
		
		if(appconfig.user!=null){
			
			 menu.add(helper.Translate("my_account",0));
			 menu.add(helper.Translate("faq",0));
			 menu.add(helper.Translate("about_us",0));
			 menu.add(helper.Translate("logout_options_menu_text",0));
		}
		else
		{
			
			 menu.add(helper.Translate("login_options_menu_text",0));
			 menu.add(helper.Translate("voucher_options_menu_text",0));
			 menu.add(helper.Translate("faq",0));
			 menu.add(helper.Translate("about_us",0));
			
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle item selection
	        
		 String text=item.getTitle().toString();
		 // Items are matched by their translated title, ignoring case. Each title must be unique
		 // in the current language, and must match the one added in onPrepareOptionsMenu.
		 if(text.equalsIgnoreCase(helper.Translate("my_account",0)))
		 {
			
			Dialog user_dialog= new Dialog(this,R.style.cust_dialog);
	        CreateUserDialog(user_dialog);
	        UpdateUserDialog(user_dialog, item.getTitle());
	        user_dialog.show();
			
		 }
		 else if(text.equalsIgnoreCase(helper.Translate("login_options_menu_text",0)))
		 {
			// false puts the shared dialog in member-login mode, and true below puts it in voucher
			// mode. The analytics screen name matches the chosen mode.
			helper.UpdateLoginDialog(false,login_dialog);
			String param="uyelik girisi";
			SendAnalyticsLog(param,null);
			login_dialog.show();
		 }
		 else if(text.equalsIgnoreCase(helper.Translate("voucher_options_menu_text",0)))
		 {
			helper.UpdateLoginDialog(true,login_dialog);
			String param="prom girisi";
			SendAnalyticsLog(param,null);
			login_dialog.show();
		 }
		 else if(text.equalsIgnoreCase(helper.Translate("logout_options_menu_text",0)))
		 {
			 Helper helper=Helper.GetInstnce();
			 
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			AlertDialog alertDialogOut = new AlertDialog.Builder(this).create();
			
			// Helper gets a fresh confirmation dialog and a second dialog, alertDialogOut, for the
			// logout step, plus the "login" preferences.
			helper.SetImageLogin(menu, login_dialog, alertDialog, getApplication().getSharedPreferences("login", MODE_PRIVATE));
			
			helper.UpdateAlertDialogwithOkCancel(alertDialog,helper.Translate("confirm_logout",0),helper.Translate("yes",0) ,helper.Translate("no",0), getApplication().getSharedPreferences("login", MODE_PRIVATE), alertDialogOut);
		 }
		 else if(text.equalsIgnoreCase(helper.Translate("faq",0)))
		 {
			 Intent in=new Intent(this,FaqActivity.class);
			 startActivity(in);
		 }
		 else if(text.equalsIgnoreCase(helper.Translate("about_us",0)))
		 {
			 Intent about_v=new Intent(this,AboutActivity.class);
			 startActivity(about_v);
			 
		 }
	        // Always falls through to the superclass result, also for handled items.
	        return super.onOptionsItemSelected(item);
	     }
	
	private void CreateCustomActionBar(Dialog login_dialog)
	{
		// Sets the home icon and the settings image. Both take the SlidingMenu, so CreateSideMenu
		// must already have run.
		helper.SetHomeIcon(getActionBar(), findViewById(android.R.id.home),menu);
		helper.SetImageSettings(menu);
	}
	
	//display options for the image loader
	 private DisplayImageOptions ImageBuilder()
			{
				
				// Shows img_empty while loading, when the URL is empty and when loading fails.
				// Images are cached in memory and on disc, and RGB_565 uses 2 bytes per pixel
				// instead of 4. A new options object is built on each call.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				  .showStubImage(R.drawable.img_empty)
				  .showImageForEmptyUri(R.drawable.img_empty)
				  .showImageOnFail(R.drawable.img_empty)
				  .cacheInMemory()
				  .cacheOnDisc()
				  .bitmapConfig(Bitmap.Config.RGB_565)
				  .build();
				
				return options;
				
			}
	
	 private ImageLoaderConfiguration GetImgLoaderConfig()
	 {
		 // Uses the library's default settings, built on this activity.
		 return new ImageLoaderConfiguration.Builder(this).build();
				
	 }
	

	 
	  private void CreateUserDialog(Dialog user_dialog)  
	    {
	    	// Fills the account dialog with translated labels and the logged-in user's email and
	    	// user name. It needs appconfig.user to be non-null.
	    	user_dialog.setContentView(R.layout.user_dialog);
	    	Helper helper=Helper.GetInstnce();
	    	AppConfiguration appconfig=AppConfiguration.SharedInstance();
	    	
	    	TextView txtMail=(TextView)user_dialog.findViewById(R.id.txtUserMail);
	    	TextView txtMailFld=(TextView)user_dialog.findViewById(R.id.txtUserMailFld);
	    	TextView txtName=(TextView)user_dialog.findViewById(R.id.txtUserName);
	    	TextView txtNameFld=(TextView)user_dialog.findViewById(R.id.txtUserNameFld);
	    	TextView txtUserDet=(TextView)user_dialog.findViewById(R.id.txtUserDet);
	    	
	    	
	    	txtMail.setText(helper.Translate("email",0));
	    	txtMailFld.setText(appconfig.user.email);
	    	txtName.setText(helper.Translate("name",0));
	    	txtNameFld.setText(appconfig.user.userName);
	    	txtUserDet.setText(helper.Translate("my_account_det_info",0));
	    	
	    }
	  
	  private void UpdateUserDialog(Dialog user_dialog,CharSequence Title)
	    {
		    user_dialog.setCancelable(true);
		    Helper helper=Helper.GetInstnce();
		    helper.UpdateUserCloseButton(user_dialog);
	    	
	        user_dialog.setTitle(Title);
	        
			WindowManager.LayoutParams params=user_dialog.getWindow().getAttributes();
			
			// Width is 480 scaled by Helper.Wrate times a factor: 0.5 for large and xlarge
			// screens, 0.9 for normal and 0.7 otherwise. With Wrate 1.5 on a normal screen, 1.5 *
			// 480 * 0.9 gives 648 pixels.
			if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_LARGE)
			{
				params.width=(int)(helper.Wrate * 480f * 0.5f);
			}
			else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_NORMAL)
			{
				params.width=(int)(helper.Wrate * 480f * 0.9f);
			}
			else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_XLARGE)
			{
				params.width=(int)(helper.Wrate * 480f * 0.5f);
			}
			
			else
			{
				params.width=(int)(helper.Wrate * 480f * 0.7f);
			}
			user_dialog.getWindow().setAttributes(params);
				
	    }

	private void AddViewOnMainScreen(View item)
	{

		// Appends views in call order to the vertical layout inside the main scroll view, which
		// sets the order of the home screen sections.
		LinearLayout layoutScrollMain=(LinearLayout)findViewById(R.id.layoutScrollMain);
	    layoutScrollMain.addView(item);
	}
	
	
	private TextView CreateText(String txt)
	{
		TextView txtview=new TextView(this);
		
		
		txtview.setText(txt);
		txtview.setTextColor(Color.WHITE);
		txtview.setTextSize(22);
		
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		// Margin is 5 scaled by Wrate on the left, top and bottom, so a Wrate of 2 gives 10
		// pixels.
		int margin=(int)(5f*helper.Wrate);
		lp.setMargins(margin, margin, 0, margin);
		txtview.setLayoutParams(lp);
		
		return txtview;
	}
	
	

	
	
	
	private RelativeLayout AddViewCategory()
	{
		
		RelativeLayout rl=new RelativeLayout(this);
		
		// Padding is 10, 40, 10 and 30 scaled by Wrate, which leaves extra space between the last
		// content row and the button.
		rl.setPadding( (int) (10f * helper.Wrate), (int)(40f * helper.Wrate), (int) (10f * helper.Wrate),(int) (30f * helper.Wrate));
		
		Button btn=new Button(this);
		
		RelativeLayout.LayoutParams relcatbtnlp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		
		
		// Both centering rules place the button in the middle of its container.
		relcatbtnlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		relcatbtnlp.addRule(RelativeLayout.CENTER_VERTICAL);
		
		relcatbtnlp.setMargins(0, (int)(15f*helper.Wrate), 0, (int)(5f*helper.Wrate));
		btn.setLayoutParams(relcatbtnlp);
		int padd=(int) (15f*helper.Wrate);
		btn.setPadding(padd, padd, padd, padd);
		btn.setText(helper.Translate("show_all_genres",0));
		btn.setBackgroundResource(R.drawable.categorybtn);
		btn.setTextColor(Color.WHITE);
		btn.setGravity(Gravity.CENTER);
		btn.setTextSize(helper.MOVDET_TEXT_BIG_SIZE);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// An empty "name" extra is what the genre button passes to MovieSelectActivity,
				// where the side menu passes a genre name.
				Intent inmovieslct=new Intent(FilmboxActivity.this,MovieSelectActivity.class);
				inmovieslct.putExtra("name", "");
				startActivity(inmovieslct);
			}
		});
		
		rl.addView(btn);
		return rl;
	}
	
	
	private Dialog CreateLoginDialog()
	{
		
	final Dialog login_dialog= new Dialog(this,R.style.cust_dialog);
    login_dialog.setContentView(R.layout.login_dialog);
    
    // Opens in member-login mode by default. The menu handlers switch the mode before each show.
    login_dialog.setCancelable(true);
    
    helper.UpdateLoginDialog(false, login_dialog);
    
    Button btnregister=(Button)login_dialog.findViewById(R.id.btnRegister);
    AppConfiguration appconfig=AppConfiguration.SharedInstance();
    // The register button is shown and wired only when the configuration turns on user
    // registration. Clicking it cancels the dialog and opens RegisterHome.
    if(appconfig.userregister==1)
    {
    	btnregister.setVisibility(View.VISIBLE);
    	btnregister.setOnClickListener( new View.OnClickListener() {
    		 @Override
    		 public void onClick(View v) {
    			 login_dialog.cancel();
    			 Intent nintent=new Intent(FilmboxActivity.this,RegisterHome.class);
    	         startActivity(nintent); 
    		 }
    		 });
    	
    	btnregister.setTextSize(helper.MOVDET_TEXT_LITTLE_SIZE);
    }
    Button btnpromo=helper.UpdateLoginPromoButton(login_dialog,helper);
    
    Button cancelbutton=helper.UpdateLoginCancelButton(login_dialog);
    
    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    AlertDialog alertDialogLogSuccess = new AlertDialog.Builder(this).create();
    AlertDialog alertDialogLogSubs= new AlertDialog.Builder(this).create();
    
    
    // Helper wires the submit button with three dialogs, for errors, login success and
    // subscription. The listener reports analytics: Opened sends the screen name for the mode, and
    // Success sends the success name with the user's id when a user is set.
    helper.UpdateLoginSubmitButton(login_dialog,btnpromo, cancelbutton, menu, getApplication().getSharedPreferences("login", MODE_PRIVATE),alertDialog,this,alertDialogLogSuccess,alertDialogLogSubs ,new ILoginAndPromoListener() { 
    	@Override
		public void Success(Boolean login) {
    		String param="";
    		if(login==true)
    		param="uyelik girisi basarili";
    		else
        	param="prom girisi basarili";
    		
    		AppConfiguration config = AppConfiguration.SharedInstance();
    		String uid=null;
    		if(config.user!= null)
    			uid=config.user.id;
    		SendAnalyticsLog(param,uid);
		}
    	
    	@Override
    	public void Opened(Boolean login) {
    		String param="";
    		 
    		param=(login)?"uyelik girisi":"prom girisi";
    		 
    		 SendAnalyticsLog(param,null);
    		
    	}
    });
    
	return login_dialog;
	}
	
	
	
	private LinearLayout.LayoutParams ReturnnewlayoutLin() 
	{
		// Full width, content height. Used for the row's scroll view and its inner layout.
		return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
	
	private RelativeLayout.LayoutParams Returnnewlayoutrel() 
	{
		// Full width, content height. Used for the RelativeLayout that holds each row and its
		// arrow.
		return new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
	
	//Get Image's arrow
	private ImageView GetImgArrow(final ContentListItem item,final Boolean channels)
	{
		// Arrow size follows IMAGE_WIDTH: with IMAGE_WIDTH 200 it is 56 by 109 pixels. It sits at
		// the right edge, centred vertically, over the row.
		ImageView imgarrow=new ImageView(this);
		RelativeLayout.LayoutParams imglyt = new RelativeLayout.LayoutParams((int)(helper.IMAGE_WIDTH*0.28f),(int)(helper.IMAGE_WIDTH*0.5474f));
		imglyt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imglyt.addRule(RelativeLayout.CENTER_VERTICAL);
		imgarrow.setLayoutParams(imglyt);
		imgarrow.setImageResource(R.drawable.right_arrow);
		imgarrow.setClickable(true);
		imgarrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Every navigation here checks connectivity first and shows the no-connection
				// alert instead of starting the activity.
				if(helper.isOnline(FilmboxActivity.this)==true){			
				
				Intent iMovieList;

				// Channel rows open ChannelSelectActivity at position 0. Movie rows open
				// MovieSelectActivity with the list's name.
				if(channels)
				{
					iMovieList=new Intent(FilmboxActivity.this,ChannelSelectActivity.class);
					iMovieList.putExtra("position", 0);
				}
				else
				{
					iMovieList=new Intent(FilmboxActivity.this,MovieSelectActivity.class);
					iMovieList.putExtra("name", item.name);
				}
				
				startActivity(iMovieList);
				}
				else
					NoConnectionError(helper);
			}
		});
		return imgarrow;
	}
	
	
	private ImageView GetChannelsImg(final ContentListItem item,final int pos)
	{
		ImageView imgv=new ImageView(this);	
		// Channel images are IMAGE_WIDTH * 1.61654 wide and 0.6232 of that tall. With IMAGE_WIDTH
		// 200 that is 323 by 201 pixels.
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams((int)(helper.IMAGE_WIDTH * 1.61654f),(int)(helper.IMAGE_WIDTH * 1.61654f * 0.6232f));
		int margin=(int)(3f*helper.Wrate);
		lp.setMargins(margin, 0, margin, 0);
		imgv.setLayoutParams(lp);
		// The placeholder is set directly so the slot has an image until the loader finishes. The
		// click below opens the channel screen at this image's index.
		imgv.setImageResource(R.drawable.img_empty);
		imageLoader.displayImage(item.imageElements.get(pos).posterUrl,imgv, ImageBuilder());
		imgv.setClickable(true);
		imgv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(helper.isOnline(FilmboxActivity.this)==true){
				Intent iMovieList=new Intent(FilmboxActivity.this,ChannelSelectActivity.class);
				iMovieList.putExtra("position",pos);
				startActivity(iMovieList);
				}
				else
					NoConnectionError(helper);
			}
		});
		imgv.setScaleType(ImageView.ScaleType.FIT_XY);
		return imgv;
	}
    private ImageView GetMovieImage(final ArrayList<Movie> movs,final int posx)
    {
    	ImageView imgv=new ImageView(this);	
		// Thumbnail height is IMAGE_WIDTH times Helper.IMAGE_RATE, with 3 scaled pixels of margin
		// on each side.
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams((int)(helper.IMAGE_WIDTH),(int)(helper.IMAGE_WIDTH*helper.IMAGE_RATE));
		int margin=(int)(3f*helper.Wrate);
		lp.setMargins(margin, 0, margin, 0);
		imgv.setLayoutParams(lp);
		  
		imageLoader.displayImage(movs.get(posx).thumbnail, imgv ,ImageBuilder());			
		final int pos=posx;
		imgv.setOnClickListener( new View.OnClickListener() { 
			
	       @Override 
	       public void onClick(View arg0)
	       {
	    	   if(helper.isOnline(FilmboxActivity.this)==true){
			   		Intent iMovieList=new Intent(FilmboxActivity.this,MovieDetailActivity_nw.class);
			   		// The whole row list and the tapped index are passed, so the detail screen
			   		// starts on this movie within its row.
			   		iMovieList.putExtra("movies", movs);
					iMovieList.putExtra("position",pos);
					startActivity(iMovieList);
			   	}
			   	else
			   		NoConnectionError(helper);
	       }
	      });
		imgv.setScaleType(ImageView.ScaleType.FIT_XY);
		return imgv;
    	
    }
    
	
	//Create both horizontal list and arrows movies and channels
	private RelativeLayout CreateHorizontalList(final ContentListItem item,int index,final ArrayList<Movie> movs)
	{
		
		
		
		final HorizontalScrollView hsvContentlist=new HorizontalScrollView(this);
		hsvContentlist.setHorizontalScrollBarEnabled(false);
		
		LinearLayout hsvlayout=new LinearLayout(this);
		ImageView imgarrow;
		
		RelativeLayout relparent=new RelativeLayout(this);
		
		// A non-null imageElements marks a channel row. Both the arrow target and the images
		// depend on this test.
		if(item.imageElements!=null)
		{
			imgarrow=GetImgArrow(item,true);
		}
		else
		{
			imgarrow=GetImgArrow(item,false);
		}
		
		hsvlayout.setLayoutParams(ReturnnewlayoutLin());
		relparent.setLayoutParams(Returnnewlayoutrel());
		hsvContentlist.setLayoutParams(ReturnnewlayoutLin());
		
		if(item.imageElements!=null)
		{
			
			// One channel image per image element. The movie list is not used for channel rows.
			for(int i=0;i<item.imageElements.size();i++)
			{
				ImageView imgv=GetChannelsImg(item, i);
				hsvlayout.addView(imgv);
				
			}
		}
			
		else if(item.type==Common.ContentType.ContentTypeMovieIdList)
		{
			for(int i=0;i<movs.size();i++)
			{
				ImageView imgv=GetMovieImage(movs,i);
				hsvlayout.addView(imgv);
			}
			
		 	
			
		}
		else
		{
			for(int i=0;i<movs.size();i++)
			{
				ImageView imgv =GetMovieImage(movs,i);
				
				hsvlayout.addView(imgv);
			}
			
		}
		
		// The arrow is added after the scroll view, so it is drawn on top of the row's right end.
		hsvContentlist.addView(hsvlayout);
		
		relparent.addView(hsvContentlist);
		relparent.addView(imgarrow);
		return relparent;
	}
	
	private void FindViews()
    {
    	
    }
	
	public int getStatusBarHeight() {
		  int result = 0;
		  // Looks up the platform's status bar height resource and returns 0 when it cannot be
		  // found.
		  int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		  if (resourceId > 0) {
		      result = getResources().getDimensionPixelSize(resourceId);
		  }
		  return result;
	}
	
	//Create content slider
		private void CreateSlider(final ViewPager pagerSlider,final  CirclePageIndicator mIndicator)
		{	
			
			// The main scroll view fills the viewport and shows overscroll only when its content
			// actually scrolls.
			ScrollView scrollMain=(ScrollView)findViewById(R.id.scrollMain);
			scrollMain.setFillViewport(true);
			scrollMain.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
			
			
			LinearLayout.LayoutParams lprel=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					
			int size;
		    // Slider height is 0.572649 of the screen width in portrait, or of the display height
		    // plus the status bar in landscape. A portrait width of 720 gives 720 * 0.572649,
		    // which truncates to 412 pixels.
		    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
		    {
		         size=getWindowManager().getDefaultDisplay().getHeight()+getStatusBarHeight();
		    }
		    else
		    {
		    	size=getWindowManager().getDefaultDisplay().getWidth();
		    }
		    
			lprel.height=(int)(size * 0.572649f);
			RelativeLayout relslider=(RelativeLayout)findViewById(R.id.sliderrellayout);
			// The return value is ignored, so this call does not change the layout parameters.
			lprel.isMarginRelative();
			
			lprel.gravity=Gravity.CENTER_HORIZONTAL;
			
			lprel.bottomMargin=(int)(10f*helper.Hrate);

			relslider.setLayoutParams(lprel);
			
			AppConfiguration appconfig=AppConfiguration.SharedInstance();
			ArrayList<ImageElement> sliderElements=appconfig.sliderElements;
			if(sliderElements.size()>0)
			{
				// The adapter gets the same size value, so the slider images match the height
				// computed above.
				ImagePagerAdapter pageradapter=new ImagePagerAdapter(FilmboxActivity.this,sliderElements,imageLoader,size);
				pagerSlider.setAdapter(pageradapter);
				
				// While the pager is touched, the vertical scroll view is told not to intercept
				// the events, so horizontal swipes reach the pager. Returning false lets the pager
				// handle the touch itself.
				pagerSlider.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						((ScrollView)findViewById(R.id.scrollMain)).requestDisallowInterceptTouchEvent(true);
						return false;
					}
				});
				
				mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					
					// focusedpage tracks the selected page, and resleft and resright are armed
					// flags for wrapping past the first or last page. onPageSelected clears a flag
					// once the selection moves away from that edge.
					int focusedpage=0;
					Boolean resleft=true;
					Boolean resright=false;
					
					@Override
					public void onPageSelected(int position) {
						focusedpage=position;
						if(position>0)resleft=false;
						if(position<pagerSlider.getAdapter().getCount()-1)resright=false;
					}
					
					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
						
					}
					
					@Override
					public void onPageScrollStateChanged(int state) {
						
						if(state==ViewPager.SCROLL_STATE_IDLE)
						{
							int pos=pagerSlider.getCurrentItem();
							// On page 0, the current item minus one goes below zero. Because
							// resleft starts true, an idle at page 0 before any page change jumps
							// straight to the last page. After a page change clears it, the first
							// idle only re-arms the flag and the next one jumps.
							if(focusedpage==0)
							{
								pos=pos-1;
								if(pos<0)
								{
									//the first idle at the left edge arms the wrap,
									//the next one jumps to the last page
									
									if(resleft==false)
									{
										resleft=true;
									}	
									else
									{
										resleft=false;
										pos=pagerSlider.getAdapter().getCount()-1;
										mIndicator.setCurrentItem(pos);
										focusedpage=pos;
									}
										
								}
								
							
							}			
							else if(focusedpage==pagerSlider.getAdapter().getCount()-1)
							{
								// Right-edge example with 5 pages: on page 4, pos becomes 5, which
								// is more than 4. The first idle sets resright, and the second
								// calls setCurrentItem(0) through the indicator.
								pos=pos+1;
								if(pos>pagerSlider.getAdapter().getCount()-1)
								{
									if(resright==false)
										resright=true;
									else
									{
										resright=false;
										mIndicator.setCurrentItem(0);
										focusedpage=0;
									}	
								}
							}
							else
							{
								// On any middle page both wrap flags are cleared, so every edge
								// needs a fresh arming idle.
								if(pos>0)
								{
									resleft=false;
								}
								if(pos<pagerSlider.getAdapter().getCount()-1)
									resright=false;
							}
						}
						
					}
				});
				
			
			
			}
			else
				pagerSlider.setVisibility(View.GONE);
				
			
		
			
		}
		
    
	private void CreateSideMenu()
	{
		menu = new SlidingMenu(this);
		
		// Helper builds the side menu layout and returns the container that CreateSubMenu fills.
		// Indicator widths are then adjusted for the entries named in tags.
		CreateSubMenu(helper.CreateSideMenu(menu, this, tags));		
		helper.UpdateExplistviewindicatorwidthsize(menu,this,tags);
	}
	

	private void UpdateRightMenuwithLogin()
	{
		
		int vis;
		 Helper helper=Helper.GetInstnce();
		 
		 // All views come from the secondary menu, so this assumes the right menu exists whenever
		 // onStart runs.
		 TextView txtemail=(TextView)menu.getSecondaryMenu().findViewById(R.id.Rightmenu_email);
		 
		 Button btnmylist=helper.GetSecondaryMenuItem(menu, R.id.btnmylist);
		 Button btnwatchinglist=helper.GetSecondaryMenuItem(menu, R.id.btnwatchinglist);
		 Button btndownlist=helper.GetSecondaryMenuItem(menu, R.id.btndownlist);
		 
		 Button btnAccLogin=helper.GetSecondaryMenuItem(menu, R.id.btnAccountLogin);
		 Button btnVoucherLogout=helper.GetSecondaryMenuItem(menu, R.id.btnVoucherLogout);
		 
		 Button btnFaq=helper.GetSecondaryMenuItem(menu, R.id.btnFaq);
		 Button btnabtus=helper.GetSecondaryMenuItem(menu, R.id.btnAboutus);
		 
		 
		 AppConfiguration appconfig=AppConfiguration.SharedInstance();
		 
		 String acc_login =null;
		 String acc_vouc=null;
		 
		 // Guests see login and voucher labels. Logged-in users see account and logout labels,
		 // their email and the three list buttons.
		 if(appconfig.user==null)
		 {
			  acc_login=helper.Translate("login_options_menu_text",0);
		 }
		 else
		 {
			 acc_login=helper.Translate("my_account",0);
		 }
		
		 if(appconfig.user==null)
		 {
			  acc_vouc=helper.Translate("voucher_options_menu_text",0);
		 }
		 else
		 {
			  acc_vouc=helper.Translate("logout_options_menu_text",0);
		 }
		  
		 btnFaq.setText(helper.Translate("faq",0));
		 btnabtus.setText(helper.Translate("about_us",0));
		 
		if(appconfig.user == null)
		{
			vis=View.GONE;
		}
		else
		{
			vis=View.VISIBLE;
		}
		
		String mail=(appconfig.user!=null) ? appconfig.user.email :"";
		
		 txtemail.setText(mail);		
		 btnmylist.setVisibility(vis);
		 btndownlist.setVisibility(vis);
		 btnwatchinglist.setVisibility(vis);
		 btnAccLogin.setText(acc_login);
		 btnVoucherLogout.setText(acc_vouc);
		 
		
	}
	
	private void CreateRightSideMenu()
	{
		Helper helper=Helper.GetInstnce();
		
		// Handlers are bound by position: the first two buttons, then the last five counted from
		// the end. The button order returned by UpdateRightButton must match this mapping.
		final ArrayList<Button> btns=helper.UpdateRightButton(menu, false, this);
		// Any close of the login dialog refreshes the right menu, so a successful login changes
		// the labels and list buttons straight away.
		login_dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface arg0) {
				UpdateRightMenuwithLogin();
			}
			});
		
		btns.get(0).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Each right-menu handler first closes the sliding menu without animation, then
				// acts.
				menu.showContent(false);
				AppConfiguration appconfig=AppConfiguration.SharedInstance();
				
				// Logged in, the first button shows the account dialog. As a guest, it opens the
				// shared dialog in member-login mode.
				if(appconfig.user!=null)
				{
					Dialog user_dialog= new Dialog(FilmboxActivity.this,R.style.cust_dialog);
			        CreateUserDialog(user_dialog);
		        	String ttl=Helper.GetInstnce().Translate("login_options_menu_text",0);
			        UpdateUserDialog(user_dialog, ttl);
			        user_dialog.show();
				}
				else{
				Helper.GetInstnce().UpdateLoginDialog(false,login_dialog);
				String param="uyelik girisi";
				SendAnalyticsLog(param,null);
				login_dialog.show();
				}
			}
		});
		
		btns.get(1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menu.showContent(false);
				AppConfiguration appconfig=AppConfiguration.SharedInstance();
				
				if(appconfig.user!=null)
				{
					Helper helper=Helper.GetInstnce();
					
					AlertDialog alertDialog = new AlertDialog.Builder(FilmboxActivity.this).create();
					AlertDialog alertDialogOut = new AlertDialog.Builder(FilmboxActivity.this).create();
					
					helper.SetImageLogin(menu , login_dialog, alertDialog, getApplication().getSharedPreferences("login", MODE_PRIVATE));
					
					helper.UpdateAlertDialogwithOkCancel(alertDialog,helper.Translate("confirm_logout",0),helper.Translate("yes",0) ,helper.Translate("no",0), getApplication().getSharedPreferences("login", MODE_PRIVATE), alertDialogOut);
				
					// After the logout step's dialog closes, the right menu is refreshed to show
					// the guest state.
					alertDialogOut.setOnDismissListener(new android.content.DialogInterface.OnDismissListener(){

						@Override
						public void onDismiss(DialogInterface dialog) {
							UpdateRightMenuwithLogin();
							}
						});
				}
				else{
				// As a guest, the second button opens the shared dialog in voucher mode.
				Helper.GetInstnce().UpdateLoginDialog(true,login_dialog);
				String param="prom girisi";
				SendAnalyticsLog(param,null);
				login_dialog.show();
				}
			}
		});
		
		
		btns.get(btns.size()-2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menu.showContent(false);
				Intent in=new Intent(FilmboxActivity.this,FaqActivity.class);
				startActivity(in);
			}
		});
		
		btns.get(btns.size()-1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menu.showContent(false);
				Intent about_v=new Intent(FilmboxActivity.this,AboutActivity.class);
				startActivity(about_v);
			}
		});
		
		 // Favorites button: a GET for the "favorites" playlist stores the video ids in fav_list,
		 // then opens MovieListActivity with res 0. The watching list below uses res 1.
		 btns.get(btns.size()-5).setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				
				menu.showContent(false);
				final Helper helper=Helper.GetInstnce();
				if(helper.isOnline(FilmboxActivity.this)==true){
				// Passed to callApi and not cancelable. The completion handler cancels and
				// dismisses it before navigating.
				final ProgressDialog pdialog=new ProgressDialog(FilmboxActivity.this);
				pdialog.setMessage(helper.Translate("waiting_fav_list",0));
				pdialog.setCancelable(false);
				Api api=new Api();
				api.callApi(Api.requestType.GET, GetListParams("favorites"),null,pdialog,new OnTaskCompleted() {
					@Override
					public void onTaskCompleted(JSONObject data) {
						AppConfiguration cfg=AppConfiguration.SharedInstance();
						cfg.fav_list=GetList(data);
						pdialog.cancel();
						pdialog.dismiss();
						Intent i=new Intent(FilmboxActivity.this,MovieListActivity.class);
						i.putExtra("res",0);
						startActivity(i);
					}
				});
				}
				else
				{
					NoConnectionError(helper);
				}
			}
		});
		 
		 btns.get(btns.size()-4).setOnClickListener(new View.OnClickListener() {
			 
				@Override
				public void onClick(View v) {
					
					menu.showContent(false);
					Helper helper=Helper.GetInstnce();
					
					if(helper.isOnline(FilmboxActivity.this)==true){
					final ProgressDialog pdialog=new ProgressDialog(FilmboxActivity.this);
					pdialog.setMessage(helper.Translate("waiting_watching_list",0));
					pdialog.setCancelable(false);
					Api api=new Api();
					api.callApi(Api.requestType.GET, GetListParams("watching"),null,pdialog,new OnTaskCompleted() {
						@Override
						public void onTaskCompleted(JSONObject data) {
							AppConfiguration cfg=AppConfiguration.SharedInstance();
							cfg.watching_list=GetList(data);
							pdialog.cancel();
							pdialog.dismiss();
							Intent i=new Intent(FilmboxActivity.this,MovieListActivity.class);
							i.putExtra("res",1);
							startActivity(i);
						}
					});
					}
					else
					{
						NoConnectionError(helper);
					}
				}
		});
		 
		 // Offline button: opens MovieOfflineActivity directly, with no connectivity check.
		 btns.get(btns.size()-3).setOnClickListener(new View.OnClickListener() {
			 
				@Override
				public void onClick(View v) {
					menu.showContent(false);
	    			Intent inmoviesActivity=new Intent(FilmboxActivity.this,MovieOfflineActivity.class);
	    			startActivity(inmoviesActivity);
				}
		});
	}
	
	private ArrayList<String> GetList(JSONObject data)
	{
		// Returns an empty list when status is not "success" or when any field is missing.
		// Otherwise it collects the strings in the Videos array of the first data entry.
		ArrayList<String> list=new ArrayList<String>();
		try {
			String status=data.getString("status");
			if(status.equalsIgnoreCase("success"))
			{
				JSONArray ary=data.getJSONArray("data").getJSONObject(0).getJSONArray("Videos");
				for(int i=0;i<ary.length();i++)
				{
					list.add(ary.getString(i));
				}
			}
		}
		catch (Exception e) {}
		
		return list;
	}
	private String AddParams(String name,String val)
	{
		// Gives "name=val&", for example "method=ListUserPlayList&". Values are joined as they
		// are.
		return name+"="+val+"&";
	}
	
	private String GetListParams(String filter)
	{	
		// Needs a logged-in user, because it reads user.sessionId.
		AppConfiguration config=AppConfiguration.SharedInstance();
		String url="https://api.example/android/android_service_V2/services.aspx?";
		
		url+=AddParams("session_id",config.user.sessionId);
		url+=AddParams("method","ListUserPlayList");
		url+=AddParams("pubid",config.publisher_id.toString());
		url+=AddParams("playlist_filter",filter);

		// Drops the "&" left by the last AddParams call, so the query ends with the
		// playlist_filter value.
		return url.substring(0, url.length()-1);
	}
	
	private void CreateSubMenu(LinearLayout SidemnLyt)
	{
		//SUBMENU
		Typeface font = Typeface.createFromAsset(getAssets(),"fonts/Helvetica.otf");
		// Entries without sub elements become buttons. Entries with sub elements become expandable
		// lists tagged with their name, and the name is recorded in tags.
		AppConfiguration appconfig=AppConfiguration.SharedInstance();
		for(final MenuElement el: appconfig.menu.menuElements)
		{
		        	
	        	if(el.SubElements==null)
	        	{
	                 Button btn=new Button(this); 
	                 helper.UpdateButtonAttr(btn, el,null, SidemnLyt, font);
	                 
	                 btn.setOnClickListener( new View.OnClickListener() { 
	                	       	       
	             	    		@Override 
	             	    		public void onClick(View v) 
	             	    		{ 
	             	    			menu.showContent(false);
	             	    			if(helper.isOnline(FilmboxActivity.this)==true){
	                    	            Intent iMovieList=new Intent(FilmboxActivity.this,MovieSelectActivity.class);
	                    	        	iMovieList.putExtra("name", el.name);
	                    	        	startActivity(iMovieList);
	                    	        	
	                    	            }
	                    	        else
	                    	        	NoConnectionError(helper);
	             	    		}
	             	   });
	                
	                
	                
	        	}
	        	else
	        	{
	        		ExpandableListAdapter expadapter=new ExpandableListAdapter(this,el,el.SubElements,getAssets());  
	        		
	        		ExpListView expview=new ExpListView(this);
	        		
	        		expview.setAdapter(expadapter);
	        		expview.setTag(el.name);
	        		
	        		tags.add(el.name);
	        		
	        		android.widget.LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	        		expview.setLayoutParams(lp);
	        		
	        		
	        		// The list's layout is sized from the child count of group 0.
	        		expview.UpdateLayout(expadapter.getChildrenCount(0));
	        		
	        		
	        		//CHILDCLICKLISTENER
	        		expview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
						
						@Override
						public boolean onChildClick(android.widget.ExpandableListView parent,
								View v, int groupPosition, int childPosition, long id) 
						{
							menu.showContent(false);
							if(helper.isOnline(FilmboxActivity.this)==true){
        	            Intent iMovieList=new Intent(FilmboxActivity.this,MovieSelectActivity.class);
        	            // The type of the first sub element decides the whole group. Channel
        	            // groups open ChannelSelectActivity at the tapped child's index, and other
        	            // groups open MovieSelectActivity with that child's name.
        	            if(el.SubElements!=null && el.SubElements.get(0).type==Common.ContentType.ContentTypeChannel)
        	            {
        	            	iMovieList=new Intent(FilmboxActivity.this,ChannelSelectActivity.class);
        	            	iMovieList.putExtra("position", childPosition);
        	            }
        	            else
        	            	iMovieList.putExtra("name", el.SubElements.get(childPosition).name);
        	        	startActivity(iMovieList);
        	        	
							}
							else
								NoConnectionError(helper);
						
							// Returning false lets the list run its default handling of the child
							// click as well.
							return false;
						}
					});
	        		
	        		SidemnLyt.addView(expview);
	        	}
	        }
	}
	
	
	private void NoConnectionError(Helper helper)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		// Shows a translated no-connection alert with a single OK button. Every online-only
		// navigation in this screen falls back to it.
		helper.UpdateAlertDialogwithOK(alertDialog, helper.Translate("no_connection",0), 1, helper.Translate("ok",0));
		
		
	}

	private void SetSearchView() {
		SearchView scv = (SearchView) menu.getMenu().findViewById(R.id.searchView);
		
		// The search text view is an internal platform view found by its resource name, so its
		// text can be coloured white.
		int searchTextViewId = scv.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView searchTextView = (TextView) scv.findViewById(searchTextViewId);
		searchTextView.setTextColor(Color.WHITE);
		
	scv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
		  
		@Override
		public boolean onQueryTextSubmit(String searchword) {
		    // Submitting a query opens MovieSearchActivity with the word under "search_word".
		    // Returning false leaves the SearchView's default submit handling in place.
		    Intent itSearch=new Intent(FilmboxActivity.this,MovieSearchActivity.class);
		    itSearch.putExtra("search_word", searchword);
	        startActivity(itSearch);
			
			return false;
		}
		
		@Override
		public boolean onQueryTextChange(String arg0) {
			return false;
		}
	  });
	
	
	
	}
	
	
}
