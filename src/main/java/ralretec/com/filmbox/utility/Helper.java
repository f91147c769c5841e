/*
 * Lazily created singleton that groups app-wide UI and session helpers around the shared
 * AppConfiguration and LanguageManager instances. SaveData and GetData write and read that
 * configuration as JSON strings in the "appconfig" preferences, so each key name must match
 * between the two. The login dialog flow works in steps: UpdateLoginDialog stores promo or normal
 * mode in the promo field, and the submit listener installed by UpdateLoginSubmitButton reads that
 * field on each press. It then calls PromoLogin, which on success calls Login, and Login sets
 * AppConfiguration.user. After a login that yields a user, Login fetches details of the package
 * named "ultimate" and CheckUserforDownload uses the reply to keep or expire a stored download
 * date.
 */
package ralretec.com.filmbox.utility;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;

import ralretec.com.filmbox.R;
import ralretec.com.filmbox.SplashActivity;
import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.config.CMenu;
import ralretec.com.filmbox.config.Common;
import ralretec.com.filmbox.config.ContentListItem;
import ralretec.com.filmbox.config.ImageElement;
import ralretec.com.filmbox.config.LanguageManager;
import ralretec.com.filmbox.config.MenuElement;
import ralretec.com.filmbox.interfaces.ILoginAndPromoListener;
import ralretec.com.filmbox.interfaces.ILoginServiceListener;
import ralretec.com.filmbox.interfaces.IPromoServiceListener;
import ralretec.com.filmbox.listener.OnTaskCompleted;
import ralretec.com.filmbox.movie.MovieDetailActivity;
import ralretec.com.filmbox.movie.MovieDetailActivity_nw;
import ralretec.com.filmbox.movie.MovieSelectActivity;
import ralretec.com.filmbox.objects.Channel;
import ralretec.com.filmbox.objects.ExpListView;
import ralretec.com.filmbox.objects.Movie;
import ralretec.com.filmbox.objects.User;
import ralretec.com.filmbox.register.RegisterFaq;
import ralretec.com.filmbox.register.RegisterHome;

import java.io.File;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several methods reach the singleton through the static helper field rather than this; an
 * instance can only be obtained through GetInstnce, which assigns that field first, so it is set
 * whenever an instance method runs.
 */
public class Helper {
	private static Helper helper;
	/**
	 * Horizontal scale factor; widths such as the expandable-list indicator inset and the login
	 * dialog width are multiplied by it.
	 */
	public float Wrate = (float) 1.0;
	public float Hrate = (float) 1.0;
	public int IMAGE_WIDTH = 135;
	public int IMAGE_WIDTH_GENRE = 150;
	public int SIDEMENU_WIDTH = 300;
	public int SIDEMENU_WIDTHL = 300;
	public float IMAGE_RATE = (float) 1.511278;
	/**
	 * Text scale used by Getexpleft to choose the indicator inset.
	 */
	public float TEXT_SIZE_RATE = (float) 1.0;
	public int isTablet = 0;
	public float MOVDET_TITLE_SIZE;
	public float MOVDET_TEXT_BIG_SIZE;
	public float MOVDET_TEXT_LITTLE_SIZE;
	public SplashActivity splashact;
	public MovieSelectActivity movieaselectctivity;
	public MovieDetailActivity_nw moviedetactivity_nw;
	public Activity register;
	public MovieDetailActivity moviedetactivity;
	public HashMap<String,Long> dic_Down = new HashMap<String, Long>();
	public LanguageManager langmanager = LanguageManager.GetSharedInstance();
	/**
	 * Set by UpdateLoginDialog and read by the submit listener, so the mode shown in the dialog
	 * decides whether submit runs the voucher path or the normal login path.
	 */
	Boolean promo = false;

	private Helper() {
	}
	
