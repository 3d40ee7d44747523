package com.briderio.container.APKExtensions;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The app's expansion file download service; BrideRioBroadcastReceiver restarts it on alarms.
 */
public class BrideRioDownloaderService extends DownloaderService {
    /** The app's licence public key from the Google Play console. */
    public static String BASE64_PUBLIC_KEY = "LICENSE_PUBLIC_KEY_PLACEHOLDER";

    /** Salt for the licence policy's obfuscator. */
    public static final byte[] SALT = new byte[] { 1, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84 };

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return BrideRioBroadcastReceiver.class.getName();
    }
}
