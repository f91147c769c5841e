/*
 * Plays the video whose URL arrives in the launching intent, full screen in a VideoView with a
 * MediaController whose time labels are recoloured white. onCreate reads the "url_video" and
 * "is_hls" extras. An AsyncTask then rewrites the URL in the background and, back on the UI
 * thread, attaches the controller and sets the URI. onPrepared starts playback and hides the
 * spinner. onPause saves the position so onResume can seek back to it, and reaching the end of the
 * video leaves the screen through onBackPressed.
 */
package ralretec.com.filmbox.movie;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import ralretec.com.filmbox.R;

import java.lang.reflect.Field;

public class MoviePlayerActivity extends Activity implements MediaPlayer.OnCompletionListener,
			MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener  {
 
    	MediaController mediacontroller;
    	/**
    	 * Playback position in milliseconds, recorded in onPause and used by onResume as the seek
    	 * target.
    	 */
    	int posx = 0;
    	int duration = 1;
    	int lasttime= -1; 
    	/**
    	 * True only when the "is_hls" extra equals "1" ignoring case; HLS streams never take the
    	 * resume seek.
    	 */
    	Boolean is_hls = false;
 
    	private ProgressBar pBarplayer;
    
    private String VideoURL;
    VideoView videoview;
    /**
     * Kept in a field so onDestroy can cancel it.
     */
    AsyncTask task;

    @Override
    public void finish() {
    	super.finish();
    	System.out.println(  "  === finish ");
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
    	System.out.println(  "  === onRestart ");
    	// Shows the spinner again while returning from the stopped state; onResume or onPrepared
    	// hides it once playback restarts.
    	pBarplayer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	System.out.println(  "  === onStop ");
    	
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	UpdateVideoSize();
    	System.out.println(  "  === onResume ");
    	// Non-HLS streams resume from the position saved in onPause
    	if(!is_hls && posx > videoview.getCurrentPosition()){
    		UpdateText();
    		videoview.seekTo(posx);
    		startVideoPlayback();
    		pBarplayer.setVisibility(View.GONE);
    	}else {
    		if(!videoview.isPlaying()){
    			startVideoPlayback();
    			pBarplayer.setVisibility(View.GONE);
    		}
        } 
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		System.out.println(  "  === onPause ");
		// Pausing before reading the position keeps playback from moving past the value that gets
		// saved.
		if(videoview.isPlaying()){
			videoview.pause();
		}
		posx = videoview.getCurrentPosition();
		duration = videoview.getDuration();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	System.out.println(  "  === onConfigurationChanged ");
    };

    private void UpdateVideoSize(){
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        setContentView(R.layout.activity_player);
  
        pBarplayer = (ProgressBar) findViewById(R.id.pBarPlayer);
        videoview =(VideoView)findViewById(R.id.player);
        UpdateVideoSize();
        Bundle data =  getIntent().getExtras();
        VideoURL= data.getString("url_video", "");	
        // A missing extra falls back to "0", so it yields false.
        is_hls =  data.getString("is_hls",  "0").equalsIgnoreCase("1");
        getActionBar().hide();
        
        videoview.setOnCompletionListener(this);
        videoview.setOnPreparedListener(this);
        videoview.setOnErrorListener(this);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					pBarplayer.setVisibility(View.VISIBLE);
					// Switch the stream URL to its adaptive m3u8 form
					VideoURL = VideoURL.replace(".once", ".m3u8").replace("od/auto/", "adaptive/m3u8/");
				} catch (Exception e) {
					
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void args) {
				MediaController mm = new MediaController(
						MoviePlayerActivity.this);
				// Stored in the field so UpdateText can reach it; until this runs the field is
				// null and UpdateText's catch absorbs the failure.
				mediacontroller = mm;
				mm.setAnchorView(videoview);
				videoview.setKeepScreenOn(true);
				videoview.setMediaController(mm);
				System.out.println(".url : "+VideoURL);
	            Uri uri =Uri.parse((String)VideoURL);
	            videoview.setVideoURI(uri);
	            
	            videoview.requestFocus();
	            try {
					// Shows the controls for 7000 ms after the URI is set.
					mm.show(7000);
				} catch (Exception e) {
					System.out.println(" error : mediacontroller ");
				}
	            UpdateText();
			}
        }.execute();  
    }
    
    public void UpdateText(){
    	try {
			// Recolor the media controller's private time labels via reflection
			Field currentTime = mediacontroller.getClass().getDeclaredField("mCurrentTime");
			Field endTime = mediacontroller.getClass().getDeclaredField("mEndTime");
			
			currentTime.setAccessible(true);
			endTime.setAccessible(true);
			
			TextView cturr = (TextView) currentTime.get(mediacontroller);
			TextView endttr = (TextView) endTime.get(mediacontroller);
			
			cturr.setTextColor(Color.WHITE);
			endttr.setTextColor(Color.WHITE);
		} catch (Exception e) {
			System.out.println(" error : Field currentTime ");
		}
    }
 
    @Override
	public void onCompletion(MediaPlayer mp) {
    	onBackPressed();
	}

    @Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false marks the error as unhandled, which under the MediaPlayer contract leads
		// to onCompletion and so closes the screen.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		startVideoPlayback();
		pBarplayer.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		System.out.println(  "  === finish ");
		releaseMediaPlayer();
		// Cancelling keeps onPostExecute from running against a destroyed activity if the task has
		// not finished.
		task.cancel(true);
	}

	private void releaseMediaPlayer() {
		System.out.println("releaseMediaPlayer");
		if (videoview != null) {
			// Only drops the reference; startVideoPlayback checks for null, so later calls do
			// nothing.
			videoview = null;
		}
	}

	private void startVideoPlayback() {
		if (videoview != null) {
			videoview.start();
		}
	}

}
