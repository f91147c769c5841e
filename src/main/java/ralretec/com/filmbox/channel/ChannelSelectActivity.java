/*
 * Shows the detail screen for one live channel. It draws the channel's poster, name, title and
 * HTML description, the now and next programme lines, and thumbnails of every channel in
 * AppConfiguration.channels, either as a horizontal strip or as a grid depending on which one the
 * layout has. The shared state is lastind, the index of the shown channel in that list.
 * ChangeCurrentitem sets it, and the thumbnail clicks, the scroll in onStart, the saved instance
 * state and the play path all read it. Pressing play checks the connection, asks for a login if
 * there is no user, requests the channel's detail, checks isPaid, optionally fetches a ticket URL
 * and finally starts a player activity.
 */
package ralretec.com.filmbox.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import ralretec.com.filmbox.R;
import ralretec.com.filmbox.SplashActivity;
import ralretec.com.filmbox.adpter.ImageAdapter;
import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.config.ChannelManager;
import ralretec.com.filmbox.interfaces.IChannelDetailListener;
import ralretec.com.filmbox.interfaces.ILoginAndPromoListener;
import ralretec.com.filmbox.interfaces.IMovieServiceListener;
import ralretec.com.filmbox.interfaces.ITicketListener;
import ralretec.com.filmbox.listener.OnTaskCompleted;
import ralretec.com.filmbox.movie.VideoPlayerActivity;
import ralretec.com.filmbox.objects.Channel;
import ralretec.com.filmbox.objects.Movie;
import ralretec.com.filmbox.octo.OctoPlayerActivity;
import ralretec.com.filmbox.register.RegisterHome;
import ralretec.com.filmbox.utility.Api;
import ralretec.com.filmbox.utility.Helper;
import ralretec.com.filmbox.utility.MovieService;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

public class ChannelSelectActivity extends Activity {

	/**
	 * Index into AppConfiguration.channels of the channel on screen. It becomes -1 when
	 * ChangeCurrentitem receives a channel that indexOf cannot find.
	 */
	int lastind=0;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * The EPG loader for the current channel. It is kept so the next ChangeCurrentitem can call
	 * DisableTask on it before creating a replacement.
	 */
	ChannelManager cman=null;
	/**
	 * Set in onCreate when restored state finds the menu configuration unusable. While it is true,
	 * onSaveInstanceState skips Helper.SaveData and SendAnalyticsLog sends nothing.
	 */
	Boolean destroy=false;
	
