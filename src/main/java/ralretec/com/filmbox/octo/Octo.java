/*
 * Plays one channel through the streaming library. Construction creates and opens a system, builds
 * a stream player for the channel link and requests play. When the player asks to authenticate,
 * the authenticator fetches a ticket for that auth id, publisher, channel and session and passes
 * it on as the password. Each URL the player resolves goes to the shared OctoPlayer with the
 * surface holder given at construction, replacing whatever that player was playing.
 */
package ralretec.com.filmbox.octo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.prirono.android.client.PrironoPortListener;
import com.prirono.android.client.PrironoSystemCreator;

import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.objects.Channel;
import ralretec.com.filmbox.utility.Helper;
import ralretec.com.filmbox.utility.RequestUtility;

import java.util.LinkedList;
import java.util.Locale;

import prirono.stream.PrironoSystem;
import prirono.stream.Problem;
import prirono.stream.StreamPlayer;
import prirono.osa2.listeners.ProblemListener;
import prirono.osa2.listeners.StreamPlayerListener;
import prirono.osa2.listeners.StreamingAuthenticator;

/**
 * Opens an Prirono system for one channel stream and hands the resolved media URL to the shared
 * OctoPlayer.
 */
public class Octo {
    //CONST
    private static final String LOGTAG = "OctoAndroidPlayer";

    /**
     * Both are replaced on every initPrironoSystem and setupStream call.
     */
    public PrironoSystem os;
    public StreamPlayer sp;
    private Activity activity;
    private SurfaceHolder mHolder;
    private Channel chn;

    private LinkedList<Uri> urlQueue = new LinkedList<Uri>();

    /**
     * The system receives it at creation and again through setProblemListener; it only prints the
     * problem message.
     */
    ProblemListener problemListener = new ProblemListener() {
        @Override
        public void gotProblem(Problem p) {
            System.out.println(p.getMessage());
        }
    };


    /**
     * Construction starts playback immediately through initPrironoSystem.
     */
    public Octo(Activity activity, String OCTOLINK, SurfaceHolder mHolder, Channel chn)
    {
        this.activity = activity;
        this.mHolder = mHolder;
        this.chn = chn;
        initPrironoSystem(OCTOLINK);

    }

    public void initPrironoSystem(String OCTOLINK) {
        // The query is appended directly, so the link must not already carry a query string; for
        // example, a link ending in /ch becomes .../ch?ts=true.
        final String streamUrl = OCTOLINK + "?ts=true";

        // The port listener does nothing, and English is set as the problem-message language both
        // here and on the next line.
        os = PrironoSystemCreator.create(this.activity,problemListener, new PrironoPortListener() {
                    @Override
                    public void onPortBound(int port) {
                    }
                }, Locale.ENGLISH.getLanguage()
        );
        os.setProblemMessageLanguage(Locale.ENGLISH.getLanguage());
        os.setProblemListener(problemListener);
        os.addPlayerNameAndVersion("androidmediaplayer", "androidmediaplayer",	"" + Build.VERSION.SDK_INT);

        // The system is opened before setupStream creates a stream player from it.
        os.open();

        StreamPlayer streamPlayer1 = setupStream(streamUrl);
        // Play is requested only after setupStream has set the authenticator and both listeners
        // and has initialized the player.
        streamPlayer1.requestPlay();

    }

    /**
     * Shows a non-cancelable dialog with the translated video_error text, whose ok button only
     * dismisses it.
     */
    private void Error()
    {
        Helper helper = Helper.GetInstnce();
        new AlertDialog.Builder(activity)
                .setMessage(helper.Translate("video_error", 0))
                .setPositiveButton(helper.Translate("ok", 0), new DialogInterface.OnClickListener()
                {public void onClick(DialogInterface dialog, int whichButton) {}}).setCancelable(false).show();
    }

    public StreamPlayer setupStream(final String stream) {
        sp = os.createStreamPlayer(stream);
        sp.setStreamingAuthenticator(new StreamingAuthenticator() {
            @Override
            public void authenticateId(String authId, StreamPlayer streamPlayer) {
                // The username is always null; only the ticket acts as the password.
                String username = null;
                String password = "";
                try {
                    if(chn != null)
                    {
                        AppConfiguration apc = AppConfiguration.SharedInstance();
                        // the ticket service returns the stream password for this channel and session
                        password = RequestUtility.DoHttpRequest("https://www.video-service.example/android/android_service_V2/services.aspx" +
                                "?method=getticket&PrironoAuthid="+authId +
                                "&pub_id="+ apc.publisher_id +
                                "&video_id="+chn.id +
                                "&session_id=" +  apc.user.sessionId);

                        // An empty or whitespace-only ticket shows the error dialog, but
                        // authorization below still runs with that empty value.
                        if(password.trim().isEmpty())
                            Error();
                    }
                    else{
                        Error();
                    }

                } catch (Exception e) {
                    // When the request itself throws, password keeps its empty default, and
                    // setAuthorization below still runs.
                    e.printStackTrace();
                    Error();
                }
                streamPlayer.setAuthorization(username, password.trim());
            }
        });
        sp.setProblemListener(new ProblemListener() {

            @Override
            public void gotProblem(Problem p) {
                Log.e(LOGTAG, stream+ ": "+p.getMessage() + " " + p.toString());
                System.out.println(stream+ ": "+p.getMessage() +  " " + p.toString());
            }
        });
        sp.setListener(new StreamPlayerListener() {
            // Set by whichever resolved callback arrives and passed to playStream from gotUrl. It
            // is still null if gotUrl comes first.
            private String playerId;

            @Override
            public void resolvedOsaSeek(boolean statusIsLive, long duration, String playerId) {
                Log.i(LOGTAG, "resolvedOsaSeek");
                this.playerId = playerId;
            }

            @Override
            public void resolvedNoSeek(boolean statusIsLive, String playerId) {
                Log.i(LOGTAG, "resolvedNoSeek");
                this.playerId = playerId;
            }

            @Override
            public void resolvedNativeSeek(boolean statusIsLive, String playerId) {
                Log.i(LOGTAG, "resolvedNativeSeek");
                this.playerId = playerId;

            }

            @Override
            public void gotUrl(final String url, final long seekOffset, boolean np2pSource) {
                Log.i(LOGTAG, "gotUrl");
                // np2p URLs are also queued; every URL starts playback at once.
                if (np2pSource) {
                    urlQueue.add(Uri.parse(url));
                }
                playStream(Uri.parse(url), playerId);
            }

            @Override
            public void gotNewOnDemandStreamDuration(long l) {
            }

        });
        sp.initialize(false);

        return sp;
    }

    /**
     * Fetches the shared player with this activity, which makes it that player's current activity,
     * then restarts it on the new URL.
     */
    protected void playStream(Uri mediaUrl, String playerId) {
        OctoPlayer player = OctoPlayer.GetPlayer(activity);
        player.UpdatePlayer(mHolder, mediaUrl);
    }

}
