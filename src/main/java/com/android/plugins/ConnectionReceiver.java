/*
 * Reports from the ConnectivityManager's active network whether the device is online, on Wi-Fi or
 * on mobile data. As a broadcast receiver, it logs those three answers for every broadcast it
 * receives.
 */
package com.android.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Logs each change of the network connection and answers what the active network is.
 */
public class ConnectionReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectionReceiver";

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both give null. The three
        // isConnected helpers treat null as not connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each helper looks up the active network again, so the three logged values come from
        // three separate queries and can disagree if the network changes in between.
        Log.i(TAG, "network changed, connected: " + isConnected(context) + " wifi: " + isConnectedWifi(context) + " mobile: " + isConnectedMobile(context));
    }
}