	/**
	 * Builds options that show img_empty while loading, for an empty URI and on failure, cache in
	 * memory and on disc, and decode as RGB_565.
	 */
	private DisplayImageOptions ImageBuilder(){
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.img_empty)          // Display Stub Image
        .showImageForEmptyUri(R.drawable.img_empty)  // If Empty image found
        .showImageOnFail(R.drawable.img_empty)       // If something fails
        .cacheInMemory()                        // Cache image in MEMORY
        .cacheOnDisc()                          // Cache image on DISC
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
		return options;
	}

	/**
	 * Builds a loader configuration with library defaults for this context.
	 */
	private ImageLoaderConfiguration GetImgLoaderConfig(){
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
        .build();
		return config;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The position is written even when destroy is set, so a re-created activity comes back to
		// the same channel.
		outState.putInt("position", lastind);
		if(!destroy)
		{
		System.out.println("onSaveInstanceState ----------------------- ");
		outState.putInt("last_index_act", 1);
		Helper helper=Helper.GetInstnce();
		helper.SaveData(this);
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Reports a screen view named by text, attaching the user id as custom dimension 1 when a user
	 * with an id exists, and dispatches it at once instead of waiting for the next batch.
	 */
	public void SendAnalyticsLog(String text){
		
		if(!destroy)
		{
		EasyTracker.getInstance().setContext(getApplicationContext());
		Tracker tracker = EasyTracker.getTracker();
		tracker.setAppScreen(text);
		AppConfiguration cfg= AppConfiguration.SharedInstance();
		if(cfg.user!=null&&cfg.user.id!=null)
		{
			tracker.setCustomDimension(1, cfg.user.id);
		}
		tracker.sendView();
		GAServiceManager.getInstance().dispatch(); 
		}
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	@Override
	protected void onStart() {
		super.onStart();
		final HorizontalScrollView lstViewChannelDetOtherMovies = (HorizontalScrollView) findViewById(R.id.lstViewChannelDetOtherMovies);
		// Only runs when the layout has the horizontal strip and the index is above 1. Example:
		// with IMAGE_WIDTH 100, Wrate 1 and lastind 4, xpos is (int)(4*161.654 + 3*4) = (int)658.6
		// = 658.
		if(lstViewChannelDetOtherMovies!=null&&lastind>1){
			Helper helper= Helper.GetInstnce();
		final int xpos=(int)((lastind*helper.IMAGE_WIDTH*1.61654f)+((helper.Wrate*3)*lastind));
		  // The scroll is deferred by 100 ms so it runs after the strip has been laid out.
		  // HorizontalScrollView clamps smoothScrollTo to its current scroll range, which is zero
		  // before its children are measured.
		  lstViewChannelDetOtherMovies.postDelayed(new Runnable() {
	             @Override
	             public void run() {                 
	            	 lstViewChannelDetOtherMovies.smoothScrollTo(xpos, 0);
	                 System.out.println(" getScrollX : "+lstViewChannelDetOtherMovies.getScrollX());
	             }
	         }, 100);
		  		 
		}
	}
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Same placeholders and caching as ImageBuilder, plus IN_SAMPLE_INT, which decodes large
	 * images down by an integer factor to save memory.
	 */
	private DisplayImageOptions GetOptions(){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.img_empty)          // Display Stub Image
        .showImageForEmptyUri(R.drawable.img_empty)  // If Empty image found
        .showImageOnFail(R.drawable.img_empty)       // If something fails
        .cacheInMemory()                        // Cache image in MEMORY
        .cacheOnDisc()                          // Cache image on DISC
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .build();
		return options;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel);
		// Reading menu element 0 throws when the menu or its list is missing or empty, which is
		// taken to mean the process state is gone. In that case saved data is reloaded,
		// SplashActivity is started with CLEAR_TOP and the saved data is cleared. onCreate still
		// continues below.
		if(savedInstanceState!=null){
			
			  System.out.println("saved !!! packages -------------- ");
			  AppConfiguration appconfig= AppConfiguration.SharedInstance();
			  try{
				  appconfig.menu.menuElements.get(0);
			  }
			  catch(Exception ex){
				  destroy=true;
				  
			  }
			  if(destroy)
			  {
			  Helper helper=Helper.GetInstnce();
			  helper.GetData(this);
			  
			  Intent nn = new Intent(this, SplashActivity.class);
			  nn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			  startActivity(nn);
			  helper.ClearData(this);
			  }
			  }
		// The ImageLoader singleton is initialised only once per process, so later activities
		// reuse the first configuration.
		imageLoader=ImageLoader.getInstance(); //call singleton object 
		if(!imageLoader.isInited())
		{
		ImageBuilder();
        ImageLoader.getInstance().init(GetImgLoaderConfig());
		}
		AppConfiguration appconfig= AppConfiguration.SharedInstance();
		FindViews();
		Helper helper=Helper.GetInstnce();
		helper.CustomizeActionBarBasic(this);
		UpdateTextSize();
		// getExtras is dereferenced directly, so the activity must be started with extras.
		// "position" defaults to 0 and "slider_ind" carries a channel id.
		Bundle data = getIntent().getExtras();
		lastind= data.getInt("position", 0);
		// A channel id found in the list overrides the position. Example: slider_ind "-1" or an
		// unknown id gives -1, so the "position" extra is kept.
		int last=GetChannelPos(data.getString("slider_ind", "-1"));
		if(last==-1)
		{
			last=lastind;
		}
		lastind=last;
		Channel channel= appconfig.channels.get(lastind);
		// A saved position from the previous instance wins over both intent values.
		if (savedInstanceState != null) {
			if(savedInstanceState.containsKey("position"))
			{
			     lastind = savedInstanceState.getInt("position");
			     channel= appconfig.channels.get(lastind);
			}
			}
		// ChangeCurrentitem must run before WriteOtherMovie, so that lastind is final when the
		// thumbnails decide which one gets the selected background.
		ChangeCurrentitem(channel);
		SetClickPlayImg();
		WriteOtherMovie();
		SetScreenSize();
		imageLoader.resume();
		
		}
	
	
	/**
	 * Case-insensitive linear search for the first channel whose id matches. The string "-1" is
	 * the sentinel for no id and always yields -1, as does an id that is not in the list.
	 */
	private int GetChannelPos(String id){
		if(!id.equalsIgnoreCase("-1"))
		{
			AppConfiguration appconfig= AppConfiguration.SharedInstance();
			for(int i=0;i<appconfig.channels.size();i++){
				if(appconfig.channels.get(i).id.equalsIgnoreCase(id))
				{
					return i;
				}
			}
		}
		return -1;
	}
	
	
	/**
	 * Fills whichever channel picker the current layout contains. The LinearLayout strip gets one
	 * ImageView per channel, and the GridView gets an ImageAdapter over the same list.
	 */
	private void WriteOtherMovie(){
		GridView grdOtherChannel = (GridView)findViewById(R.id.grdOtherChannel);
		AppConfiguration appconfig= AppConfiguration.SharedInstance();
		final LinearLayout lytChannelDetOtherMovies = (LinearLayout) findViewById(R.id.lytChannelDetOtherMovies); 
		Helper helper=Helper.GetInstnce();
		if(lytChannelDetOtherMovies!=null){
			
			
		for(final Channel item : appconfig.channels){
			
			ImageView iv = new ImageView(this);
			iv.setImageResource(R.drawable.img_empty);
			imageLoader.displayImage(item.images.get("thumb"), iv,GetOptions());
		// Thumbnail width is IMAGE_WIDTH*1.61654 and its height is 0.6232 of that width. Example:
		// IMAGE_WIDTH 100 gives (int)161.654 = 161 wide and (int)(161.654*0.6232) = (int)100.74 =
		// 100 high.
		LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams((int)(helper.IMAGE_WIDTH*1.61654f),(int)((helper.IMAGE_WIDTH*1.61654f)*(0.6232f)));
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		// indexOf returns the first equal entry, so the highlight compares list positions rather
		// than the loop's own count.
		if(appconfig.channels.indexOf(item)==lastind){
			iv.setBackgroundResource(R.drawable.channelselectedresource);
		}
		else
		{
			iv.setBackgroundResource(R.drawable.channelresource);
		}
		int margin=(int)(helper.Wrate*3);
		lp.setMargins(margin, 0, margin, 0);
		iv.setLayoutParams(lp);
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Children are added in list order, so child index equals channel index. The old
				// highlight is cleared, the channel switches, and the child at the updated lastind
				// is highlighted. When lastind is -1, getChildAt returns null and that step is
				// skipped.
				ImageView imglast=(ImageView)lytChannelDetOtherMovies.getChildAt(lastind);	
				if(imglast!=null)
					imglast.setBackgroundResource(R.drawable.channelresource);
				ChangeCurrentitem(item);				
				ImageView img=(ImageView)lytChannelDetOtherMovies.getChildAt(lastind);	
				if(img!=null)
				img.setBackgroundResource(R.drawable.channelselectedresource);				
			}
		});
		
		
		lytChannelDetOtherMovies.addView(iv);
		}
		}
		
		if(grdOtherChannel!=null){
			// Cell width from the screen width. Example: a 1280 px display gives
			// ((1280*0.24/2)-10)*1.518519 = 143.6*1.518519 = 218.06, truncated to 218.
			int width=(int)(((getWindowManager().getDefaultDisplay().getWidth()*0.24f/2)-10)*1.518519f);
		final ImageAdapter adptr= new ImageAdapter(this, imageLoader,width, appconfig.channels, lastind);
		grdOtherChannel.setAdapter(adptr);
		grdOtherChannel.setSelection(lastind);
		grdOtherChannel.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View parent, int position,
					long id) {
				// GetImageView may return null, for example for a cell the adapter has not
				// produced, so each highlight change is guarded.
				ImageView imglast=((ImageAdapter)grdOtherChannel.getAdapter()).GetImageView(lastind);
				if(imglast!=null)
					imglast.setBackgroundResource(R.drawable.channelresource);	
				ChangeCurrentitem(appconfig.channels.get(position));
				ImageView img=((ImageAdapter)grdOtherChannel.getAdapter()).GetImageView(position);
				if(img!=null)
					img.setBackgroundResource(R.drawable.channelselectedresource);	
				
			
			}
		});
		}
		
		
		
	}
	/**
	 * The pending ChannelManager task is disabled before the poster, index, texts and analytics
	 * switch to the new channel, and a new one fetches its now and next titles for WriteEpgData.
	 * lastind becomes -1 if the item is not in the channel list.
	 */
	private void ChangeCurrentitem(Channel item){
		if(cman!=null)
			cman.DisableTask();
		// If the ChannelManager constructor throws, the trace is printed and the switch continues,
		// with cman still pointing at the manager that was just disabled.
		try {
			cman = new ChannelManager(item.name, AppConfiguration.SharedInstance().country,
					TimeZone.getDefault().getID(), (ProgressBar)findViewById(R.id.pBarNowPlaying));
			cman.SetListener(new IChannelDetailListener() {
				@Override
				public void GetListEpg(ArrayList<String> EpgList) {
					WriteEpgData(EpgList);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ImageDownload(item);
		
		AppConfiguration appconfig= AppConfiguration.SharedInstance();
		lastind=appconfig.channels.indexOf(item);
		WriteChannelDetail(item);
		SendAnalyticsLog("Channel: "+item.name );
		
	}
	private void WriteChannelDetail(Channel channel){
    TextView txtName=(TextView)findViewById(R.id.txtChannelDetNameFld);
	TextView txtDetTitle=(TextView)findViewById(R.id.txtChannelDetTitle);
	TextView txtDetDesc=(TextView)findViewById(R.id.txtChannelDetDesc);
	
	 txtName.setText(channel.displayName);
	 txtDetTitle.setText(channel.title);
	 // channel.info is rendered as HTML.
	 Spanned tx=Html.fromHtml(channel.info);
	 txtDetDesc.setText(tx);
	}
	
	/**
	 * Called back by ChannelManager. Entry 0 is the current programme and entry 1 the next one. A
	 * single entry leaves the next field empty, and a null or empty list clears both fields. The
	 * progress bar is hidden in every case.
	 */
	private void WriteEpgData(ArrayList<String> listepg){
		
		TextView txtNowPlayingFld=(TextView)findViewById(R.id.txtNowPlayingFld);
		TextView txtNextFld=(TextView)findViewById(R.id.txtNextFld);
		ProgressBar pBarNowPlaying = (ProgressBar)findViewById(R.id.pBarNowPlaying);
		if(txtNowPlayingFld!=null&&listepg!=null&&listepg.size()>0)
		{
			txtNowPlayingFld.setText(listepg.get(0));
			// txtNextFld is assumed to exist whenever txtNowPlayingFld does.
			txtNextFld.setText(listepg.size()>1?listepg.get(1):"");
		}
		else if(txtNowPlayingFld!=null)
		{
			txtNowPlayingFld.setText("");
			txtNextFld.setText("");
			
		}
		pBarNowPlaying.setVisibility(View.GONE);
		
	}
	
	
	/**
	 * The placeholder is set first so the previous channel's poster does not stay visible while
	 * the "iphoneL" image loads.
	 */
	private void ImageDownload(Channel chnl){
		ImageView posterChannel = (ImageView)findViewById(R.id.imgChannelDetPoster);
		
		posterChannel.setImageResource(R.drawable.img_empty_big);
		imageLoader.displayImage(chnl.images.get("iphoneL"), posterChannel,GetOptions());
	}
	
	
	
	private void FindViews(){
	}
	/**
	 * Sizes are offsets from Helper's shared constants, so every detail screen scales together.
	 */
	private void UpdateTextSize(){
		
		TextView txtName=(TextView)findViewById(R.id.txtChannelDetNameFld);
		TextView txtDetTitle=(TextView)findViewById(R.id.txtChannelDetTitle);
		TextView txtDetDesc=(TextView)findViewById(R.id.txtChannelDetDesc);
		TextView txtNowPlaying=(TextView)findViewById(R.id.txtNowPlaying);
		TextView txtNowPlayingFld=(TextView)findViewById(R.id.txtNowPlayingFld);
		TextView txtNext=(TextView)findViewById(R.id.txtNext);
		TextView txtNextFld=(TextView)findViewById(R.id.txtNextFld);
		TextView txtLiveOtherTitle=(TextView)findViewById(R.id.txtLiveOtherTitle);
		Helper helper=Helper.GetInstnce();
		
		txtName.setTextSize(helper.MOVDET_TITLE_SIZE-3);
		txtDetTitle.setTextSize(helper.MOVDET_TEXT_BIG_SIZE);
		txtDetDesc.setTextSize(helper.MOVDET_TEXT_BIG_SIZE-2);
		txtNowPlaying.setTextSize(helper.MOVDET_TEXT_BIG_SIZE-3);
		txtNowPlayingFld.setTextSize(helper.MOVDET_TEXT_BIG_SIZE-2);
		txtNextFld.setTextSize(helper.MOVDET_TEXT_BIG_SIZE-3);
		txtNext.setTextSize(helper.MOVDET_TEXT_LITTLE_SIZE);
		UpdateTextLang(txtNext,txtNowPlaying,txtLiveOtherTitle);

	}
	
	/**
	 * The trailing spaces separate the translated labels from the values written next to them.
	 */
	private void UpdateTextLang(TextView txtNext,TextView txtNowPlaying,TextView txtLiveOtherTitle){
			
			Helper helper= Helper.GetInstnce();
			txtNext.setText(helper.Translate("next",0) + " ");
			txtNowPlaying.setText(helper.Translate("now_playing",0) + " ");
			txtLiveOtherTitle.setText(helper.Translate("livechannel",0));

		
	
}
	
	/**
	 * Maps null to the empty string and returns any other value unchanged.
	 */
	public String GetVal(String obj){
		if (obj == null)
			return "";
		else
			return obj;
	}

	
	/**
	 * When userregister is 0 the user only sees a translated no-permission alert. Otherwise Helper
	 * shows its register dialog.
	 */
	private void notplay(){
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		Helper helper = Helper.GetInstnce();
    	AppConfiguration Config=AppConfiguration.SharedInstance();
		if(Config.userregister==0)
		{
	    	helper.UpdateAlertDialogwithOK(alertDialog, helper.Translate("no_permission", 0), 1, helper.Translate("ok", 0));		
		}
		else
		{
			helper.UpdateAlertDialogwithRegister(alertDialog, this);
		}
	}
	
	/**
	 * URL-encodes or decodes url as UTF-8. Any exception, including a null url, yields the empty
	 * string.
	 */
	private String UpdateUrl(String url,Boolean decode){
		String res = "";
   	    try {
  	    	if(decode){
  	    		res = URLDecoder.decode(url, "UTF-8");
  	    	}
  	    	else{
  	    		res = URLEncoder.encode(url, "UTF-8");	
  	    	}
		} catch (Exception ex) {
		}
   	    
   	    return res;
	}
	
	/**
	 * When tickets are off and isDown is false, no request is made and the movie opens with its
	 * current ticket source. Otherwise a GET request is built with the URL-encoded ticket source,
	 * movie id, publisher id, is_live=1 and the user's session id.
	 */
	private void CallTicketService( final Movie mov, final ITicketListener listener, Boolean isDown)
	{
		AppConfiguration config = AppConfiguration.SharedInstance();
		
		//without ticket use, open the video directly
		if (!config.UseTicket && !isDown) {
			CheckedAndOpenVideo(mov, false);
			return;
		}
		
		final Helper helper = Helper.GetInstnce();
		final ProgressDialog progDailog = ProgressDialog.show(this,"",helper.Translate("loading",0));
		progDailog.setCancelable(false);
		Api api = new Api();
		String url = "https://media-service.example/android/android_service_V2/services.aspx?";
		
		url+= "method=GetMovieTicket";
		url+= "&mov_url="+ UpdateUrl(mov.videoSource_Ticket, false) ;
		url+= "&mov_id="+ mov.Id ;
		url+= "&pub_id="+  config.publisher_id;
		url+= "&is_live=1" ;
		url+= "&session_id="+  config.user.sessionId ;
		
		api.callApi(Api.requestType.GET, url, null, progDailog, new OnTaskCompleted() {

			@Override
			public void onTaskCompleted(JSONObject data) {
				
				Boolean status	= false;
				String	url		= "";
						
				try {
					// Status is read before data. If "status" is "success" but "data" is missing,
					// status stays true while url stays "", and that empty URL is stored and later
					// preferred by CheckedAndOpenVideo because it is not null.
					status		= data.getString("status").equalsIgnoreCase("success");
					url			= data.getString("data");
					
					url+= "&device=ANDROID" ;
					url+= "&userID="+ AppConfiguration.SharedInstance().user.id ;
					url+= "&domain=filmbox" ;
				}
				catch (Exception ex) {}
				
				// The ticket source is overwritten whether or not the request succeeded.
				mov.videoSource_Ticket = url;
				
				if(progDailog!=null)
					progDailog.dismiss();
				
				// Without a listener, this method opens the player on success or shows video_error
				// on failure. With a listener, the listener gets the URL even when status is
				// false.
				if (listener == null) {
					if (status) {
						CheckedAndOpenVideo(mov, false);
					}
					else {
						NoConnectionError(helper, helper.Translate("video_error", 0));
					}
				} else {
					listener.success(url);
				}
			}
		});	
	}

	/**
	 * The message is Translate of error, or of "no_connection" when error is null.
	 */
	private AlertDialog NoConnectionError(Helper helper, String error){
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		helper.UpdateAlertDialogwithOK(alertDialog, helper.Translate((error==null? "no_connection" : error), 0), 1, helper.Translate("ok", 0));
		return alertDialog;
	}			

	private void CheckedAndOpenVideo(Movie mov, Boolean trailer) {	
		Intent iMovieList = new Intent(this, VideoPlayerActivity.class);
		AppConfiguration appconfig= AppConfiguration.SharedInstance();
		
		// The ticket URL is preferred and videoSource is used only when the ticket source is null.
		// The channel at lastind travels with the movie, and is_hls is always "1".
		String s = (mov.videoSource_Ticket!=null?mov.videoSource_Ticket:mov.videoSource);
		
		iMovieList.putExtra("movie", mov);
		iMovieList.putExtra("url_video", s);
		iMovieList.putExtra("channel", appconfig.channels.get(lastind));
		iMovieList.putExtra("is_hls", "1");
		
		
		startActivity(iMovieList);
	}
	
	/**
	 * A channel without url gets a non-cancelable video_error alert. Otherwise octourl is
	 * preferred over url, and a synthetic Movie is built from the channel's id, display name and
	 * chosen URL.
	 */
	private void openPlayScreen(Movie result){
		AppConfiguration appconfig= AppConfiguration.SharedInstance();
		Helper helper=Helper.GetInstnce();
		if(appconfig.channels.get(lastind).url!=null){
			String url;
			if(appconfig.channels.get(lastind).octourl!=null)
			url=appconfig.channels.get(lastind).octourl;
			else
			url=appconfig.channels.get(lastind).url;
			
			Channel ch=appconfig.channels.get(lastind);
			Movie mov = new Movie();
		    mov.Id = ch.id;
		    mov.videoSource = url;
		    mov.videoSource_Ticket=url;
		    mov.title=ch.displayName;
		    if(url.indexOf("prirono://")==-1)
		    {
		    	CallTicketService(mov, null,false);
		    }
		    else{
				Intent iMovieList;
			if(url.indexOf("prirono://")>-1)
				iMovieList = new Intent(this, OctoPlayerActivity.class);
			else
				iMovieList = new Intent(this, VideoPlayerActivity.class);			
			iMovieList.putExtra("movie", mov);
			iMovieList.putExtra("url_video", url);
			iMovieList.putExtra("channel", appconfig.channels.get(lastind));
			iMovieList.putExtra("is_hls", "1");
			
			
			startActivity(iMovieList);
		    }
		}
		else
		{
		 new AlertDialog.Builder(this)
		    .setMessage(helper.Translate("video_error", 0))
		    .setPositiveButton(helper.Translate("ok", 0), new DialogInterface.OnClickListener() {

		        @Override
		        public void onClick(DialogInterface dialog, int whichButton) {
		            	
		                }
		    }).setCancelable(false).show();
		}
	}
	
	
	/**
	 * Play flow. When offline, only the no_connection alert appears. When online, a loading dialog
	 * opens first. Without a user, the login dialog replaces it and no request is sent. With a
	 * user, the detail request for the current channel id decides between openPlayScreen for
	 * isPaid "1" and notplay.
	 */
	private void SetClickPlayImg(){
		ImageView imgplayChannel= (ImageView)findViewById(R.id.imgChannelDetPlay);
		imgplayChannel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				final AppConfiguration appconfig= AppConfiguration.SharedInstance();
			    final Helper helper = Helper.GetInstnce();		
				if (helper.isOnline(ChannelSelectActivity.this)){	
			    final ProgressDialog progDailog=ProgressDialog.show(ChannelSelectActivity.this,"",helper.Translate("loading",0));
			    MovieService mservice= new MovieService();
				mservice.SetMovieServiceListener(new IMovieServiceListener() {
				@Override
				public void MovieResult(Movie result) {
				// A failed request gives null: the loading dialog closes and the connection error
				// shows.
				if(result == null) {
					progDailog.dismiss();
					NoConnectionError(helper);
					return;
				}
				if(result.isPaid.equalsIgnoreCase("1")) {
					openPlayScreen(result);
				}
				else
				{
				notplay();
				}
				progDailog.cancel();   
				progDailog.dismiss();
				}
							
				@Override
				public void MovieListResult(ArrayList<Movie> result) {
				}
				});
				// The analytics screen name here is the same one the login dialog's Opened
				// callback sends.
				if(appconfig.user==null){
					String text= "uyelik girisi";
					SendAnalyticsLog(text);
					CreateLoginDialog().show();
					progDailog.cancel();
	                progDailog.dismiss();
				}
				else{
				mservice.GetMovieDetailRequestWithId(appconfig.channels.get(lastind).id);
				}
				}
				
				else
				{
				NoConnectionError(helper);
				}
				
				
				
			}
		});
		
		
		
		
		
	}
	
	/**
	 * Builds the login dialog, whose submit handling is wired by Helper using the "login" shared
	 * preferences. The register button appears only when userregister is 1; it closes the dialog
	 * and opens RegisterHome. The callbacks send different analytics names for login and promo, on
	 * opening and on success.
	 */
	private Dialog CreateLoginDialog(){
	      	final Dialog login_dialog = new Dialog(this,R.style.cust_dialog);
	      	
	    	login_dialog.setContentView(R.layout.login_dialog);
	    	login_dialog.setCancelable(true);
	    	Helper helper = Helper.GetInstnce();
	    	helper.UpdateLoginDialog(false, login_dialog);
			Button btnregister = (Button)login_dialog.findViewById(R.id.btnRegister);
			AppConfiguration Config=AppConfiguration.SharedInstance();
			if(Config.userregister==1)
			{
				btnregister.setVisibility(View.VISIBLE);
				btnregister.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						login_dialog.cancel();
						startActivity(new Intent(ChannelSelectActivity.this, RegisterHome.class));
					}
				});
				btnregister.setTextSize(helper.MOVDET_TEXT_LITTLE_SIZE);
			}
	    	Button btnpromo= helper.UpdateLoginPromoButton(login_dialog, helper);
	    	Button cancelbutton=helper.UpdateLoginCancelButton(login_dialog);
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			AlertDialog alertDialogLogSuccess = new AlertDialog.Builder(this).create();
			AlertDialog alertDialogLogSubs= new AlertDialog.Builder(this).create();
			helper.UpdateLoginSubmitButton(login_dialog,btnpromo,cancelbutton,null,  getApplication().getSharedPreferences("login", 0), 
					alertDialog, this, alertDialogLogSuccess, alertDialogLogSubs, new ILoginAndPromoListener() {
						
						@Override
						public void Success(Boolean login) {
							String s=(login?"uyelik girisi basarili":"prom girisi basarili");
							SendAnalyticsLog(s);
						}
						
						@Override
						public void Opened(Boolean login) {
						String s=(login?"uyelik girisi":"prom girisi");
						SendAnalyticsLog(s);
							
						}
					});
	    	
			return  login_dialog;
		}
	
	/**
	 * Overload that always shows the translated no_connection text.
	 */
	private void NoConnectionError(Helper helper){
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        helper.UpdateAlertDialogwithOK(alertDialog, helper.Translate("no_connection", 0), 1, helper.Translate("ok", 0));
	}
	
		/**
		 * Sizes the panes by orientation. In landscape, the name bar is Wrate*66 high and the main
		 * area is the display height minus the action bar and the name bar. The grid and poster
		 * column each take 28% of the width and the text scroll takes 42%. Example: 1280 px wide
		 * with Wrate 1 gives w=358 and a poster of 353 by (int)508.32 = 508.
		 */
		private void SetScreenSize(){
			
			ImageView posterChannel = (ImageView)findViewById(R.id.imgChannelDetPoster);
			TextView txtName=(TextView)findViewById(R.id.txtChannelDetNameFld);
			ScrollView scrollViewDetailChannel = (ScrollView)findViewById(R.id.scrollViewDetailChannel);
			GridView grdOtherChannel = (GridView)findViewById(R.id.grdOtherChannel);
			RelativeLayout rellayoutimgChannelDet= (RelativeLayout)findViewById(R.id.rellayoutimgChannelDet);
			LinearLayout layoutChannelNowPlaying = (LinearLayout)findViewById(R.id.layoutChannelNowPlaying);
			Helper helper =Helper.GetInstnce();
			if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
				
			LinearLayout RelLytLeftSide = (LinearLayout)findViewById(R.id.RelLytLeftSide);
			LinearLayout lytLandMainChnl = (LinearLayout)findViewById(R.id.lytLandMainChnl);
			// The same 66 unit name bar height is subtracted below, so the two must change
			// together.
			txtName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)( helper.Wrate*66)));
			int height=getWindowManager().getDefaultDisplay().getHeight()-helper.GetActionBarHeight(this)-(int)( helper.Wrate*66);
			lytLandMainChnl.getLayoutParams().height =height;
			grdOtherChannel.getLayoutParams().width= (int)(getWindowManager().getDefaultDisplay().getWidth()*0.28f);
			layoutChannelNowPlaying.measure(layoutChannelNowPlaying.getWidth(),layoutChannelNowPlaying.getHeight());
			int hx=layoutChannelNowPlaying.getMeasuredHeight();
			// The left side gets the main height minus the measured height of the now-playing row.
			RelLytLeftSide.getLayoutParams().height =height-hx;
			int w=(int)(getWindowManager().getDefaultDisplay().getWidth()*0.28f);
			int wscrl=(int)(getWindowManager().getDefaultDisplay().getWidth()*0.42f);
			rellayoutimgChannelDet.getLayoutParams().width=w;
			scrollViewDetailChannel.getLayoutParams().width=wscrl;
			
			posterChannel.getLayoutParams().width=(int)(w-(helper.Wrate*5));
			posterChannel.getLayoutParams().height=(int)((w-(helper.Wrate*5))*1.44f);
			RelativeLayout RelLytLeftSideBottm = (RelativeLayout)findViewById(R.id.RelLytLeftSideBottm);
			RelLytLeftSide.measure(RelLytLeftSide.getWidth(),RelLytLeftSide.getHeight());
			RelLytLeftSideBottm.getLayoutParams().width=RelLytLeftSide.getMeasuredWidth();
			// In landscape the left-bottom block is kept invisible but sized to the left side's
			// measured width, so it still takes its place in the layout.
			RelLytLeftSideBottm.setVisibility(View.INVISIBLE);
			}
			else{
				LinearLayout layoutOtherChannel = (LinearLayout)findViewById(R.id.layoutOtherChannel);
				LinearLayout LayoutMainChannelDet = (LinearLayout)findViewById(R.id.LayoutMainChannelDet);
				
				// In portrait, the other-channel block and the now-playing row are measured first
				// and their heights are subtracted from the space left for the main detail area.
				txtName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)( helper.Hrate*66)));
				layoutOtherChannel.measure(layoutOtherChannel.getWidth(),layoutOtherChannel.getHeight());
				int hx=layoutOtherChannel.getMeasuredHeight();
				layoutChannelNowPlaying.measure(layoutChannelNowPlaying.getWidth(),layoutChannelNowPlaying.getHeight());
				hx+=layoutChannelNowPlaying.getMeasuredHeight(); 
				int height=getWindowManager().getDefaultDisplay().getHeight()-helper.GetActionBarHeight(this)-(int)( helper.Hrate*66)-hx;
				LayoutMainChannelDet.getLayoutParams().height =height;
				
				// The poster column and the text scroll each take half the width. Example: 720 px
				// wide with Wrate 1 gives w=360 and a poster of 354 by (int)510.42 = 510.
				int w=(int)(getWindowManager().getDefaultDisplay().getWidth()*0.5f);
				rellayoutimgChannelDet.getLayoutParams().width=w;
				scrollViewDetailChannel.getLayoutParams().width=w;
				posterChannel.getLayoutParams().width=(int)(w-(helper.Wrate*6));
				posterChannel.getLayoutParams().height=(int)((w-(helper.Wrate*6))*1.44186f);
				
				RelativeLayout rlepg=(RelativeLayout)findViewById(R.id.RelEpg);
				// The EPG block is hidden in portrait.
				rlepg.setVisibility(View.INVISIBLE);
				
			}
		
			
		}
	

	
}
