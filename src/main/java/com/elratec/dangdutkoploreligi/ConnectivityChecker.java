/*
 * Answers one connectivity question from static state: the context kept by setContext is used to
 * ask ConnectivityManager for the active network.
 */
package com.elratec.dangdutkoploreligi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it a context in
 * onCreate; before that it answers false.
 */
public final class ConnectivityChecker {
    private static Context context;

    private ConnectivityChecker() { }

    /**
     * The application context is kept instead of the caller's, so the static field does not hold a
     * service or activity past its life.
     */
    static void setContext(Context context) {
        ConnectivityChecker.context = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    public static boolean isOnline() {
        if (context == null)
            return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // No active network, or one that is not yet connected, answers false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
