// Stand-in for the Google Analytics v2 Tracker (analytics service, not used for real here):
// builds each view/event hit as text, logs it and queues it in memory for GAServiceManager;
// nothing leaves the device.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    static final String TAG = "Analytics";

    private String appScreen;
    private final Map<Integer, String> dimensions = new TreeMap<Integer, String>();

    Tracker()
    {
    }

    public void setAppScreen(String screen)
    {
        appScreen = screen;
    }

    public void setCustomDimension(int index, String value)
    {
        dimensions.put(index, value);
    }

    public void sendView()
    {
        Send("view screen=" + appScreen);
    }

    public void sendEvent(String category, String action, String label, Long value)
    {
        Send("event screen=" + appScreen + " category=" + category + " action=" + action
                + " label=" + label + " value=" + value);
    }

    private void Send(String hit)
    {
        if (!dimensions.isEmpty())
            hit += " dimensions=" + dimensions;
        Log.i(TAG, "hit " + hit);
        GAServiceManager.getInstance().Queue(hit);
    }
}
