/*
 * Plays a channel stream on a full-screen surface and reports playback to a PlayerLog. onCreate
 * first checks whether the app configuration survived a process restart; if it did not, it sends
 * the user to the splash screen. Otherwise UpdateSystem builds an Octo from the intent's url_video
 * and channel extras and starts two handler loops. A 200 ms poll shows or hides the progress bar
 * from the MediaPlayer returned by OctoPlayer.GetPlayer, and a timed loop sends log reports.
 * onPause stops and releases that player, and onResume rebuilds everything after a pause, with the
 * onpause and destroy2 flags linking these callbacks.
 */
package ralretec.com.filmbox.octo;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import ralretec.com.filmbox.R;
import ralretec.com.filmbox.SplashActivity;
import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.logs.PlayerLog;
import ralretec.com.filmbox.objects.Channel;
import ralretec.com.filmbox.objects.Movie;
import ralretec.com.filmbox.utility.Helper;

public class OctoPlayerActivity extends Activity implements SurfaceHolder.Callback {

    SurfaceView videoSurface;
    ProgressBar pBarplayer ;
    Octo oct;
    /**
     * Set only by CheckSystem when the configuration is gone; while true, neither onCreate nor
     * onResume builds the player.
     */
    private Boolean destroy2 = false;
    private boolean destroy= false;
    /**
     * True after onPause or back; it stops the polling loop from rescheduling and tells onResume
     * to rebuild the player.
     */
    Boolean onpause = false;
    /**
     * Playback position in milliseconds from the last poll; an unchanged value on the next poll
     * counts as a stall.
     */
    int timeplayer = 0;
    PlayerLog logger;
    Handler handler;
    Runnable runlog;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(handler!=null){
            // Clearing every callback on this handler ends the self-rescheduling log loop; the
            // polling loop uses its own local handler and stops through onpause instead.
            handler.removeCallbacksAndMessages(null);
            handler =null;
        }
        if(logger!=null) {
            logger.updateStatus("3","PAUS");
            logger.sendLog();
        }
    }
    @Override
    public void onBackPressed() {
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
            handler =null;
        }
        onpause =true;
        logger.updateStatus("3","PAUS");
        logger.sendLog();
        super.onBackPressed();
    }
    private void UpdateLog()
    {

        // The first log goes out 10 seconds after start; after that the runnable reschedules
        // itself.
        handler.postDelayed(runlog, 10000);
    }
    /**
     * Must run before UpdateLog, because it creates the handler and runlog that UpdateLog posts.
     */
    private void UpdateLogRun(){
        handler = new Handler();
        runlog = new Runnable(){
            public void run(){
              // send more often while no log session id has been assigned yet
              int delay = 7000;
                // Once the log has an id other than "0", reports slow down to every 45 seconds.
                if(!logger.id.equalsIgnoreCase("0"))
                delay=45000;
                logger.sendLog();
                handler.postDelayed(this, delay);
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the media player before the flags and handler are touched, so playback stops
        // even if logging fails later.
        shutdown();
        onpause =true;
        if(handler!=null)
            handler.removeCallbacksAndMessages(null);

        // Only the status is updated here, and only when a log session exists; nothing is sent
        // from onPause.
        if(logger!=null && !logger.id.equalsIgnoreCase("0")) {

            logger.updateStatus("3", "PAUS");
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // onpause is still false on the first resume after onCreate, so the player is not built
        // twice. It is rebuilt only after a pause, and never when redirected to the splash screen.
        if(!destroy2) {
            if(onpause)
                UpdateSystem();

        }
        // Cleared after the rebuild; the new polling loop first checks onpause after 200 ms, so by
        // then it sees false and keeps running.
        onpause =false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_nw);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        getActionBar().hide();
        // Must run before UpdateSystem, since it decides destroy2.
        this.CheckSystem(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(!destroy2)
            this.UpdateSystem();
    }

    private void UpdateSystem(){
        videoSurface = (SurfaceView) findViewById(R.id.videoSurface);
        pBarplayer = (ProgressBar) findViewById(R.id.playerPBarNw);
        pBarplayer.setVisibility(View.VISIBLE);
        SurfaceHolder videoHolder = videoSurface.getHolder();
        videoHolder.addCallback(this);
        videoSurface.setKeepScreenOn(true);
        Bundle data = getIntent().getExtras();

            String url_video = data.getString("url_video","");
            Channel chn =  data.getParcelable("channel");
            // Octo receives the surface holder directly, and UpdateTime starts polling the player
            // right after.
            oct = new Octo(this, url_video,videoHolder,chn);
            UpdateTime();
           // The channel is mapped onto a Movie only so that PlayerLog can be built: id, name as
           // both titles, and url as the ticket.
           Movie mov = new Movie();
            mov.Id= chn.id;
            mov.title_country = chn.name;
            mov.title =chn.name;
            mov.videoSource_Ticket =chn.url;
            logger = new PlayerLog(this,null,mov,chn.octourl);
            UpdateLogRun();
            UpdateLog();
        }

    private void CheckSystem(Bundle savedInstanceState){

        if (savedInstanceState != null) {
          System.out.println("saved !!! packages -------------- ");
            AppConfiguration appconfig = AppConfiguration.SharedInstance();
            // the app configuration is gone after a process restart; restart from the splash screen
            try {
                // Throws if the menu is null or empty, and both cases are treated as a lost
                // configuration.
                appconfig.menu.menuElements.get(0);
            } catch (Exception ex) {
                destroy2 = true;
            }

            if(destroy2)
            {

                Helper helper = Helper.GetInstnce();
                helper.GetData(this);
                Intent nn = new Intent(this, SplashActivity.class);
                // CLEAR_TOP drops any activities above an existing splash instance from the stack.
                nn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(nn);
                helper.ClearData(this);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        destroy = true;
    }

    private void UpdateTime(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    MediaPlayer player =OctoPlayer.GetPlayer(OctoPlayerActivity.this).mMediaPlayer;
                    if(player!=null)
                    {
                        if(player.isPlaying())
                        {

                            // Example: positions of 5000 then 5000 show the spinner as stalled;
                            // 5000 then 5200 stores 5200 and hides it.
                            if (player.getCurrentPosition() == timeplayer)
                            {
                                pBarplayer.setVisibility(View.VISIBLE);

                            }
                            else if(player.getCurrentPosition()>0)
                            {
                                timeplayer =player.getCurrentPosition();
                                if(pBarplayer.getVisibility()==View.VISIBLE)
                                    pBarplayer.setVisibility(View.GONE);

                            }
                        }
                    }

                    // The listener is set again on every tick and replaces the previous one on the
                    // same player.
                    player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            switch (what) {
                                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                    pBarplayer.setVisibility(View.VISIBLE);
                                    // The BUFF status guard means one report per buffering spell;
                                    // the updateType is always set, but the send needs a log id.
                                    if(!logger.isBusy && !logger.status.equalsIgnoreCase("BUFF"))
                                    {
                                        logger.updateType ="3";
                                        if(!logger.id.equalsIgnoreCase("0")){
                                            logger.status = "BUFF";
                                            logger.sendLog();
                                        }
                                    }
                                    break;
                                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                    pBarplayer.setVisibility(View.GONE);
                                    // Back to PLAY only when BUFF was recorded first, so an
                                    // unmatched BUFFERING_END is not reported.
                                    if(!logger.isBusy && logger.status.equalsIgnoreCase("BUFF"))
                                    {
                                        if(!logger.id.equalsIgnoreCase("0")) {
                                            logger.updateStatus("3", "PLAY");
                                            logger.sendLog();
                                        }
                                    }
                                    break;
                            }
                            return false;
                        }
                    });
                } catch (Exception ex) {

                }
                // Once onpause is set, the loop ends after its current tick.
                if(!onpause)
                handler.postDelayed(this,200);
            }
        },200);
    }
    public  void shutdown() {
        OctoPlayer player =OctoPlayer.GetPlayer(this);
        // stop can throw when the player was never started; the exception is caught so release
        // still runs.
        if (player.mMediaPlayer != null) {
            try {
                player.mMediaPlayer.stop();
            } catch (Exception ex) {

            }
            player.mMediaPlayer.release();
        }

        // Closes the Octo stream with an empty completion callback, skipped when oct or its os was
        // never set.
        if(oct!=null && oct.os!=null)
            oct.os.close(new Runnable() {
                @Override
                public void run() {

                }
            });
    }
}
