/*
 * Keeps locally stored content in step with a remote snapshot service. checkForUpdates compares
 * the remote timestamp and checksum with the stored ones, then either finishes the download
 * activity, shows login or update prompts through page JavaScript, or opens the update screen.
 * startUpdate fetches the latest snapshot, refreshes two helper libraries, writes load.json and
 * config.json, and deletes or downloads individual files. Every server query goes through
 * queryRoute, which retries once after tryLogin when the answer is forbidden. Both entry points
 * run on their own thread behind a boolean guard, and they share the cached lastRemote fields,
 * while the inherited paused flag holds retry loops until it turns false.
 */
package com.briderio.container.network;

import android.content.Intent;

import com.briderio.container.Config;
import com.briderio.container.DownloadActivity;
import com.briderio.container.encryption.MD5;
import com.briderio.container.general.Flags;
import com.briderio.container.general.JSON;
import com.briderio.container.general.L;
import com.briderio.container.general.URLParamEncoder;
import com.briderio.container.storage.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;

public class Downloader2 extends Downloader {

    /**
     * Path segment of the snapshot API, used in every snapshot route built below.
     */
    private String apiVersion = "v2";

    /**
     * Set by queryRoute when the retried request is still forbidden while stored credentials are
     * non-empty; checkForUpdates passes it to showLogin so the page can tell wrong credentials
     * from none.
     */
    private boolean wrongLogin = false;

    /**
     * Re-entry guards: checkingForUpdates stops overlapping check threads and installUpdate
     * overlapping install threads, and each is reset before its thread restarts itself or
     * finishes.
     */
    private boolean checkingForUpdates = false;
    private boolean installUpdate      = false;

    /**
     * Remote snapshot values cached between the check and the install, where 0 and the empty
     * string mean not fetched yet; they become the stored timestamp and checksum only after a
     * complete update.
     */
    public Long lastRemoteTimestamp = 0L;
    public String lastRemoteChecksum = "";
    public String lastConfigString = "";

    /**
     * Set by downloadFile when a failure coincides with a changed remote timestamp; it makes later
     * downloadFile calls return false at once, which stops updateFiles, and makes startUpdate
     * start over.
     */
    private boolean newContent = false;

    /**
     * Posts the stored email and password to the login route and saves the returned jwt as
     * authToken. If that is forbidden, empty credentials are tried, and success there means the
     * project needs no login, so stored credentials are blanked and loginNeeded is cleared. If
     * that is forbidden too, token, checksum and timestamp are reset so the next check treats
     * content as absent and login as required. A null reply or any other status leaves the
     * settings unchanged.
     */
    public void tryLogin() {
        DownloadClient dcLogin = new DownloadClient(Config.updateURL + "/api/auth/login");
        HashMap<String,Object> formData = new HashMap<String, Object>();
        formData.put("email",Settings.getString("login_username"));
        formData.put("password",Settings.getString("login_password"));
        dcLogin.addFormData(formData);
        DownloadClient.DownloadReturn loginReturn = dcLogin.send();
        if(loginReturn != null && loginReturn.isOK()) {
            JSON body = new JSON(loginReturn.body);
            String token = body.get("jwt").stringValue();
            // A reply without a jwt gives null here and keeps the previous token.
            if(token != null) Settings.setString("authToken",token);
        } else if(loginReturn != null && loginReturn.isForbidden()) {
            // Try login without credentials
            dcLogin = new DownloadClient(Config.updateURL + "/api/auth/login");
            formData = new HashMap<String, Object>();
            formData.put("email","");
            formData.put("password","");
            dcLogin.addFormData(formData);
            loginReturn = dcLogin.send();
            if(loginReturn != null && loginReturn.isOK()) {
                String token = new JSON(loginReturn.body).get("jwt").stringValue();
                if(token != null) {
                    Settings.setString("login_username","");
                    Settings.setString("login_password","");
                    loginNeeded = false;
                    Settings.setBool("loginNeeded",false);
                    Settings.setString("authToken",token);
                }
            } else if(loginReturn != null && loginReturn.isForbidden()) {
                // Neither login attempt succeeded
                Settings.setString("authToken","");
                // With checksum and timestamp zeroed, the next checkForUpdates sees local
                // timestamp 0 and opens the update screen.
                Settings.setString("checksum","");
                Settings.setLong("timestamp",0L);
                Settings.setBool("loginNeeded",true);
                loginNeeded = true;
            }
        }
    }

