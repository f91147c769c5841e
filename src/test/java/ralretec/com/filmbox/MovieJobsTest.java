/*
 * Drives the movie features end to end against the StandIn server, which is started once for the
 * class. Most tests start the app to its home screen, log in through the right menu, and open a
 * detail screen by trying the home posters in turn before acting on it. The helpers share one
 * pattern: they poll against a wall-clock deadline of WAIT while app.waitMs lets the app run, and
 * they fail with the current screen text. Server state such as the watching list and the resume
 * time is read back through RequestUtility with the user's session id before a later step depends
 * on it.
 */
package ralretec.com.filmbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.interfaces.IMovieServiceListener;
import ralretec.com.filmbox.logs.PlayerLog;
import ralretec.com.filmbox.movie.MovieDetailActivity_nw;
import ralretec.com.filmbox.movie.MovieListActivity;
import ralretec.com.filmbox.movie.VideoPlayerActivity;
import ralretec.com.filmbox.objects.Movie;
import ralretec.com.filmbox.utility.Helper;
import ralretec.com.filmbox.utility.MovieService;
import ralretec.com.filmbox.utility.RequestUtility;

/** The movie jobs: detail and my list, play behind the billing check, the user's lists, the player's stop time and log. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieJobsTest {
    /**
     * Deadline in milliseconds for the waits on screen text, activity changes and server answers.
     */
    static final long WAIT = 20000;
    /**
     * The server checks below use id 101 for this movie, in the subtitle link and in the video_id
     * queries.
     */
    static final String MOVIE = "The Long Harbour";

    /** demo plays in every test but the unpaid case, which is anna's. */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
        StandIn.setPaid("demo");
    }

    @AfterClass
    public static void stop() throws Exception {
        StandIn.stop();
    }

    @Test
    public void detailAndMyList() throws Exception {
        // The list button's label toggles from add_mylist to delete_mov_list and back, so the test
        // ends with the movie off the list again.
        AppHost app = home();
        login(app, "demo", "demo123");
        openDetail(app, MOVIE);
        assertTrue(app.screen(), app.waitFor("A harbour pilot comes home", WAIT));
        assertTrue(app.screen().contains(tr("similar_movies")));
        ViewGroup similar = app.current().findViewById(id(app, "movdet_othermovies"));
        assertTrue(similar.getChildCount() > 1);

        assertTrue(app.screen(), app.waitFor(tr("add_mylist"), WAIT));
        app.tap("movdet_list_btn", 0);
        assertTrue(app.screen(), app.waitFor(tr("delete_mov_list"), WAIT));
        app.tap("movdet_list_btn", 0);
        assertTrue(app.screen(), app.waitFor(tr("add_mylist"), WAIT));
    }

    @Test
    public void playBehindTheBillingCheck() throws Exception {
        AppHost app = home();
        openDetail(app, MOVIE);
        // Play tapped while not logged in opens the login form first; after anna logs in there,
        // play is tapped again.
        app.tap("movdet_poster_button", 0);
        fillLogin(app, "anna", "anna2015");
        app.tap("movdet_poster_button", 0);
        // AppConfig_tr lets users register, so the unpaid user is offered the registration
        assertTrue(app.screen(), app.waitFor(tr("register_openregister"), WAIT));
        // The registration offer is shown over the detail screen, and no player has started.
        assertTrue(app.current() instanceof MovieDetailActivity_nw);
        app.back();
        app.idle();

        StandIn.setPaid("demo");
        // A fresh AppHost gives a new start, so this half logs in as demo from the home screen.
        app = home();
        login(app, "demo", "demo123");
        openDetail(app, MOVIE);
        VideoPlayerActivity player = play(app);
        Intent started = player.getIntent();
        assertTrue(started.getStringExtra("url_video"), started.getStringExtra("url_video").contains("ticket="));
        assertEquals("http://www.app-content.example/mobilev2/android/subtitles/101.srt", started.getStringExtra("srt"));
        assertEquals(MOVIE, ((Movie) started.getParcelableExtra("movie")).title);
        // Runs the looper clock two seconds so the subtitle line due by then is shown.
        advance(app, 2000);
        assertTrue(app.screen(), app.waitFor("The harbour was quiet that morning.", WAIT));
    }

    @Test
    public void myListAndWatchingList() throws Exception {
        AppHost app = home();
        login(app, "demo", "demo123");
        openDetail(app, MOVIE);
        assertTrue(app.screen(), app.waitFor(tr("add_mylist"), WAIT));
        app.tap("movdet_list_btn", 0);
        assertTrue(app.screen(), app.waitFor(tr("delete_mov_list"), WAIT));
        // Playing 20 s and then leaving should put the movie on the watching playlist; the server
        // is polled for "101" there before the right menu reads it.
        play(app);
        advance(app, 20000);
        app.back();
        waitForServer(app, "http://api.example/android/android_service_V2/services.aspx?method=ListUserPlayList"
                + "&pubid=5101&playlist_filter=watching", "\"101\"");
        app.back();
        app.idle();

        // mylist opens MovieListActivity with res 0 and watchinglist with res 1, and each must
        // list only this movie.
        assertMovieList(app, "mylist", 0);
        app.back();
        app.idle();
        assertMovieList(app, "watchinglist", 1);
    }

    @Test
    public void playerSavesStopTimeAndSendsLog() throws Exception {
        AppHost app = home();
        login(app, "demo", "demo123");
        openDetail(app, MOVIE);
        VideoPlayerActivity player = play(app);
        advance(app, 30000);
        // The player's private logger is read by reflection, and its id is polled while it is
        // still "0".
        PlayerLog log = (PlayerLog) field(player, "logger");
        long end = System.currentTimeMillis() + WAIT;
        while (log.id.equals("0") && System.currentTimeMillis() < end)
            app.waitMs(100);
        assertTrue("log id from the server's InitLoggin answer", log.id.matches("[1-9]\\d*"));
        app.back();
        assertTrue(app.screen(), app.waitFor("[MovieDetailActivity_nw]", WAIT));
        // the stop time, in seconds, that the player sent on back
        waitForServer(app, "http://api.invideous.com/plugin/get_video_details?video_id=101&publisher_id=5101",
                "\"resume_video_at\":[3-9]\\d[,}]");

        // The second play must resume: the pattern accepted a stop time of 30 to 99 s, so the
        // position has to reach at least 30000 ms.
        player = play(app);
        end = System.currentTimeMillis() + WAIT;
        while (player.getCurrentPosition() < 30000 && System.currentTimeMillis() < end)
            app.waitMs(100);
        assertTrue("resumed at " + player.getCurrentPosition(), player.getCurrentPosition() >= 30000);
    }

    /** The video API's error for an id it doesn't know reaches the detail listener as null. */
    @Test
    public void unknownMovieIdGivesTheListenerNull() throws Exception {
        // Collects every MovieResult call, so a second call or a non-null movie makes the final
        // list differ from a single null.
        final List<Object> results = new ArrayList<>();
        MovieService unknown = new MovieService();
        unknown.SetMovieServiceListener(new IMovieServiceListener() {
            public void MovieListResult(ArrayList<Movie> list) { }
            public void MovieResult(Movie movie) { results.add(movie); }
        });
        unknown.GetMovieDetailRequestWithId("999");
        // Up to 1000 rounds of 10 ms, about 10 s, idling the main looper each time so that a
        // callback posted there runs.
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Collections.singletonList(null), results);
    }

    /** Play on a movie that the video API no longer has: its error closes the loading dialog and shows. */
    @Test
    public void playOfAMovieTheServerLacksShowsTheError() throws Exception {
        AppHost app = home();
        login(app, "demo", "demo123");
        openDetail(app, MOVIE);
        Intent shown = app.current().getIntent();
        ArrayList<Movie> movies = shown.getParcelableArrayListExtra("movies");
        // Sets the shown movie's id in the intent's list to 999 and restarts the detail with that
        // list, so play asks the server for an id it lacks.
        movies.get(shown.getIntExtra("position", 0)).Id = "999";
        app.current().startActivity(new Intent(shown).putExtra("movies", movies));
        app.idle();
        assertTrue(app.screen(), app.waitFor(MOVIE, WAIT));
        app.tap("movdet_poster_button", 0);
        assertTrue(app.screen(), app.waitFor(tr("no_connection"), WAIT));
        assertTrue(app.current() instanceof MovieDetailActivity_nw);
    }

    /** A slide of a movie that the server lacks, with no list entries either, shows the error. */
    @Test
    public void slideOfAMovieTheServerLacksShowsTheError() throws Exception {
        AppHost app = home();
        assertTrue(app.screen(), app.waitFor("Canlı", WAIT));
        AppConfiguration config = AppConfiguration.SharedInstance();
        // The first slide gets id 999 and the ultimate package takes the live package's id, so no
        // row list holds the movie; tapAt(160, 130) must land on that slide.
        config.sliderElements.get(0).Id = "999";
        // the live package, which lists no movie
        config.GetPackageByName("ultimate").id = config.GetPackageByName("live").id;
        app.tapAt(160, 130);
        assertTrue(app.screen(), app.waitFor(tr("no_connection"), WAIT));
        assertTrue(app.current() instanceof MovieDetailActivity_nw);
    }

    /** A seek before any subtitle has loaded, here as the subtitle link fails, plays on. */
    @Test
    public void seekBeforeSubtitlesLoad() throws Exception {
        AppHost app = home();
        login(app, "demo", "demo123");
        openDetail(app, MOVIE);
        // Copies the player's intent, leaves, and restarts the player with the subtitle link
        // pointed at none.srt; 1.5 s then lets it start.
        Intent played = new Intent(play(app).getIntent());
        app.back();
        app.idle();
        app.current().startActivity(played.putExtra("srt", played.getStringExtra("srt").replace("101.srt", "none.srt")));
        app.idle();
        app.waitMs(1500);
        VideoPlayerActivity player = (VideoPlayerActivity) app.current();
        ((MediaPlayer) field(player, "player")).seekTo(5000);
        advance(app, 1000);
        assertTrue("at " + player.getCurrentPosition(), player.getCurrentPosition() >= 5000);
    }

    /** Waits until the web service's answer to the app's session matches: the state that the next step reads. */
    private static void waitForServer(AppHost app, String url, String pattern) throws Exception {
        // The session id is appended so the answer is for the logged-in user; every 200 ms poll
        // searches the whole body with find, so a match anywhere counts.
        url += "&session_id=" + AppConfiguration.SharedInstance().user.sessionId;
        for (long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end; app.waitMs(200))
            if (Pattern.compile(pattern).matcher(RequestUtility.DoHttpRequest(url)).find())
                return;
        throw new AssertionError(url + " never gave " + pattern);
    }

    /** Taps the right menu's list entry and checks MovieListActivity shows the one movie, which opens its detail. */
    private void assertMovieList(AppHost app, String entry, int res) throws Exception {
        app.menu("right");
        app.waitMs(300);
        app.tap(tr(entry), 0);
        // One deadline covers both waits: reaching MovieListActivity, and its grid getting an
        // adapter and turning visible.
        long end = System.currentTimeMillis() + WAIT;
        while (!(app.current() instanceof MovieListActivity) && System.currentTimeMillis() < end)
            app.waitMs(100);
        // -1 is the fallback when the extra is missing, and it fails against both 0 and 1.
        assertEquals(res, app.current().getIntent().getIntExtra("res", -1));
        GridView grid = app.current().findViewById(id(app, "gridViewSearch_list"));
        while ((grid.getAdapter() == null || grid.getVisibility() != View.VISIBLE) && System.currentTimeMillis() < end)
            app.waitMs(100);
        assertEquals(1, grid.getAdapter().getCount());
        // Goes through the grid's item click listener for the first cell, with position 0 and id
        // 0.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        app.idle();
        assertTrue(app.screen(), app.waitFor(MOVIE, WAIT));
        app.back();
        app.idle();
    }

    /** Taps play on the detail screen and lets the player start. */
    private VideoPlayerActivity play(AppHost app) throws Exception {
        app.tap("movdet_poster_button", 0);
        long end = System.currentTimeMillis() + WAIT;
        while (!(app.current() instanceof VideoPlayerActivity) && System.currentTimeMillis() < end)
            app.waitMs(100);
        assertTrue(app.screen(), app.current() instanceof VideoPlayerActivity);
        // Gives the player 1.5 s of real time to set up before the caller drives the clock.
        app.waitMs(1500);
        return (VideoPlayerActivity) app.current();
    }

    /** Lets the clock run, so the media plays for the given time. */
    private static void advance(AppHost app, long ms) throws Exception {
        // Moves 500 ms of looper time per step, with 20 ms of real waiting between steps; a value
        // that is not a multiple of 500 rounds up, so 1000 gives two steps and 1200 gives three.
        for (long t = 0; t < ms; t += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            app.waitMs(20);
        }
    }

    /**
     * Reads a private field declared on the object's own class only, not an inherited one; a
     * missing name throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private AppHost home() throws Exception {
        AppHost app = new AppHost();
        app.start();
        // Waits up to 60 s, longer than WAIT, for the home activity's name to appear in the screen
        // dump.
        assertTrue(app.screen(), app.waitFor("[FilmboxActivity]", 60000));
        return app;
    }

    /** Logs in through the right menu's login dialog and closes the "login_success" alert. */
    private void login(AppHost app, String user, String pass) throws Exception {
        app.menu("right");
        app.waitMs(300);
        app.tap(tr("login_options_menu_text"), 0);
        fillLogin(app, user, pass);
    }

    /**
     * Shared by login and by the form that play opens; back closes the success alert, and idle
     * lets the screen below settle.
     */
    private void fillLogin(AppHost app, String user, String pass) throws Exception {
        app.type("usernameOrEmail", user);
        app.type("password", pass);
        app.tap("submit_button", 0);
        assertTrue(app.screen(), app.waitFor(tr("login_success"), WAIT));
        app.back();
        app.idle();
    }

    /** Taps the home rows' posters until the detail screen shows the given title. */
    private void openDetail(AppHost app, String title) throws Exception {
        // Posters are clicked in order; one that opens another screen, or a detail without the
        // title within 3 s, is left with back.
        List<View> posters = new ArrayList<>();
        collectPosters(app.current().findViewById(id(app, "layoutScrollMain")), posters);
        for (View poster : posters) {
            poster.performClick();
            app.idle();
            if (app.current() instanceof MovieDetailActivity_nw && app.waitFor(title, 3000))
                return;
            app.back();
            app.idle();
        }
        throw new AssertionError("no poster opens " + title);
    }

    private static void collectPosters(View v, List<View> out) {
        // A poster is a clickable ImageView whose grandparent is a HorizontalScrollView, as in a
        // home row; the recursion still descends into every group.
        if (v instanceof ImageView && v.hasOnClickListeners() && v.getParent().getParent() instanceof HorizontalScrollView)
            out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectPosters(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Resolves the id name at run time against the current activity's package, giving 0 for a name
     * it does not know.
     */
    private static int id(AppHost app, String name) {
        return app.current().getResources().getIdentifier(name, "id", app.current().getPackageName());
    }

    /**
     * Looks the key up in the app's loaded translations, so the asserts follow the configured
     * language.
     */
    private static String tr(String key) {
        return Helper.GetInstnce().Translate(key, 0);
    }
}
