/*
 * Passes each received broadcast to the downloader library, which starts BrideRioDownloaderService
 * only if its own check finds files missing; a NameNotFoundException from that check is printed
 * and otherwise ignored.
 */
package com.briderio.container.APKExtensions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Starts the {@link BrideRioDownloaderService} through the
 * {@link DownloaderClientMarshaller} when a download is required.
 */
public class BrideRioBroadcastReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, BrideRioDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
