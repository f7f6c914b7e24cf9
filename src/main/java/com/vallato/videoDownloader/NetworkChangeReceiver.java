/*
 * Turns each connectivity broadcast into one connected-or-not report to a single callback. It
 * reads the active network from ConnectivityManager when the broadcast arrives.
 */
package com.vallato.videoDownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its callback whether the device is connected whenever connectivity changes.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Must be set before the first broadcast, because onReceive calls it with no null check.
     */
    private ConnectionChangeCallback connectionChangeCallback;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network (null) counts as disconnected, and so does a network that exists but
        // is not connected.
        connectionChangeCallback.onConnectionChange(info != null && info.isConnected());
    }

    public void setConnectionChangeCallback(ConnectionChangeCallback callback) {
        connectionChangeCallback = callback;
    }

    public interface ConnectionChangeCallback {
        void onConnectionChange(boolean isConnected);
    }
}
