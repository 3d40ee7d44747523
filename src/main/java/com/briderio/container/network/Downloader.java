/*
 * Keeps the app's downloadable content in step with an update server, and also checks for a newer
 * APK of the app itself. checkForUpdates or checkForUpdatesAgain fetch the server timestamp
 * through getRemoteTimestamp, compare it with the stored one, and then either open
 * DownloadActivity or tell the updater page what to show. startUpdate runs the sync. It gets the
 * file list, splits each category into add, del and changed sets with getChangedFiles, then
 * downloads, deletes and records files through Settings. The two threads share remoteTimestamp,
 * restartDownload, paused and the byte counters, so context and downloaderContext must be set
 * before these methods run.
 */
package com.briderio.container.network;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.briderio.container.Config;
import com.briderio.container.DownloadActivity;
import com.briderio.container.Push.RegistrationIntentService;
import com.briderio.container.encryption.MD5;
import com.briderio.container.general.Flags;
import com.briderio.container.general.L;
import com.briderio.container.general.URLParamEncoder;
import com.briderio.container.general.WebViewActivity;
import com.briderio.container.storage.FileHandler;
import com.briderio.container.storage.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;

public class Downloader {

    /**
     * Shared instance returned by getInstance; the constructor also writes itself here, so
     * constructing any Downloader replaces it.
     */
    public static Downloader downloader = null;

    /**
     * Refreshed from the JSON form of the timestamp reply; if a later reply leaves the key out,
     * the previous value stays.
     */
    public boolean loginNeeded;
    public boolean contentInUpdate;
    /**
     * Last timestamp read from the server; Integer.MIN_VALUE marks a failed or unparsable reply,
     * and 0 or -1 are treated as login states by the update checks.
     */
    public long remoteTimestamp;
    /**
     * Progress counters for the whole update: the total is summed from the file list's fileSize
     * values and the downloaded count grows per chunk, less the bytes of any failed attempt.
     */
    public long totalBytesDownloaded;
    public long totalBytesToDownload;
    /**
     * While true, downloadFile sleeps in one-second steps before its next attempt; the retry loop
     * sets it after a failure and does not clear it, so a retry waits until another caller sets it
     * false.
     */
    public boolean paused;
    public boolean updaterLoaded;
    public boolean updaterLoading;
    /**
     * Set by downloadFile when the server timestamp changes mid-update; it makes startUpdate skip
     * every remaining entry and then start over.
     */
    public boolean restartDownload;
    /**
     * Activity used to launch DownloadActivity, copy the bundled updater and locate the APK
     * download folder.
     */
    public WebViewActivity context;
    /**
     * Activity hosting the updater page; its executeJS carries progress and error messages to that
     * page, and startUpdate and stop finish it.
     */
    public WebViewActivity downloaderContext;

    /**
     * Synchronized lazy creation, so the class chosen by Config.legacyDownloadProtocol on the
     * first call (this one or Downloader2) stays in use for the whole process.
     */
    public synchronized static Downloader getInstance() {
        if (downloader == null) {
            if (Config.legacyDownloadProtocol) {
                downloader = new Downloader();
            } else {
                downloader = new Downloader2();
            }
        }

        return downloader;
    }

    public Downloader() {
        downloader = this;
        loginNeeded = false;
        contentInUpdate = false;
        updaterLoaded = false;
        updaterLoading = false;
    }

    public void setDownloaderContext(WebViewActivity ctx) {
        downloaderContext = ctx;
    }

    public void setContext(WebViewActivity ctx) {
        context = ctx;
    }

    /**
     * Fetches the URL as text through ContentDownloader.getStringFromURLSH; any exception is
     * logged and turned into an empty string, which callers treat as no reply.
     */
    public String getFromURL(String URL){
        String str = "";
        try{
            ContentDownloader localDownloader = new ContentDownloader();
            str = localDownloader.getStringFromURLSH(URL);
        }catch (Exception e){
            L.d(this, "Download failed (URL: " + URL + "): " + e.getLocalizedMessage());
        }
        return str;
    }

    /**
     * Same contract as getFromURL but uses the GET variant; an empty reply makes
     * getRemoteVersionCode throw when parsing it.
     */
    public String getFromURLGET(String URL){
        String str = "";
        try{
            ContentDownloader localDownloader = new ContentDownloader();
            str = localDownloader.getStringFromURLSHGET(URL);
        }catch (Exception e){
            L.d(this, "Download failed (URL: " + URL + "): " + e.getLocalizedMessage());
        }
        return str;
    }

    static public boolean isInteger(String input) {
        return isInteger(input,10);
    }

    static public boolean isLong(String input) {
        return isLong(input,10);
    }