	/**
	 * Maps a flat side-menu position to a MenuElement by walking the top-level menu elements. A
	 * group whose first sub-element is not a channel is expanded, and each of its sub-elements
	 * takes one position. A leaf with no sub-elements takes one position. A group of channels also
	 * takes a position but is never returned. For [A, B{b1,b2}, C], position 0 gives A, 1 gives
	 * b1, 2 gives b2 and 3 gives C. Any position past the end returns null. A non-null SubElements
	 * list must hold at least one element, because get(0) is read.
	 */
	public MenuElement GetMenuitem(int pos){
		MenuElement res = null;
		int posx=-1;
		AppConfiguration appconfig = AppConfiguration.SharedInstance();
		for (int i = 0; i < appconfig.menu.menuElements.size(); i++) {
			posx++;
			if (appconfig.menu.menuElements.get(i).SubElements != null
					&& appconfig.menu.menuElements.get(i).SubElements.get(0).type != Common.ContentType.ContentTypeChannel) {
				// An expanded group takes no position of its own, so the increment made for it is
				// undone before its children are counted.
				posx--;
				for (int j = 0; j < appconfig.menu.menuElements.get(i).SubElements
						.size(); j++) {
					posx++;
					if(posx==pos){
						res = appconfig.menu.menuElements.get(i).SubElements.get(j);
						// Forcing i to the list size ends the outer loop too, because break here
						// only leaves the inner loop.
						i = appconfig.menu.menuElements.size();
						break;
					}
				}
			} else {
				if(appconfig.menu.menuElements.get(i).SubElements==null&&posx==pos){
					res = appconfig.menu.menuElements.get(i);
					i = appconfig.menu.menuElements.size();
					break;
				}
			}
		}
		return res;
	}
	/**
	 * Creates the single instance on first call and returns the same object afterwards.
	 */
	public static Helper GetInstnce(){
		if(helper==null)
		helper = new Helper();
		return helper;
	}
	/**
	 * Looks Text up as a translation key. When it is missing, getnull 1 yields an empty string and
	 * any other value yields the key itself, so an untranslated key still shows readable text.
	 */
	public String Translate(String Text,int getnull){
		if(getnull==1)
			return LanguageManager.Translate(Text)==null?"":LanguageManager.Translate(Text);
		else
			return LanguageManager.Translate(Text)==null?Text:LanguageManager.Translate(Text);
	}
	/**
	 * Returns the Windows-style zone name only for country "tr" (compared case-insensitively) and
	 * an empty string for every other country; appconfig.country must be non-null.
	 */
	public String GetValTimeZone(){
		String res = "";
		AppConfiguration appconfig = AppConfiguration.SharedInstance();
		if(appconfig.country.equalsIgnoreCase("tr"))
			res = "E. Europe Standard Time";
		return res;
	} 
	/**
	 * Restores the shared configuration from the "appconfig" preferences written by SaveData,
	 * decoding each key with a TypeToken that matches the stored value's type. The menu is always
	 * replaced by a fresh CMenu holding the decoded elements.
	 */
	public void GetData(Activity act) {
		AppConfiguration appconfig = AppConfiguration.SharedInstance();
		Gson gson = new Gson();
		SharedPreferences prefs = act.getSharedPreferences("appconfig",
				Context.MODE_PRIVATE);

		Type pckmenuelems = new TypeToken<ArrayList<MenuElement>>() {
		}.getType();
		Type usrty = new TypeToken<User>() {
		}.getType();
		// Strings are stored JSON-encoded by SaveData, with quotes, so they are read back through
		// Gson with a String type rather than used raw.
		Type strty = new TypeToken<String>() {
		}.getType();
		Type pckty = new TypeToken<ArrayList<ralretec.com.filmbox.objects.Package>>() {
		}.getType();
		Type chnlty = new TypeToken<ArrayList<Channel>>() {
		}.getType();
		Type contentlstty = new TypeToken<ArrayList<ContentListItem>>() {
		}.getType();
		Type slidertyp = new TypeToken<ArrayList<ImageElement>>() {
		}.getType();

		Type mainty = new TypeToken<ArrayList<ArrayList<Movie>>>() {
		}.getType();
		Type langtyp = new TypeToken<HashMap<String, String>>() {
		}.getType();
		// A key that was never written yields the fallback text "Error", which is then handed to
		// Gson like any stored value.
		String json = prefs.getString("user", "Error");
		appconfig.user = (User) gson.fromJson(json, usrty);
		json = prefs.getString("sliderElements", "Error");
		appconfig.sliderElements = (ArrayList<ImageElement>) gson.fromJson(
				json, slidertyp);
		json = prefs.getString("publisher_id", "Error");
		appconfig.publisher_id = (String) gson.fromJson(json, strty);
		json = prefs.getString("MainContentListResult", "Error");
		appconfig.MainContentListResult = (ArrayList<ArrayList<Movie>>) gson
				.fromJson(json, mainty);
		json = prefs.getString("country", "Error");
		appconfig.country = (String) gson.fromJson(json, strty);
		json = prefs.getString("contentLists", "Error");
		appconfig.contentLists = (ArrayList<ContentListItem>) gson.fromJson(
				json, contentlstty);
		json = prefs.getString("channels", "Error");
		appconfig.channels = (ArrayList<Channel>) gson
				.fromJson(json, chnlty);
		json = prefs.getString("packages", "Error");
		appconfig.packages = (ArrayList) gson
				.fromJson(json, pckty);
		json = prefs.getString("langprefs", "Error");
		LanguageManager languageManager = LanguageManager
				.GetSharedInstance();
		// The translation dictionary lives on LanguageManager rather than AppConfiguration, so it
		// is restored onto that singleton.
		languageManager.dic = gson.fromJson(json, langtyp);		

		json = prefs.getString("menuElements", "Error");
		appconfig.menu = new CMenu();
		appconfig.menu.menuElements = (ArrayList<MenuElement>) gson
				.fromJson(json, pckmenuelems);
	}

