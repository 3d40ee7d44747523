package com.google.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Stand-in for the Google Play expansion zip library (not served by any registry): opens the
 * app's expansion files from its OBB folder.
 */
public class APKExpansionSupport {

    /**
     * @return the main and patch expansion files of these versions that exist, read as one zip
     * (the patch file's entries first), or null when there is none
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        List<File> files = new LinkedList<>();
        File patch = new File(Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, false, patchVersion)));
        File main = new File(Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, true, mainVersion)));
        if (patchVersion > 0 && patch.isFile()) {
            files.add(patch);
        }
        if (mainVersion > 0 && main.isFile()) {
            files.add(main);
        }
        return files.isEmpty() ? null : new ZipResourceFile(files);
    }
}
