/*
 * Inflates every layout resource of the app with the landscape qualifier set, failing with the
 * layout's field name if any inflation gives null.
 */
package ralretec.com.filmbox;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** Portrait layouts inflate in the job tests, which open every screen; these are the landscape ones. */
    @Test
    public void everyLayoutInflatesInLandscape() throws Exception {
        // Set before the activity is built, so its resources resolve the landscape variants.
        RuntimeEnvironment.setQualifiers("+land");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(android.R.style.Theme_Holo);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Each static int field of R.layout is one layout id, read with a null receiver; each is
        // inflated into a fresh parent without attaching.
        for (Field layout : R.layout.class.getFields())
            assertNotNull(layout.getName(), inflater.inflate(layout.getInt(null), new FrameLayout(activity), false));
    }
}
