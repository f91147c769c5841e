/*
 * Connects the library to an Android app. It routes the library's log to the Android log and
 * reports network state from ConnectivityManager. Its launcher, when started, unpacks the engine
 * from the assets and starts it through PrironoClientCreator. When the engine announces its API
 * port, the app's port listener is told first and then the connector connects to that port on
 * loopback. The system returned already has the problem language and the problem listener set.
 */
package com.prirono.android.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import prirono.collect.util.HashMap;
import prirono.osa2.listeners.Connector;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.osa2.listeners.ProblemListener;
import prirono.p.android.osa.AndroidPrironoCreator;
import prirono.platform.android.OctoLogMessageReceiver;
import prirono.platform.android.dalvik.NetworkEventListener;
import prirono.platform.android.dalvik.NetworkStatus;
import prirono.platform.android.dalvik.NetworkStatusService;
import prirono.platform.android.dalvik.PrironoClientCreator;
import prirono.platform.android.dalvik.PrironoClientIntf;
import prirono.stream.PrironoSystem;

/**
 * The app's entry into the library: unpacks the engine shipped in the assets' "client" folder into
 * the app's files directory and builds a system whose launcher starts it through the Dalvik launcher.
 */
public final class PrironoSystemCreator {
    /**
     * This name is used both for the asset folder and for the subdirectory of the app's files
     * directory that the engine is copied into.
     */
    private static final String CLIENT_ASSETS = "client";

    public static PrironoSystem create(final Context context, ProblemListener problemListener,
                                       final PrironoPortListener portListener, String language) {
        final OctoLogMessageReceiver logger = new OctoLogMessageReceiver() {
            @Override
            public void log(String tag, String message) {
                Log.i(tag, message);
            }
        };
        // The application context lives as long as the process, so the receivers that addListener
        // registers on it do not keep the caller's context alive.
        final NetworkStatusService networkService = createNetworkStatusService(context.getApplicationContext());
        PrironoLauncher launcher = new PrironoLauncher() {
            @Override
            public void launchPrironoClient(final Connector connector) {
                final PrironoClientIntf[] client = new PrironoClientIntf[1];
                // This runs on every launch, but the copying itself is skipped once the marker
                // exists.
                String clientDir = copyClient(context);
                client[0] = PrironoClientCreator.get(clientDir, new Runnable() {
                    @Override
                    public void run() {
                        // runs once the engine has announced its API port
                        int port = client[0].getOsaPort();
                        // The port listener is told before the connection is made, so the app
                        // knows the port by the time the library connects.
                        portListener.onPortBound(port);
                        connector.connect("127.0.0.1", port);
                    }
                }, networkService, logger);
            }
        };
        PrironoSystem system = AndroidPrironoCreator.create(launcher, logger, null, "", new HashMap());
        system.setProblemMessageLanguage(language);
        system.setProblemListener(problemListener);
        return system;
    }

    /**
     * Copies the engine's files once, then writes the AllFilesCopied marker the launcher checks.
     */
    private static String copyClient(Context context) {
        File dir = new File(context.getFilesDir(), CLIENT_ASSETS);
        File marker = new File(dir, "AllFilesCopied");
        // The marker is written only after every asset was copied. If a copy fails, the next
        // launch copies everything again, and FileOutputStream truncates the files that were
        // already there.
        if (!marker.exists()) {
            try {
                dir.mkdirs();
                for (String name : context.getAssets().list(CLIENT_ASSETS)) {
                    File target = new File(dir, name);
                    try (InputStream in = context.getAssets().open(CLIENT_ASSETS + "/" + name);
                         OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        // read returns -1 at the end of the asset, which ends the loop; the 8 KB
                        // buffer only sets the size of each chunk.
                        while ((n = in.read(buffer)) > 0)
                            out.write(buffer, 0, n);
                    }
                    // Each copied file is marked executable so that the engine can be run from the
                    // files directory; the boolean result is not checked.
                    target.setExecutable(true);
                }
                marker.createNewFile();
            } catch (IOException e) {
                // After a failure the error is logged and the directory path is still returned, so
                // the launcher goes on with whatever was copied.
                Log.e("PrironoSystemCreator", "engine not copied", e);
            }
        }
        return dir.getAbsolutePath();
    }

    private static NetworkStatusService createNetworkStatusService(final Context context) {
        return new NetworkStatusService() {
            @Override
            public NetworkStatus getNetworkStatus() {
                // getActiveNetworkInfo returns null when there is no active network, and that case
                // is reported as a disconnected status.
                NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (info == null)
                    return new NetworkStatus("DISCONNECTED", "DISCONNECTED", "NONE", "");
                // String.valueOf turns a null type or subtype name into the text "null" instead of
                // passing null on.
                return new NetworkStatus(info.getState().name(), info.getDetailedState().name(),
                        String.valueOf(info.getTypeName()), String.valueOf(info.getSubtypeName()));
            }

            @Override
            public void addListener(final NetworkEventListener listener) {
                // Each call registers a separate receiver for connectivity broadcasts, so two
                // calls make every change reach both listeners.
                context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        // The status is read again from ConnectivityManager instead of from the
                        // intent's extras.
                        listener.newStatus(getNetworkStatus());
                    }
                }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        };
    }
}
