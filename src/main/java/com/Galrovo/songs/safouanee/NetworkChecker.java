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
            (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return (network != null && network.isConnected());
    }

    /**
     * The running application, for callers that are handed no context. ActivityThread is hidden
     * from the public SDK, so it is reached by reflection.
     */
    static Context application()
    {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication")
                .invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
