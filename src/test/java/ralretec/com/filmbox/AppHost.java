package ralretec.com.filmbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import ralretec.com.filmbox.config.AppConfiguration;

/**
 * The Android host part of the start command and of the job tests: starts the manifest's launcher
 * activity under Robolectric, follows each activity the app starts, and performs a user's actions.
 * As the start command (stubs/host/start) it reads the actions from standard input, one a line;
 * with the property host.offline the device has no active network from the start. The start
 * command's device keeps the app's data (preferences, files) in target/host-device between starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppHost {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    // the surface callbacks that were told their surface is created, as a device's window does
    private final Set<SurfaceHolder.Callback> surfaces = Collections.newSetFromMap(new IdentityHashMap<>());
    // activities that finished in onCreate, which a device neither starts nor pauses
    private final Set<Activity> neverStarted = Collections.newSetFromMap(new IdentityHashMap<>());

    /** The start command's entry: runs the actions read from standard input. */
    @Test
    public void run() throws Exception {
        Path device = Paths.get("target/host-device");
        Path data = RuntimeEnvironment.getApplication().getDataDir().toPath();
        copy(device, data);
        start();
        System.out.println(screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            try {
                perform(line);
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            System.out.println(screen());
        }
        idle();
        copy(data, device);
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from))
            return;
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator)
                if (!Files.isDirectory(f)) {
                    Path target = to.resolve(from.relativize(f).toString());
                    Files.createDirectories(target.getParent());
                    Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
        }
    }

    /** Starts the launcher activity that the manifest names, as a new app process would. */
    public void start() {
        // the app's configuration singleton outlives a start in this JVM: nobody logged in, no cached lists
        AppConfiguration config = AppConfiguration.SharedInstance();
        config.user = null;
        config.fav_list = null;
        config.watching_list = null;
        // Stand-in for the device's media decoder: every source is a playable 10-minute media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        if (Boolean.getBoolean("host.offline"))
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(launch, -1);
        follow();
    }

    /** One action: tap ID|TEXT [N], tap X,Y, type ID TEXT, scroll ID|TEXT, back, menu left|right, wait MS, shot FILE.png. */
    public void perform(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "tap": {
                if (arg.matches("\\d+,\\d+")) {
                    String[] xy = arg.split(",");
                    tapAt(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                    break;
                }
                String[] a = arg.split("\\s+#");
                tap(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 0);
                break;
            }
            case "type": {
                String[] a = arg.split("\\s+", 2);
                type(a[0], a.length > 1 ? a[1] : "");
                break;
            }
            case "scroll": scroll(arg); break;
            case "back": back(); break;
            case "menu": menu(arg); break;
            case "wait": waitMs(Long.parseLong(arg)); break;
            case "shot": shot(arg); break;
            default: throw new IllegalArgumentException("unknown action " + w[0]);
        }
        idle();
    }

    public Activity current() {
        return stack.get(stack.size() - 1).get();
    }

    /** Taps the n-th shown view whose id name or text is the given one. */
    public void tap(String idOrText, int n) {
        View v = find(idOrText, n, true);
        if (v == null)
            throw new IllegalArgumentException("no view " + idOrText);
        View child = v;
        for (View p = v.getParent() instanceof View ? (View) v.getParent() : null; p != null;
             child = p, p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p instanceof AdapterView && !v.hasOnClickListeners()) {
                AdapterView<?> list = (AdapterView<?>) p;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            if (p.hasOnClickListeners() && !v.hasOnClickListeners() && !v.isClickable()) {
                p.performClick();
                return;
            }
        }
        v.performClick();
    }

    /** Taps the screen at the given point (as a shot shows it): a touch down and up there. */
    public void tapAt(int x, int y) {
        long now = SystemClock.uptimeMillis();
        Dialog dialog = dialog();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            if (dialog != null)
                dialog.dispatchTouchEvent(event);
            else
                current().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Scrolls a list or grid to its end, or any other view into sight, and lets the scroll run out. */
    public void scroll(String idOrText) throws InterruptedException {
        View v = find(idOrText, 0, true);
        if (v == null && (v = find(idOrText, 0, false)) == null)
            throw new IllegalArgumentException("no view " + idOrText);
        if (v instanceof AbsListView)
            ((AbsListView) v).smoothScrollToPosition(((AbsListView) v).getCount() - 1);
        else
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        waitMs(1000);
    }

    public void type(String id, String text) {
        View v = find(id, 0, true);
        if (v instanceof SearchView)
            ((SearchView) v).setQuery(text, true);
        else if (v instanceof EditText) {
            v.requestFocus();   // as the tap on the field does
            ((EditText) v).setText(text);
        }
        else
            throw new IllegalArgumentException("no field " + id);
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null)
            dialog.onBackPressed();
        else
            current().onBackPressed();
    }

    public void menu(String side) {
        SlidingMenu menu = first(current().getWindow().getDecorView(), SlidingMenu.class);
        if (menu == null)
            throw new IllegalArgumentException("no side menu");
        if (side.equals("right"))
            menu.showSecondaryMenu();
        else
            menu.showMenu();
    }

    /** Lets the app's threads run for the given time, and the main looper's clock with them, as on a device. */
    public void waitMs(long ms) throws InterruptedException {
        long start = System.currentTimeMillis();
        idle();
        for (long ran = 0; ran < ms; ) {
            Thread.sleep(20);
            long step = Math.min(ms, System.currentTimeMillis() - start) - ran;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            ran += step;
            // the display draws the changed windows, which moves scroll animations on
            for (View window : new View[] {current().getWindow().getDecorView(), root()})
                if (window.isDirty())
                    frame(window);
            idle();
        }
    }

    /** Waits until the screen shows the text, at most the given time. */
    public boolean waitFor(String text, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!screen().contains(text)) {
            if (System.currentTimeMillis() > end)
                return false;
            idle();
            Thread.sleep(20);
        }
        return true;
    }

    public void shot(String file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            frame(root()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static Bitmap frame(View root) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The current activity, its shown texts and the dialog on top, if any. */
    public String screen() {
        StringBuilder out = new StringBuilder("[" + current().getClass().getSimpleName() + "]");
        texts(current().getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("\n  dialog:");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /** The topmost dialog still showing, if any. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing())
                return shown.get(i);
        return null;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        follow();
        createSurfaces(current().getWindow().getDecorView());
    }

    /** Opens the activities the current one started and drops the finished ones. */
    private void follow() {
        for (boolean changed = true; changed; ) {
            changed = false;
            ShadowActivity.IntentForResult started = shadowOf(current()).getNextStartedActivityForResult();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                next = started.intent;
            }
            if (next != null && next.getComponent() == null) {
                System.out.println("  (outside the app: " + next + ")");
            } else if (next != null) {
                stack.get(stack.size() - 1).pause().stop();
                open(next, started != null ? started.requestCode : -1);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0 && stack.size() > 1; i--) {
                Activity a = stack.get(i).get();
                if (!a.isFinishing())
                    continue;
                boolean top = i == stack.size() - 1;
                ActivityController<? extends Activity> finished = stack.remove(i);
                if (top && !neverStarted.remove(a))
                    finished.pause().stop();
                finished.destroy();
                Intent intent = intents.remove(i);
                if (top) {
                    if (requestCodes.remove(i) >= 0)
                        shadowOf(current()).receiveResult(intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                    stack.get(stack.size() - 1).restart().resume();
                } else {
                    requestCodes.remove(i);
                }
                changed = true;
            }
        }
    }

    private void open(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            if (controller.get().isFinishing())
                neverStarted.add(controller.get());
            else
                controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            stack.add(controller);
            intents.add(intent);
            requestCodes.add(requestCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tells the callbacks of each shown SurfaceView that its surface is created, once, as the window does. */
    private void createSurfaces(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
                if (surfaces.add(callback))
                    callback.surfaceCreated(holder);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                createSurfaces(((ViewGroup) v).getChildAt(i));
    }

    /** The n-th view with that id or text (only among those shown inside the window, if asked). */
    private View find(String idOrText, int n, boolean inWindow) {
        if (root().isLayoutRequested())   // the display's next frame lays out what was just shown
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        List<View> found = new ArrayList<>();
        int id = current().getResources().getIdentifier(idOrText, "id", current().getPackageName());
        collect(root(), id, idOrText, inWindow, found);
        return n < found.size() ? found.get(n) : null;
    }

    /** The dialog's window if one shows, else the activity's. */
    private View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    /** The visible views with that id or text (only those inside the window, if asked). */
    private static void collect(View v, int id, String text, boolean inWindow, List<View> found) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (((id != 0 && v.getId() == id)
                || (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text)))
                && (!inWindow || v.getGlobalVisibleRect(new Rect())))
            found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), id, text, inWindow, found);
    }

    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append("\n  ").append(v instanceof EditText ? "field " : "").append(((TextView) v).getText());
        if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null)
            out.append("\n  web ").append(shadowOf((WebView) v).getLastLoadedUrl());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }

    private static <T> T first(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null)
                    return t;
            }
        return null;
    }
}
