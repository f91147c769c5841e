package ralretec.com.filmbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.config.AppConfigurationTest;
import ralretec.com.filmbox.config.LanguageManager;
import ralretec.com.filmbox.interfaces.IMovieServiceListener;
import ralretec.com.filmbox.interfaces.IPlayListServiceListener;
import ralretec.com.filmbox.interfaces.IVideoGetStopTimeListener;
import ralretec.com.filmbox.listener.OnTaskCompleted;
import ralretec.com.filmbox.objects.Movie;
import ralretec.com.filmbox.objects.Package;
import ralretec.com.filmbox.objects.User;
import ralretec.com.filmbox.utility.Api;
import ralretec.com.filmbox.utility.AsyncRequest;
import ralretec.com.filmbox.utility.MovieService;
import ralretec.com.filmbox.utility.PlayListService;
import ralretec.com.filmbox.utility.RequestUtility;
import ralretec.com.filmbox.utility.StopTimeService;

/** The app's service classes against the stand-in server, reached by the app's own host names. */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {

    final Context context = RuntimeEnvironment.getApplication();
    final AppConfiguration config = AppConfiguration.SharedInstance();
    final List<Object> results = new ArrayList<Object>();

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StandIn.stop();
    }

    /** Runs the main looper until the callbacks delivered n results. */
    Object await(int n) throws InterruptedException {
        for (int i = 0; i < 1000 && results.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(n, results.size());
        return results.get(n - 1);
    }

    IMovieServiceListener movies() {
        return new IMovieServiceListener() {
            public void MovieListResult(ArrayList<Movie> list) { results.add(list); }
            public void MovieResult(Movie movie) { results.add(movie == null ? "none" : movie); }
        };
    }

    @Before
    public void logIn() throws Exception {
        config.publisher_id = "5101";
        config.country = "tr";
        JSONObject login = RequestUtility.GetJsonObject(
                "https://api.invideous.com/plugin/login?username=anna&password=anna2015&platform=android&publisher_id=5101");
        config.user = new User(login.getJSONObject("response").getJSONObject("result").getJSONObject("user_info"));
    }

    @Test
    public void startupLoadsTranslationChannelsAndConfig() throws Exception {
        LanguageManager languages = LanguageManager.GetSharedInstance();
        languages.context = context;
        languages.SetLanguageManagerListener(new LanguageManager.LanguageManagerListener() {
            public void LanguageCheckFinished() { results.add("language"); }
        });
        languages.SetLanguageInternal("international", "1");
        await(1);
        assertTrue(LanguageManager.Translate("AboutUsURL").endsWith("/pages/about.html"));

        new AsyncRequest("http://www.app-content.example/mobilev2/android/channels/channels_international.xml",
                AsyncRequest.RequestType.Xml) {
            public void Success(Object doc) {
                config.SetChannels((Document) doc);
                results.add("channels");
            }
        }.execute();
        await(2);
        config.SetListener(new AppConfiguration.AppConfigListener() {
            public void AppConfigParsingFinished() { results.add("config"); }
        });
        config.ParseAppConfigForCounty("international", context);
        await(3);
        assertEquals("202", config.channels.get(1).id);
        assertTrue(config.channels.get(1).octourl.startsWith("prirono://"));
        assertEquals("12", config.GetPackageByName("cinema").id);
        assertEquals("c2", config.menu.menuElements.get(4).SubElements.get(1).value);
        assertEquals("[106, 101, 109, 104]", config.contentLists.get(2).list.toString());
        assertEquals("201", config.sliderElements.get(1).Id);
    }

    @Test
    public void packageListFiltersByGenreAndPages() throws Exception {
        config.packages = new ArrayList<Package>();
        config.packages.add(new Package(AppConfigurationTest.xml("<package id=\"10\" name=\"ultimate\"/>").getDocumentElement()));
        MovieService service = new MovieService();
        service.SetMovieServiceListener(movies());
        service.GetMovieListWithPackageName("ultimate", "drama", 2, 2);
        ArrayList<?> page = (ArrayList<?>) await(1);
        assertEquals(2, page.size());
        assertEquals("106", ((Movie) page.get(0)).Id);
        assertEquals("107", ((Movie) page.get(1)).Id);
    }

    @Test
    public void moviesByIdsAndUnknownId() throws Exception {
        MovieService byIds = new MovieService();
        byIds.SetMovieServiceListener(movies());
        byIds.GetMovieDetailsRequestWithIds("104,111");
        ArrayList<?> found = (ArrayList<?>) await(1);
        assertEquals(2, found.size());
        assertEquals("Documentary", ((Movie) found.get(0)).genres);
        assertEquals("0", ((Movie) found.get(1)).isPaid);

        MovieService unknown = new MovieService();
        unknown.SetMovieServiceListener(movies());
        unknown.GetMovieDetailRequestWithId("999");
        assertEquals("none", await(2));
    }

    @Test
    public void stopTimeIsSavedThenReadBack() throws Exception {
        Movie movie = new Movie();
        movie.Id = "103";
        movie.ovp_video_id = "ovp-103";
        movie.ovp_name = "standin";
        StopTimeService save = new StopTimeService();
        save.SetListenerPlaylist(new IPlayListServiceListener() {
            public void success() { results.add("saved"); }
        });
        save.SetStopTime(movie, 1234);
        await(1);
        StopTimeService read = new StopTimeService();
        read.SetListener(new IVideoGetStopTimeListener() {
            public void success(int time) { results.add(time); }
            public void error(String errorMsg) { results.add(errorMsg); }
        });
        read.GetStopTimeAndUpdatePlayer(movie);
        assertEquals(1234, await(2));
    }

    @Test
    public void playListIsAddedToThenListed() throws Exception {
        Movie movie = new Movie();
        movie.Id = "105";
        new PlayListService().SetPlaylist(movie, 0);
        OnTaskCompleted listed = new OnTaskCompleted() {
            public void onTaskCompleted(JSONObject response) { results.add(response); }
        };
        String list = "http://api.example/android/android_service_V2/services.aspx?session_id=" + config.user.sessionId
                + "&method=ListUserPlayList&pubid=5101&playlist_filter=watching";
        new Api().callApi(Api.requestType.GET, list, null, null, listed);
        JSONArray videos = ((JSONObject) await(1)).getJSONArray("data").getJSONObject(0).getJSONArray("Videos");
        assertEquals("[\"105\"]", videos.toString());
    }
}
