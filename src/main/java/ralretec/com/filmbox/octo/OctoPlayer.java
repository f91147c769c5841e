/*
 * Keeps one MediaPlayer for the whole process behind a lazily created singleton. UpdatePlayer
 * releases the current MediaPlayer and builds a new one for the given surface and URL. It wires
 * buffering, completion and error listeners, then prepares and starts the player synchronously.
 */
package ralretec.com.filmbox.octo;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.widget.ProgressBar;

import ralretec.com.filmbox.R;

/**
 * One process-wide player; the activity given on the latest GetPlayer call is the one it uses.
 */
public class OctoPlayer implements MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener {

    private static OctoPlayer player;
    Activity activity;

    /**
     * Creates the instance on the first call only. Later calls reuse it and only replace its
     * activity, which the next data source and view lookup then use.
     */
    public static OctoPlayer GetPlayer(Activity activity)
    {
        if(player == null)
            player = new OctoPlayer(activity);
        player.activity = activity;
        return player;
    }

    private OctoPlayer(Activity activity)
    {
        this.activity = activity;
        // mMediaPlayer has no initializer, so a new instance always creates one here, though
        // UpdatePlayer releases and replaces it.
        if(mMediaPlayer == null)
            mMediaPlayer = new MediaPlayer();
    }

    public MediaPlayer mMediaPlayer;

    public void UpdatePlayer(SurfaceHolder mHolder, Uri mediaUrl)
    {
        // The old player is released before the new one is made, so each URL change starts from a
        // fresh MediaPlayer.
        if(mMediaPlayer != null)
            mMediaPlayer.release();
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDisplay(mHolder);
            mMediaPlayer.setDataSource(activity, mediaUrl);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnPreparedListener(this);

            mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                // Looked up once, when the listener is created, from the activity current at that
                // moment. In a layout without the bar it is null, and the checks below skip it.
                ProgressBar pbar = (ProgressBar) activity.findViewById(R.id.playerPBarNw);
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        if(pbar != null)pbar.setVisibility(ProgressBar.VISIBLE);
                    }
                    else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        if(pbar != null)pbar.setVisibility(ProgressBar.GONE);
                    }
                    return false;
                }
            });

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });

            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    System.out.println("MediaPlayer Error: " + what + ":" + extra);
                    // Returning true marks the error as handled, so the completion listener is not
                    // called for it.
                    return true;
                }
            });
            // prepare blocks the calling thread until the stream is ready. Any exception before
            // start is only printed, which leaves the new player unstarted.
            mMediaPlayer.prepare();
            mMediaPlayer.start();

        } catch (Exception e) {
            System.out.println("Error preparing MediaPlayer: " + e.getMessage());
        }

        }

    @Override
    public void onPrepared(MediaPlayer mp) {

        System.out.println("onPrepared >>>>>>>");

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    }
}