    /**
     * Shorthand for a GET request.
     */
    public String queryRoute(String urlToCall) {
        return queryRoute(new HttpGet(), urlToCall);
    }

    /**
     * Returns the response body, or an empty string on a null reply, a failure or a success
     * without body; callers treat the empty string as no result. On forbidden it calls tryLogin
     * and repeats the request once with a fresh client but the same method object; a second
     * forbidden marks login as needed and opens the update screen unless it is already loaded.
     */
    public String queryRoute(HttpRequestBase method, String urlToCall) {
        DownloadClient dc = new DownloadClient(urlToCall);
        // Cleared on each call, so only the latest request decides whether the credentials were
        // wrong.
        wrongLogin = false;
        DownloadClient.DownloadReturn dr = dc.setMethod(method).send();
        DownloadClient.DownloadReturn dr2;
        if(dr != null) {
            if (dr.isOK() && dr.body != null) {
                return dr.body;
            } else if(dr.isForbidden()) {
                tryLogin();
                dr2 = new DownloadClient(urlToCall).setMethod(method).send();
                if(dr2 != null) {
                    if (dr2.isOK() && dr2.body != null) {
                        return dr2.body;
                    } else if(dr2.isForbidden()) {
                        Settings.setBool("loginNeeded", true);
                        loginNeeded = true;
                        // Non-empty credentials that still fail were wrong rather than absent.
                        if(!Settings.getString("login_username").equals("")
                                &&!Settings.getString("login_password").equals("")) {
                            wrongLogin = true;
                        }
                        if (!updaterLoaded) loadUpdateScreen();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Handles initialization of the update Screen
     */
    private void loadUpdateScreen() {
        // updaterLoading keeps the activity from being started twice; it is reset only at the end
        // of a complete update, and clearing checkingForUpdates lets a new check start.
        if(!updaterLoading) {
            updaterLoading = true;
            checkingForUpdates = false;
            // The TRY_AGAIN ordinal is passed both as the request code and as the requestCode
            // extra.
            context.startActivityForResult(new Intent(context,
                    DownloadActivity.class).putExtra("requestCode", Flags.TRY_AGAIN.ordinal()), Flags.TRY_AGAIN.ordinal());
        }
    }

    /**
     * Gets the current configuration
     */
    private void updateProjectConfig() {
        // Kept in lastConfigString so startUpdate can write it to config.json. When the reply has
        // no boolean userManagement, loginNeeded and its setting stay as they are.
        lastConfigString = queryRoute(Config.updateURL + "/api/" +
                apiVersion +
                "/snapshots/" + Config.ProjectID + "/" + Config.ProjectStage + "/latest/config");
        Boolean userManagement = (new JSON(lastConfigString)).get("userManagement").boolValue();
        if(userManagement != null) {
            loginNeeded = userManagement;
            Settings.setBool("loginNeeded",loginNeeded);
        }
    }

    /**
     * gets the remote checksum
     */
    public String getNewRemoteChecksum() {
        // Always asks the server and does not cache the result.
        return queryRoute(Config.updateURL + "/api/" +
                apiVersion +
                "/snapshots/" + Config.ProjectID + "/" + Config.ProjectStage + "/latest/checksum");
    }

    /**
     * Returns the cached checksum when set, otherwise fetches it without caching; callers store it
     * in lastRemoteChecksum themselves.
     */
    public String getRemoteChecksum() {
        if(!lastRemoteChecksum.equals("")) return lastRemoteChecksum;
        else return getNewRemoteChecksum();
    }

    /**
     * Updates the libraries
     */
    private boolean updateLibraries(JSON fullJSON) {
        // Only the two library names tested below are handled and others are skipped. Each is
        // downloaded when its saved version differs from the remote one in either direction, since
        // only equality is tested. The first failed download returns false and leaves later
        // libraries unchecked, and startUpdate then retries the whole pass.
        for(JSON lib : fullJSON.get("config").get("libraries")) {
                String name = lib.get("name").stringValue();
                String version = lib.get("version").stringValue();
                String url = lib.get("url").stringValue();
                if(name != null && version != null && url != null) {
                    if (name.equals("2vizcon-client-html") || name.equals("update-screen")) {
                        String localVersion = getLocalLibraryVersion(name);
                        if (!localVersion.equals(version)) {
                            L.d(this, "Updating module \"" + name + "\" from version " + localVersion + " to " + version);
                            // The client script goes to initContent/client/htdocs and the update
                            // screen to updaterContent, both under the content root.
                            String libraryPath = Settings.getContentRoot() + ((name.equals("2vizcon-client-html")) ? "/initContent/client/htdocs/briderio.js" : "/updaterContent/index.html");
                            String directoryPath = new File(libraryPath).getParent();
                            File dir = new File(directoryPath);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            if (!(new DownloadClient(url)).download(libraryPath)) {
                                return false;
                            }
                            // Saved only after a successful download, so a failed library is
                            // fetched again on the next pass.
                            Settings.setString("localLibraryVersion" + name, version);
                        }
                    }
                }
            }
        return true;
    }

    /**
     * With no saved version, update-screen counts as Config.UpdateScreenVersion and any other
     * library as 0.0.0; a remote client version of 1.2.0 thus triggers a first download, while an
     * update-screen version equal to the configured one does not.
     */
    private String getLocalLibraryVersion(String liName) {
        String savedVersion = Settings.getString("localLibraryVersion" + liName);
        if(savedVersion.equals("")) {
            if(liName.equals("update-screen")) return Config.UpdateScreenVersion;
            else return "0.0.0";
        } else return savedVersion;
    }

    /**
     * returns the remote timestamp
     */
    @Override
    public long getRemoteTimestamp() {
        String urlToCall = Config.updateURL + "/api/" +
                apiVersion +
                "/snapshots/" + Config.ProjectID + "/" + Config.ProjectStage + "/latest/timestamp";
        // A changed route, such as another project, stage or server, resets the stored timestamp
        // to 0 so content from the old route counts as absent.
        if (!Settings.getString("lastUpdateUrl").equals(urlToCall)) {
            Settings.setLong("timestamp", 0L);
            Settings.setString("lastUpdateUrl", urlToCall);
        }
        String result = queryRoute(urlToCall);
        long toReturn = 0L;
        // Any non-numeric reply, including the empty string from a failed query, leaves 0, which
        // callers read as unknown remote timestamp.
        try {
            toReturn = Long.parseLong(result);
        } catch (Exception e) {
        }
        return toReturn;
    }

    /**
     * Deletes local files the snapshot no longer lists, sums the sizes to fetch so progress has a
     * total, then downloads in list order; returns false on the first failed or aborted download.
     */
    private boolean updateFiles(JSON remoteData) {
        ChangedFiles changedFiles = getChangedFiles(remoteData);
        for(String path : changedFiles.delete) {
            try {
                // contentFile throws for paths leaving initContent; that is swallowed, but the
                // entry is still dropped from the recorded file list.
                contentFile(path).delete();
            } catch(Exception e) {

            }
            Settings.removeFile(path, "initContent");
        }

        totalBytesToDownload = 0L;
        totalBytesDownloaded = 0L;
        for(HashMap<String, Object> file : changedFiles.download) {
            // getChangedFiles stores sizes as Long objects, so this cast unboxes them.
            totalBytesToDownload += (long)file.get("size");
        }
        for(HashMap<String, Object> file : changedFiles.download) {
            if(!downloadFile(file)) return false;
        }
        return true;
    }

    /**
     * Resolves a relative path under initContent and throws if its canonical form lies outside
     * that directory; for example ../x resolves to the content root and is rejected. The trailing
     * separator keeps a sibling such as initContent2 from passing the prefix test.
     */
    private File contentFile(String path) throws IOException {
        File base = new File(Settings.getContentRoot() + "/initContent/");
        File target = new File(Settings.getContentRoot() + "/initContent/" + path);
        String basePath = base.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Path outside content directory: " + path);
        }
        return target;
    }

    /**
     * Downloads one file entry into initContent, retrying until the MD5 matches. Returns true once
     * the file is stored and recorded, or when a failure coincides with a new remote timestamp,
     * which also sets newContent. Returns false when newContent is already set or the path is
     * rejected. Any other failure pauses, reports a problem to the page and waits until paused is
     * false before the next attempt.
     */
    private boolean downloadFile(HashMap<String, Object> file) {
        if(newContent) return false;
        String downloadUrl = (String)file.get("url");
        String md5 = (String)file.get("md5");
        String path = (String)file.get("path");

        File localFile;
        try {
            localFile = contentFile(path);
        } catch (IOException e) {
            L.d(this, "DownloadError: " + e.getLocalizedMessage());
            return false;
        }

        // Clears a pause left over from an earlier file so the first attempt starts at once.
        paused = false;
        downloadUrl = URLParamEncoder.encode(downloadUrl);
        L.d(this, "Updater: download File "+path+" from: "+downloadUrl);
        try_again:
        while(true) {
            // Polls once a second while paused.
            if (paused) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // Bytes of this attempt, taken off the overall counter on failure so a retry does not
            // count them twice.
            long sizeInMemory = 0;
            HttpURLConnection connection = null;
            FileOutputStream fileOutput = null;
            try {
                connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
                connection.setRequestProperty("User-Agent", Config.HTTP_USER_AGENT);
                connection.setRequestMethod("GET");
                connection.setReadTimeout(4000);
                connection.setInstanceFollowRedirects(true);
                connection.connect();

                File parentDir = localFile.getParentFile();
                if (!parentDir.exists()) parentDir.mkdirs();
                fileOutput = new FileOutputStream(localFile);

                // An error status first checks whether the snapshot changed: a non-zero timestamp
                // other than lastRemoteTimestamp means the file list is stale, so the download
                // ends with newContent set instead of retrying.
                if(connection.getResponseCode() >= 400) {
                    long newRemoteTimestamp = getRemoteTimestamp();
                    if(newRemoteTimestamp != lastRemoteTimestamp && newRemoteTimestamp != 0) {
                        lastRemoteTimestamp = newRemoteTimestamp;
                        newContent = true;
                        return true;
                    }
                    L.d(this,"DownloadError: File not found");
                    totalBytesDownloaded -= sizeInMemory;
                    paused = true;
                    downloaderContext.executeJS("briderioUpdater.downloadProblem('locationError')");
                    // The finally block still runs, closing the stream and the connection.
                    continue try_again;
                }

                InputStream inputStream = connection.getInputStream();

                byte[] buffer = new byte[1024];
                int bufferLength;
                // A read result of 0 or -1 ends the copy.
                while ((bufferLength = inputStream.read(buffer)) > 0)
                {
                    fileOutput.write(buffer, 0, bufferLength);
                    sizeInMemory += bufferLength;
                    totalBytesDownloaded += bufferLength;
                    // After each chunk of up to 1024 bytes the page gets JSON with the overall
                    // total, the overall bytes so far, the target file and its expected md5.
                    String statusString = "{\"totalSize\":"+totalBytesToDownload+",\"currentSize\":"+totalBytesDownloaded+",\"file\":\""+localFile.getAbsolutePath()+"\",\"md5\":\""+md5+"\"}";
                    downloaderContext.executeJS("briderioUpdater.progress(" + statusString + ")");
                }
                // Closed before hashing so every written byte is in the file.
                fileOutput.close();
                String checksum = MD5.getChecksum(localFile.getAbsolutePath());
                // On a mismatch the loop pauses and tries again unless the snapshot has changed.
                if(!md5.equalsIgnoreCase(checksum)) {
                    long newRemoteTimestamp = getRemoteTimestamp();
                    if(newRemoteTimestamp != lastRemoteTimestamp && newRemoteTimestamp != 0) {
                        lastRemoteTimestamp = newRemoteTimestamp;
                        newContent = true;
                        return true;
                    }
                    totalBytesDownloaded -= sizeInMemory;
                    L.d(this,"Updater: Downloaded File "+path+" may be corrupt ");
                    paused = true;
                    downloaderContext.executeJS("briderioUpdater.downloadProblem('md5Error')");
                 } else {
                    // Records path and checksum so the next getChangedFiles skips this file.
                    Settings.addFile(path,md5,"initContent");
                    return true;
                }
            } catch (Exception e) {
                // Same changed-snapshot check as for an error status.
                long newRemoteTimestamp = getRemoteTimestamp();
                if(newRemoteTimestamp != lastRemoteTimestamp && newRemoteTimestamp != 0) {
                    lastRemoteTimestamp = newRemoteTimestamp;
                    newContent = true;
                    return true;
                }
                L.d(this,"DownloadError: "+e.getLocalizedMessage());
                totalBytesDownloaded -= sizeInMemory;
                paused = true;
                downloaderContext.executeJS("briderioUpdater.downloadProblem('locationError')");
            } finally {
                // Runs on return and continue alike; closeQuietly ignores a stream already closed
                // above.
                IOUtils.closeQuietly(fileOutput);
                if (connection != null) connection.disconnect();
            }
        }
    }



    /**
     * Result of comparing local files with a snapshot: paths to delete and file entries with path,
     * url, md5 and size to download.
     */
    public class ChangedFiles {
        public List<String> delete;
        public LinkedList<HashMap<String, Object>> download;

        public ChangedFiles(List<String> del, LinkedList<HashMap<String, Object>> down) {
            delete = del;
            download = down;
        }
    }

    private ChangedFiles getChangedFiles(JSON remoteData) {
        return getChangedFiles(remoteData,"initContent");
    }

    /**
     * Starts by marking every locally recorded path for deletion and unmarks each one the snapshot
     * lists; a listed file is downloaded when it is absent locally or its recorded md5 differs.
     * Example: local a with m1 and b with m2, remote a with m1 and c with m3, gives delete b and
     * download c.
     */
    private ChangedFiles getChangedFiles(JSON remoteData, String basePath) {
        LinkedList<HashMap<String, Object>> download = new LinkedList<HashMap<String, Object>>();
        List<String> delete = new LinkedList<String>();
        HashMap<String, HashMap<String, Object>> localData = Settings.getLocalFiles(basePath);

        // We first add all paths that we have locally
        for (Map.Entry<String, HashMap<String, Object>> entry : localData.entrySet())
        {
            delete.add(entry.getKey());
        }

        // fileAttachments maps each relative path to an object with url, checksum and size.
        for(Map.Entry file : remoteData.get("fileAttachments").entrySet()) {
            String filePath = (String) file.getKey();
            JSON remoteFile = (JSON) file.getValue();
            String fileUrl = remoteFile.get("url").stringValue();
            String checksum = remoteFile.get("checksum").stringValue();
            long size = remoteFile.get("size").longValue();

            HashMap<String, Object> fileObject = new HashMap<String, Object>();
            fileObject.put("path",filePath);
            fileObject.put("url",fileUrl);
            fileObject.put("md5",checksum);
            fileObject.put("size",size);

            if(localData.containsKey(filePath)) {
                // The file has been found locally;
                delete.remove(filePath);
                if (!localData.get(filePath).get("md5").equals(checksum)) {
                    // The file exists but with another md5
                    download.add(fileObject);
                }
            } else {
                download.add(fileObject);
            }
        }

        return new ChangedFiles(delete, download);
    }

    /**
     * Runs the install on a new thread: fetch the latest snapshot, retry the libraries until they
     * succeed, write load.json and config.json, then sync files. If the snapshot changed during
     * the downloads, it refreshes the cached timestamp and checksum and starts over; otherwise it
     * stores them, resets the updater state and finishes the activity with RELOAD_PAGE.
     */
    @Override
    public void startUpdate() {
        if(installUpdate) return;
        installUpdate = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Marks content as mid-update until completion; checkForUpdates reads it when
                // offering an update.
                Settings.setBool("contentInUpdate", true);
                String url = Config.updateURL + "/api/" +
                        apiVersion +
                        "/snapshots/" + Config.ProjectID + "/" + Config.ProjectStage + "/latest";
                String result = queryRoute(url);
                // No snapshot body: report it, wait until paused is cleared, then reset the guard
                // and restart.
                if (result.equals("")) {
                    downloaderContext.executeJS("briderioUpdater.downloadProblem('locationError', " +
                            "'You need Internet in order to download the content.');");
                    paused = true;
                    while(paused) {
                        try {
                            Thread.sleep(400L);
                        } catch (InterruptedException e) {
                        }
                    }
                    installUpdate = false;
                    startUpdate();
                } else {
                    JSON fullJSON = new JSON(result);
                    // A null loadjs string is written as an empty load.json.
                    String load = fullJSON.get("loadjs").toString();
                    if(load == null) {
                        load = "";
                    }
                    while(!updateLibraries(fullJSON)) {
                        paused = true;
                        downloaderContext.executeJS("briderioUpdater.downloadProblem('locationError', " +
                                "'You need Internet in order to download the content.');");
                        while(paused) {
                            try {
                                Thread.sleep(200L);
                            } catch (Exception e) {
                            }
                        }
                    }
                    // Write failures are caught and the install goes on.
                    try {
                        File path = new File(Settings.getContentRoot()+ "/initContent/client/htdocs/");
                        if(!path.exists()) {
                            path.mkdirs();
                        }
                        FileUtils.writeStringToFile(new File(Settings.getContentRoot()+"/initContent/client/htdocs/load.json"), load);
                        // Holds the config fetched by the last check, or the empty string if none
                        // was kept.
                        FileUtils.writeStringToFile(new File(Settings.getContentRoot()+"/initContent/client/htdocs/config.json"), lastConfigString);
                    } catch(Exception e) {
                        L.d(this,"We can't save the load.json! This will lead to false content. Can't do anything about it =(");
                    }
                    // Reset before syncing so only failures in this pass can flag new content.
                    newContent = false;
                    updateFiles(fullJSON);
                    if (newContent) {
                        downloaderContext.executeJS("$('#msgBox').html('The content has been updated recently. Restarting update...'); briderioUpdater.setText($('#msgBox').html());");
                        // Polls the timestamp every 200 ms until non-zero, then the checksum until
                        // non-empty, so the restarted install stores values for the new snapshot.
                        while (lastRemoteTimestamp == 0) {
                            try {
                                Thread.sleep(200L);
                            } catch (Exception e) {
                            }
                            lastRemoteTimestamp = getRemoteTimestamp();
                        }

                        while (true) {
                            String newRemoteChecksum = getNewRemoteChecksum();
                            if (!newRemoteChecksum.equals("")){
                                lastRemoteChecksum = newRemoteChecksum;
                                break;
                            }
                        }
                        installUpdate = false;
                        startUpdate();
                    } else {
                        downloaderContext.executeJS("briderioUpdater.updateComplete();");
                        try {
                            Thread.sleep(2000L);
                        } catch (Exception e) {
                        }
                        // Only here do the stored timestamp and checksum change, so an interrupted
                        // install still looks outdated to the next check.
                        Settings.setLong("timestamp", lastRemoteTimestamp);
                        Settings.setString("checksum", lastRemoteChecksum);
                        Settings.setBool("contentInUpdate", false);

                        // Caches are cleared so the next check fetches fresh values.
                        lastRemoteTimestamp = 0L;
                        lastRemoteChecksum = "";
                        lastConfigString = "";

                        installUpdate = false;
                        updaterLoading = false;
                        updaterLoaded = false;
                        downloaderContext.setResult(Flags.RELOAD_PAGE.ordinal(), null);
                        downloaderContext.finish();
                    }
                }
            }
        }).start();
    }

    /**
     * Decides on a new thread what to do with the local and remote timestamps, and the order of
     * branches matters. Local 0 without a loaded screen opens it; remote 0 with login needed shows
     * the login form; both 0 reports an update as needed. Equal timestamps end the session and
     * finish the activity with RELOAD_PAGE; otherwise checksums decide, so a new timestamp with an
     * unchanged checksum also counts as up to date.
     */
    @Override
    public void checkForUpdates() {
        if(checkingForUpdates) return;
        checkingForUpdates = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                loginNeeded = Settings.getBool("loginNeeded");
                // Reuses a timestamp cached by an earlier check or by a restarted install.
                if (lastRemoteTimestamp == 0L) {
                    lastRemoteTimestamp = getRemoteTimestamp();
                }
                long localTimestamp = Settings.getLong("timestamp");
                L.d(this, "Content-Update-Check: Remote: "+lastRemoteTimestamp+" Local: "+localTimestamp);

                if (localTimestamp == 0L && !updaterLoaded) {
                    loadUpdateScreen();
                } else if(localTimestamp == 0L && lastRemoteTimestamp == 0L && loginNeeded) {
                    downloaderContext.executeJS("briderioUpdater.showLogin("+wrongLogin+");");
                } else if(lastRemoteTimestamp == 0L && loginNeeded) {
                    if(updaterLoaded) {
                        downloaderContext.executeJS("briderioUpdater.showLogin(true);");
                    } else {
                        loadUpdateScreen();
                    }
                } else if (localTimestamp == 0L && lastRemoteTimestamp == 0L) {
                    if(updaterLoaded) {
                        downloaderContext.executeJS("briderioUpdater.updateNeeded();");
                    } else {
                        loadUpdateScreen();
                    }
                } else if (lastRemoteTimestamp == localTimestamp) {
                    // Up to date: the config is refreshed, the cache cleared for the next check
                    // and the session ended with a HEAD request.
                    updateProjectConfig();
                    lastRemoteTimestamp = 0L;
                    queryRoute(new HttpHead(), Config.updateURL + "/api/auth/endSession");
                    if(updaterLoaded) {
                        updaterLoaded = false;
                        downloaderContext.setResult(Flags.RELOAD_PAGE.ordinal(), null);
                        downloaderContext.finish();
                    }
                } else {
                    updateProjectConfig();
                    String checksum = Settings.getString("checksum");
                    String newRemoteChecksum = getRemoteChecksum();
                    // An empty checksum means the query failed; after 300 ms the check runs again
                    // on a new thread with the guard reset.
                    if (newRemoteChecksum.equals("")) {
                        try {
                            Thread.sleep(300L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        checkingForUpdates = false;
                        checkForUpdates();
                    } else if (checksum.equals(newRemoteChecksum)) {
                        lastRemoteTimestamp = 0L;
                        queryRoute(new HttpHead(), Config.updateURL + "/api/auth/endSession");
                        if(updaterLoaded) {
                            updaterLoaded = false;
                            downloaderContext.setResult(Flags.RELOAD_PAGE.ordinal(), null);
                            downloaderContext.finish();
                        }
                    } else {
                        // Cached so startUpdate can store it after a successful install.
                        lastRemoteChecksum = newRemoteChecksum;
                        if (updaterLoaded) {
                            if(loginNeeded) {
                                downloaderContext.executeJS("briderioUpdater.showLogout();");
                            }
                            // The value passed is true only when no install is marked as in
                            // progress and local content exists, so both an interrupted install
                            // and a first install pass false.
                            boolean contentInUpdate = !Settings.getBool("contentInUpdate");
                            if (localTimestamp == 0L) {
                                contentInUpdate = false;
                            }
                            downloaderContext.executeJS("briderioUpdater.updateAvailable(" + contentInUpdate + ");");
                        } else {
                            loadUpdateScreen();
                        }
                    }
                }

                checkingForUpdates = false;
            }
        }).start();
    }


    /**
     * This function can be called from anywhere to check for possible
     * updates of the contents
     */
    @Override
    public void checkForUpdatesAgain() {
        // Same as checkForUpdates, with the same guard.
        checkForUpdates();
    }

}
