/*
 * Asks ConnectivityManager about the active network through DeviceUtils' application context, so
 * it can be called without a context.
 */
package com.Galrovo.songs.safouanee;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkChecker
{
    /**
     * True when the device's active network is connected.
     */
    public static boolean isAvailable()
    {
        ConnectivityManager manager =
            (ConnectivityManager) DeviceUtils.application().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // When there is no active network, getActiveNetworkInfo gives null, and so the result is
        // false.
        return (network != null && network.isConnected());
    }
}
