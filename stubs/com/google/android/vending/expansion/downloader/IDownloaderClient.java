package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the Google Play expansion downloader library (not served by any registry): what a
 * screen implements to hear the download service.
 */
public interface IDownloaderClient {
    int STATE_COMPLETED = 1;
    int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 2;
    int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 3;
    int STATE_PAUSED_ROAMING = 4;
    int STATE_PAUSED_SDCARD_UNAVAILABLE = 5;
    int STATE_FAILED_UNLICENSED = 6;
    int STATE_FAILED_FETCHING_URL = 7;
    int STATE_FAILED_CANCELED = 8;
    int STATE_FAILED = 9;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
