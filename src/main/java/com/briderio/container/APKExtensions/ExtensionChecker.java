package com.briderio.container.APKExtensions;

import com.google.android.vending.expansion.downloader.Helpers;
import com.briderio.container.BuildConfig;
import com.briderio.container.general.WebViewActivity;
import com.briderio.container.network.XAPKFile;

public class ExtensionChecker {

    /**
     * Returns a new array on each call: one main file of the app's version code (the one
     * MainActivity opens), expected to be exactly 744520161 bytes.
     */
    public static XAPKFile[] getXAPKFiles() {

        // Expected expansion files: main file of the version code, with its size in bytes
        return new XAPKFile[] {
                new XAPKFile(true, BuildConfig.VERSION_CODE , 744520161L)
        };
    }


    public static XAPKFile[]  xAPKS;

    /**
     * xAPKS must be assigned before this runs, or the loop throws. An empty array counts as
     * delivered. A size mismatch returns false without deleting the file, because the last
     * argument is false.
     */
    public static boolean expansionFilesDelivered(WebViewActivity context) {
        for (XAPKFile xf : xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(context, xf.mIsMain, xf.mFileVersion);
            if (!Helpers.doesFileExist(context, fileName, xf.mFileSize, false))
                return false;
        }
        return true;
    }
}