    /**
     * Trims the text, then requires one whole int token and nothing after it: " 42 " passes, while
     * "42 abc", "4.2" and "" fail. "3000000000" overflows int and fails here but passes isLong.
     */
    static public boolean isInteger(String s, int radix) {
        Scanner sc = new Scanner(s.trim());
        if(!sc.hasNextInt(radix)) return false;
        // we know it starts with a valid int, now make sure
        // there's nothing left!
        sc.nextInt(radix);
        return !sc.hasNext();
    }

    static public boolean isLong(String s, int radix) {
        Scanner sc = new Scanner(s.trim());
        if(!sc.hasNextLong(radix)) return false;
        // we know it starts with a valid long, now make sure
        // there's nothing left!
        sc.nextLong(radix);
        return !sc.hasNext();
    }

    /**
     * Accepts two reply forms: a bare number such as "1700" is returned directly, while a JSON
     * object sets the login flags and returns its "timestamp". Any exception, or an object without
     * that key, returns Integer.MIN_VALUE.
     */
    public long getRemoteTimestamp(){
        try {
            // The trailing slash makes resolve append update.php under the last path segment;
            // without it, a base ending in /app would have "app" replaced instead of extended.
            String updateString = Config.updateURL + "/";
            URI url = new URI(updateString);

            String timeStampString = getFromURL(url.resolve("update.php?getTimestamp=true").toString());
            // An empty or non-numeric reply falls through to the JSON branch, and a reply that is
            // not an object throws there and ends in the catch.
            if(isInteger(timeStampString)) {
                return Integer.parseInt(timeStampString);
            }else if(isLong(timeStampString)) {
                return Long.parseLong(timeStampString);
            }else{
                JsonParser jsonParser = new JsonParser();
                JsonObject jsonObject = jsonParser.parse(timeStampString).getAsJsonObject();
                if (jsonObject.has("loginNeeded")) {
                    this.loginNeeded = jsonObject.get("loginNeeded").getAsJsonPrimitive().getAsBoolean();
                }
                if (jsonObject.has("contentInUpdate")) {
                    this.contentInUpdate = jsonObject.get("contentInUpdate").getAsJsonPrimitive().getAsBoolean();
                }
                if(jsonObject.has("timestamp")) {
                    // The value is read as a string and then parsed, so the server may send the
                    // timestamp as a JSON number or as quoted digits.
                    long timestamp = Long.parseLong(jsonObject.get("timestamp").getAsJsonPrimitive().getAsString());
                    // A timestamp below 1 while login is needed and no content is in the update
                    // clears the stored credentials. A positive one with login needed re-sends
                    // push registration if that is enabled and the registration service is
                    // running.
                    if (timestamp < 1 && this.loginNeeded && !this.contentInUpdate) {
                        Settings.setString("login_username", "");
                        Settings.setString("login_password", "");
                    } else if (timestamp > 0 && this.loginNeeded && RegistrationIntentService.singleton != null) {
                        if (Config.enablePushMsgs)
                            RegistrationIntentService.singleton.sendRegistrationToServer();
                    }
                    return timestamp;
                }
            }
        } catch (Exception e){
            L.d(this, "No Timestamp parsable: " + e.getLocalizedMessage());
        }
        //error
        return Integer.MIN_VALUE;
    }
    /**
     * Runs the whole sync on a new thread and expects remoteTimestamp to already hold the value to
     * store on success. For initContent and then updaterContent, it downloads added files, deletes
     * removed ones and re-downloads changed ones. After that it saves the timestamp and closes the
     * updater activity with RELOAD_PAGE.
     */
    public void startUpdate(){
        new Thread(new Runnable() {
            public void run() {
                // Stays true until a pass completes; checkForUpdates reads it to show the
                // no-choice notice instead of the yes/no prompt.
                Settings.setBool("updateRunning", true);
                // Cleared at the start so that a restarted pass, which re-enters here, processes
                // its entries again.
                restartDownload = false;
                String updateContent;
                // The bundled updater files are copied out once; copyUpdater sets the flag so
                // later runs skip the copy.
                if(!Settings.getBool("UpdaterPresent")){
                    copyUpdater();
                }
                updateContent = getFromURL(Config.updateURL + "/update.php");
                if(!updateContent.equals("")) {
                    JsonElement jsonRoot;
                    try {
                        JsonParser jsonParser = new JsonParser();
                        jsonRoot = jsonParser.parse(updateContent);
                        // without a file list every local file would count as deleted
                        if (!jsonRoot.isJsonObject()) throw new IOException("No file list: " + updateContent);
                        Settings.setBool("updateStarted", true);
                        // Each result holds the keys "add", "del" and "changed", each mapping a
                        // file path to its md5, fileSize and optional downloadURL or requestURI.
                        HashMap<String, HashMap<String, HashMap<String, Object>>> initListStorage = getChangedFiles(jsonRoot, "initContent");
                        HashMap<String, HashMap<String, HashMap<String, Object>>> updaterListStorage = getChangedFiles(jsonRoot, "updaterContent");

                        // Deletions count too, so a list that only removes files still enters the
                        // block; with nothing to do, the code goes straight to saving the
                        // timestamp.
                        long filesToDownload = initListStorage.get("add").size() + initListStorage.get("del").size() + initListStorage.get("changed").size() +
                                updaterListStorage.get("add").size() + updaterListStorage.get("del").size() + updaterListStorage.get("changed").size();
                        if (filesToDownload > 0) {
                            // Only add and changed entries add to the total. For example, added
                            // files of 100 and 300 bytes plus a changed file of 50 give
                            // totalBytesToDownload = 450.
                            totalBytesDownloaded = 0;
                            totalBytesToDownload = 0;
                            for (Map.Entry<String, HashMap<String, Object>> entry : initListStorage.get("add").entrySet()) {
                                // The cast to long works because getChangedFiles stores fileSize
                                // with getAsLong, which boxes to Long.
                                totalBytesToDownload += (long) entry.getValue().get("fileSize");
                            }
                            for (Map.Entry<String, HashMap<String, Object>> entry : initListStorage.get("changed").entrySet()) {
                                totalBytesToDownload += (long) entry.getValue().get("fileSize");
                            }
                            for (Map.Entry<String, HashMap<String, Object>> entry : updaterListStorage.get("add").entrySet()) {
                                totalBytesToDownload += (long) entry.getValue().get("fileSize");
                            }
                            for (Map.Entry<String, HashMap<String, Object>> entry : updaterListStorage.get("changed").entrySet()) {
                                totalBytesToDownload += (long) entry.getValue().get("fileSize");
                            }
                            L.d(this, "Files to download: " + filesToDownload);

                            // URL choice per entry: a requestURI is appended to updateURL, a
                            // downloadURL is used as given, and otherwise isFullURL stays false
                            // and downloadFile builds updateURL/key itself.
                            for (Map.Entry<String, HashMap<String, Object>> entry : initListStorage.get("add").entrySet()) {
                                // Each entry checks the flag instead of breaking out, so once a
                                // download sets restartDownload the rest of this loop and every
                                // later loop do nothing.
                                if (!restartDownload) {
                                    String key = entry.getKey();
                                    HashMap<String, Object> val = entry.getValue();
                                    String url = Config.updateURL;
                                    boolean isFullURL = false;
                                    if (val.containsKey("requestURI")) {
                                        url += "/" + val.get("requestURI");
                                        isFullURL = true;
                                    }else if(val.containsKey("downloadURL")) {
                                        url = (String)val.get("downloadURL");
                                        isFullURL = true;
                                    }
                                    downloadFile(key, url, (String)val.get("md5"), isFullURL, "initContent");
                                }
                            }

                            // Deletion goes through a raw iterator over the del entries; unlike
                            // the other loops, it reads only the key.
                            Iterator it = initListStorage.get("del").entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry pair = (Map.Entry)it.next();
                                if (!restartDownload) {
                                    String key = (String) pair.getKey();
                                    try {
                                        String file = Settings.getContentRoot() + "/initContent/" + key;
                                        File deleteFile = new File(file);
                                        // The canonical-path check stops a key containing ".."
                                        // from deleting outside initContent. The Settings record
                                        // is still removed when the check fails or the delete
                                        // throws.
                                        if (isInside(new File(Settings.getContentRoot() + "/initContent"), deleteFile)) {
                                            deleteFile.delete();
                                        }
                                    } catch (Exception e) {

                                    }
                                    Settings.removeFile(key, "initContent");
                                }
                            }

                            for (Map.Entry<String, HashMap<String, Object>> entry : initListStorage.get("changed").entrySet()) {
                                if (!restartDownload) {
                                    String key = entry.getKey();
                                    HashMap<String, Object> val = entry.getValue();
                                    String url = Config.updateURL;
                                    boolean isFullURL = false;
                                    if (val.containsKey("requestURI")) {
                                        url += "/" + val.get("requestURI");
                                        isFullURL = true;
                                    }else if(val.containsKey("downloadURL")) {
                                        url = (String)val.get("downloadURL");
                                        isFullURL = true;
                                    }
                                    downloadFile(key, url, (String)val.get("md5"), isFullURL, "initContent");
                                }
                            }
                            for (Map.Entry<String, HashMap<String, Object>> entry : updaterListStorage.get("add").entrySet()) {
                                if (!restartDownload) {
                                    String key = entry.getKey();
                                    HashMap<String, Object> val = entry.getValue();
                                    String url = Config.updateURL;
                                    boolean isFullURL = false;
                                    if (val.containsKey("requestURI")) {
                                        url += "/" + val.get("requestURI");
                                        isFullURL = true;
                                    }else if(val.containsKey("downloadURL")) {
                                        url = (String)val.get("downloadURL");
                                        isFullURL = true;
                                    }
                                    downloadFile(key, url, (String)val.get("md5"), isFullURL, "updaterContent");
                                }
                            }
                            for (Map.Entry<String, HashMap<String, Object>> entry : updaterListStorage.get("del").entrySet()) {
                                if (!restartDownload) {
                                    String key = entry.getKey();
                                    try {
                                        String file = Settings.getContentRoot() + "/updaterContent/" + key;
                                        File deleteFile = new File(file);
                                        // The same containment rule as for initContent, applied
                                        // under updaterContent.
                                        if (isInside(new File(Settings.getContentRoot() + "/updaterContent"), deleteFile)) {
                                            deleteFile.delete();
                                        }
                                    } catch (Exception e) {

                                    }
                                    Settings.removeFile(key, "updaterContent");
                                }
                            }
                            for (Map.Entry<String, HashMap<String, Object>> entry : updaterListStorage.get("changed").entrySet()) {
                                if (!restartDownload) {
                                    String key = entry.getKey();
                                    HashMap<String, Object> val = entry.getValue();
                                    String url = Config.updateURL;
                                    boolean isFullURL = false;
                                    if (val.containsKey("requestURI")) {
                                        url += "/" + val.get("requestURI");
                                        isFullURL = true;
                                    }else if(val.containsKey("downloadURL")) {
                                        url = (String)val.get("downloadURL");
                                        isFullURL = true;
                                    }
                                    downloadFile(key, url, (String)val.get("md5"), isFullURL, "updaterContent");
                                }
                            }
                            // Shows a restart notice in the page, then polls every second until
                            // the timestamp is neither 0 nor MIN_VALUE. downloadFile normally
                            // stored a valid one already, so the loop usually exits at once.
                            if(restartDownload) {
                                downloaderContext.executeJS("$('#msgBox').html('The content has been updated recently. Restarting update...'); briderioUpdater.setText($('#msgBox').html());");
                                Thread.sleep(2000);
                                // wait for a valid remote timestamp before restarting
                                while (remoteTimestamp == 0 || remoteTimestamp == Integer.MIN_VALUE) {
                                    remoteTimestamp = getRemoteTimestamp();
                                    Thread.sleep(1000);
                                }
                                // The restart runs on a fresh thread and this one returns, so the
                                // interrupted pass never writes the timestamp or clears
                                // updateRunning.
                                startUpdate();
                                return;
                            }
                        }
                        // The timestamp is saved only after every entry was handled, so an update
                        // that fails midway keeps the older stored value and is offered again on
                        // the next check.
                        Settings.setLong("timestamp", remoteTimestamp);
                        Settings.setBool("updateRunning", false);
                        Settings.setBool("updateStarted", false);
                        Settings.setBool("contentDownloadedOnce",true);

                        // The two-second pause gives the page time to show completion before the
                        // activity finishes with the reload result.
                        downloaderContext.executeJS("briderioUpdater.updateComplete();");
                        Thread.sleep(2000);
                        downloaderContext.setResult(Flags.RELOAD_PAGE.ordinal(), null);
                        updaterLoading = false;
                        downloaderContext.finish();

                    } catch (Exception ex) {
                        // Any failure while parsing or processing reports locationError to the
                        // page and leaves updateRunning and updateStarted set to true.
                        downloaderContext.executeJS("briderioUpdater.downloadProblem('locationError');");
                    }
                }else{
                    //no file received
                    downloaderContext.executeJS("briderioUpdater.downloadProblem('locationError');");
                }
            }
        }).start();
    }

    /**
     * Retries one file until it is saved with a matching MD5 and recorded in Settings. Each
     * failure first re-reads the server timestamp. If it changed to a valid value, the method sets
     * restartDownload and returns. Otherwise it takes back the attempt's bytes, pauses, reports to
     * the page and waits for paused to clear before trying again.
     */
    public void downloadFile(final String filename, String origURL, final String md5, boolean isFullURL, String contentDir){

        if(!isFullURL) {
            // Without a full URL, the filename itself is the path below updateURL.
            origURL = Config.updateURL + "/" + filename;
        }
        final String fullURL = origURL;

        paused = false;

        // The encoded URL is used both for the request and for the ".php" check below.
        final String encodedPHPpath = URLParamEncoder.encode(fullURL);

        L.d(this, "Updater: download File " + filename + " from: " + encodedPHPpath);

        FileOutputStream out = null;

        while(true) {
            // Not entered on the first attempt, because paused was just cleared; after a failure
            // it blocks until another caller resets the flag.
            while (paused) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // bytes received during this attempt
            int bytes = 0;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(encodedPHPpath);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestProperty("User-Agent", Config.HTTP_USER_AGENT);
                urlConnection.setRequestMethod("GET");
                // A stalled stream throws a timeout after four seconds and takes the catch path
                // like any other failure.
                urlConnection.setReadTimeout(4000 /* milliseconds */);
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.connect();

                boolean redirectToJS = false;
                // A ".php" endpoint is saved as JavaScript: "a/b.php" becomes "a/b.js". The
                // Settings record still uses the original name, while the checksum is taken from
                // the .js file.
                if (encodedPHPpath.endsWith(".php")) {
                    redirectToJS = true;
                }

                String saveName = filename;
                if(redirectToJS) {
                    saveName = filename.substring(0, filename.length() - 4) + ".js";
                }

                File intermediateFile = new File(Settings.getContentRoot()+"/"+contentDir+"/"+saveName);
                // A name that escapes the content folder is skipped for good: no file, no Settings
                // record and no retry.
                if (!isInside(new File(Settings.getContentRoot()+"/"+contentDir), intermediateFile)) {
                    urlConnection.disconnect();
                    L.d(this, "Updater: skipping file outside content folder: " + filename);
                    return;
                }

                File intermediateParentFile = intermediateFile.getParentFile();
                // A failed mkdirs is only logged; the FileOutputStream below then throws and the
                // attempt goes through the catch.
                if(!intermediateParentFile.exists()){
                    if(!intermediateParentFile.mkdirs()){
                        L.d(this, "Can't create dir: " + intermediateParentFile);
                    }
                }

                // The target is opened before the status check, so an error response still creates
                // or truncates the file at that path.
                out = new FileOutputStream(intermediateFile);
                // For status codes of 400 and above, getInputStream would throw, so these take
                // their own retry path.
                boolean errorFound = urlConnection.getResponseCode() >= 400;
                if (!errorFound) {
                    InputStream inputStream = urlConnection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;
                    int progressCount = 0;
                    // The loop ends when read returns -1 at end of stream.
                    while ((bufferLength = inputStream.read(buffer)) > 0) {

                        out.write(buffer, 0, bufferLength);

                        bytes += bufferLength;
                        totalBytesDownloaded += bufferLength;
                        String statusString = "{\"totalSize\":"+ totalBytesToDownload +
                                ",\"currentSize\":"+ totalBytesDownloaded +
                                ",\"file\":\""+ intermediateFile.getAbsolutePath() +"\"" +
                                ",\"md5\":\""+ md5 +"\"" +
                                "}";
                        // Progress is posted on the first read and then on every hundredth read,
                        // which keeps executeJS calls down; each read may return fewer than 1024
                        // bytes.
                        if(progressCount == 0) {
                            downloaderContext.executeJS("briderioUpdater.progress('" + statusString + "')");
                        }
                        progressCount++;
                        progressCount = progressCount % 100;
                    }
                    // The stream is closed before hashing so that every written byte is on disk
                    // when MD5.getChecksum reads the file.
                    out.close();

                    String checksum = MD5.getChecksum(intermediateFile.getAbsolutePath());
                    if (!md5.equalsIgnoreCase(checksum)) {
                        long checkRemoteTimestamp = getRemoteTimestamp();
                        // Counters are left alone on this path because the restarted pass resets
                        // both totals.
                        if(checkRemoteTimestamp != remoteTimestamp && checkRemoteTimestamp != Integer.MIN_VALUE) {
                            remoteTimestamp = checkRemoteTimestamp;
                            restartDownload = true;
                            break;
                        }
                        // Taking back this attempt's bytes keeps the progress from going past the
                        // total when the file is fetched again.
                        totalBytesDownloaded -= bytes;
                        L.d(this, "Updater: Downloaded File " + filename + " may be corrupt ");
                        paused = true;
                        downloaderContext.executeJS("briderioUpdater.downloadProblem('md5Error')");
                        continue;
                    }
                    // A file is recorded only after its checksum matched, so on the next diff
                    // fileInArray reports it unchanged.
                    Settings.addFile(filename, md5, contentDir);
                    break;
                } else {
                    long checkRemoteTimestamp = getRemoteTimestamp();
                    if(checkRemoteTimestamp != remoteTimestamp && checkRemoteTimestamp != Integer.MIN_VALUE) {
                        remoteTimestamp = checkRemoteTimestamp;
                        restartDownload = true;
                        break;
                    }
                    L.d(this, "DownloadError: File not found");
                    totalBytesDownloaded -= bytes;
                    paused = true;
                    downloaderContext.executeJS("briderioUpdater.downloadProblem('locationError')");
                    continue;
                }
            } catch (Exception e) {
                // Covers timeouts, bad URLs and write errors with the same restart check and pause
                // as the other failure paths.
                long checkRemoteTimestamp = getRemoteTimestamp();
                if(checkRemoteTimestamp != remoteTimestamp && checkRemoteTimestamp != Integer.MIN_VALUE) {
                    remoteTimestamp = checkRemoteTimestamp;
                    restartDownload = true;
                    break;
                }
                L.d(this, "DownloadError: " + e.getLocalizedMessage());
                totalBytesDownloaded -= bytes;
                paused = true;
                downloaderContext.executeJS("briderioUpdater.downloadProblem('locationError')");
                continue;
            } finally {
                // The finally block runs on every exit, including continue, break and return;
                // closeQuietly ignores the stream already being closed or null.
                IOUtils.closeQuietly(out);
                if (urlConnection != null) urlConnection.disconnect();
            }
        }
    }
    /**
     * Canonical paths resolve ".." and symbolic links. The appended separator keeps a sibling such
     * as "initContentOld/x" from matching the base "initContent", and the base itself does not
     * count as inside.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Returns -1 when Settings reports no checksum for the file, 1 when the stored checksum
     * matches ignoring case, and 0 when it differs.
     */
    public int fileInArray(String category, String filename, String md5){
        String md5check = Settings.getFileMD5(category, filename);
        if(md5check == "") return -1;
        else if(md5check.equalsIgnoreCase(md5)) return 1;
        return 0;
    }

    /**
     * Compares the remote list for one category with the local records. "del" starts with every
     * local file and loses each name the server still lists; a remote entry with the same checksum
     * is dropped, an unknown one moves to "add", and a different one stays in "changed". For
     * example, local {a:m1, b:m2} and remote {a:m1, c:m3} give add {c}, del {b} and changed {}.
     */
    public HashMap<String, HashMap<String, HashMap<String, Object>>> getChangedFiles(JsonElement jsonRoot, String category){

        HashMap<String, HashMap<String, Object>> changedListStorage = new HashMap<String, HashMap<String, Object>>();
        HashMap<String, HashMap<String, Object>> delListStorage = Settings.getLocalFiles(category);
        HashMap<String, HashMap<String, Object>> addListStorage = new HashMap<String, HashMap<String, Object>>();


        if(jsonRoot.isJsonObject()) {
            JsonObject object = jsonRoot.getAsJsonObject();
            if(object.has(category)) {
                if(object.get(category).isJsonObject()){
                    for (Map.Entry<String,JsonElement> items : object.get(category).getAsJsonObject().entrySet()) {
                        JsonElement value = items.getValue();
                        if(value.isJsonObject()) {
                            // Entries without both md5 and fileSize are ignored entirely, so they
                            // are not downloaded and do not keep a local file of that name out of
                            // the del list.
                            if(value.getAsJsonObject().has("md5") && value.getAsJsonObject().has("fileSize")) {
                                String key = items.getKey();
                                HashMap<String, Object> tmp = new HashMap<String, Object>();
                                tmp.put("md5", value.getAsJsonObject().get("md5").getAsString());
                                tmp.put("fileSize", value.getAsJsonObject().get("fileSize").getAsLong());
                                if(value.getAsJsonObject().has("downloadURL")) {
                                    tmp.put("downloadURL", value.getAsJsonObject().get("downloadURL").getAsString());
                                }
                                if(value.getAsJsonObject().has("requestURI")) {
                                    tmp.put("requestURI", value.getAsJsonObject().get("requestURI").getAsString());
                                }
                                changedListStorage.put(key, tmp);
                            }
                        }
                    }
                }
            }
        }

        // Compare filelist & Prepare del/add List
        HashMap<String, HashMap<String, Object>> changedListStorageClone= (HashMap<String, HashMap<String, Object>>) changedListStorage.clone();
        // The loop walks a shallow clone because it removes keys from changedListStorage; removing
        // during iteration of the map itself would throw ConcurrentModificationException.
        for (HashMap.Entry<String, HashMap<String, Object>> entry : changedListStorageClone.entrySet()) {
            int found = -1;
            HashMap<String, Object> val = entry.getValue();
            String key = entry.getKey();
            if(val.containsKey("md5") && val.containsKey("fileSize")){
                // A checksum that is not a 32-character string leaves found at -1, so the entry
                // goes to add.
                if(val.get("md5") instanceof String && ((String)val.get("md5")).length() == 32 ) {
                    found = fileInArray(category, key, (String) val.get("md5"));
                }
            }
            if(found == 1) {
                // remove file from remoteArray
                changedListStorage.remove(key);
                // remove file from localFilesArray
                delListStorage.remove(key);
            }else if(found == 0) {
                delListStorage.remove(key);
            }else if(found == -1) {
                // add file
                // move file from remoteArray to the add list, to be downloaded
                changedListStorage.remove(key);
                addListStorage.put(key,val);
            }
        }

        HashMap<String, HashMap<String, HashMap<String, Object>>> ret = new HashMap<String, HashMap<String, HashMap<String, Object>>>();

        ret.put("changed", changedListStorage);
        ret.put("del", delListStorage);
        ret.put("add", addListStorage);

        return ret;
    }

    /**
     * Copies the bundled updaterContent folder using context, then sets the flag that stops
     * startUpdate from copying it again.
     */
    public void copyUpdater(){
        FileHandler fileHandler = new FileHandler();
        fileHandler.copyFileOrDir(context, "updaterContent");
        Settings.setBool("UpdaterPresent", true);
    }

    /**
     * Clears the busy flag so checkForUpdates can run again, then closes the updater activity.
     */
    public void stop(){
        updaterLoading = false;
        downloaderContext.finish();
    }

    /**
     * On a background thread, downloads the APK and opens the installer when the server's version
     * code is higher than the installed one. Any exception, such as an empty version reply, is
     * printed and dropped.
     */
    public void checkForContainerUpdate() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (updateAvailable()) {
                        downloadLatestAPK();
                        if (localAPKExists())
                            installAPK();
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The APK goes to the Download folder in the app's external files directory, named after the
     * last segment of Config.APK_URL.
     */
    public void downloadLatestAPK() throws Exception {
        String destination = context.getExternalFilesDir(null).getAbsolutePath() + "/Download/" + getAPKName();
        String url = Config.APK_URL;
        new File(destination).getParentFile().mkdirs();

        downloadFile(url, destination);
    }

    /**
     * Copies the URL to a local file in 1 KB blocks until read returns -1 at end of stream. It
     * returns true on success; on any exception it closes both streams, deletes what was written
     * and returns false.
     */
    public boolean downloadFile(String from, String to) {
        BufferedInputStream in = null;
        BufferedOutputStream bout = null;
        try {
            in = new BufferedInputStream(new URL(from).openStream());
            FileOutputStream fos = new FileOutputStream(to);
            bout = new BufferedOutputStream(fos);
            byte[] data = new byte[1024];
            int size = 0;

            while ((size = in.read(data, 0, 1024)) >= 0) {
                bout.write(data, 0, size);
            }

            bout.close();
            in.close();
            return true;

        } catch (Exception e) {
            IOUtils.closeQuietly(bout);
            IOUtils.closeQuietly(in);
            // a partial file must not count as the downloaded APK
            new File(to).delete();
            return false;
        }
    }

    /**
     * Tests for a file in the Download folder whose name equals getAPKName exactly.
     */
    public boolean localAPKExists() {
        String name = getAPKName();
        File parent = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/Download/");
        File[] files = parent.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.getName().equals(name)) {
                    return true;
                }
                return false;
            }
        });

        return files.length > 0;
    }

    /**
     * Throws instead of returning false when the remote version text is not an integer, including
     * the empty reply of a failed fetch.
     */
    public boolean updateAvailable() throws Exception {
        int remoteVersion = getRemoteVersionCode();
        int localVersion = getLocalVersionCode();

        return remoteVersion > localVersion;
    }

    /**
     * Takes the text after the last "/": ".../files/app.apk" gives "app.apk".
     */
    public String getAPKName() {
        String url = Config.APK_URL;
        return url.substring(url.lastIndexOf("/") + 1, url.length());
    }

    public int getRemoteVersionCode() throws Exception {
        return Integer.parseInt(getFromURLGET(getVersionURL()));
    }

    public int getLocalVersionCode() throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    /**
     * Builds the version query next to the APK: ".../files/app.apk" becomes
     * ".../files/version.php?filename=app.apk".
     */
    public String getVersionURL() {
        String url = Config.APK_URL;
        String baseUrl = url.substring(0, url.lastIndexOf("/"));
        String name = url.substring(url.lastIndexOf("/") + 1);
        return baseUrl + "/version.php?filename=" + name;
    }

    /**
     * Opens the downloaded APK with the package-archive MIME type in a new task, which hands it to
     * the system installer.
     */
    public void installAPK() {
        Intent promptInstall = new Intent(Intent.ACTION_VIEW).
                setDataAndType(Uri.fromFile(new File(context.getExternalFilesDir(null).getAbsolutePath()+ "/Download/" + getAPKName())),
                        "application/vnd.android.package-archive");
        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(promptInstall);
    }

    /**
     * Runs one check at a time. The synchronized test-and-set of updaterLoading returns early
     * while a check or update is in progress, and the flag stays set when a DownloadActivity is
     * launched. For example, remote 500 with local 400 and no update running opens the yes/no
     * prompt, while local 0 opens the no-choice notice.
     */
    public void checkForUpdates() {
            new Thread(new Runnable() {
                public void run() {
                    synchronized (Downloader.this) {
                        if(updaterLoading) {
                            return;
                        }
                        updaterLoading = true;
                    }
                    remoteTimestamp = getRemoteTimestamp();
                    long localTimestamp = Settings.getLong("timestamp");

                    // No usable server timestamp and no content yet: depending on loginNeeded, the
                    // user must log in or download before the app can be used.
                    if(((remoteTimestamp == 0 || remoteTimestamp == Integer.MIN_VALUE || remoteTimestamp == -1) && !Settings.getBool("contentDownloadedOnce"))){
                        if (loginNeeded) {
                            context.startActivityForResult(new Intent(context, DownloadActivity.class).putExtra("requestCode", Flags.LOGIN_NEEDED.ordinal()), Flags.LOGIN_NEEDED.ordinal());
                        }else {
                            context.startActivityForResult(new Intent(context, DownloadActivity.class).putExtra("requestCode", Flags.UPDATE_NEEDED.ordinal()), Flags.UPDATE_NEEDED.ordinal());
                        }
                    }else if( (remoteTimestamp == 0 || remoteTimestamp == -1) && loginNeeded){
                        context.startActivityForResult(new Intent(context, DownloadActivity.class).putExtra("requestCode", Flags.LOGIN_NEEDED.ordinal()), Flags.LOGIN_NEEDED.ordinal());
                    }else if (remoteTimestamp > localTimestamp) {
                        if (Settings.getBool("updateRunning") || localTimestamp == 0) {
                            //download Notice
                            context.startActivityForResult(new Intent(context, DownloadActivity.class).putExtra("requestCode", Flags.UPDATE_AVAILABLE_NO.ordinal()), Flags.UPDATE_AVAILABLE_NO.ordinal());
                        }else{
                            //Update available popup
                            context.startActivityForResult(new Intent(context, DownloadActivity.class).putExtra("requestCode", Flags.UPDATE_AVAILABLE_YESNO.ordinal()), Flags.UPDATE_AVAILABLE_YESNO.ordinal());
                        }
                    } else {
                        // Only in the up-to-date case is the busy flag cleared here, because no
                        // activity was opened that would clear it.
                        updaterLoading = false;
                        //item is up to date with server
                    }
                }
            }).start();
            // Runs on the calling thread right after the worker starts, not after the check
            // finishes.
            restartDownload = false;
    }

    /**
     * Repeats the checkForUpdates decision from inside the updater page, sending JavaScript calls
     * instead of starting an activity. It clears updaterLoading first, so no busy check applies;
     * showLogin receives true for -1 and false for 0.
     */
    public void checkForUpdatesAgain() {
            new Thread(new Runnable() {
                public void run() {
                    updaterLoading = false;
                    remoteTimestamp = getRemoteTimestamp();
                    long localTimestamp = Settings.getLong("timestamp");

                    if(((remoteTimestamp == 0 || remoteTimestamp == Integer.MIN_VALUE || remoteTimestamp == -1) && !Settings.getBool("contentDownloadedOnce"))){
                        if (loginNeeded) {
                            if(remoteTimestamp == -1) {
                                downloaderContext.executeJS("briderioUpdater.showLogin(true);");
                            }else{
                                downloaderContext.executeJS("briderioUpdater.showLogin(false);");
                            }
                        }else {
                            downloaderContext.executeJS("briderioUpdater.updateNeeded();");
                        }
                    }else if( (remoteTimestamp == 0 || remoteTimestamp == -1) && loginNeeded){
                        if(remoteTimestamp == -1) {
                            downloaderContext.executeJS("briderioUpdater.showLogin(true);");
                        }else{
                            downloaderContext.executeJS("briderioUpdater.showLogin(false);");
                        }
                    }else if (remoteTimestamp == localTimestamp && loginNeeded) {
                        downloaderContext.executeJS("briderioContainer.nativeCall({method: 'loadpage'});");
                    }else if (remoteTimestamp > localTimestamp) {
                        if (Settings.getBool("updateRunning") || localTimestamp == 0) {
                            //download Notice
                            downloaderContext.executeJS("briderioUpdater.showLogout();");
                            downloaderContext.executeJS("briderioUpdater.updateAvailable(false);");
                        }else{
                            //Update available popup
                            downloaderContext.executeJS("briderioUpdater.showLogout();");
                            downloaderContext.executeJS("briderioUpdater.updateAvailable(true);");
                        }
                    }
                }
            }).start();
            // Like checkForUpdates, this is cleared right after the thread starts, not after the
            // check finishes.
            restartDownload = false;
    }

}
