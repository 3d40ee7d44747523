package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the Google Play expansion downloader library (not served by any registry):
 * progress of all expansion files together, in bytes.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}
