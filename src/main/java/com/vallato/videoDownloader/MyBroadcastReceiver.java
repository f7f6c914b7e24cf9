/*
 * Opens the system downloads list whenever it receives a broadcast; MainActivity registers it for
 * DownloadManager notification clicks only while resumed.
 */
package com.vallato.videoDownloader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
       Intent downloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
       context.startActivity(downloads);

    }
}
