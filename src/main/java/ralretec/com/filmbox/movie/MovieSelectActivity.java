/*
 * Shows a swipeable set of movie grids, one page per entry in the shared AppConfiguration menu,
 * with a sliding side menu of sections, an optional right-hand account menu, a login/voucher
 * dialog and a search box. onCreate builds these in a fixed order, and onStart picks the first tab
 * from the intent's "name" extra. Every page change reaches onPageSelected, which cancels pending
 * MovieService requests and loads the page's movies, either by an id list or 50 at a time by
 * package name, into a MovieAdapter. The grid's scroll listener then fetches further pages and
 * trims far-off items, using the isbusy and movieidlist fields.
 */
package ralretec.com.filmbox.movie;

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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.viewpagerindicator.TabPageIndicator;

import ralretec.com.filmbox.AboutActivity;
import ralretec.com.filmbox.FaqActivity;
import ralretec.com.filmbox.FilmboxActivity;
import ralretec.com.filmbox.R;
import ralretec.com.filmbox.SplashActivity;
import ralretec.com.filmbox.adpter.ExpandableListAdapter;
import ralretec.com.filmbox.channel.ChannelSelectActivity;
import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.config.Common;
import ralretec.com.filmbox.config.MenuElement;
import ralretec.com.filmbox.interfaces.ILoginAndPromoListener;
import ralretec.com.filmbox.interfaces.IMovieServiceListener;
import ralretec.com.filmbox.listener.OnTaskCompleted;
import ralretec.com.filmbox.objects.ExpListView;
import ralretec.com.filmbox.objects.Movie;
import ralretec.com.filmbox.register.RegisterHome;
import ralretec.com.filmbox.utility.Api;
import ralretec.com.filmbox.utility.Helper;
import ralretec.com.filmbox.utility.MovieService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieSelectActivity extends FragmentActivity implements ViewPager.OnPageChangeListener{

	/**
	 * Process-wide loader fetched in onCreate and handed to every MovieAdapter. It is stopped on
	 * each page change and on destroy, and its memory cache is cleared on low memory.
	 */
	protected ImageLoader imageLoader;
	/**
	 * Request that loads the currently selected page; onPageSelected cancels it before starting
	 * the next one.
	 */
	MovieService lastmovieservice;
	/**
	 * Most recent next-page request started by a grid's scroll listener; also cancelled on every
	 * page change.
	 */
	MovieService lastmovieupdateservice;
	/**
	 * Created once in onCreate and reused for both login and voucher entry;
	 * Helper.UpdateLoginDialog switches its mode before each show.
	 */
	Dialog login_dialog;
	/**
	 * Created in CreateSideMenu. The action bar, right menu, search view and dialogs all read it
	 * afterwards, so it must exist before they are built.
	 */
	SlidingMenu menu;
	ArrayList<String> optionsMenuitems = new ArrayList<String>();
	 /**
	  * Names of menu elements shown as expandable lists, filled by CreateSubMenu and passed to
	  * Helper when side menu widths are computed.
	  */
	 ArrayList<String> tags = new ArrayList<String>();
	 /**
	  * Set in onCreate when restored state lacks menu data. While true, onSaveInstanceState,
	  * SendAnalyticsLog and onPageSelected do nothing.
	  */
	 Boolean destroy = false;
	 /**
	  * Makes the initial tab selection in onStart happen only on this instance's first start.
	  */
	 Boolean started = false;
	 /**
	  * True while the selected page was loaded from an explicit id list; GridViewSetOnScroll
	  * receives it and disables paging when it is true.
	  */
	 Boolean movieidlist = false ;
	 /**
	  * Stays -1 until the first page load; onPageSelected loads unconditionally while it is -1.
	  */
	 int lastindx = -1;
	 /**
	  * True while a next-page request is in flight. All grids share it, and onPageSelected resets
	  * it.
	  */
	 Boolean isbusy = false; 
	/**
	 * When the right side menu is enabled, returning false suppresses the options menu, because
	 * the same account, FAQ and about actions are on the right menu's buttons.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return AppConfiguration.SharedInstance().secondsidemenu == 1? false : super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.print("ONRESTART -----------");
	}
	

	/**
	 * Rebuilds the items on every opening so they follow the current login state, four items
	 * either way. The items get no ids, so onOptionsItemSelected tells them apart only by their
	 * translated titles.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		Helper helper = Helper.GetInstnce();
        AppConfiguration appconfig = AppConfiguration.SharedInstance();
        if(appconfig.user != null){
        	 menu.add(helper.Translate("my_account", 0));
        	 menu.add(helper.Translate("faq", 0));
        	 menu.add(helper.Translate("about_us", 0));
        	 menu.add(helper.Translate("logout_options_menu_text", 0));
        }else{
        	 menu.add(helper.Translate("login_options_menu_text", 0));
        	 menu.add(helper.Translate("voucher_options_menu_text", 0));
        	 menu.add(helper.Translate("faq", 0));
        	 menu.add(helper.Translate("about_us", 0));
        }
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Compares the title case-insensitively with each translated label. A label that matches none
	 * of them falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Helper helper = Helper.GetInstnce();
		String text = item.getTitle().toString();
		if(text.equalsIgnoreCase(helper.Translate("my_account", 0))){
	        // A fresh dialog is built on each selection, so it always shows the current user's
	        // email and name.
	        Dialog user_dialog = new Dialog(this,R.style.cust_dialog);
	        CreateUserDialog(user_dialog);
	        UpdateUserDialog(user_dialog,item.getTitle());
	        user_dialog.show();
		}else if(text.equalsIgnoreCase(helper.Translate("login_options_menu_text", 0))){
			 // false puts the shared dialog in account-login mode and true in voucher mode. Each
			 // path logs its own analytics screen name before showing the dialog.
			 helper.UpdateLoginDialog(false,login_dialog);
			 String text2 = "uyelik girisi";
			 SendAnalyticsLog(text2, null);
			 login_dialog.show();
		}else if(text.equalsIgnoreCase(helper.Translate("voucher_options_menu_text", 0))){
			 helper.UpdateLoginDialog(true,login_dialog);
			 String text2 = "prom girisi";
			 SendAnalyticsLog(text2, null);
			 login_dialog.show();
		}else if(text.equalsIgnoreCase(helper.Translate("logout_options_menu_text", 0))){
			// The first dialog carries the confirm-logout prompt with yes/no buttons. The second,
			// together with the "login" shared preferences, is handed to Helper for the logout
			// flow.
			AlertDialog alertDialog =  new AlertDialog.Builder(this).create();
			AlertDialog alertDialogOut =  new AlertDialog.Builder(this).create();
			helper.SetImageLogin(menu,login_dialog,alertDialog,getApplication().getSharedPreferences("login", 0));
			helper.UpdateAlertDialogwithOkCancel(alertDialog,helper.Translate("confirm_logout", 0),
					 helper.Translate("yes", 0), helper.Translate("no", 0),getApplication().getSharedPreferences("login", 0),alertDialogOut);
		}else if(text.equalsIgnoreCase(helper.Translate("faq", 0))){
			 startActivity(new Intent(this,FaqActivity.class));
		}else if(text.equalsIgnoreCase(helper.Translate("about_us", 0))){
			 startActivity(new Intent(this,AboutActivity.class));
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Only the in-memory bitmap cache is released; the disc cache set up by ImageBuilder
		// stays.
		imageLoader.clearMemoryCache();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Helper helper = Helper.GetInstnce();
		// The side menu tab sizes depend on screen width, so they are recomputed whenever the
		// configuration changes.
		helper.UpdateSideMenuTabSize(menu, this,tags);
	}
	/**
	 * Display options for grid images: img_empty is shown while loading, for an empty URI and on
	 * failure. Images are cached in memory and on disc, and RGB_565 uses 2 bytes per pixel instead
	 * of the 4 of ARGB_8888.
	 */
	private DisplayImageOptions ImageBuilder(){
 	   DisplayImageOptions options; 
 	     options = new DisplayImageOptions.Builder()
 	        .showStubImage(R.drawable.img_empty)
 	        .showImageForEmptyUri(R.drawable.img_empty)
 	        .showImageOnFail(R.drawable.img_empty)
 	        .cacheInMemory()
 	        .cacheOnDisc()
 	        .bitmapConfig(Bitmap.Config.RGB_565)
 	        .build();	
 	   return options;
	    }
 	private ImageLoaderConfiguration GetImgLoaderConfig(){
 		 // Default loader configuration bound to this activity's context.
 		 return new ImageLoaderConfiguration.Builder(this).build();
 	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_movieselect);
		
		// On recreation, the shared menu is probed by reading its first element. A null menu or an
		// empty list throws, which sets destroy, opens the splash screen with CLEAR_TOP, and then
		// calls Helper.ClearData. The rest of onCreate still runs.
		if(savedInstanceState != null){
			AppConfiguration appconfig = AppConfiguration.SharedInstance();
			try{
				appconfig.menu.menuElements.get(0);
			}catch(Exception ex){
				destroy = true;
			}
			
			if(destroy){
				Helper helper = Helper.GetInstnce();
				helper.GetData(this);
			    Intent nn = new Intent(MovieSelectActivity.this,SplashActivity.class);
			    nn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(nn);
			    helper.ClearData(this);
			}
		}
	    
	    imageLoader = ImageLoader.getInstance();
    	// The loader is a process-wide singleton, so it is initialised only when no earlier
    	// activity has done so.
    	if(!imageLoader.isInited())
    	{
    		ImageBuilder();
	    	ImageLoader.getInstance().init(GetImgLoaderConfig());
    	}
	    Helper helper = Helper.GetInstnce();	   
		ViewPager mViewPager =((ViewPager)findViewById(R.id.pager));
		TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
		// The order matters here. The login dialog must exist before CreateRightSideMenu attaches
		// a dismiss listener to it, and the sliding menu from CreateSideMenu must exist before the
		// action bar, right menu, tab sizing and search view use it.
		login_dialog = CreateLoginDialog();
		CreateSideMenu( indicator);
	    UpdateLoginDialog(login_dialog);
	    CreateCustomActionBar(login_dialog);
	    helper.UpdateActionBarRightMenu(getActionBar(),menu,null);
		if(AppConfiguration.SharedInstance().secondsidemenu == 1)
			CreateRightSideMenu();
		helper.UpdateSideMenuTabSize(menu, this,tags);
		FindViews(); 
		// The pager needs its adapter before the indicator binds to it, because the indicator
		// reads the page count and titles from that adapter.
		UpdateViewPager(mViewPager);
		CreateIndicator(indicator,mViewPager);
		// On a fresh start, earlier instances recorded in Helper are finished, along with their
		// detail activities, so that only this one stays registered. A recreation carries
		// "last_index_act" and skips this step.
		if(savedInstanceState==null || !savedInstanceState.containsKey("last_index_act")){
			 if(helper.movieaselectctivity != null && helper.moviedetactivity != null)
					helper.moviedetactivity.finish();
			if(helper.movieaselectctivity != null)
				helper.movieaselectctivity.finish();
			if(helper.moviedetactivity_nw != null)
				helper.moviedetactivity_nw.finish();
			helper.movieaselectctivity = this;
		}
		SetSearchView();
	}
	/**
	 * Refreshes the right menu after the login state changes. The two top buttons read
	 * login/voucher when logged out and account/logout when logged in, and the three list buttons
	 * and the email line appear only for a logged-in user. It runs on every onStart and whenever
	 * the login or logout dialogs are dismissed.
	 */
	private void UpdateRightMenuwithLogin(){
		 Helper helper = Helper.GetInstnce();
		  TextView txtemail = (TextView)menu.getSecondaryMenu().findViewById(R.id.Rightmenu_email);
		  Button btnmylist = helper.GetSecondaryMenuItem(menu, R.id.btnmylist);
		  Button btnwatchinglist = helper.GetSecondaryMenuItem(menu, R.id.btnwatchinglist);
	      Button btndownlist = helper.GetSecondaryMenuItem(menu, R.id.btndownlist);
	      Button btnAccLogin = (Button)menu.getSecondaryMenu().findViewById(R.id.btnAccountLogin);
	      Button btnVoucherLogout = (Button)menu.getSecondaryMenu().findViewById(R.id.btnVoucherLogout);
		  Button btnFaq = (Button)menu.getSecondaryMenu().findViewById(R.id.btnFaq);
		  Button btnabtus = (Button)menu.getSecondaryMenu().findViewById(R.id.btnAboutus);
		  AppConfiguration appconfig = AppConfiguration.SharedInstance();
		 
	      String login = appconfig.user == null ? helper.Translate("login_options_menu_text", 0) : helper.Translate("my_account", 0);
	      String voucher = appconfig.user == null ? helper.Translate("voucher_options_menu_text", 0) : helper.Translate("logout_options_menu_text", 0);
		  btnFaq.setText(helper.Translate("faq", 0));
		  btnabtus.setText(helper.Translate("about_us", 0));
		  int vis = appconfig.user == null ? View.GONE : View.VISIBLE;
		  txtemail.setText(  appconfig.user != null ? appconfig.user.email : "");
		  btnmylist.setVisibility(vis);
		  btndownlist.setVisibility(vis);
		  btnwatchinglist.setVisibility(vis);
		  btnAccLogin.setText(login);
		  btnVoucherLogout.setText(voucher);
	}
	/**
	 * Wires the buttons returned by Helper by position. Indexes 0 and 1 are the account and
	 * voucher/logout buttons. Counting from the end, size-5 is favorites, size-4 is watching,
	 * size-3 is offline, size-2 is FAQ and size-1 is about.
	 */
	private void CreateRightSideMenu(){
		Helper helper = Helper.GetInstnce();
		ArrayList<Button> btns = helper.UpdateRightButton(menu,false,this);
		login_dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface arg0) {
				UpdateRightMenuwithLogin();
			}
			
		});
	    // When logged in, this opens the account dialog; otherwise it opens the shared dialog in
	    // login mode. menu.showContent closes the side menu first.
	    btns.get(0).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				 menu.showContent();
				 if(AppConfiguration.SharedInstance().user != null){
				        Dialog user_dialog = new Dialog(MovieSelectActivity.this,R.style.cust_dialog);
				        CreateUserDialog(user_dialog);
				        UpdateUserDialog(user_dialog,Helper.GetInstnce().Translate("login_options_menu_text", 0));
				        user_dialog.show();
				}else{
					  Helper.GetInstnce().UpdateLoginDialog(false,login_dialog);
					  String text = "uyelik girisi";
					  SendAnalyticsLog(text, null);
					  login_dialog.show();
				}
			}
		});
	    // When logged in, this starts the logout confirmation and refreshes the right menu once
	    // the follow-up dialog is dismissed. Otherwise it opens the shared dialog in voucher mode.
	    btns.get(1).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				menu.showContent();
				if(AppConfiguration.SharedInstance().user != null){
					Helper helper = Helper.GetInstnce();
					AlertDialog alertDialog =  new AlertDialog.Builder(MovieSelectActivity.this).create();
					AlertDialog alertDialogOut =  new AlertDialog.Builder(MovieSelectActivity.this).create();
					helper.SetImageLogin(menu,login_dialog,alertDialog,getApplication().getSharedPreferences("login", 0));
					helper.UpdateAlertDialogwithOkCancel(alertDialog,helper.Translate("confirm_logout", 0),
							 helper.Translate("yes", 0), helper.Translate("no", 0),getApplication().getSharedPreferences("login", 0),alertDialogOut);
					alertDialogOut.setOnDismissListener(new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface arg0) {
							UpdateRightMenuwithLogin();
						}
						
					});
				}else{
					Helper.GetInstnce().UpdateLoginDialog(true,login_dialog);
					String text = "prom girisi";
					SendAnalyticsLog(text, null);
					login_dialog.show();
				}
			}
			
		});
	    
	    btns.get(btns.size()-2).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				menu.showContent();
				 startActivity(new Intent(MovieSelectActivity.this,FaqActivity.class));
			}
			
		});
	    btns.get(btns.size()-1).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				menu.showContent();
				 startActivity(new Intent(MovieSelectActivity.this,AboutActivity.class));
			}
			
		});
	    // Fetches the user's favorites playlist behind a non-cancellable progress dialog. The id
	    // list is stored in AppConfiguration.fav_list, then MovieListActivity opens with res 0.
	    // Without a connection, only an error alert is shown.
	    btns.get(btns.size()-5).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				menu.showContent(false);
				Helper helper = Helper.GetInstnce();
				if(helper.isOnline(MovieSelectActivity.this)){
				   final ProgressDialog pdialog = new ProgressDialog(MovieSelectActivity.this);
				   pdialog.setMessage(helper.Translate("waiting_fav_list", 0) );
				   pdialog.setCancelable(false);
				   Api api = new Api();
				   api.callApi(Api.requestType.GET,GetListParams("favorites"),null,pdialog  , new OnTaskCompleted(){
						 @Override
	  					  public void onTaskCompleted(JSONObject data) {
							 AppConfiguration cfg = AppConfiguration.SharedInstance();
							 cfg.fav_list = GetList(data);
							 pdialog.cancel();
							 pdialog.dismiss();
							 Intent i = new Intent(MovieSelectActivity.this,MovieListActivity.class);
							 i.putExtra("res", 0);
							 startActivity(i);
						 }
						 
					 });
				}else{
					NoConnectionError(helper);
				}
			}
			
		});
	    // Same flow as favorites, but for the "watching" filter. The result is stored in
	    // watching_list and MovieListActivity opens with res 1.
	    btns.get(btns.size()-4).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				menu.showContent(false);
				Helper helper = Helper.GetInstnce();
				if(helper.isOnline(MovieSelectActivity.this)){
				   final ProgressDialog pdialog = new ProgressDialog(MovieSelectActivity.this);
				   pdialog.setMessage(helper.Translate("waiting_watching_list", 0) );
				   pdialog.setCancelable(false);
				   Api api = new Api();
				   api.callApi(Api.requestType.GET,GetListParams("watching"),null,pdialog  , new OnTaskCompleted(){
						 @Override
	  					  public void onTaskCompleted(JSONObject data) {
							 AppConfiguration cfg = AppConfiguration.SharedInstance();
							 cfg.watching_list = GetList(data);
							 pdialog.cancel();
							 pdialog.dismiss();
							 Intent i = new Intent(MovieSelectActivity.this,MovieListActivity.class);
							 i.putExtra("res", 1);
							 startActivity(i);
						 }
						 
					 });
				}else{
					NoConnectionError(helper);
				}
			}
			
		});
	    // Offline viewing needs no connectivity check.
	    btns.get(btns.size()-3).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				menu.showContent(false);
				startActivity(new Intent(MovieSelectActivity.this,MovieOfflineActivity.class));
			}
			
		});
	}
	/**
	 * Expects a response of the form {"status":"success","data":[{"Videos":["a","b"]}]}, which
	 * yields ["a","b"]. A non-success status or any parse error gives an empty list. An error
	 * partway through the array keeps the entries read before it.
	 */
	private ArrayList<String> GetList(JSONObject data){
		ArrayList<String> list = new ArrayList<String>();
		try{
			 if(data.getString("status").equalsIgnoreCase("success")){
				  JSONArray ary = data.getJSONArray("data").getJSONObject(0).getJSONArray("Videos");
				  for(int i=0; i<ary.length(); i++)
					  list.add(ary.getString(i));
			  }
		}catch(Exception ex){}
		return list;
	}
	/**
	 * Produces one "name=val&" fragment; for example AddParams("method","X") gives "method=X&".
	 */
	private String AddParams(String name,String val){
		return name + "=" + val+ "&";
	}
	/**
	 * Appends four fragments to the service address and then drops the final '&'. The query ends
	 * up as session_id=S&method=ListUserPlayList&pubid=P&playlist_filter=watching. It reads
	 * config.user.sessionId, so it needs a logged-in user; the buttons that call it are shown only
	 * in that state.
	 */
	private String GetListParams(String filter){
		AppConfiguration config = AppConfiguration.SharedInstance();
		String url="https://service.example/android/android_service_V2/services.aspx?";
	    url += AddParams("session_id",config.user.sessionId);
	    url += AddParams("method","ListUserPlayList");
		url += AddParams("pubid",config.publisher_id.toString());
		url += AddParams("playlist_filter",filter);
		return url.substring(0, url.length()-1);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("ONDESTROY -------------- ");
		imageLoader.stop();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("ONSTOP ----------------------- ");
	    EasyTracker.getInstance().activityStop(this); 
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Restoring an activity that was already redirected to the splash screen would save stale
		// data, so nothing is stored in that case. Otherwise the saved key tells onCreate to skip
		// re-registering the instance, and Helper.SaveData keeps the shared data.
		if(!destroy){
			System.out.println("onSaveInstanceState ----------------------- ");
			outState.putInt("last_index_act", 1);
			Helper helper = Helper.GetInstnce();
			helper.SaveData(this);
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Sends one screen view named by text, and adds custom dimension 1 with the logged-in user's
	 * id when there is one. The view is dispatched immediately instead of waiting for the next
	 * batch.
	 */
	public void SendAnalyticsLog(String text,String userId){
		if(!destroy){
			EasyTracker.getInstance().setContext(getApplicationContext());
			  Tracker tracker =  EasyTracker.getTracker();
		      tracker.setAppScreen(text);
		      AppConfiguration cfg = AppConfiguration.SharedInstance();
		      if(cfg.user != null && cfg.user.id != null)
		    	  tracker.setCustomDimension(1,cfg.user.id);
		      tracker.sendView();
		      GAServiceManager.getInstance().dispatch();	      
		}
	}
	
	@Override
    protected void onStart() {   
        super.onStart();
        // The intent must carry extras, because the tab is looked up from the "name" extra. The
        // pager already sits on page 0, and ViewPager does not report a page change when the
        // current item is set to the page already showing. So when the target is 0,
        // onPageSelected(0) is called directly to load that page.
        if(!started){
	        TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
	        AppConfiguration appconfig = AppConfiguration.SharedInstance();
	        indicator.setCurrentItem(GetMenuPos(appconfig.menu.menuElements,getIntent().getExtras().getString("name", "")));
	        if(GetMenuPos(appconfig.menu.menuElements,getIntent().getExtras().getString("name", "")) == 0)
	        	this.onPageSelected(0);
	        started = true;
        }
        // Keeps the keyboard closed on start even though the side menu contains a search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        UpdateRightMenuwithLogin();
    }
	/**
	 * Fills the account dialog with translated labels and the user's email and name.
	 * appconfig.user must be non-null here.
	 */
	private void CreateUserDialog(Dialog user_dialog){
		 user_dialog.setContentView(R.layout.user_dialog);
		 Helper helper = Helper.GetInstnce();
		 AppConfiguration appconfig = AppConfiguration.SharedInstance();
		 TextView txtMail = (TextView)user_dialog.findViewById(R.id.txtUserMail);
		 TextView txtMailFld = (TextView)user_dialog.findViewById(R.id.txtUserMailFld);
		 TextView txtName = (TextView)user_dialog.findViewById(R.id.txtUserName);
		 TextView txtNameFld = (TextView)user_dialog.findViewById(R.id.txtUserNameFld);
		 TextView txtUserDet = (TextView)user_dialog.findViewById(R.id.txtUserDet);
		 txtMail.setText(helper.Translate("email", 0));
		 txtMailFld.setText(appconfig.user.email);
		 txtName.setText(helper.Translate("name", 0));
		 txtNameFld.setText(appconfig.user.userName);
		 txtUserDet.setText(helper.Translate("my_account_det_info", 0));
	}
	/**
	 * Builds the shared login dialog. A register button is shown only when userregister is 1, and
	 * it closes the dialog before opening RegistrationHome. Helper wires the submit button with
	 * three alert dialogs and a listener that logs analytics when the dialog opens and when login
	 * succeeds.
	 */
	private Dialog CreateLoginDialog(){
		final Dialog login_dialog = new Dialog(MovieSelectActivity.this,R.style.cust_dialog);
		Helper helper = Helper.GetInstnce();
		login_dialog.setContentView(R.layout.login_dialog);
		login_dialog.setCancelable(true);
		helper.UpdateLoginDialog(false,login_dialog);
		final Button btnregister = (Button)login_dialog.findViewById(R.id.btnRegister);
		if(AppConfiguration.SharedInstance().userregister == 1){
			btnregister.setVisibility(View.VISIBLE);
			btnregister.setOnClickListener(new View.OnClickListener(){
				   @Override
				   public void onClick(View v) {
					   login_dialog.cancel();
					   startActivity(new Intent(MovieSelectActivity.this,RegisterHome.class));
				   }
				  });
			btnregister.setTextSize(helper.MOVDET_TEXT_LITTLE_SIZE);
		}
		Button btnpromo = helper.UpdateLoginPromoButton(login_dialog,helper);
		Button cancelbutton = helper.UpdateLoginCancelButton(login_dialog); 
		
		AlertDialog alertDialog =  new AlertDialog.Builder(MovieSelectActivity.this).create();
		AlertDialog alertDialogLogSuccess =  new AlertDialog.Builder(MovieSelectActivity.this).create();
		AlertDialog alertDialogLogSubs =  new AlertDialog.Builder(MovieSelectActivity.this).create();
		
		helper.UpdateLoginSubmitButton(login_dialog,btnpromo,cancelbutton,menu,getApplication().getSharedPreferences("login", 0),
				alertDialog,this,alertDialogLogSuccess,alertDialogLogSubs,new ILoginAndPromoListener(){
					@Override
					public void Success(Boolean login) {
						// The analytics screen name depends on whether an account login or a
						// voucher entry succeeded. The user id is passed along only when a user is
						// now set.
						String text;
						if(login)
							text = "uyelik girisi basarili";
						else
							text = "prom girisi basarili";
						AppConfiguration config = AppConfiguration.SharedInstance();
						String s = config.user != null? config.user.id :null; 
						SendAnalyticsLog(text, s);
					}
					@Override
					public void Opened(Boolean login) {
						String s = login? "uyelik girisi":"prom girisi";
						SendAnalyticsLog(s,null);
					}
		});
		return login_dialog;
	}
	private void CreateSideMenu(TabPageIndicator indicator){
		// Helper lays out the side menu and returns its container; CreateSubMenu then adds the
		// section buttons to it. Indicator widths are sized afterwards because they depend on
		// tags, which CreateSubMenu fills.
		menu = new SlidingMenu(this);
	    Helper helper = Helper.GetInstnce();
	    CreateSubMenu(helper.CreateSideMenu(menu, this,tags),indicator);
	    helper.UpdateExplistviewindicatorwidthsize(menu, this,tags);
	}
	private void CreateCustomActionBar(Dialog login_dialog){
		Helper helper = Helper.GetInstnce();
	    helper.SetHomeIcon(getActionBar(),findViewById(android.R.id.home),menu);
	    helper.SetImageSettings(menu);
	}
	/**
	 * Registering this activity as the page listener routes every tab change to onPageSelected.
	 */
	private void CreateIndicator(TabPageIndicator indicator,ViewPager mViewPager){
    	indicator.setBackgroundResource(R.drawable.custom_tab_indicator);
        indicator.setOnPageChangeListener(this);
        indicator.setViewPager(mViewPager);
	}
	private void UpdateLoginDialog(Dialog login_dialog){
	}
	/**
	 * Dialog width is Wrate*480 scaled by screen size class: 0.5 for large and xlarge, 0.9 for
	 * normal, and 0.7 for anything else. For example, Wrate 1.5 on a normal screen gives
	 * (int)(1.5*480*0.9) = 648.
	 */
	private void UpdateUserDialog(Dialog user_dialog,CharSequence Title){
		user_dialog.setCancelable(true);
		Helper helper = Helper.GetInstnce();
		helper.UpdateUserCloseButton(user_dialog);
		user_dialog.setTitle(Title);
		WindowManager.LayoutParams params = user_dialog.getWindow().getAttributes();

		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			params.width = (int)(helper.Wrate*480*0.5f);	
			
		}else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			params.width = (int)(helper.Wrate*480*0.9f);	
			
		}else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			params.width = (int)(helper.Wrate*480*0.5f);	
			
		}else{
			params.width = (int)(helper.Wrate*480*0.7f);	
			
		}
        user_dialog.getWindow().setAttributes(params);
	}
	/**
	 * Adds a Home button first, which needs connectivity and returns to FilmboxActivity with
	 * CLEAR_TOP. Each menu element without sub-elements then gets a button that jumps to its tab.
	 * Each element with sub-elements becomes an expandable list, and its name is recorded in tags.
	 */
	private void CreateSubMenu(LinearLayout SidemnLyt,final TabPageIndicator indicator){

		Button btnHome = new Button(this);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.otf");
		Helper helper = Helper.GetInstnce();
		helper.UpdateButtonAttr(btnHome,null,helper.Translate("home", 0),SidemnLyt,font);
        AppConfiguration appconfig = AppConfiguration.SharedInstance();
		btnHome.setOnClickListener(new View.OnClickListener(){
			 @Override
		      public void onClick( View v ) {
				Helper helper = Helper.GetInstnce();
				if(helper.isOnline(MovieSelectActivity.this))
				{
		    	  Intent inhome = new Intent(MovieSelectActivity.this,FilmboxActivity.class);
		    	  inhome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	  startActivity(inhome);
				}else{
					NoConnectionError(helper);
				}
		      }
		});
	
		for (final MenuElement el: appconfig.menu.menuElements) {
			if(el.SubElements == null)
			{	

				Button btn = new Button(this);
				helper.UpdateButtonAttr(btn,el,null,SidemnLyt,font);
				btn.setOnClickListener(new View.OnClickListener(){
					 @Override
				      public void onClick( View v ) {
						Helper helper = Helper.GetInstnce();
						if(helper.isOnline(MovieSelectActivity.this))
						{
							 AppConfiguration appconfig = AppConfiguration.SharedInstance();
					    	 menu.showContent();
						     indicator.setCurrentItem(GetMenuPos(appconfig.menu.menuElements,el.name));
						}else{
							NoConnectionError(helper);
						}
				      }
				});
			}
			else
			{
				ExpandableListAdapter expadapter = new ExpandableListAdapter(this, el,el.SubElements,getAssets());
				ExpListView expview = new ExpListView(this);
				expview.setTag(el.name);
				tags.add(el.name);
				expview.setAdapter(expadapter);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT);
			    expview.setLayoutParams(lp);
			    // The list is given a fixed layout height for the first group's child count.
			    expview.UpdateLayout(expadapter.getChildrenCount(0));
			    expview.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
					@Override
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
							long id) {
								menu.showContent();
								Helper helper = Helper.GetInstnce();
								if(helper.isOnline(MovieSelectActivity.this))
								{
								  // The first sub-element's type decides for the whole group.
								  // Channel groups open ChannelSelectActivity with the child
								  // index; other groups jump to the child's tab.
								  if(el.SubElements != null && el.SubElements.get(0).type==Common.ContentType.ContentTypeChannel){
									   Intent iMovieList = new Intent(MovieSelectActivity.this,ChannelSelectActivity.class);
									   iMovieList.putExtra("position", childPosition);
									   startActivity(iMovieList);
								  }else{
									   AppConfiguration appconfig = AppConfiguration.SharedInstance();
									   indicator.setCurrentItem(GetMenuPos(appconfig.menu.menuElements,el.SubElements.get(childPosition).name));
								  }
								}else{
									NoConnectionError(helper);
								}			
							// Returning false leaves the click unconsumed.
							return false;
					}
			    });
			  SidemnLyt.addView(expview);
			}
		}
	}
	
	private void NoConnectionError(Helper helper){
		 final  AlertDialog alertDialog =  new AlertDialog.Builder(this).create();
		 // Shows a translated "no connection" alert with a single OK button.
		 helper.UpdateAlertDialogwithOK(alertDialog, helper.Translate("no_connection", 0),0,helper.Translate("ok", 0));
	}
	private void FindViews(){

	}
	/**
	 * Counts pages. Each element without sub-elements counts one, and a group whose first
	 * sub-element is not a channel counts all its sub-elements; channel groups add nothing. For
	 * example, [A, B with 3 movies, C with 2 channels] gives 1+3+0 = 4. A non-null SubElements
	 * list must be non-empty.
	 */
	protected int GetMenuCount(ArrayList<MenuElement> menu){
		int count = 0;
		for (int i = 0; i < (int) menu.size(); i++) { 
			MenuElement elemmenu = menu.get(i);
			if(elemmenu.SubElements != null && elemmenu.SubElements.get(0).type != Common.ContentType.ContentTypeChannel)
				count += elemmenu.SubElements.size();
			else if( menu.get(i).SubElements== null )
				count++;
		}
		return count; 
	}
	/**
	 * Finds the page index for a name, compared case-insensitively. Elements without sub-elements
	 * and channel groups each advance the position by one, while a non-channel group advances it
	 * by one per sub-element and its sub-elements are the ones matched. For [A, B with subs
	 * x,y,z], "z" gives 3. An unmatched name gives 0.
	 */
	protected int GetMenuPos(ArrayList<MenuElement> menu,String name){
		  int posx = -1;
		  for (int i = 0; i < (int) menu.size(); i++) { 
			  posx++;
			  if(menu.get(i).SubElements != null && menu.get(i).SubElements.get(0).type != Common.ContentType.ContentTypeChannel){
				  posx--;
				  for(int j =0; j <(int)  menu.get(i).SubElements.size(); j++){
					  posx++;
					  if(menu.get(i).SubElements.get(j).name.equalsIgnoreCase(name))
						  return posx;
				  }
			  }
			  else if(menu.get(i).SubElements== null )
				  if(menu.get(i).name.equalsIgnoreCase(name))
					  return posx;
		  }
		  return 0;
	}

	/**
	 * The search field lives in the sliding menu. Its inner text view is found through the
	 * platform id "search_src_text" so its text can be set to white. Submitting opens
	 * MovieSearchActivity with "search_word", and returning false keeps the SearchView's default
	 * submit handling.
	 */
	private void SetSearchView(){
		 @SuppressWarnings("deprecation")
		 SearchView scv = (SearchView)menu.getMenu().findViewById(R.id.searchView);
		 @SuppressWarnings("deprecation")
		 int searchTextViewId =scv.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		 TextView textView =(TextView) scv.findViewById(searchTextViewId);
		 textView.setTextColor(Color.WHITE);
	     scv.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

			@Override
			public boolean onQueryTextChange(String arg0) {
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String searchword) {
				Intent itSearch = new Intent(MovieSelectActivity.this,MovieSearchActivity.class);
	        	itSearch.putExtra("search_word", searchword);
				startActivity(itSearch);
				return false;
			}
	
	     });
	     
	}
	private void UpdateViewPager(ViewPager mViewPager){
		AppConfiguration appconfig = AppConfiguration.SharedInstance();
		// One pager page per entry counted by GetMenuCount.
		final AppSectionsPagerAdapter mAppSectionsPagerAdapter =  new AppSectionsPagerAdapter(getSupportFragmentManager(),GetMenuCount(appconfig.menu.menuElements));
		mViewPager.setAdapter(mAppSectionsPagerAdapter);
	}

	/**
	 * A page starts with its spinner showing and its grid hidden. It loads no data itself:
	 * onPageSelected fills the grid and then swaps the visibility.
	 */
	public static class DummySectionFragment extends Fragment {

		@Override
	    public void onCreate(Bundle savedInstanceState) {
	       super.onCreate(savedInstanceState);
	    }
		@Override
	    public void onDestroyView() {
	       super.onDestroyView();
	       Log.e("TEST", "---  destroyItem  ---" + "DummySectionFragment  ");
	    }
		@Override
	    public void onStart() {
	      super.onStart();
	      Log.e("TEST", "---  Activiy onStart  ---");
	    }
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) { 
			View rootView = inflater.inflate(R.layout.fragment_section_movielist, container, false);
		    GridView grdview = (GridView)rootView.findViewById(R.id.gridMovieSelect);
		    ProgressBar pb = ((ProgressBar)rootView.findViewById(R.id.pBarSplashMovieSelect));
		    pb.setVisibility(View.VISIBLE);
		    grdview.setVisibility(View.GONE);
		    Helper helper = Helper.GetInstnce();
		    grdview.setColumnWidth(helper.IMAGE_WIDTH_GENRE);
		    return rootView;
		}
	}

	 
	/**
	 * Keeps its own position-indexed list of page fragments so that onPageSelected can reach the
	 * fragment on screen. The list is prefilled with nulls so that set(position) works for any
	 * page.
	 */
	public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {
		
		int count;
		ArrayList<DummySectionFragment> fragments;
		
		@Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Detaching the grid's adapter lets the page drop its MovieAdapter and the images it
            // holds.
            GridView grdview = ((GridView)fragments.get(position).getView().findViewById(R.id.gridMovieSelect));
            grdview.setAdapter(null);
            grdview.destroyDrawingCache();
            Log.e("TEST", "---  destroyItem  ---  " + position);
        }
		public AppSectionsPagerAdapter(FragmentManager fm,int count) {
			super(fm);
			this.count = count;
			fragments = new ArrayList<DummySectionFragment>(count);
			for(int i =0; i < count; i++)
				fragments.add(null);
		}
		public 	ArrayList<DummySectionFragment> GetFragments(){
			return fragments;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The fragment may come back from the FragmentManager without getItem being called.
			// Recording it here keeps getItem returning the fragment that is actually attached.
			DummySectionFragment fragment = (DummySectionFragment) super.instantiateItem(container, position);
			fragments.set(position, fragment);
			return fragment;
		}
		@Override
		public Fragment getItem(int i) {
			// Returns the recorded fragment for the page, or creates and records a new one when
			// the slot is empty.
			DummySectionFragment fragment = (DummySectionFragment) fragments.get(i);
			 if(fragment == null){
				fragment = new DummySectionFragment();
		        fragments.set(i, fragment);
			 }
			return fragment;
		}
		@Override
		public int getCount() {
			return count;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			 Helper helper = Helper.GetInstnce();
			 // Tab titles come from the Helper menu item at the same page index.
			 return helper.GetMenuitem(position).name;
		}
	}

	/**
	 * Scroll events are not used; only page selection matters.
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
    
	/**
	 * Installs one listener per grid, whose fields hold the latest scroll metrics and the page
	 * counter, starting at 1. maxPage starts true when the first batch had fewer than 50 movies,
	 * which means there is no further page.
	 */
	public void GridViewSetOnScroll(final GridView grdview,final int resultSize,final Boolean movieidlist,final int posx){
		grdview.setOnScrollListener(new AbsListView.OnScrollListener(){
			private int currentVisibleItemCount;
			private int currentScrollState;
			private int currentFirstVisibleItem;
			private int totalItemCount;
			
			Helper helper = Helper.GetInstnce();
			MenuElement menuelem = helper.GetMenuitem(posx);
			private int currentpage = 1; 
			Boolean isremovebusy = false;
			 Boolean maxPage = resultSize < 50;
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			    this.currentFirstVisibleItem = firstVisibleItem;
			    this.currentVisibleItemCount = visibleItemCount;
			    this.totalItemCount = totalItemCount;
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				  this.currentScrollState = scrollState;
				  this.isScrollCompleted();
			}
			// Once more than 100 items exist, items far from view are trimmed. For 150 items with
			// the window ending at 22, 128 lie below, so items 112 to 149 go. Otherwise, if the
			// window ends past 100, items from 0 up to 90 before its end go.
			private void isScrollCompleted() {
				if(!isremovebusy && totalItemCount > 100)
				{
					if((totalItemCount - (currentFirstVisibleItem +currentVisibleItemCount)) > 100  ){
						  isremovebusy= true;
						  RemoveGridItem(grdview,currentFirstVisibleItem + currentVisibleItemCount + 90,totalItemCount-1);
						  isremovebusy = false;
			     	  }else if(!isremovebusy && (currentFirstVisibleItem + currentVisibleItemCount) > 100 ){
			     		 isremovebusy= true;
			     		 RemoveGridItem(grdview,0,currentFirstVisibleItem + currentVisibleItemCount- 90);
			     		  isremovebusy = false;
			     	  }
				}
		        // A next page loads only for package-based lists that are not at their last page,
		        // with no request in flight, with the window within 10 items of the end, and once
		        // scrolling stops. For 50 items with the window ending at 42, 40 < 42, so page 2
		        // is requested.
		        if((!movieidlist && !maxPage && !isbusy) && (totalItemCount - 10) < currentFirstVisibleItem + currentVisibleItemCount && this.currentScrollState == SCROLL_STATE_IDLE) {
		             isbusy = true;
		             final ProgressBar pBarBottomUpdate = (ProgressBar)findViewById(R.id.pBarBottomUpdate);
		          	 pBarBottomUpdate.setVisibility(View.VISIBLE);
		        	  MovieService movservice = new MovieService();
		        	  lastmovieupdateservice = movservice;
		        	  movservice.SetMovieServiceListener(new IMovieServiceListener(){
		        		  @Override
		        		  public void MovieListResult(ArrayList<Movie> result) {
		        			  Log.e("TEST", "---  MovieListResult  ---");
		        		      // A batch shorter than 50 marks the last page. A null result rolls
		        		      // the page counter back so the same page is requested again next
		        		      // time.
		        		      if(result !=null){
		        		    	  maxPage = result.size() < 50;
		        		    	  AddGridItem(grdview,result);
		        		    	  ((MovieAdapter)grdview.getAdapter()).notifyDataSetChanged();
		        		      }
	        		    	  else
	        		    		  currentpage--;
		        		      isbusy= false;
		        		      pBarBottomUpdate.setVisibility(View.GONE);
		        		  }
		        		@Override
		        		public void MovieResult(Movie result) {
		        		}
		        		  
		        	  });
		        	  // The counter is incremented before the request is sent, so it names the
		        	  // page being fetched.
		        	  currentpage++;
		        	  Log.e("TEST", "--- !!! UPDATEGRID !!! ---");
		        	  movservice.GetMovieListWithPackageName(menuelem.packageName,menuelem.value,50,currentpage);
		         }
			}
		});
 	 }

	public void AddGridItem(GridView grdview,ArrayList<Movie> items){  
		 ((MovieAdapter)grdview.getAdapter()).addAll(items);
	}
	
	public void RemoveGridItem(GridView grdview,int pos,int posmax) {  
		((MovieAdapter)grdview.getAdapter()).RemoveItem(pos,posmax);
	}

   
	/**
	 * Lists of up to 50 movies go to the detail screen whole. Longer lists send 20 movies around
	 * the tap. For 100 items, position 5 sends 0–19 at index 5, position 50 sends 40–59 at index
	 * 10, and position 95 sends 80–99 at index 15.
	 */
	public void GridViewSetItemClick(final GridView grdview){
		  grdview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	  		 @Override
	  		 public void onItemClick(AdapterView<?> adpter, View view, int position,long arg3) {
	  				Intent iMovieList = new Intent(MovieSelectActivity.this,MovieDetailActivity_nw.class);
	  				ArrayList<Movie> movies = ((MovieAdapter)grdview.getAdapter()).items;
	  				if(((MovieAdapter)grdview.getAdapter()).items.size() > 50){
	  					movies = new ArrayList<Movie>(20);
	  					int min=0,max=0;
	  					if(position< 10){
	  						min = 0;
	  						max = 20;
	  					}
	  					else if(position >((MovieAdapter)grdview.getAdapter()).items.size() -11)
	  					{
	  						max = ((MovieAdapter)grdview.getAdapter()).items.size();
	  						min =  position - 20 + (max -  position);
	  					}
	  					else{
	  						min =  position- 10;
	  						max =  position + 10;
	  					}
	  					for(int i = min; i < max; i ++)
	  						movies.add(((MovieAdapter)grdview.getAdapter()).items.get(i));
	  					// The position is recomputed inside the sent window; indexOf returns the
	  					// first match there.
	  					iMovieList.putExtra("position", movies.indexOf(((MovieAdapter)grdview.getAdapter()).items.get(position)));
	  				}else
	  					iMovieList.putExtra("position", position);
					iMovieList.putExtra("movies", movies);
					startActivity(iMovieList);
	  		}		    	   
	  	});
	}
  
	/**
	 * Either view may be null, and a null view is simply left as it is.
	 */
	public void OpenGridVisibility(GridView grdview,ProgressBar pb,int visGrd,int vispb){  
		if(grdview != null)
		   grdview.setVisibility(visGrd);
		if(pb != null)
		   pb.setVisibility(vispb);
	}

	public void GridViewSetAdapter(GridView grdview,ArrayList<Movie> result){  
	  	 // Each load creates a new adapter sharing the activity's image loader, and this replaces
	  	 // any list the grid showed before.
	  	 grdview.setAdapter(new MovieAdapter(this, result,imageLoader));
	}
	 
	
	/**
	 * Joins the element's ids with commas; ["a","b"] gives "a,b".
	 */
	public String GetIds(MenuElement menuelem){ 
	  		   String ids = "";
	  		   for(String s : menuelem.list){
	       		  ids += s + ",";
	       	   }	
	  		   return ids.substring(0, ids.length()-1);
	} 
	 
	@Override
	public void onPageSelected(final int position) {
	  	// Selecting a page cancels both outstanding requests and clears isbusy, so a paging
	  	// request for the old grid cannot block the new one. It also logs the page and stops image
	  	// loading for the old grid.
	  	Log.e("TEST", "---  onPageSelected  ---");
	    if(!destroy){	
	  	  if(lastmovieservice != null)
	  		lastmovieservice.cancel(true);
	  	  if(lastmovieupdateservice != null)
	  		lastmovieupdateservice.cancel(true);
	  	  isbusy = false;
	  	  Helper helper = Helper.GetInstnce();
		  SendAnalyticsLog("MovieList: " + helper.GetMenuitem(position).name,null);
		  
	  	  imageLoader.stop();
	  	  int count = 0;
	  	  ViewPager mViewPager =((ViewPager)this.findViewById(R.id.pager));
		  // Reads the fragment through the adapter's own list, so the page's existing grid and the
		  // item count of its adapter can be checked.
		  final DummySectionFragment currntFragment = ((DummySectionFragment) ((AppSectionsPagerAdapter)mViewPager.getAdapter()).getItem(position));
		   View view = currntFragment.getView();
		   if(view != null){
		      MovieAdapter adtp = ((MovieAdapter)((GridView)view.findViewById(R.id.gridMovieSelect)).getAdapter());
		      if(adtp != null)
		    	 count = adtp.GetSize();
		      else
		    	  count = 0;
		      ((ProgressBar)findViewById(R.id.pBarBottomUpdate)).setVisibility(View.GONE);
		   }
		   
	      // A page is fetched on the first selection, or when its grid has no adapter or no items.
	      // A page that already shows movies keeps them and is not reloaded.
	      if(lastindx == -1 || count == 0){
	    	  lastindx = position; 
			  MovieService movservice = new MovieService();
			  this.lastmovieservice = movservice;
			  MenuElement menuelem = helper.GetMenuitem(position);
			  movservice.SetMovieServiceListener(new IMovieServiceListener(){
				  @Override
				  public void MovieResult(Movie result) {
				  }
				  @Override
				  public void MovieListResult(ArrayList<Movie> result) {
					 Log.e("TEST", "---  MovieListResult  ---");
					 // Results fill the grid only if the fragment still has a view and the result
					 // is non-null; otherwise the spinner stays visible.
					 if(currntFragment != null){
						 View view = currntFragment.getView();
						 if(view != null && result != null){
							 GridView grdview = ((GridView)view.findViewById(R.id.gridMovieSelect));
							 ProgressBar pb = ((ProgressBar)view.findViewById(R.id.pBarSplashMovieSelect));
							 GridViewSetAdapter(grdview,result);
							 GridViewSetItemClick(grdview);
							 GridViewSetOnScroll(grdview,result.size(),movieidlist,position);
							 OpenGridVisibility(grdview,pb,View.VISIBLE,View.GONE);
						 } 
					 }
				  }
			  });
			  // Id-list pages join their ids into one comma-separated request and set movieidlist,
			  // which turns paging off for this grid. All other pages ask for the first 50 movies
			  // of the element's package.
			  if(menuelem.type==Common.ContentType.ContentTypeMovieIdList && menuelem.list!=null){
				  movieidlist = true; 
				  String ids = "";
				  for(String s : menuelem.list){
					  ids += s + ",";
				  }
				  if(ids.length() > 0)
					  ids = ids.substring(0, ids.length()-1);
				  Log.e("TEST", "---  GetMovieDetailsRequestWithIds  ---");
				  movservice.GetMovieDetailsRequestWithIds(ids); 
			  }else{
				  movieidlist = false;
				  Log.e("TEST", "---  GetMovieListWithPackageName  ---");
				  movservice.GetMovieListWithPackageName(menuelem.packageName,menuelem.value,50,1);
			  }
	    }}
	}
}