	/**
	 * Writes every configuration field as Gson JSON under the same keys GetData reads.
	 * appconfig.menu must be non-null because its element list is serialised. commit writes
	 * synchronously, so the data is on disk once this returns.
	 */
	public void SaveData(Activity act) {
		AppConfiguration appconfig = AppConfiguration.SharedInstance();
		SharedPreferences prefs = act.getSharedPreferences("appconfig",
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString("user", new Gson().toJson(appconfig.user).toString());
		editor.putString("sliderElements",
				new Gson().toJson(appconfig.sliderElements).toString());
		editor.putString("publisher_id",
				new Gson().toJson(appconfig.publisher_id).toString());
		editor.putString(
				"MainContentListResult",
				new Gson().toJson(appconfig.MainContentListResult).toString());
		editor.putString("country", new Gson().toJson(appconfig.country)
				.toString());
		editor.putString("contentLists",
				new Gson().toJson(appconfig.contentLists).toString());
		editor.putString("channels", new Gson().toJson(appconfig.channels)
				.toString());
		editor.putString("packages", new Gson().toJson(appconfig.packages)
				.toString());
		editor.putString("langprefs",
				new Gson().toJson(LanguageManager.GetSharedInstance().dic)
						.toString());
		editor.putString("menuElements",
				new Gson().toJson(appconfig.menu.menuElements).toString());
		editor.commit();
	}

	/**
	 * Overwrites each stored key with an empty string rather than removing it, then finishes the
	 * given activity.
	 */
	public void ClearData(Activity act) {
		SharedPreferences prefs = act
				.getSharedPreferences("appconfig", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString("user", "");
		editor.putString("sliderElements", "");
		editor.putString("publisher_id", "");
		editor.putString("MainContentListResult", "");
		editor.putString("country", "");
		editor.putString("contentLists", "");
		editor.putString("channels", "");
		editor.putString("packages", "");
		editor.putString("menuElements", "");
		editor.putString("langprefs", "");
		editor.commit();
		act.finish();
	}

	/**
	 * Shows the right-hand action bar icon. When a second side menu is configured it opens that
	 * menu; otherwise, if registration is enabled and an activity is supplied, it opens the
	 * registration FAQ. With neither condition the icon is left as it was. The action bar must
	 * already hold the custom layout set by CustomizeActionBar.
	 */
	public void UpdateActionBarRightMenu(ActionBar actbar,
			final SlidingMenu menu, final Activity act) {
		if (AppConfiguration.SharedInstance().secondsidemenu == 1) {
			ImageView imgSec = (ImageView) actbar.getCustomView().findViewById(
					R.id.imgSecondMenu);
			imgSec.setVisibility(View.VISIBLE);
			imgSec.setImageResource(R.drawable.action_second);
			imgSec.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menu.showSecondaryMenu();
				}
			});
		} else if (AppConfiguration.SharedInstance().userregister == 1
				&& act != null) {
			ImageView imgSec = (ImageView) actbar.getCustomView().findViewById(
					R.id.imgSecondMenu);
			imgSec.setVisibility(View.VISIBLE);
			imgSec.setImageResource(R.drawable.register_q);
			imgSec.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					act.startActivity(new Intent(act, RegisterFaq.class));
				}
			});
		}
	}

	/**
	 * Replaces the standard home, title and up controls with the R.layout.actionbar custom view
	 * and returns its left-menu icon, made clickable and visible, for the caller to wire up.
	 */
	public View CustomizeActionBar(final ActionBar actionBar, View homeIconres,
			final SlidingMenu menu) {
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		// Sets the custom-view flag through the mask so the other display flags turned off above
		// stay off.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar);
		View homeIcon = actionBar.getCustomView().findViewById(
				R.id.imgActionLeftMenu);
		homeIcon.setClickable(true);
		homeIcon.setVisibility(View.VISIBLE);
		return homeIcon;
	}

	public void CustomizeActionBarBasic(Activity activity) {
		ActionBar actionBar = activity.getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
	}

	/**
	 * Counts a connection that is still being set up as online; a missing active network gives
	 * false.
	 */
	public boolean isOnline(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();

	}

	/**
	 * Any exception, including the null NetworkInfo returned when the device has no Wi-Fi network
	 * type, gives false rather than propagating.
	 */
	public Boolean CheckWifi(Activity a) {
		Boolean b;
		try {
			ConnectivityManager ConnectionManager = (ConnectivityManager) a
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo mWifi = ConnectionManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			b = (mWifi.isConnected()) ? true : false;
		} catch (Exception e) {
			b = false;
		}
		return b;
	}

	/**
	 * Same pattern as CheckWifi for the mobile network type: a missing NetworkInfo or any other
	 * exception gives false.
	 */
	public Boolean CheckMobile(Activity a) {
		Boolean b;
		try {
			ConnectivityManager ConnectionManager = (ConnectivityManager) a
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo nMobile = ConnectionManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			b = (nMobile.isConnected()) ? true : false;
		} catch (Exception e) {
			b = false;
		}

		return b;
	}

	/**
	 * Configures the sliding menu and attaches it to the activity window, inflates the primary
	 * menu and, when enabled, the secondary one. It then sizes both to the action bar, writes the
	 * translated version label, and returns the primary menu's container layout for the caller to
	 * fill.
	 */
	public LinearLayout CreateSideMenu(final SlidingMenu menu, final Activity actvty, ArrayList<String> Tags) {
		AppConfiguration appconfig = AppConfiguration.SharedInstance();
		// secondsidemenu 0 allows only the left menu; any other value enables both sides, although
		// a secondary layout is only set when the value is exactly 1.
		menu.setMode(appconfig.secondsidemenu == 0 ? SlidingMenu.LEFT
				: SlidingMenu.LEFT_RIGHT);
		menu.setShadowWidthRes(R.dimen.sidemenu_shadow_width);
		menu.setShadowDrawable(R.drawable.sidemenushadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(actvty, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(R.layout.activity_sidemenu);
		// The secondary menu must exist before UpdateSideMenuTabSize runs, because that method
		// reads it when secondsidemenu is 1.
		if (appconfig.secondsidemenu == 1)
			menu.setSecondaryMenu(R.layout.activity_sidemenu_second);
		// Disables swipe-open gestures on the content, so the menus open only through showMenu and
		// showSecondaryMenu from the action bar icons.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		LinearLayout SidemnLyt = (LinearLayout) menu.getMenu().findViewById(
				R.id.layoutSideMenu);
		UpdateSideMenuTabSize(menu, actvty,Tags);
		TextView txtversion = (TextView) menu.getMenu().findViewById(
				R.id.txtVersion);
		try {
			// The label is the translated "version" key followed by versionName; if the package
			// cannot be found, the label is left unchanged and only a stack trace is printed.
			txtversion.setText(helper.Translate("version",0)
					+ actvty.getPackageManager().getPackageInfo(
							actvty.getPackageName(), 0).versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return (SidemnLyt);
	}

	/**
	 * Resolves the theme's actionBarSize attribute to a resource and returns its size in pixels.
	 */
	public int GetActionBarHeight(Activity actvty) {
		TypedValue tv = new TypedValue();
		actvty.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv,
				true);
		return actvty.getResources().getDimensionPixelSize(tv.resourceId);
	}

	/**
	 * Gives the menu headers the action bar's height so they line up with the bar, then adjusts
	 * the menu width and expandable-list indicators for the current orientation.
	 */
	public void UpdateSideMenuTabSize(SlidingMenu menu, Activity actvty,ArrayList<String> Tags) {
		RelativeLayout lytSideTop = (RelativeLayout) menu.getMenu()
				.findViewById(R.id.layoutSideMenuTop);
		RelativeLayout layout = null;
		if (AppConfiguration.SharedInstance().secondsidemenu == 1)
			layout = (RelativeLayout) menu.getSecondaryMenu().findViewById(
					R.id.layoutSideMenuTopSec);
		TypedValue tv = new TypedValue();
		actvty.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv,
				true);
		int actionBarHeight = actvty.getResources().getDimensionPixelSize(
				tv.resourceId);
		lytSideTop.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				actionBarHeight));
		if (layout != null)
			layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					actionBarHeight));
		UpdateExplistviewindicatorwidthsize(menu, actvty,Tags);
		actvty.getTheme().resolveAttribute(android.R.attr.icon, tv, true);
	}

	/**
	 * Picks the right-side inset for group indicators. TEXT_SIZE_RATE strictly between 1.3 and 1.8
	 * gives 50, because the first branch catches 1.7 to 1.8, so 40 applies only from 1.8 upward.
	 * Every other rate gives 50. The chosen base is multiplied by Wrate; with Wrate 2.0 and rate
	 * 2.0 the inset is 80.
	 */
	private int Getexpleft() {
		int res = 0;
		if (TEXT_SIZE_RATE > 1.3f && TEXT_SIZE_RATE < 1.8f)
			res = (int) (Wrate * 50);
		else if (TEXT_SIZE_RATE > 1.7f)
			res = (int) (Wrate * 40);
		else
			res = (int) (Wrate * 50);
		return res;
	}

	/**
	 * Finds each expandable list in the primary menu by its tag, sets the menu width to the
	 * landscape or portrait constant, and places each list's group indicator at the right edge of
	 * that width. Tags with no matching view are skipped.
	 */
	public void UpdateExplistviewindicatorwidthsize(SlidingMenu menu,
			Activity actvty, ArrayList<String> Tags) {
		ArrayList<ExpListView> viewsxp = new ArrayList<ExpListView>();
		for (int i = 0; i < Tags.size(); i++) {
			viewsxp.add((ExpListView) menu.getMenu().findViewWithTag(
					Tags.get(i)));
		}
		if (actvty.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			menu.setBehindWidth(SIDEMENU_WIDTHL);
			for (int i = 0; i < Tags.size(); i++) {
				if (viewsxp.get(i) != null) {
					viewsxp.get(i).setGroupIndicator(
							actvty.getResources().getDrawable(
									R.drawable.grup_indicator));
					// Bounds run from width minus the inset to the width; with SIDEMENU_WIDTHL 300
					// and an inset of 50 the indicator occupies 250 to 300.
					viewsxp.get(i).setIndicatorBounds(
							SIDEMENU_WIDTHL - Getexpleft(), SIDEMENU_WIDTHL);
				}
			}
		} else {
			menu.setBehindWidth(SIDEMENU_WIDTH);
			for (int i = 0; i < Tags.size(); i++) {
				if (viewsxp.get(i) != null) {
					viewsxp.get(i).setGroupIndicator(
							actvty.getResources().getDrawable(
									R.drawable.grup_indicator));
					viewsxp.get(i).setIndicatorBounds(
							SIDEMENU_WIDTH - Getexpleft(), SIDEMENU_WIDTH);
				}
			}
		}
	}

	public Button GetSecondaryMenuItem(SlidingMenu menu, int id) {
		return (Button) menu.getSecondaryMenu().findViewById(id);
	}

	/**
	 * Returns the seven secondary-menu buttons in the order account, voucher/logout, my list,
	 * watching list, downloads, FAQ, about us, or null when update is true. In both modes the
	 * account and voucher labels are refreshed to match whether a user is logged in.
	 */
	public ArrayList<Button> UpdateRightButton(SlidingMenu menu,
			Boolean update, Activity act) {
		ArrayList<Button> btns = new ArrayList<Button>();
		Button btnmylist = GetSecondaryMenuItem(menu, R.id.btnmylist);
		Button btnwatchinglist = GetSecondaryMenuItem(menu,
				R.id.btnwatchinglist);
		Button btndownlist = GetSecondaryMenuItem(menu, R.id.btndownlist);
		Button btnAccLogin = GetSecondaryMenuItem(menu, R.id.btnAccountLogin);
		Button btnVoucherLogout = GetSecondaryMenuItem(menu,
				R.id.btnVoucherLogout);
		Button btnFaq = GetSecondaryMenuItem(menu, R.id.btnFaq);
		Button btnabtus = GetSecondaryMenuItem(menu, R.id.btnAboutus);
		String login;
		AppConfiguration appconfig = AppConfiguration.SharedInstance();
		if (appconfig.user == null)
			login = helper.Translate("login_options_menu_text", 0);
		else
			login = helper.Translate("my_account", 0);
		String voucher;
		if (appconfig.user == null)
			voucher = helper.Translate("voucher_options_menu_text", 0);
		else
			voucher = helper.Translate("logout_options_menu_text", 0);

		// First-time setup: styles the buttons, hides the three personal lists when nobody is
		// logged in, sets the fixed labels and collects the buttons.
		if (!update) {
			LinearLayout m2 = (LinearLayout) menu.getSecondaryMenu()
					.findViewById(R.id.layoutSideMenuSec);
			Typeface font = Typeface.createFromAsset(act.getAssets(),
					"fonts/Helvetica.otf");
			// With both menu element and text null, UpdateButtonAttr only styles the button and
			// does not add it to m2, so these buttons keep their places in the inflated layout.
			UpdateButtonAttr(btnAccLogin, null, null, m2, font);
			UpdateButtonAttr(btnFaq, null, null, m2, font);
			UpdateButtonAttr(btnabtus, null, null, m2, font);
			UpdateButtonAttr(btnmylist, null, null, m2, font);
			UpdateButtonAttr(btnwatchinglist, null, null, m2, font);
			UpdateButtonAttr(btndownlist, null, null, m2, font);
			UpdateButtonAttr(btnVoucherLogout, null, null, m2, font);
			if (appconfig.user == null) {
				btnmylist.setVisibility(View.GONE);
				btnwatchinglist.setVisibility(View.GONE);
				btndownlist.setVisibility(View.GONE);
			}
			btnmylist.setText(helper.Translate("mylist",0));
			btnwatchinglist.setText(helper.Translate("watchinglist",0));
			btndownlist.setText(helper.Translate("downloadlist",0));
			btnFaq.setText(helper.Translate("faq",0));
			btnabtus.setText(helper.Translate("about_us",0));
			btns.add(btnAccLogin);
			btns.add(btnVoucherLogout);
			btns.add(btnmylist);
			btns.add(btnwatchinglist);
			btns.add(btndownlist);
			btns.add(btnFaq);
			btns.add(btnabtus);
		}

		btnAccLogin.setText(login);
		btnVoucherLogout.setText(voucher);

		if (update)
			btns = null;

		return btns;
	}

	/**
	 * Applies the side-menu button look and a full-width layout. The label comes from the
	 * element's name when an element is given, otherwise from Text. The button is added to
	 * SidemnLyt only when one of the two is non-null, so a button already inside a layout can be
	 * restyled without being added again.
	 */
	public void UpdateButtonAttr(Button button, MenuElement el, String Text,
			LinearLayout SidemnLyt, Typeface font) {
		button.setBackgroundResource(R.drawable.sidemenubutton);
		button.setText(el == null ? Text : el.name);
		button.setTextColor(Color.WHITE);
		button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		button.setLayoutParams(lp);
		if (el != null || Text != null)
			SidemnLyt.addView(button);
	}


	public void CreateLoginDialog(final Dialog login_dialog) {
 
	}

	public void SetHomeIcon(ActionBar actionBar, View homeIconres,
			final SlidingMenu menu) {
		View homeIcon = CustomizeActionBar(actionBar, homeIconres, menu);
		homeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				menu.showMenu();
			}
		});

	}

	public void SetImageLoginimg(ImageView imgLogin) {
		AppConfiguration appconfig = AppConfiguration.SharedInstance();
		User user = appconfig.user;
	}

	public void SetImageLogin(final SlidingMenu menu,final Dialog login_dialog,final AlertDialog alertDialog,SharedPreferences shrdPrefs) {
	

	}

	public void SetImageSettings(final SlidingMenu menu) {

	}

	public void onlowmemory(ImageLoader imageLoader) {
		imageLoader.clearMemoryCache();

	}

	/**
	 * Switches the login dialog between voucher mode and normal login: it sets the dialog width,
	 * the labels, hints and the password input type, and records the mode in the promo field. The
	 * width is Wrate times 480 times a factor of 0.5 for large and xlarge screens, 0.9 for normal
	 * and 0.8 otherwise; with Wrate 1.5 on a normal screen it is 648 pixels.
	 */
	public void UpdateLoginDialog(Boolean promo, Dialog login_dialog) {
		WindowManager.LayoutParams params = login_dialog.getWindow().getAttributes();
		int screen = login_dialog.getContext().getResources()
				.getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screen == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			params.width = (int) (helper.Wrate * 480f * 0.5f);
		} else if (screen == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			params.width = (int) (helper.Wrate * 480f * 0.9f);
		} else if (screen == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			params.width = (int) (helper.Wrate * 480f * 0.5f);
		} else {
			params.width = (int) (helper.Wrate * 480f * 0.8f);
		}
		login_dialog.getWindow().setAttributes(params);
		Button btnsubs = (Button) login_dialog.findViewById(R.id.subscribebtn);
		Button btn_ok = (Button) login_dialog.findViewById(R.id.submit_button);
		Button btn_cancel = (Button) login_dialog
				.findViewById(R.id.cancel_button);
		CheckBox chcremember = (CheckBox) login_dialog
				.findViewById(R.id.remember);
		Button btnpromo = (Button) login_dialog.findViewById(R.id.promo_button);
		EditText usernameoremail = (EditText) login_dialog
				.findViewById(R.id.usernameOrEmail);
		EditText pass = (EditText) login_dialog.findViewById(R.id.password);
		TextView txtError = (TextView) login_dialog.findViewById(R.id.txtErrorLogin);
		if(AppConfiguration.SharedInstance().userregister==1){
			Button camp = (Button) login_dialog.findViewById(R.id.btnRegister);
			camp.setText(Translate("register_dialog_text",0));
		}
		this.promo = promo;
		if (promo) {
			// In voucher mode the code is typed into the password field, so it is shown as visible
			// text and the remember option and subscribe button are hidden.
			pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			login_dialog.setTitle(Translate("promo_title",0));
			chcremember.setVisibility(View.GONE);
			btnpromo.setText(Translate("login_sub_button_text",0));
			usernameoremail.setHint(Translate("promo_email_hint",0));
			pass.setHint(Translate("promo_hint",0));
			btnsubs.setVisibility(View.GONE);
			btn_ok.setText(Translate("promo_ok_btn",0));
			btn_cancel.setText(Translate("promo_cancel_btn",0));
		} else {
			pass.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS 
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			login_dialog.setTitle(Translate("login_title",0));
			chcremember.setVisibility(View.VISIBLE);
			btnpromo.setText(Translate("promo_sub_button_text",0));
			usernameoremail.setHint(Translate("email_or_username",0));
			pass.setHint(Translate("password",0));
			btnsubs.setVisibility(View.VISIBLE);
			btn_ok.setText(Translate("login",0));
			btn_cancel.setText(Translate("cancel",0));
		}
		txtError.setVisibility(View.GONE);
	}

	/**
	 * Each click flips a flag held by the listener itself, starting at false, so the first click
	 * switches the dialog to voucher mode and the next switches back.
	 */
	public Button UpdateLoginPromoButton(final Dialog login_dialog,
			final Helper helper) {
		Button btnpromo = (Button) login_dialog.findViewById(R.id.promo_button);
		btnpromo.setOnClickListener(new View.OnClickListener() {
			Boolean promo_login = false;

			@Override
			public void onClick(View v) {
				promo_login = !promo_login;
				helper.UpdateLoginDialog(promo_login, login_dialog);
			}
		});
		return (btnpromo);
	}

	public void UpdateUserCloseButton(final Dialog user_dialog) {
		Button closebutton = (Button) user_dialog
				.findViewById(R.id.btncloseuserdialog);
		closebutton.setText(Translate("ok",0));
		closebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel and dismiss both close the dialog; cancel additionally fires any cancel
				// listener.
				user_dialog.cancel();
				user_dialog.dismiss();
			}
		});
	}

	public Button UpdateLoginCancelButton(final Dialog login_dialog) {
		Button cancelbutton = (Button) login_dialog
				.findViewById(R.id.cancel_button);
		cancelbutton.setText(Translate("cancel",0));
		cancelbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login_dialog.cancel();
				login_dialog.dismiss();
			}
		});
		return (cancelbutton);
	}

	/**
	 * gone 1 hides the action buttons and shows the progress bar; any other value restores them.
	 * The remember box and subscribe button are only touched when promo is false. The register
	 * button comes back only when registration is enabled. The error text is hidden in both cases.
	 */
	public void UpdateGone(Button submitbutton, Button btnpromo,
			Button cancelbutton, ProgressBar pbarlogin, CheckBox chcremember,
			int gone, Boolean promo, TextView txtError,Button subs,Button campaign) {
		if (gone == 1) {
			submitbutton.setVisibility(View.GONE);
			btnpromo.setVisibility(View.GONE);
			cancelbutton.setVisibility(View.GONE);
			pbarlogin.setVisibility(View.VISIBLE);
			campaign.setVisibility(View.GONE);
			if (!promo){
				chcremember.setVisibility(View.GONE);
				subs.setVisibility(View.GONE);
			}
		} else {
			submitbutton.setVisibility(View.VISIBLE);
			btnpromo.setVisibility(View.VISIBLE);
			cancelbutton.setVisibility(View.VISIBLE);
			pbarlogin.setVisibility(View.GONE);
			if(AppConfiguration.SharedInstance().userregister==1)
				campaign.setVisibility(View.VISIBLE);
			if (!promo){
				chcremember.setVisibility(View.VISIBLE);
				subs.setVisibility(View.VISIBLE);
			}
		}
		txtError.setVisibility(View.GONE);
	}

	/**
	 * Logout confirmation. The positive button removes the saved name and password, calls the
	 * logout service, clears AppConfiguration.user and then shows alertDialogLogOut as a success
	 * notice. The negative button only closes the dialog.
	 */
	public void UpdateAlertDialogwithOkCancel(final AlertDialog alertDialog,
			String text, String textOk, String TextCancel,
			final SharedPreferences shrdPrefs,
			final AlertDialog alertDialogLogOut) {
		alertDialog.setMessage(text);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, textOk,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppConfiguration appconfig = AppConfiguration
								.SharedInstance();
						Editor loginEditor = shrdPrefs.edit();
						loginEditor.remove("name");
						Log.e("TEST", " -- logined shared -- ");
						loginEditor.remove("pass");
						loginEditor.commit();
						LogoutService ls = new LogoutService();
						ls.GetLogout();
						appconfig.user = null;
						dialog.cancel();
						dialog.dismiss();
						alertDialogLogOut.setMessage(helper.Translate("logout_success",0));
						alertDialogLogOut.setButton(AlertDialog.BUTTON_NEUTRAL,
								helper.Translate("ok",0),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										alertDialogLogOut.cancel();
										alertDialogLogOut.dismiss();
									}
								});
						alertDialogLogOut.show();
					}
				});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, TextCancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						dialog.dismiss();
					}
				});
		alertDialog.show();
	}
	/**
	 * Shows a single OK message. When exit is 0, pressing OK ends the whole process with
	 * System.exit(0); any other value only closes the dialog.
	 */
	public void UpdateAlertDialogwithOK(final AlertDialog alertDialog,String text,final int exit,String oktext) {
		alertDialog.setMessage(text);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, oktext,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						dialog.dismiss();
						if(exit==0)
							System.exit(exit);
					}
				});
		alertDialog.show();
	}
	/**
	 * Offers registration; accepting closes the dialog and starts RegisterHome from act.
	 */
	public void UpdateAlertDialogwithRegister(final AlertDialog alertDialog,final Activity act) {
		alertDialog.setMessage(Translate("register_openregister",0));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, Translate("register_openregister_ok",0),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						dialog.dismiss();
						act.startActivity(new Intent(act,RegisterHome.class));
					}
				});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, Translate("register_openregister_cancel",0),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						dialog.dismiss();
					}
				});
		alertDialog.show();
	}
	/**
	 * Locks or unlocks both credential fields so they cannot be edited while a request is running.
	 */
	private void UpdateTextViews(Boolean enable, Dialog login_dialog) {
		EditText usernameoremail = (EditText) login_dialog
				.findViewById(R.id.usernameOrEmail);
		EditText pass = (EditText) login_dialog.findViewById(R.id.password);
		usernameoremail.setEnabled(enable);
		pass.setEnabled(enable);
	}

	/**
	 * translated 1 shows Txt as given; any other value treats Txt as a translation key. The OK
	 * listener is empty because an AlertDialog button closes the dialog by itself.
	 */
	private void AlertEmptyField(final AlertDialog alertDialog, String Txt,
			int translated) {
		alertDialog
				.setMessage(translated == 1 ? Txt : helper.Translate(Txt,0));
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,helper.Translate("ok",0),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show();
	}

	/**
	 * Wires the login dialog's subscribe, remember-me and submit controls. The subscribe button
	 * only shows the alertSubs notice.
	 */
	public void UpdateLoginSubmitButton(final Dialog login_dialog,
			final Button btnpromo, final Button cancelbutton,
			final SlidingMenu menu, final SharedPreferences shrdPrefs,
			final AlertDialog alertDialog, final Activity activity,
			final AlertDialog alertDialogLogSuccess,final AlertDialog alertSubs,final ILoginAndPromoListener listener) {
		alertSubs.setMessage(helper.Translate("text_subscribe_to",0));
		alertSubs.setButton(AlertDialog.BUTTON_NEUTRAL,helper.Translate("ok",0), new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface arg0, int arg1) { }});
		final Button submitbutton = (Button) login_dialog
				.findViewById(R.id.submit_button);
		final CheckBox chcremember = (CheckBox) login_dialog
				.findViewById(R.id.remember);
		final TextView txtError = (TextView) login_dialog.findViewById(R.id.txtErrorLogin);
		final Button subs = (Button) login_dialog.findViewById(R.id.subscribebtn);
		subs.setText(helper.Translate("subscribe_to",0));
		subs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertSubs.show();
			}
		});
		chcremember.setText(Translate("remember_me",0));
		submitbutton.setText(Translate("login",0));
		submitbutton.setOnClickListener(new View.OnClickListener() {
			final EditText usernameoremail = (EditText) login_dialog
					.findViewById(R.id.usernameOrEmail);
			final EditText pass = (EditText) login_dialog
					.findViewById(R.id.password);

			@Override
			public void onClick(View v) {
				// Spaces are stripped from the user name always, but from the password only in
				// voucher mode, so a real password keeps any spaces it contains.
				String username= usernameoremail.getText().toString().replace(" ", "");
				String passx = promo ? pass.getText().toString().replace(" ", "") : pass.getText().toString();
				if (username.isEmpty() || passx.isEmpty()) {
					String s = promo ? "promo_email_promo_empty"
							: "login_username_pass_empty";
					AlertEmptyField(alertDialog, s, 0);
				} else {
					ProgressBar pbarlogin = (ProgressBar) login_dialog
							.findViewById(R.id.pBarLoginDialog);
					// Before any request the fields are locked, the dialog made non-cancelable and
					// the buttons swapped for the progress bar, so the callbacks in Login and
					// PromoLogin must undo these steps.
					UpdateTextViews(false, login_dialog);
					login_dialog.setCancelable(false);
					Button camp = (Button) login_dialog.findViewById(R.id.btnRegister);
					// Passing false for promo here hides the remember box and subscribe button in
					// both modes.
					UpdateGone(submitbutton, btnpromo, cancelbutton, pbarlogin,
							chcremember, 1,false,(TextView) login_dialog.findViewById(R.id.txtErrorLogin),subs,camp);
					if (promo) { // promo login
						// The voucher path needs an e-mail address; otherwise the UI is restored
						// right away and a translated wrong_email alert is shown without calling
						// any service.
						if (isEmail(username)) {
							PromoLogin(username,passx, submitbutton,
								btnpromo, cancelbutton, pbarlogin,
								chcremember, null, login_dialog, txtError,
								shrdPrefs, alertDialog, activity,alertDialogLogSuccess,subs,listener);
						}
						else
						{
							UpdateGone(submitbutton, btnpromo, cancelbutton, pbarlogin,
									chcremember, 0,true,(TextView) login_dialog.findViewById(R.id.txtErrorLogin),subs,camp);
							UpdateTextViews(true, login_dialog);
							login_dialog.setCancelable(true);
							AlertEmptyField(alertDialog, helper.Translate("wrong_email",0),1);
						}
					} else { // login
						// Normal login runs with no override error message and with both promo and
						// promofinished false.
						Login(username,
								passx, submitbutton, btnpromo, cancelbutton,
								pbarlogin, chcremember, null, login_dialog,
								null, false,txtError,shrdPrefs,alertDialog,false,activity,alertDialogLogSuccess,subs,listener);
					}
				}
			}
		});
	}

	private Boolean isEmail(String mail) {
		return mail.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+")
				&& mail.length() > 0 ? true : false;
	}

	/**
	 * Starts an asynchronous login. The listener's success and error callbacks restore the dialog
	 * UI, update AppConfiguration.user and show the outcome; the result arrives through the
	 * listener after GetLogin is called.
	 */
	private void Login(String usernameoremail, String pass,
			final Button submitbutton, final Button btnpromo,
			final Button cancelbutton, final ProgressBar pbarlogin,
			final CheckBox chcremember, final ImageView imgLogin,
			final Dialog login_dialog, final String ErrorMessage,
			final Boolean promo,final TextView txtError,final SharedPreferences shrdPrefs,
			final AlertDialog alertDialog,final Boolean promofinished,final Activity activity,final AlertDialog alertDialogLogSuccess,final Button subs,final ILoginAndPromoListener listener) {
		LoginService lservice = new LoginService(usernameoremail, pass,activity);
		lservice.SetMovieServiceListener(new ILoginServiceListener() {
			AppConfiguration appconfig = AppConfiguration.SharedInstance();

			@Override
			public void success(User result) {
				appconfig.user = result;
				// Credentials are saved after a voucher login or when remember-me is checked. The
				// stored name is the e-mail from the returned user, not the text that was typed.
				if ((promo || chcremember.isChecked()) && result != null) {
					Editor loginEditor = shrdPrefs.edit();
					loginEditor.putString("name", result.email);
					Log.e("TEST", " -- logined shared -- ");
					loginEditor.putString("pass", pass);
					loginEditor.commit();
				}
				Button camp = (Button) login_dialog.findViewById(R.id.btnRegister);
				UpdateGone(submitbutton, btnpromo, cancelbutton, pbarlogin,
						chcremember, 0, promo,txtError,subs,camp);
				if(appconfig.user!=null){
					// The listener is told true for a normal login result; PromoLogin has already
					// reported false before calling this method.
					listener.Success(true);
					login_dialog.cancel();
					login_dialog.dismiss();
					login_dialog.setCancelable(true);
					Api api = new Api();
					AppConfiguration cnf = AppConfiguration.SharedInstance();
					String url;
					// If a package named "ultimate" exists, its details are requested with the new
					// session, and the reply decides the stored download date. Any failure while
					// reading that reply is ignored.
					ralretec.com.filmbox.objects.Package pck = GetUltimatePackage();
					if(pck!=null)
					{
						url ="http://api.invideous.com/plugin/get_package_details?package_id="
							+pck.id
							+"&publisher_id=" + cnf.publisher_id
							+"&session_id=" + cnf.user.sessionId;
						api.callApi(Api.requestType.GET, url, null, null,new OnTaskCompleted() {
							@Override
							public void onTaskCompleted(JSONObject data) {
								try {
									 CheckUserforDownload(data, activity);
								} catch (Exception e) {
								}
							}
						});
					}
								
				}
				UpdateTextViews(true, login_dialog);
				// A login started by a successful voucher shows the translated voucher_success
				// text instead of the login success notice.
				if (promofinished)
					AlertEmptyField(alertDialog, helper.Translate("voucher_success",0), 1);
				else {
					alertDialogLogSuccess.setMessage(helper.Translate("login_success",0));
					alertDialogLogSuccess.setButton(AlertDialog.BUTTON_NEUTRAL,
							helper.Translate("ok",0),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {}});
					alertDialogLogSuccess.show();
				}
				// The main screen, when present, is scrolled to the top after login.
				ScrollView sv = (ScrollView) activity.findViewById(R.id.scrollMain);
				if(sv!=null)
					sv.setScrollY(0);
			}

			@Override
			public void error(String message) {
				// A caller-supplied message such as the voucher login error replaces the
				// service's; with neither, the translated wrong-credentials text is shown.
				if (ErrorMessage != null)
					message = ErrorMessage;
				login_dialog.setCancelable(true);
				Button camp = (Button) login_dialog.findViewById(R.id.btnRegister);
				UpdateGone(submitbutton, btnpromo, cancelbutton, pbarlogin,
						chcremember, 0, promo,txtError,subs,camp);
				String s = message == null ? Translate(
						"wrong_username_or_password",0) : message;
				AlertEmptyField(alertDialog, s, 1);
				appconfig.user = null;
				UpdateTextViews(true, login_dialog);
			}
		});
		lservice.GetLogin();
	}
	/**
	 * Returns the package named "ultimate" (case-insensitive), taking the last match if several
	 * exist, or null if there is none; config.packages must be non-null.
	 */
	private ralretec.com.filmbox.objects.Package GetUltimatePackage(){
		ralretec.com.filmbox.objects.Package ret = null;
		AppConfiguration config = AppConfiguration.SharedInstance();
		for (ralretec.com.filmbox.objects.Package item : config.packages) {
			if(item.name.equalsIgnoreCase("ultimate"))
			{
				ret = item;
			}
		}
		return ret;
	}
	/**
	 * Only a reply whose response status is "success" is used. A paid package stores the date 30
	 * days from today as dd.MM.yyyy under date_user in the default preferences. An unpaid package,
	 * once today reaches or passes that stored date, removes the key and clears the download
	 * folder. With no stored date, nothing happens.
	 */
	private void CheckUserforDownload(JSONObject result,Activity activity) throws JSONException, ParseException {
		JSONObject response = (JSONObject) result.get("response");
		if (response.getString("status").equalsIgnoreCase("success")) {
			JSONObject response1 = (JSONObject) response.get("result");
			SharedPreferences shmov= PreferenceManager.getDefaultSharedPreferences(activity);
			Time today = new Time(Time.getCurrentTimezone());
	        today.setToNow();
	        Calendar c = Calendar.getInstance(); 
	        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
			if(response1.getString("is_paid").equalsIgnoreCase("1")){
			c.add(Calendar.DATE, 30);  // number of days to add
			String nowdate = df.format(c.getTime());
			Editor edit = shmov.edit();
			edit.putString("date_user", nowdate);
			edit.commit();
			edit.apply();
			}else{ 
				String nowdate = df.format(c.getTime());
				String lastdate = shmov.getString("date_user",null);
				// Today is formatted and parsed back so that both dates carry day precision only,
				// which makes the comparison with the stored date ignore the time of day.
				Date datenow = df.parse(nowdate);
				if(lastdate!=null){
				Date datelast = df.parse(lastdate);
				int time = datenow.compareTo(datelast);
				if(time>=0){
					Editor edit = shmov.edit();
					edit.remove("date_user");
					edit.commit();
					edit.apply();
					RemoveFolder(activity);
				}
				}
			}
		}
	}

	/**
	 * Looks in the app's external files Download directory; if the directory is missing or
	 * unreadable, listFiles returns null and nothing is done. Otherwise each file is handed to
	 * File.deleteOnExit on its own AsyncTask.
	 */
	private void RemoveFolder(Activity a){
		File myFilesDir = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"+a.getPackageName()+ "/files/Download/"); 	
		File[] list = myFilesDir.listFiles();
		if (list != null) {
	    for( final File f : list){
	    	new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					f.deleteOnExit();
					return null;
				}
		    }.execute();
	    }
	}
	}
	
	/**
	 * Redeems a voucher through PromoService, using the app referrer or "android" when none is
	 * set, and the publisher id. Success chains into Login with the same e-mail and code.
	 */
	private void PromoLogin(String usernameoremail, String pass,
			final Button submitbutton, final Button btnpromo,
			final Button cancelbutton, final ProgressBar pbarlogin,
			final CheckBox chcremember, final ImageView imgLogin,
			final Dialog login_dialog,final TextView txtError,final SharedPreferences shrdPrefs,
			final AlertDialog alertDialog,final Activity activity,final AlertDialog alertDialogLogSuccess,final Button subs,final ILoginAndPromoListener listener) {
		AppConfiguration appc = AppConfiguration.SharedInstance();
		String s = appc.referrer==null?"android":appc.referrer;
		PromoService pserv = new PromoService(usernameoremail, pass,s,appc.publisher_id);
		
		pserv.SetPromoServiceListener(new IPromoServiceListener() {
			@Override
			public void success() {
				Helper helper = Helper.GetInstnce();
				// The listener hears false first; Login then reports the account result with a
				// voucher-specific error text, saves the credentials because promo is true, and
				// shows voucher_success because promofinished is true.
				listener.Success(false);
				Login(usernameoremail, pass, submitbutton, btnpromo,
						cancelbutton, pbarlogin, chcremember, imgLogin,
						login_dialog, helper.Translate("promo_errorlogin",0), true,
						txtError,shrdPrefs,alertDialog,true,activity,alertDialogLogSuccess,subs,listener);

			}

			@Override
			public void error(String message) {
				login_dialog.setCancelable(true);
				AppConfiguration.SharedInstance().user = null;
				Button camp = (Button) login_dialog.findViewById(R.id.btnRegister);
				UpdateGone(submitbutton, btnpromo, cancelbutton, pbarlogin,
						chcremember, 0,true,txtError,subs,camp);
				// Two known server messages are replaced with translated text; any other message
				// is shown unchanged.
				message = message
						.replace("Invalid voucher code or voucher code expired",
								helper.Translate("invalid_voucher",0)).
						replace("The voucher cannot be applied to this package",
						helper.Translate("voucher_notpackage",0));
				AlertEmptyField(alertDialog, message, 1);
				UpdateTextViews(true, login_dialog);
			}

		});
		pserv.GetPromoLogin();
	}

	/**
	 * Reports playback to the playlist service with a GET request built from the session, the
	 * method name, the video id, the publisher id and the finished flag. A logged-in user and a
	 * publisher id are required. The reply goes to listener.
	 */
	public void UpdatePlaylist(Integer finished,String movid,OnTaskCompleted listener) {
		Api api = new Api();
		AppConfiguration config = AppConfiguration.SharedInstance();
		String url = "https://appservice.example/android/android_service_V2/services.aspx?";
		url += AddParams("session_id", config.user.sessionId);
		url += AddParams("method", "AddToUserPlayList");
		url += AddParams("video", movid);
		url += AddParams("pubid", config.publisher_id.toString());
		url += AddParams("finished", finished.toString());
		api.callApi(Api.requestType.GET, url, null, null, listener);
	}

	/**
	 * Each pair ends with "&", so the finished URL has a trailing separator.
	 */
	private String AddParams(String name, String val) {
		return name + "=" + val + "&";
	}
}
