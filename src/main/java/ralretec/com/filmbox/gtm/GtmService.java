/*
 * Wraps the EasyTracker analytics tracker in one shared instance that remembers the last non-null
 * Activity given to it. Screen views and events both point the tracker at that activity's
 * application context. They tag the hit with the current user's id as custom dimension 1 when one
 * is known, send it and dispatch at once. getGtmService must have been given an activity before
 * either send method runs.
 */
package ralretec.com.filmbox.gtm;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.Tracker;

import ralretec.com.filmbox.config.AppConfiguration;

public class GtmService {

    private static Activity act=null;
    private static GtmService gtmservice= null;
    private GtmService()
    {

    }

    public static GtmService getGtmService(Activity act)
    {

        // A null argument keeps the stored activity, so later callers may pass null and still
        // reuse it.
        if(act!=null)
            GtmService.act=act;

        if(gtmservice==null)
            gtmservice=new GtmService();

        return gtmservice;
    }

    public void stopService()
    {
        if(act!=null)
            EasyTracker.getInstance().activityStop(act);
    }

    public void sendAnalyticsView(String path)
    {
        EasyTracker.getInstance().setContext(act.getApplicationContext());
        Tracker tracker=EasyTracker.getTracker();
        tracker.setAppScreen(path);
        AppConfiguration app=AppConfiguration.SharedInstance();

        if(app.user!=null && app.user.id!=null)
            tracker.setCustomDimension(1, app.user.id);

        tracker.sendView();

        GAServiceManager.getInstance().dispatch();

    }

    public void sendAnalyticsEvent(String category, String action, String label, Long value)
    {
        EasyTracker.getInstance().setContext(act.getApplicationContext());
        Tracker tracker=EasyTracker.getTracker();
        AppConfiguration app=AppConfiguration.SharedInstance();

        if(app.user!=null && app.user.id!=null)
            tracker.setCustomDimension(1, app.user.id);

        tracker.sendEvent(category, action, label, value);
        GAServiceManager.getInstance().dispatch();
    }

}
