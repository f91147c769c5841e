package ralretec.com.filmbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.LocalTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import ralretec.com.filmbox.channel.ChannelSelectActivity;
import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.octo.OctoPlayer;
import ralretec.com.filmbox.octo.OctoPlayerActivity;
import ralretec.com.filmbox.utility.Helper;

/** Job: a live prirono:// channel plays through the library and the engine stand-in into MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class LiveChannelJobTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        StandIn.stop();
    }

    // what the app's HTTP client sends, from its header log
    final Logger headers = Logger.getLogger("org.apache.http.headers");
    final List<String> sent = new CopyOnWriteArrayList<String>();
    final Handler log = new Handler() {
        public void publish(LogRecord r) { sent.add(r.getMessage()); }
        public void flush() { }
        public void close() { }
    };

    @After
    public void unhook() {
        headers.removeHandler(log);
        headers.setLevel(null);
    }

    @Test
    public void prironoChannelPlaysTheEnginesLoopbackUrl() throws Exception {
        StandIn.setPaid("demo");
        headers.setLevel(Level.ALL);
        headers.addHandler(log);
        AppHost app = new AppHost();
        app.start();
        assertTrue(app.screen(), app.waitFor("[FilmboxActivity]", 60000));

        // as the home screen's channel tile does: the channel screen at the channel's position
        AppConfiguration config = AppConfiguration.SharedInstance();
        int position = 0;
        while (config.channels.get(position).octourl == null || !config.channels.get(position).octourl.startsWith("prirono://"))
            position++;
        app.current().startActivity(new Intent(app.current(), ChannelSelectActivity.class).putExtra("position", position));
        app.idle();
        assertTrue(app.screen(), app.waitFor(config.channels.get(position).displayName, 20000));
        // now and next from the EPG service: c2's titles in stubs/server/data/movies.json, one an hour
        String[] epg = {"Matinee", "Short Films", "Evening Feature"};
        int hour = LocalTime.now().getHour();
        assertTrue(app.screen(), app.waitFor(epg[(hour + 1) % 3], 20000));
        assertEquals(epg[hour % 3], ((TextView) app.current().findViewById(R.id.txtNowPlayingFld)).getText().toString());
        assertEquals(epg[(hour + 1) % 3], ((TextView) app.current().findViewById(R.id.txtNextFld)).getText().toString());

        // not logged in: play asks for the login first
        app.tap("imgChannelDetPlay", 0);
        app.idle();
        app.type("usernameOrEmail", "demo");
        app.type("password", "demo123");
        app.tap("submit_button", 0);
        assertTrue(app.screen(), app.waitFor(Helper.GetInstnce().Translate("login_success", 0), 20000));
        app.back();

        // a channel that the video API doesn't know: its error closes the loading dialog and shows
        String id = config.channels.get(position).id;
        config.channels.get(position).id = "999";
        app.tap("imgChannelDetPlay", 0);
        assertTrue(app.screen(), app.waitFor(Helper.GetInstnce().Translate("no_connection", 0), 20000));
        app.back();
        config.channels.get(position).id = id;

        app.tap("imgChannelDetPlay", 0);
        long end = System.currentTimeMillis() + 60000;
        while (!(app.current() instanceof OctoPlayerActivity) && System.currentTimeMillis() < end)
            app.waitMs(100);
        assertEquals(config.channels.get(position).octourl, app.current().getIntent().getStringExtra("url_video"));

        // the engine hands the library its loopback player URL, which Octo gives to MediaPlayer and starts
        MediaPlayer player = null;
        end = System.currentTimeMillis() + 60000;
        while ((player == null || !player.isPlaying()) && System.currentTimeMillis() < end) {
            app.waitMs(100);
            player = OctoPlayer.GetPlayer(app.current()).mMediaPlayer;
        }
        assertTrue("MediaPlayer not started", player.isPlaying());
        DataSource source = shadowOf(player).getDataSource();
        Field field = DataSource.class.getDeclaredField("dataSource");
        field.setAccessible(true);
        String url = (String) field.get(source);
        String octourl = config.channels.get(position).octourl;
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith(octourl.substring(octourl.lastIndexOf('/'))));
        InputStream media = new URL(url).openStream();
        assertEquals(0x47, media.read()); // an MPEG-TS packet
        media.close();

        // the ticket service was asked for this channel with the authid that the engine's isopen carried
        String ticket = null;
        for (String line : sent)
            if (line.contains("method=getticket"))
                ticket = line;
        assertNotNull("no getticket request", ticket);
        assertTrue(ticket, ticket.matches(">> GET \\S*[?&]PrironoAuthid=[0-9a-f]{16}&\\S*video_id="
                + config.channels.get(position).id + "&session_id="
                + config.user.sessionId + " .*"));
        assertEquals(app.screen(), null, app.dialog());

        // leaving the player stops it and closes the system
        app.back();
        assertTrue(app.screen(), app.waitFor("[ChannelSelectActivity]", 20000));
    }
}
