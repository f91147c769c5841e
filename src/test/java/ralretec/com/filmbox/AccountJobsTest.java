/*
 * End-to-end UI tests of the right side menu's account actions, driven through AppHost under
 * Robolectric: each test starts the launcher activity, opens the menu, taps views by id name or
 * shown text, and waits for translated texts on the screen dump. The class-wide StandIn is started
 * once before the tests and stopped after them. Expected texts come from the app's own Translate,
 * so the assertions follow whatever language it picks. The offline test first plants download
 * files, manager entries and preferences so the list has something to show.
 */
package ralretec.com.filmbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.movie.MovieOfflineActivity;
import ralretec.com.filmbox.movie.VideoPlayerActivity;
import ralretec.com.filmbox.register.RegisterCont;
import ralretec.com.filmbox.register.RegisterHome;
import ralretec.com.filmbox.utility.Helper;

/** The account jobs of the right menu: login, account, voucher, logout, registration, offline list, about and FAQ. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountJobsTest {

    /**
     * The upper bound in milliseconds for each waitFor; waitFor polls and returns false on
     * timeout, and the assertion then prints the screen dump.
     */
    static final long WAIT = 20000;
    /**
     * JUnit makes a new instance for each test, so each test drives its own host and activity
     * stack.
     */
    final AppHost app = new AppHost();

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        StandIn.stop();
    }

    /**
     * Looks up the same translation the app shows, with the same second argument of 0, so expected
     * texts match the screen.
     */
    static String tr(String key) {
        return Helper.GetInstnce().Translate(key, 0);
    }

    void home() throws Exception {
        app.start();
        // screen() starts with the current activity's simple name in brackets; the first start
        // gets 60 seconds instead of WAIT.
        assertTrue(app.screen(), app.waitFor("[FilmboxActivity]", 60000));
    }

    /** Opens the login dialog from the right menu's first button. */
    Dialog loginDialog() throws Exception {
        // The 100 ms wait lets the dialog show, because dialog() returns only dialogs that are
        // showing.
        app.menu("right");
        app.tap("btnAccountLogin", 0);
        app.waitMs(100);
        assertTrue(app.screen(), app.dialog() != null);
        return app.dialog();
    }

    /** Enters the two fields of the login dialog and submits it (the dialog may lie under an alert). */
    void submit(Dialog login, String name, String pass) throws Exception {
        ((EditText) login.findViewById(R.id.usernameOrEmail)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(pass);
        // The click goes to the dialog's own views because AppHost.tap searches only the topmost
        // shown dialog, which may be the result alert and not the login dialog.
        login.findViewById(R.id.submit_button).performClick();
    }

    void ok() throws Exception {
        // tap matches shown text case-insensitively, so this presses the alert's translated OK
        // button.
        app.tap(tr("ok"), 0);
        app.waitMs(100);
    }

    @Test
    public void loginAccountVoucherLogout() throws Exception {
        home();
        Dialog login = loginDialog();
        submit(login, "anna", "wrong");
        assertTrue(app.screen(), app.waitFor(tr("wrong_username_or_password"), WAIT));
        ok();
        // The same dialog is reused, so it must stay open under the wrong-password alert.
        submit(login, "anna", "anna2015");
        assertTrue(app.screen(), app.waitFor(tr("login_success"), WAIT));
        ok();

        app.menu("right");
        app.tap("btnAccountLogin", 0);
        app.waitMs(100);
        String account = app.screen();
        assertTrue(account, account.contains("anna@mail.example"));
        // screen() puts each text on its own line after a newline and two spaces, so this matches
        // a text that starts with "anna".
        assertTrue(account, account.contains("\n  anna"));
        app.tap("btncloseuserdialog", 0);

        app.menu("right");
        app.tap("btnVoucherLogout", 0);
        assertTrue(app.screen(), app.waitFor(tr("confirm_logout"), WAIT));
        app.tap(tr("yes"), 0);
        assertTrue(app.screen(), app.waitFor(tr("logout_success"), WAIT));
        ok();

        login = loginDialog();
        // promo_button is tapped before submitting, so the same two fields then carry an email and
        // a voucher code.
        app.tap("promo_button", 0);
        submit(login, "anna@mail.example", "NOVOUCHER1");
        assertTrue(app.screen(), app.waitFor(tr("invalid_voucher"), WAIT));
    }

    @Test
    public void registerWithCardThatIsNotCharged() throws Exception {
        home();
        loginDialog();
        app.tap("btnRegister", 0);
        assertTrue(app.screen(), app.waitFor("[RegisterHome]", WAIT));
        app.tap("reg_home_btn1", 0);
        assertTrue(app.screen(), app.waitFor("[RegisterCont]", WAIT));
        // The current time makes the address differ on each run.
        String email = "reg" + System.currentTimeMillis() + "@mail.test";
        app.type("registerfullname", "Reg Tester");
        app.type("reg_email", email);
        app.type("reg_pass", "secret99");
        app.type("reg_passrp", "secret99");
        app.type("reg_nameoncard", "REG TESTER");
        app.type("reg_cardno", "4111111111111111");
        app.type("reg_cvv", "123");
        // type() only finds fields inside the visible window, so the view is brought into sight
        // before the expiry fields below it are filled.
        app.scroll("reg_con_btn");
        app.type("reg_exp_mon", "12");
        app.type("reg_exp_year", "39");
        app.tap("reg_con_btn", 0);
        // The card error appears, yet the hidden name field at 409 and the stored email at 410
        // show the account was still created.
        assertTrue(app.screen(), app.waitFor(tr("register_savecarderror"), WAIT));
        assertEquals(View.GONE, app.current().findViewById(R.id.registerfullname).getVisibility());
        assertEquals(email, AppConfiguration.SharedInstance().user.email);
    }

    @Test
    public void offlineDownloadsPlayAndDelete() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The path where setDestinationInExternalFilesDir with DIRECTORY_DOWNLOADS places a file
        // named by the id, so the planted file and the manager's entry agree.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/" + context.getPackageName() + "/files/Download/");
        File done = download(context, dir, "9001", "Offline Film", DownloadManager.STATUS_SUCCESSFUL);
        // Its status is RUNNING, so the list is expected to leave it out, as 428 checks.
        download(context, dir, "9002", "Half Film", DownloadManager.STATUS_RUNNING);
        File second = download(context, dir, "9003", "Second Film", DownloadManager.STATUS_SUCCESSFUL);
        home();
        submit(loginDialog(), "anna", "anna2015");
        assertTrue(app.screen(), app.waitFor(tr("login_success"), WAIT));
        ok();
        app.menu("right");
        app.tap("btndownlist", 0);
        assertTrue(app.screen(), app.waitFor("Offline Film", WAIT));
        assertFalse(app.screen(), app.screen().contains("Half Film"));

        // a row that the list recycles for another position shows and deletes that position's file
        ListView list = app.current().findViewById(R.id.offline_lstview);
        // The adapter's item order is not fixed, so the position holding the second finished file
        // is looked up first.
        int at = second.equals(list.getAdapter().getItem(0)) ? 0 : 1;
        // A row is first built for the other position and then passed as convertView for this one,
        // so the row is recycled; its text and its delete button must follow the new position.
        View row = list.getAdapter().getView(at, list.getAdapter().getView(1 - at, null, list), list);
        assertEquals("Second Film", ((TextView) row.findViewById(R.id.offline_text)).getText().toString());
        row.findViewById(R.id.offline_delete).performClick();
        app.waitMs(200);
        assertFalse(second.exists());
        assertTrue(done.exists());

        app.tap("Offline Film", 0);
        app.waitMs(200);
        Activity player = app.current();
        assertTrue(app.screen(), player instanceof VideoPlayerActivity);
        assertEquals(done.getPath(), player.getIntent().getStringExtra("url_video"));
        assertTrue(player.getIntent().getBooleanExtra("offline_mode", false));
        app.back();
        assertTrue(app.screen(), app.waitFor("[MovieOfflineActivity]", WAIT));
        // a file that is gone ends the player at once
        app.current().startActivity(new Intent(player.getIntent()).putExtra("url_video", done.getPath() + ".gone"));
        app.idle();
        assertTrue(app.screen(), app.waitFor("[MovieOfflineActivity]", WAIT));

        app.tap("offline_delete", 0);
        app.waitMs(200);
        assertFalse(app.screen(), app.screen().contains("Offline Film"));
        assertFalse(done.exists());
        // Deleting also removes the title preference that download() wrote.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("mov_9001_title"));
    }

    /** A download as the detail screen's download job leaves it: the file, its manager entry, and the two prefs. */
    static File download(Context context, File dir, String id, String title, int status) throws Exception {
        // Writes a 1024-byte file and enqueues a matching manager request. The request's shadow
        // status is the state the app reads, and mov_<id> maps to the enqueued id while
        // mov_<id>_title holds the title. commit writes synchronously, so the values are in place
        // before the app starts.
        dir.mkdirs();
        File f = new File(dir, id);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[1024]);
        }
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://cdn.example/" + id + ".mp4"));
        request.setTitle(title);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, id);
        long enqueued = dm.enqueue(request);
        shadowOf(request).setStatus(status);
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putLong("mov_" + id, enqueued);
        edit.putString("mov_" + id + "_title", title);
        edit.commit();
        return f;
    }

    @Test
    public void aboutAndFaqLoadTheirTranslatedUrls() throws Exception {
        home();
        app.menu("right");
        app.tap("btnAboutus", 0);
        assertTrue(app.screen(), app.waitFor("[AboutActivity]", WAIT));
        WebView about = app.current().findViewById(R.id.webviewabout);
        assertEquals(tr("AboutUsURL"), shadowOf(about).getLastLoadedUrl());
        // Equality alone would pass for any string that is loaded as is, so this also requires
        // that the translation is an http URL.
        assertTrue(tr("AboutUsURL").startsWith("http"));
        app.back();
        assertTrue(app.screen(), app.waitFor("[FilmboxActivity]", WAIT));

        app.menu("right");
        app.tap("btnFaq", 0);
        assertTrue(app.screen(), app.waitFor("[FaqActivity]", WAIT));
        WebView faq = app.current().findViewById(R.id.webviewfaq);
        assertEquals(tr("FaqURL"), shadowOf(faq).getLastLoadedUrl());
        assertTrue(tr("FaqURL").startsWith("http"));
    }
}
