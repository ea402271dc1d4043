/*
 * Keeps one application context, set once through setContext, and asks the connectivity manager
 * about the active network; isConnected needs setContext to have run first, because appContext
 * starts null.
 */
package com.cylevel.com;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a connected active network. */
final class ConnectivityChecker {
    private static Context appContext;

    private ConnectivityChecker() {
    }

    static void setContext(Context context) {
        // Holding the application context keeps this static field from holding on to an activity.
        appContext = context.getApplicationContext();
    }

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
