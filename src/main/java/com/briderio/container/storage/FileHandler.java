/*
 * Copies a tree of asset files into the content root that Settings reports, and records each
 * copied file's MD5 checksum in Settings under the "updaterContent" prefix. copyFileOrDir is the
 * entry point: it recurses through asset directories and hands each path with an empty listing to
 * copyFile. copyFile streams the bytes to disk and then stores the checksum of the written file.
 * Settings must already hold a context, because both getContentRoot and addFile read it.
 */
package com.briderio.container.storage;

import android.content.Context;
import android.content.res.AssetManager;

import com.briderio.container.encryption.MD5;
import com.briderio.container.general.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class FileHandler {
    public void copyFileOrDir(Context ctx, String path) {
        AssetManager assetManager = ctx.getAssets();
        String assets[] = null;
        try {
            assets = assetManager.list(path);
            // An empty listing marks a file or an empty directory, so the path is copied instead
            // of being recursed into.
            if (assets.length == 0) {
                copyFile(ctx, path);
            } else {
                String fullPath = Settings.getContentRoot() + "/" + path;
                File dir = new File(fullPath);
                // A failed mkdirs is only logged and the loop still runs; copyFile again tries to
                // create each file's parent directory.
                if (!dir.exists() && !dir.mkdirs())
                    L.d(this, "Can't create dir: "+ dir);
                for (int i = 0; i < assets.length; ++i) {
                    // Children keep paths relative to the asset root, so "updaterContent" with
                    // entry "a.js" becomes "updaterContent/a.js".
                    copyFileOrDir(ctx, path + "/" + assets[i]);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copy a file from assets folder to another path
     * @param ctx Activity context
     * @param filename Asset filename
     */
    private void copyFile(Context ctx, String filename) {
        AssetManager assetManager = ctx.getAssets();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            String newFileName = Settings.getContentRoot() + "/" + filename;
            File targetFile = new File(newFileName);
            File parentDir=targetFile.getParentFile();

            L.d(this, "CopyFile From: "+filename+" To: "+newFileName);

            if(parentDir!=null && !parentDir.exists())
                parentDir.mkdirs();

            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            if(in != null)
                in.close();
            out.close();

            // The first "updaterContent" in the path is dropped from the key, so
            // "updaterContent/a.js" is recorded as "/a.js" under prefix "updaterContent". The
            // checksum is read from the copied file after both streams have closed.
            Settings.addFile(filename.replaceFirst("updaterContent", ""), MD5.getChecksum(newFileName),"updaterContent");
        } catch (Exception e) {
            e.printStackTrace();
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }
}
