package ralretec.com.filmbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ralretec.com.filmbox.config.LanguageManager;
import ralretec.com.filmbox.movie.MovieSearchActivity;
import ralretec.com.filmbox.movie.MovieSelectActivity;
import ralretec.com.filmbox.utility.Helper;

/** Browsing without login: start-up (online and offline), home, genre tabs and search. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseJobsTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        StandIn.stop();
    }

    AppHost home() throws Exception {
        AppHost app = new AppHost();
        app.start();
        assertTrue(app.screen(), app.waitFor("Canlı", 60000));
        assertEquals(FilmboxActivity.class, app.current().getClass());
        return app;
    }

    View view(Activity a, String id) {
        return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    /** The number of posters/tiles in each home row, top to bottom. */
    static void rows(View v, List<Integer> out) {
        if (v instanceof HorizontalScrollView) {
            ViewGroup row = (ViewGroup) ((ViewGroup) v).getChildAt(0);
            int n = 0;
            for (int i = 0; i < row.getChildCount(); i++)
                if (row.getChildAt(i) instanceof ImageView)
                    n++;
            out.add(n);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                rows(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Splash to home with the AppConfig_tr rows; a start while offline shows the no-connection alert. */
    @Test
    public void startUpOnlineThenOffline() throws Exception {
        AppHost app = home();
        String s = app.screen();
        assertTrue(s, s.indexOf("Yeni") < s.indexOf("Aile") && s.indexOf("Aile") < s.indexOf("En iyiler")
                && s.indexOf("En iyiler") < s.indexOf("Canlı"));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // A new start is a new process: the language singleton keeps no listener or texts from the
        // start above (its listener would go on with that start-up); the translations stay cached.
        LanguageManager.GetSharedInstance().SetLanguageManagerListener(null);
        LanguageManager.GetSharedInstance().UpdateDic(new HashMap<String, String>());
        AppHost offline = new AppHost();
        offline.start();
        offline.waitMs(500);
        assertEquals(SplashActivity.class, offline.current().getClass());
        assertNotNull(offline.screen(), offline.dialog());
        // The cached TR "switch_offline_mode" question.
        assertTrue(offline.screen(), offline.screen().contains("dialog:\n  Bağlantı yok. İndirilenler çevrimdışı izlensin mi?"));
    }

    /** An older installed version, here with a non-numeric part, gets the update prompt; with no link it only goes on. */
    @Test
    public void olderInstalledVersionGetsTheUpdatePrompt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "0.9-beta";
        AppHost app = new AppHost();
        app.start();
        assertTrue(app.screen(), app.waitFor("A new version is available", 60000));
        assertFalse(app.screen(), app.screen().contains("Update"));
        app.tap("Exit", 0);
        assertTrue(app.screen(), app.waitFor("Canlı", 60000));
    }

    /** Home: the slider's two slides, four rows with their posters/tiles, and both side menus. */
    @Test
    public void homeRowsAndSideMenus() throws Exception {
        AppHost app = home();
        ViewPager slider = (ViewPager) view(app.current(), "pagerSlider");
        assertEquals(2, slider.getAdapter().getCount());
        List<Integer> counts = new ArrayList<>();
        rows(view(app.current(), "layoutScrollMain"), counts);
        // Yeni: 12 in "ultimate"; Aile: the first 20 in "family"; En iyiler: the 4 ids of top.json; Canlı: 2 tiles.
        assertEquals(List.of(12, 20, 4, 2), counts);

        app.menu("left");
        app.waitMs(300);
        String left = app.screen();
        for (String entry : new String[] {"Dram", "Komedi", "Aksiyon", "Koleksiyonlar", "Kanallar", "Sürüm1.0"})
            assertTrue(left, left.contains("\n  " + entry));
        app.menu("right");
        app.waitMs(300);
        String right = app.screen();
        for (String entry : new String[] {"Giriş yap", "Kupon", "SSS", "Hakkımızda"})
            assertTrue(right, right.contains("\n  " + entry));
    }

    /** "All genres" opens the tabs; a tab's posters; the end of a full page loads the next. */
    @Test
    public void genreTabsAndPaging() throws Exception {
        AppHost app = home();
        app.scroll("Tüm türler");
        app.tap("Tüm türler", 0);
        app.idle();
        assertEquals(MovieSelectActivity.class, app.current().getClass());
        assertEquals("", app.current().getIntent().getStringExtra("name"));
        ViewPager pager = (ViewPager) view(app.current(), "pager");
        // The non-channel menu leaves: Dram, Komedi, Aksiyon, En iyiler, Belgesel.
        assertEquals(5, pager.getAdapter().getCount());
        String s = app.screen();
        assertTrue(s, s.contains("\n  Dram\n  Komedi\n  Aksiyon\n  En iyiler\n  Belgesel"));

        app.tap("Komedi", 0);
        assertEquals(1, pager.getCurrentItem());
        GridView grid = grid(app, pager);
        assertEquals(3, grid.getAdapter().getCount());   // comedy in "ultimate"
        app.tap("Dram", 0);
        assertEquals(5, grid(app, pager).getAdapter().getCount());   // drama in "ultimate"

        // Documentaries fill more than one page of 50: scrolling to the end loads page 2.
        app.tap("Belgesel", 0);
        for (int i = 0; i < 200 && grid(app, pager).getAdapter().getCount() != 50; i++)
            app.waitMs(100);
        grid = grid(app, pager);
        assertEquals(50, grid.getAdapter().getCount());
        app.scroll("gridMovieSelect");
        for (int i = 0; i < 200 && grid.getAdapter().getCount() == 50; i++)
            app.waitMs(100);
        assertEquals(54, grid.getAdapter().getCount());
    }

    /** A tab whose id list is empty (top.json with no ids) is shown without a crash. */
    @Test
    public void emptyIdListTab() throws Exception {
        AppHost app = home();
        Helper.GetInstnce().GetMenuitem(3).list.clear();   // En iyiler
        app.scroll("Tüm türler");
        app.tap("Tüm türler", 0);
        app.idle();
        app.tap("En iyiler", 0);
        app.waitMs(500);
        assertEquals(MovieSelectActivity.class, app.current().getClass());
        assertEquals(3, ((ViewPager) view(app.current(), "pager")).getCurrentItem());
    }

    /** The grid of the pager's current page, once its posters are set (at most 20 s). */
    GridView grid(AppHost app, ViewPager pager) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; app.waitMs(100)) {
            Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
            GridView grid = page.getView() == null ? null : (GridView) page.getView().findViewById(R.id.gridMovieSelect);
            if (grid != null && grid.getAdapter() != null && grid.getVisibility() == View.VISIBLE)
                return grid;
        }
        throw new AssertionError("no posters on page " + pager.getCurrentItem() + app.screen());
    }

    /** The left menu's search: a known title gives results, an unknown one "no_content". */
    @Test
    public void search() throws Exception {
        AppHost app = home();
        app.menu("left");
        app.type("searchView", "harbour");
        app.idle();
        assertEquals(MovieSearchActivity.class, app.current().getClass());
        assertEquals("harbour", app.current().getIntent().getStringExtra("search_word"));
        assertTrue(app.screen(), app.waitFor("Ara harbour", 5000));
        GridView grid = (GridView) view(app.current(), "gridViewSearch");
        for (long end = System.currentTimeMillis() + 20000; grid.getAdapter() == null && System.currentTimeMillis() < end; )
            app.waitMs(100);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("101", ((ralretec.com.filmbox.objects.Movie) grid.getAdapter().getItem(0)).Id);

        app.back();
        app.idle();
        app.menu("left");
        app.type("searchView", "zzqq");
        app.idle();
        assertEquals(MovieSearchActivity.class, app.current().getClass());
        assertTrue(app.screen(), app.waitFor("Sonuç bulunamadı.", 20000));
        assertEquals(View.GONE, view(app.current(), "gridViewSearch").getVisibility());
    }
}
