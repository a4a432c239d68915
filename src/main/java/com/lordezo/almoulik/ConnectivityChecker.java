/*
 * Answers whether a network is connected without needing a Context from the caller. It finds the
 * current application through reflection and asks that application's ConnectivityManager.
 */
package com.lordezo.almoulik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, as the running application's
 * ConnectivityManager reports it.
 */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /**
     * The callers hold no Context, so the running application is asked of the framework's
     * ActivityThread; false when it cannot be reached.
     */
    static boolean isConnected() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager.getActiveNetworkInfo();
            // With no active network the framework gives null, which reads as not connected. A
            // network that exists but is still connecting also reads false.
            return network != null && network.isConnected();
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
