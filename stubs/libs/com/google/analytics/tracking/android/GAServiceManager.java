// Stand-in for the Google Analytics v2 GAServiceManager (analytics service, not used for real
// here): keeps the queued hits in memory; dispatch() logs them and moves them to the sent list.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GAServiceManager {

    private static GAServiceManager instance;
    private final List<String> pending = new ArrayList<String>();
    // Hits dispatched so far in this process.
    final List<String> sent = new ArrayList<String>();

    private GAServiceManager()
    {
    }

    public static synchronized GAServiceManager getInstance()
    {
        if (instance == null)
            instance = new GAServiceManager();
        return instance;
    }

    synchronized void Queue(String hit)
    {
        pending.add(hit);
    }

    public synchronized void dispatch()
    {
        if (pending.isEmpty())
            return;
        Log.i(Tracker.TAG, "dispatch " + pending.size() + " hit(s)");
        sent.addAll(pending);
        pending.clear();
    }
}
