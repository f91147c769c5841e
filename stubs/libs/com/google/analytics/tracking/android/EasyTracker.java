// Stand-in for the Google Analytics v2 EasyTracker (analytics service, not used for real here):
// hands out the one in-memory Tracker and sends nothing anywhere.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

    private static EasyTracker instance;
    private static Tracker tracker;
    private Context context;

    private EasyTracker()
    {
    }

    public static synchronized EasyTracker getInstance()
    {
        if (instance == null)
            instance = new EasyTracker();
        return instance;
    }

    public static synchronized Tracker getTracker()
    {
        if (tracker == null)
            tracker = new Tracker();
        return tracker;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    // Ends the activity's session: queued hits are dispatched.
    public void activityStop(Activity activity)
    {
        Log.i(Tracker.TAG, "activityStop " + activity.getClass().getSimpleName());
        GAServiceManager.getInstance().dispatch();
    }
}
