package com.miletia.peacocksounds.peacockcall;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. The app's screens hand it their application context when
 * they are created; before that nothing is known and a request is let through, to fail on its
 * own if the network is down.
 */
final class ConnectivityChecker
{
    private static volatile Context appContext;

    private ConnectivityChecker() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static boolean isConnected() {
        Context context = appContext;
        if (context == null) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Downloads are allowed on any connection. */
    static boolean isDownloadAllowed() {
        return isConnected();
    }
}
