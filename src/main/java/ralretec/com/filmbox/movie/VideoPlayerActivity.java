/*
 * Plays a movie or trailer with MediaPlayer on a SurfaceView, configured from intent extras
 * (movie, video URL, subtitle URL and the trailer, HLS and offline flags). onCreate reads the
 * extras and calls PlayerUpdate, which builds the player and sets its source; surfaceCreated
 * prepares it, and onPrepared attaches the controller, restores a saved position or fetches the
 * server stop time, then starts. A PlayerLog is sent on a repeating Handler and on play, pause and
 * buffering changes, while RefreshHandler polls every 250 ms to show SRT cues downloaded by an
 * AsyncTask. When the surface is destroyed the player is released and destroy is set, so the next
 * surfaceCreated rebuilds the player and seeks back to posx.
 */
package ralretec.com.filmbox.movie;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import ralretec.com.filmbox.R;
import ralretec.com.filmbox.SplashActivity;
import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.gtm.GtmService;
import ralretec.com.filmbox.interfaces.IPlayListServiceListener;
import ralretec.com.filmbox.interfaces.IVideoGetStopTimeListener;
import ralretec.com.filmbox.logs.PlayerLog;
import ralretec.com.filmbox.objects.Movie;
import ralretec.com.filmbox.objects.VideoControllerView;
import ralretec.com.filmbox.utility.Api;
import ralretec.com.filmbox.utility.Helper;
import ralretec.com.filmbox.utility.PlayListService;
import ralretec.com.filmbox.utility.SrtParser;
import ralretec.com.filmbox.utility.StopTimeService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class VideoPlayerActivity extends Activity implements SurfaceHolder.Callback,MediaPlayer.OnPreparedListener, VideoControllerView.MediaPlayerControl {

	SurfaceView videoSurface;
	MediaPlayer player;

	// subtitle //
	TextView Subtitle;
	/**
	 * URL of the SRT file; null means no subtitles. UpdateSubtitle downloads it with an HttpGet.
	 */
	private String srt;
	RefreshHandler timehandler;
	/**
	 * Set by the completion listener so onBackPressed reports the movie as finished (stop time 0,
	 * playlist value 1) instead of reporting a position.
	 */
	Boolean is_finished = false;
	Boolean trailer = false;
	Boolean offline_mode = false;
	MediaMetadataRetriever metaRetriver;
	////
	Runnable runlog;
	PlayerLog logger;
	Handler handler ;
	private Runnable run;
	VideoControllerView controller;
	/**
	 * True when the activity was recreated from saved state but AppConfiguration has no menu
	 * element; the user is then sent to SplashActivity, state is not saved again and the progress
	 * poll and stop-time lookup are skipped.
	 */
	private Boolean destroy2 = false;
	private String VideoURL ;
	Api api = new Api();
	/**
	 * Set in surfaceDestroyed after the player is released; surfaceCreated then rebuilds through
	 * PlayerUpdate and onPrepared seeks back to posx.
	 */
	private boolean destroy = false;
	Movie mov;
	Boolean onpause = false;
	/**
	 * Position in ms captured in onPause; -1 means no pause has happened yet, which onResume, the
	 * progress poll and the HLS branch of onPrepared all test.
	 */
	int posx = -1;
	/**
	 * Duration captured in onPause and handed to the controller after a rebuild.
	 */
	int duration = 1;
	Boolean is_fs = false;
	ProgressBar pBarplayer ;
	/**
	 * Video size in pixels; SetAspectRatio stores only the first non-zero size it gets, so later
	 * calls, including the fit button's 0,0 call, reuse it.
	 */
	float video_Width = 0;
	float video_Height = 0;
	
	/**
	 * Offset in ms of the seek to the server stop time, subtracted in onBackPressed so analytics
	 * count only minutes watched in this session.
	 */
	int seektime = 0;
	private boolean is_hls;
	
	/**
	 * Reports where viewing stopped before closing; HLS and offline sessions skip all reporting.
	 */
	@Override
	public void onBackPressed() 
	{
		if(!is_hls && !offline_mode)
		{
			
			StopTimeService stptimeserv = new StopTimeService();
			Helper hl = Helper.GetInstnce(); 
			
			if(!trailer)
			{
				// The repeating log runnable is stopped before the final PAUS log so no later tick
				// can overwrite it.
				if (handler != null) {
					handler.removeCallbacksAndMessages(null);
					handler = null;
				}
				
				
				onpause = true;
				if(logger != null)
				{
					logger.updateStatus("3", "PAUS");
					logger.sendLog();
				}

			}
			// A position of 0 means nothing was watched, so no stop time is saved.
			if (player != null && !is_finished && player.getCurrentPosition() != 0 && !trailer) {
				
				
				GtmService gtm = GtmService.getGtmService(this);
				// Example: position 605000 ms after a seek to 120000 gives 485000/60000 = 8
				// minutes; the % 60 wraps, so 3900000 ms watched gives 5, not 65.
				Long min = (long) (((player.getCurrentPosition()-seektime)/60000) % 60);
				
				if(min > 0)
					gtm.sendAnalyticsEvent("MovieStream", "Exit", mov.title, min);
				
				stptimeserv.SetListenerPlaylist(new IPlayListServiceListener() {

					@Override
					public void success() {

						PlayListService playlistservice = new PlayListService();
						playlistservice.SetPlaylist(mov, 0);

					}
				});
				
				// The in-progress case passes 0 to both playlist calls; the stop time goes in
				// seconds, e.g. 605000 ms becomes 605.
				hl.UpdatePlaylist(0, mov.Id, null);
				stptimeserv.SetStopTime(mov, (int) (player.getCurrentPosition() * 0.001f));

			}

			else if (is_finished && !trailer) {

				// A finished movie gets value 1 for the playlist and a stop time of 0, so it will
				// not resume mid-way.
				stptimeserv.SetListenerPlaylist(new IPlayListServiceListener() {

					@Override
					public void success() {

						PlayListService playlistservice = new PlayListService();
						playlistservice.SetPlaylist(mov, 1);

					}
				});
				
				hl.UpdatePlaylist(1, mov.Id, null);
				stptimeserv.SetStopTime(mov, 0);
			}

		}
		// Runs in every case, so the activity also closes for trailers, HLS and offline playback.
		super.onBackPressed();
	}
	
	/**
	 * First log tick comes 10 s after creation; requires UpdateLogRun to have created handler
	 * first.
	 */
	private void UpdateLog()
	{		
		if(!trailer && !offline_mode)
		{
			handler.postDelayed(runlog, 10000);			
		}
	}
	
	//Log
	private void UpdateLogRun() {
		
		handler = new Handler();
		runlog = new Runnable() {
	        public void run() 
	        {
	        	if(logger != null)
	        	{
	        		// Ticks every 7 s while logger.id is "0" and every 45 s once it holds another
	        		// value; the runnable re-posts itself until its callbacks are removed.
	        		int delay = !logger.id.equalsIgnoreCase("0") ? 45000: 7000 ;
	        		logger.sendLog();   	        		
	        		handler.postDelayed(this, delay);
	        	}
	        }
	    };
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Skipped while redirecting to SplashActivity, since that path already cleared Helper
		// data.
		if(!destroy2)
		{
			System.out.println("onSaveInstanceState ----------------------- ");
			outState.putInt("last_index_act", 1);
			Helper helper = Helper.GetInstnce();
			
			helper.SaveData(this);
		}
	}

	protected void onDestroy() {
		
		super.onDestroy();	
		// Both loops are stopped so no callback runs against a released player after destruction.
		if(timehandler != null)
			timehandler.removeCallbacksAndMessages(null);
		if(handler != null)
		{
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		
		if(logger != null && !trailer)
		{
			logger.updateStatus("3", "PAUS");
			logger.sendLog();
		}
		
	    
		System.out.println("  === onDestroy === ");
	};
	
	public void finish()
	{
		super.finish();	
		System.out.println("  === finish ");		
	}
	
	protected void onRestart() {
		
		super.onRestart();
		System.out.println("  === onRestart ");
		// The spinner stays up until the progress poll or onPrepared hides it.
		pBarplayer.setVisibility(View.VISIBLE);
	};

	protected void onStop() {
		
		super.onStop();
		onpause = true;
		System.out.println("  === onStop ");
		// Stops the progress poll; the GTM service is stopped only when online.
		videoSurface.removeCallbacks(run);

		if(!offline_mode)
		{
			GtmService gtm = GtmService.getGtmService(this);
			gtm.stopService();	
		}
	};



	protected void onResume() {
		super.onResume();
		System.out.println("  === onResume ===  ");

		// Restarts only a player that was paused earlier and still exists; after a surface loss,
		// surfaceCreated handles the restart instead.
		if (!destroy && posx != -1 && !player.isPlaying()) {
			player.start();
			pBarplayer.setVisibility(View.GONE);
		}
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

		if(logger != null && !logger.isBusy )
		{			
			if(!logger.id.equalsIgnoreCase("0"))
			{
				if(onpause && !trailer)
				{
					// The PLAY status is only set here; the repeating log runnable or a later
					// event sends it.
					logger.updateStatus("3", "PLAY");
				}
			}
		}
	};
	
	protected void onPause() {
		super.onPause();
		onpause = true;
		System.out.println("  === onPause ");

		if (player.isPlaying()) {
			player.pause();
		}		
		
		// Saved so onResume, the progress poll and a rebuilt player can return to the same point.
		posx = player.getCurrentPosition();
		duration = player.getDuration();

		if(logger != null )
		{
			if(!logger.id.equalsIgnoreCase("0") &&  !trailer)
				logger.updateStatus("3", "PAUS");
		}	
		
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		System.out.println("  === onConfigurationChanged ");

	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_player_nw);
		
		Subtitle = (TextView) findViewById(R.id.txtSubtitle);
		// polls until playback has advanced, then hides the progress bar
		run = new Runnable()
		{
			public void run()
			{

				// Ends on the first start once the position leaves 0 (posx -1), or after a resume
				// once the position passes posx by 500 ms, e.g. posx 60000 needs more than 60500.
				if(player == null)
				{
					System.out.println(" CONTROL --- >>> -1");
					videoSurface.removeCallbacks(this);
					return;
				}
				else if(player != null && player.getCurrentPosition() != 0 && posx == -1)
				{
					pBarplayer.setVisibility(View.GONE);
					videoSurface.removeCallbacks(this);

					System.out.println(" CONTROL --- >>> 0");
					return;
				}
				else if(player != null && posx != -1 && player.getCurrentPosition() > posx+500)
				{
					pBarplayer.setVisibility(View.GONE);
					videoSurface.removeCallbacks(this);

					System.out.println(" CONTROL --- >>> 1");
					return;
				}
				else if(player == null || posx == -1 || player.getCurrentPosition() > posx+500)
				{
					System.out.println(" CONTROL --- >>> 3");

					if(videoSurface != null && !destroy2)
						videoSurface.postDelayed(this, 500);
					else
					{
						videoSurface.removeCallbacks(this);
						return;
					}
				}
			}
		};


		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		
		// After process death an empty menu means app state is gone: Helper data is restored,
		// SplashActivity is started and the data cleared, though onCreate still continues below.
		if(savedInstanceState != null)
		{

			System.out.println("saved !!! packages -------------- ");
			AppConfiguration appconfig = AppConfiguration.SharedInstance();

			try
			{
				appconfig.menu.menuElements.get(0);
			}
			catch (Exception e) {
				destroy2 = true;
			}

			if(destroy2)
			{
				Helper helper = Helper.GetInstnce();
				helper.GetData(this);			

				Intent nn = new Intent(this,SplashActivity.class);
				nn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(nn);

				helper.ClearData(this);			

			} 


		}

		videoSurface = (SurfaceView) findViewById(R.id.videoSurface);
		// A tap on the video toggles the controller.
		videoSurface.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(controller.isShowing())
					controller.hide();
				else
					controller.show();
			}
		});
			

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



		pBarplayer = (ProgressBar)findViewById(R.id.playerPBarNw);


		pBarplayer.setVisibility(View.VISIBLE);

		SurfaceHolder videoHolder = videoSurface.getHolder();
		videoHolder.addCallback(this);
		Bundle data = getIntent().getExtras();
		videoSurface.setKeepScreenOn(true);

		// Extras: movie parcelable, URL (default empty), subtitle URL, trailer flag, is_hls as the
		// string "1", and offline flag.
		mov = (Movie)data.getParcelable("movie");
		VideoURL = data.getString("url_video","");
		srt =	data.getString("srt",null);
		trailer = data.getBoolean("trailer",false);
		is_hls = data.getString("is_hls","0").equalsIgnoreCase("1");
		offline_mode = data.getBoolean("offline_mode", false);
		
		
		getActionBar().hide();
		
		if(!trailer)
		{
			// The logger gets the URL before the rewrite below.
			logger = new PlayerLog(this,metaRetriver,mov, VideoURL);
			UpdateLogRun();
			UpdateLog();		
		}		
		
		if(!is_hls)
			VideoURL = VideoURL.replace(".once", ".m3u8").replace("od/auto/", "adaptive/m3u8/");

		player = new MediaPlayer();

		controller = new VideoControllerView(this);

		if(!destroy2)
			videoSurface.postDelayed(run, 500);

		// Only sets the data source; preparation waits for surfaceCreated.
		PlayerUpdate();

	}

	/**
	 * Fit mode: when the display is relatively wider than the video the surface takes the whole
	 * display, else full width with height width/aspect, e.g. 1280 width and 16:9 video give 720.
	 * Fill mode: the width that fills the display height, used only if wider than the display;
	 * e.g. display 1280x800 and video 1920x1080 give ratio 0.7407 and surface 1422x800.
	 */
	private void SetAspectRatio(int videow,int videoh,Boolean fullscreen)
	{
		ViewGroup.LayoutParams layoutParams = videoSurface.getLayoutParams();	
		is_fs = fullscreen;
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		

		video_Width = video_Width == 0 ? videow : video_Width;
		video_Height = video_Height == 0 ? videoh : video_Height;

		
		final float ratio_width = (width/video_Width);
		final float ratio_height = (height/video_Height);
		float aspectratio = (float) video_Width / (float) video_Height;

		int id = -1;
		
		if(!fullscreen)
		{
			if(ratio_width > ratio_height){					
				layoutParams.width = width;
				layoutParams.height = height;
			} else {
				layoutParams.width = width;
				layoutParams.height = (int) (width / aspectratio);
			}
			
			id = R.drawable.ic_media_fullscreen_stretch;
			
		}
		else
		{		
			final int widthmax = ((int)(video_Width * ratio_height));
			
			if(widthmax > width)
			{
				layoutParams.width = widthmax;
				layoutParams.height = height;
				
				int xmargin = (widthmax-width) / 2;
				videoSurface.setX(widthmax >= 0 ? 0 : -xmargin);
				
			}
			
			id = R.drawable.ic_media_fullscreen_shrink;			
		
		}
		
		videoSurface.setLayoutParams(layoutParams);
		
		// Fit mode shows the stretch icon and fill mode the shrink icon, matching what the next
		// tap does.
		if(controller != null && id != -1)
			controller.btnfittoscreen.setImageResource(id);

	}

	/**
	 * Rebuilds the controller and MediaPlayer, wires every listener and sets the source; called
	 * from onCreate and again from surfaceCreated after destroy.
	 */
	private void PlayerUpdate() {

		controller = new VideoControllerView(this);
		
		controller.btnfittoscreen = (ImageButton)findViewById(R.id.btnfittoscreen);
		controller.btnfittoscreen.bringToFront();
			
		// Each tap flips is_fs and re-lays out with the stored video size.
		controller.btnfittoscreen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				
				SetAspectRatio(0, 0,!is_fs);
				
			}
		});

		player = new MediaPlayer();
		
		player.setScreenOnWhilePlaying(true);
		Subtitle.setText("");

		// Subtitles need the global subtitle_status of 1, a subtitle URL and a non-trailer.
		if(AppConfiguration.SharedInstance().subtitle_status == 1 && srt != null && !trailer)
			UpdateSubtitle();


		player.setOnInfoListener(new MediaPlayer.OnInfoListener() 
		{

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				
				if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
				{
					pBarplayer.setVisibility(View.VISIBLE);
					
					if(logger == null)
						return false;
					if(logger.isBusy || trailer)
						return false;
					
					// BUFF is sent once per buffering episode and only with a non-"0" logger id;
					// updateType is set either way.
					if(!logger.status.equalsIgnoreCase("BUFF"))
					{
						logger.updateType = "3";
						if(!logger.id.equalsIgnoreCase("0"))
						{
							logger.status = "BUFF";			
							logger.sendLog();
						}
					}
					
				}
				else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
				{
					pBarplayer.setVisibility(View.GONE);
					if(logger == null)
						return false;
					
					// PLAY follows only a recorded BUFF, so a buffering end without a start sends
					// nothing.
					if(logger.isBusy || !logger.status.equalsIgnoreCase("BUFF") || logger.id.equalsIgnoreCase("0") ||trailer)
						return false;		
						
					logger.updateStatus("3", "PLAY");
					logger.sendLog();
					
				}

				return false;

			};
		});


		player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(MediaPlayer mp) {

				System.out.println(" === onSeekComplete === ");
				// Every completed seek restarts playback, covering both the resume seek and the
				// stop-time seek, and realigns the subtitle index.
				player.start();

				if(pBarplayer != null)
					pBarplayer.setVisibility(View.GONE);

				if(timehandler != null)
					timehandler.FindIndex();
				
			}
		});

		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {

				is_finished = true;
				// Reuses the back path to report the finished state and close.
				onBackPressed();

			}
		});

		
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				System.out.println(" onError // ");
				if(controller != null)
					controller.hide();
				
				if(player != null)
				{
					Intent returnIntent = new Intent();
					returnIntent.putExtra("result","error_res");
					setResult(RESULT_OK,returnIntent);
					finish();
				}
				
				// Returning true keeps MediaPlayer from also calling the completion listener, so
				// the caller gets only the error_res result.
				return true;
			}
		});
		
		
		player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener(){

			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				
				// Every size change switches to fit mode, though the stored size stays the first
				// one.
				VideoPlayerActivity.this.SetAspectRatio(width, height,false);
				
			}
			
		});
		
		

		try {

			player.setAudioStreamType(AudioManager.STREAM_MUSIC);		
			
			
			// A path containing "files/" is read as a local file through its descriptor; anything
			// else is passed to MediaPlayer as a URL.
			if(VideoURL.indexOf("files/") > -1)
			{
				File myFilesDir = new File(VideoURL);
				FileInputStream recordingInputStream = new FileInputStream(myFilesDir);
				player.setDataSource(recordingInputStream.getFD());
			}
				
				
			else
				player.setDataSource(VideoURL);		


			player.setOnPreparedListener(this);
			Subtitle.setText("");
			// Returning here skips the error result below.
			return;

		} catch (IllegalArgumentException e) {

			e.printStackTrace();

		} catch (SecurityException e) {

			e.printStackTrace();

		} catch (IllegalStateException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();
		}
		// Without a source the player can't be prepared: it ends as on a playback error.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result","error_res");
		setResult(RESULT_OK,returnIntent);
		finish();
	}

	

	@SuppressWarnings("deprecation")
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// First creation prepares the existing player; after a surface loss PlayerUpdate rebuilds
		// it, and a failed rebuild has already called finish.
		if (!destroy) {

			player.setDisplay(holder);	
			player.prepareAsync();
			
		} else {

			PlayerUpdate();
			if (isFinishing())
				return;
			player.setDisplay(holder);	
			player.prepareAsync();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		// Releases the player and nulls it; the MediaPlayerControl methods below return defaults
		// while player is null.
		player.stop();
		player.reset();
		player.release(); 
		if(timehandler != null)
			timehandler.removeCallbacksAndMessages(null);
		player = null;
		controller = null;
		destroy = true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {


		// The controller is attached only for non-HLS streams.
		if(!is_hls)
		{
			controller.setMediaPlayer(this);
			controller.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceContainer));
		}

		if(!is_hls && destroy)
		{
			controller.posx = posx;
			controller.dur = duration;
			// After a rebuild the saved position is restored; onSeekComplete starts playback
			// again.
			player.seekTo(posx);
			destroy = false;

		}
		else if(!is_hls && !destroy && !destroy2 && !trailer)
		{

			// First prepare of a streamed movie asks the server for its stop time.
			StopTimeService stpserv = new StopTimeService(); 

			stpserv.SetListener(new IVideoGetStopTimeListener() {

				@Override

				public void success(int time) {

					System.out.println("=== UPDATE STOP TIME ===");

					// A time of 0 means no stored position; otherwise seconds become ms, e.g. 605
					// gives 605000.
					if(time != 0 && player != null)
					{		
						player.seekTo(time*1000);
						seektime = time * 1000;
					}
				}

				@Override
				public void error(String message) {



				}
			});

			stpserv.GetStopTimeAndUpdatePlayer(mov);

		}
		
		try {
			
			// Shown for 8000 ms; any exception from showing is ignored so playback still starts.
			controller.show(8000);
		} catch (Exception e) {
			
		}
		

		player.start();

		if(is_hls)
		{
			// For HLS after a resume the spinner is hidden here.
			if(posx != -1)
				pBarplayer.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean canPause() {

		return true;
	}

	@Override
	public boolean canSeekBackward() {

		return true;
	}

	@Override
	public boolean canSeekForward() {

		return true;
	}

	@Override
	public int getBufferPercentage() {

		// Buffer progress is not tracked, so the controller always gets 0.
		return 0;
	}

	@Override
	public int getCurrentPosition() {

		// These getters stay usable between surfaceDestroyed and the rebuild.
		return player != null ? player.getCurrentPosition() : 0;
	}

	@Override
	public int getDuration() {

		return player != null ? player.getDuration() : 0;
	}

	@Override
	public boolean isPlaying() {

		return player != null ? player.isPlaying() : false;
	}

	@Override
	public void pause() {

		if(player != null)
		{
			// The analytics event is sent only online; the PAUS log needs a free logger, a non-"0"
			// id and a non-trailer.
			if(!offline_mode)
			{
				GtmService gtm = GtmService.getGtmService(this);
				gtm.sendAnalyticsEvent("MovieStream", "Pause", mov.title, null);
			}
			
			player.pause();	
		}

		
		
		if(logger != null )
		{
			if(!logger.isBusy && !logger.id.equalsIgnoreCase("0") && !trailer)
			{
				logger.updateStatus("3", "PAUS");
				logger.sendLog();
			}
		}

	}

	@Override
	public void seekTo(int i) {

		if(player != null)
			player.seekTo(i); 
	}

	@Override
	public void start() {

		if (player != null )
		{
			player.start();
			
			// Mirrors pause: a Play event when online and a PLAY log under the same logger
			// conditions.
			if(!offline_mode)
			{
				GtmService gtm = GtmService.getGtmService(this);
				gtm.sendAnalyticsEvent("MovieStream", "Play", mov.title, null);
			}

		}

		if(logger != null )
		{
			if(!logger.isBusy )
			{				
				if(!trailer && !logger.id.equalsIgnoreCase("0"))
				{
					logger.updateStatus("3", "PLAY");
					logger.sendLog();
				}
			}
		}

	}

	@Override
	public boolean isFullScreen() {

		// Full-screen state is handled by the fit button, so this reports false and
		// toggleFullScreen does nothing.
		return false;
	}

	@Override
	public void toggleFullScreen() {
	}


	//subtitle
	class RefreshHandler extends Handler
	{
		/**
		 * Cue currently expected; ind is its index in listsrt.
		 */
		SrtParser.SrtObj obj;
		int ind = 0;

		ArrayList<SrtParser.SrtObj> listsrt = new ArrayList<SrtParser.SrtObj>();

		/**
		 * Index of the cue currently on screen, -1 when none, so text is set once per cue rather
		 * than every tick.
		 */
		int last = -1;

		/**
		 * Needs a non-empty list because of get(0); onPostExecute checks the size first.
		 */
		public void UpdateFirstObj(ArrayList<SrtParser.SrtObj> result)
		{
			listsrt = result;
			obj = listsrt.get(0);
		}

		/**
		 * After a seek, picks the cue before the first one ending past the current time. Example:
		 * cues ending at 5000, 9000, 14000 and position 10000 give i 2, so ind 1; the next tick
		 * steps on because 9000 < 10000.
		 */
		public void FindIndex()
		{

			Subtitle.setText("");
			
			
			for(int i = 0; i < listsrt.size(); i++)
			{
				int time = player.getCurrentPosition();

				if(listsrt.get(i).posmax > time)
				{
					Subtitle.setText("");

					ind =  i > 0 ?  i - 1: i;
					last = -1;
					obj = listsrt.get(ind);
					break;					
				}

			}

			// If no cue ends after the position, ind and obj keep their values; only a null obj
			// falls back to the first cue.
			obj = obj != null || listsrt.isEmpty() ? obj : listsrt.get(0);
		}


		/**
		 * Shows obj while the position is inside [pos, posmax]; once past posmax it clears the
		 * text and steps to the next cue, clamped at the last index. The first call comes from
		 * onPostExecute and each call queues the next one 250 ms later.
		 */
		@Override
		public void handleMessage(Message msg) {

			if(player == null)
			{
				removeCallbacksAndMessages(null);
			}					
			else if(Subtitle != null &&  listsrt != null && listsrt.size() > 0)
			{
				if(last != ind )
				{
					if(obj.pos <= player.getCurrentPosition() && obj.posmax >= player.getCurrentPosition())
					{				

						Subtitle.setText(Html.fromHtml(obj.Text));
						last = ind;
					}
					else
					{
						if(obj.posmax < player.getCurrentPosition())
						{
							Subtitle.setText("");

							ind++;					
							ind = ind >= listsrt.size() ? listsrt.size() - 1 : ind;					
							obj = listsrt.get(ind);
						}
					}
				}
				else
				{
					if(obj.posmax < player.getCurrentPosition())
					{
						Subtitle.setText("");

						ind++;
						ind = ind >= listsrt.size() ? listsrt.size() - 1 : ind;					
						obj = listsrt.get(ind);
					}						
				}
			}

			sendMessageDelayed(obtainMessage(0), 250);    		    		

		}

	};


	private void UpdateSubtitle() {

		// Downloads and parses the SRT off the main thread, then starts RefreshHandler on it.
		new AsyncTask<Void, Integer, ArrayList<SrtParser.SrtObj>>()
		{

			@Override
			protected void onPreExecute() {

				super.onPreExecute();

				// Created in onPreExecute so the Handler binds to the main looper; a new one
				// replaces it after a rebuild.
				if(timehandler == null || destroy == true)
				{
					timehandler = new RefreshHandler();					
				}
			}

			@Override
			protected void onPostExecute(ArrayList<SrtParser.SrtObj> result) {

				super.onPostExecute(result);

				// A null or empty result leaves the subtitle view blank and starts no loop.
				if(result != null)
				{
					if(result.size() > 0)
					{						
						timehandler.UpdateFirstObj(result);
						timehandler.handleMessage(timehandler.obtainMessage(0));
					}

				}

			}

			@Override
			protected ArrayList<SrtParser.SrtObj> doInBackground(Void... params) {


				ArrayList<SrtParser.SrtObj> list = null;

				try {

					String responseBody = null;
					DefaultHttpClient httpclient = new DefaultHttpClient();					
					HttpGet httpget = new HttpGet(srt);
					HttpResponse response = httpclient.execute(httpget);
					HttpEntity entity = response.getEntity();

					responseBody = EntityUtils.toString(entity, "UTF-8");

					if(responseBody != null)
					{
						if(responseBody.length() > 0)
						{
							InputStream is = new ByteArrayInputStream(responseBody.getBytes());

							BufferedReader br = new BufferedReader(
									new InputStreamReader(is, "UTF-8"));

							SrtParser parser = new SrtParser();

							list = parser.ParseSrt(br);

						}

					}	
				}

				catch (Exception e) {

				}

				// Any failure in download or parsing returns null.
				return list;
			}
		}.execute();
	}


}
