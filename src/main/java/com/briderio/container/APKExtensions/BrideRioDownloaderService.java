package com.briderio.container.APKExtensions;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The app's expansion file download service; BrideRioBroadcastReceiver restarts it on alarms.
 */
public class BrideRioDownloaderService extends DownloaderService {
    /** The app's licence public key from the Google Play console. */
    public static String BASE64_PUBLIC_KEY = "LICENSE_PUBLIC_KEY_PLACEHOLDER";

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return BrideRioBroadcastReceiver.class.getName();
    }
}
