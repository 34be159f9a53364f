package com.milera.plugins.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotUpdatePlugin extends CordovaPlugin {

    /**
     * Sentinel stored in "lastVersion" meaning the bundled assets should be used.
     */
    public static final String NO_LAST_VERSION = "NO_LAST_VERSION";
    public CallbackContext mCallbackContext;

    SharedPreferences prefs = null;
    Context myContext = null;
    /**
     * While true, every logMessage call writes to logcat.
     */
    boolean debug = true;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        myContext = this.cordova.getActivity().getApplicationContext();
        prefs = getPreferences();
        // Must come after prefs is set, because the version check reads and may clear preferences.
        initVersionChecks();
    }

    @Override
    public Object onMessage(String id, Object data) {
        if ("onPageStarted".equals(id)) {
            boolean is_nothing = "file:///".equals(String.valueOf(data));
            boolean is_index = "file:///android_asset/www/index.html".equals(String.valueOf(data));
            boolean is_start_page = is_nothing || is_index;

            if (is_start_page) {
                String lastVersion = getLastVersion();
                if (!NO_LAST_VERSION.equals(lastVersion)) {
                    logMessage("LOAD", "Init Deploy Version");
                    redirect(lastVersion, false);
                }
            }
        }
        return null;
    }

    private String getLastVersion() {
        return prefs.getString("lastVersion", NO_LAST_VERSION);
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean handled = true;
        mCallbackContext = callbackContext;

        // "initialize" is accepted and returns true but does nothing and never calls the callback.
        if (action.equals("initialize")) {
        } else if (action.equals("download")) {
            logMessage("download--","download");
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    downloadUpdate(callbackContext,args);
                }
            });
        } else if (action.equals("extract")) {
            logMessage("EXTRACT", "Extracting update");
            // The version is read on the calling thread so a missing argument throws JSONException
            // out of execute instead of failing silently in the background.
            final String version = args.getString(0);
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // The name must match the file the download task writes, since extraction
                    // reads it from the same app files directory.
                    unzipFiles("www.zip", version,callbackContext);
                }
            });
        } else {
            handled = false;
        }
        return handled;
    }

    //下载
    protected void downloadUpdate(final CallbackContext callbackContext,final JSONArray args){
        try {
            String path = args.getString(0);
            DownloadTask downloadTask = new DownloadTask(myContext,callbackContext);
            // The AsyncTask does the network work and reports success, error and progress on the
            // same callback.
            downloadTask.execute(path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void unzipFiles(String zip, String version, CallbackContext callbackContext) {
        // First let's see if we really need to unzip this thing into a folder.
        // If the uuid folder already exists, then we can assume the file has been extracted
        // (hopefully correctly)... we'll do a final check to make sure it has an index.html
        File versionDir = myContext.getDir(version, Context.MODE_PRIVATE);
        if (hasVersion(version)) {
            File[] files = versionDir.listFiles();
            if (files != null && files.length > 0) {
                logMessage("zip", "we have already extracted this version");
                callbackContext.success("done");
                return;
            }
        }
        File srcZipFile = myContext.getFileStreamPath(zip);
        String destDir = versionDir.getAbsolutePath();
        if (!destDir.endsWith("/")) {
            destDir = destDir + "/";
        }
        try (ZipInputStream zipInput = new ZipInputStream(new FileInputStream(srcZipFile))) {
            ZipEntry currentZipEntry;
            ZipFile zipFile = new ZipFile(myContext.getFileStreamPath(zip).getAbsolutePath());
            // The total entry count is used only as the progress total sent with each entry.
            int entries = zipFile.size();
            float progress = 0;
            int currentEntry = 0;
            zipFile.close();
            // The trailing separator keeps a sibling such as "app_v10" from matching the prefix of
            // "app_v1" in the check below.
            String canonicalDest = new File(destDir).getCanonicalPath() + File.separator;
            while ((currentZipEntry = zipInput.getNextEntry()) != null) {
                String fileName = currentZipEntry.getName();
                File tempFile = new File(destDir + fileName);
                String canonicalPath = tempFile.getCanonicalPath();
                // Rejects any entry whose canonical path lands outside destDir, for example
                // "../x"; the second clause accepts an entry that resolves to destDir itself.
                if (!canonicalPath.startsWith(canonicalDest)
                        && !(canonicalPath + File.separator).equals(canonicalDest)) {
                    throw new IOException("Zip entry outside of target directory: " + fileName);
                }
                // Parent folders are created here because archives may list files without separate
                // directory entries.
                if (!tempFile.getParentFile().exists()) {
                    tempFile.getParentFile().mkdirs();
                }
                if (currentZipEntry.isDirectory()) {
                    if (!tempFile.exists()) {
                        tempFile.mkdir();
                    }
                    currentEntry++;
                    progress = (currentEntry / entries) * 100.0f;
                    // Each entry, directory or file, sends one progress message with loaded =
                    // entries done so far and total = entry count.
                    sendProgress(entries, currentEntry, callbackContext);
                    continue;
                }
                if (!tempFile.exists()) {
                    tempFile.createNewFile();
                }
                try (FileOutputStream tempOutputStream = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[1024];
                    int hasRead = 0;
                    while ((hasRead = zipInput.read(buffer)) > 0) {
                        tempOutputStream.write(buffer, 0, hasRead);
                    }
                    tempOutputStream.flush();
                }
                currentEntry++;
                progress = (currentEntry / entries) * 100.0f;
                sendProgress(entries, currentEntry, callbackContext);
            }
            logMessage("EXTRACT", "Progress: " + (int) progress + "%");
        } catch (Exception e) {
            e.printStackTrace();
            // The version is not saved on failure, so hasVersion stays false and a later extract
            // of the same version unpacks again over any partial files.
            callbackContext.error("Something failed with the extract...");
            return;
        }

        String wwwFile = myContext.getFileStreamPath(zip).getAbsolutePath();
        if (myContext.getFileStreamPath(zip).exists()) {
            // The archive is deleted once extracted, so another extract needs a fresh download.
            String deleteCmd = "rm -r " + wwwFile;
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(deleteCmd);
                logMessage("REMOVE", "Removed www.zip");
            } catch (IOException e) {
                logMessage("REMOVE", "Failed to remove " + wwwFile + ". Error: " + e.getMessage());
            }
        }

        // final sanity check
        File www = new File(destDir + "www/index.html");
        // The version is recorded only when the archive held a top-level www folder with
        // index.html; otherwise its files stay on disk but are not registered.
        if (www.exists()) {
            saveVersion(version);
            callbackContext.success("done");
        } else {
            callbackContext.error("www/index.html not found");
        }
    }

    private Set<String> getMyVersions() {
        // a copy: the set that getStringSet returns must not be changed
        return new HashSet<String>(prefs.getStringSet("my_versions", new HashSet<String>()));
    }

    private boolean hasVersion(String version) {
        Set<String> versions = getMyVersions();
        logMessage("HASVER", "Checking " + version + "...");
        for (String s : versions) {
            // Stored entries have the form "version|count"; only the part before the bar is the
            // version name.
            String[] version_string = s.split("\\|");
            logMessage("HASVER", version_string[0] + " == " + version);
            if (version_string[0].equals(version)) {
                logMessage("HASVER", "Yes");
                return true;
            }
        }
        logMessage("HASVER", "No");
        return false;
    }

    private void saveVersion(String version) {
        // Setting lastVersion makes the next start-page load redirect to this version.
        prefs.edit().putString("lastVersion", version).apply();

        // Increase version_count
        Integer version_count = prefs.getInt("version_count", 0) + 1;
        // The counter only grows here and is reset to 0 only by clearVersions, so each save gets a
        // higher number.
        prefs.edit().putInt("version_count", version_count).apply();

        // Example: the third save ever, of version "abc", stores "abc|3".
        String s = version + "|" + version_count.toString();
        Set<String> versions = getMyVersions();
        versions.add(s);
        prefs.edit().putStringSet("my_versions", versions).apply();
        // Pruning runs after the new entry is written so the newest version is counted.
        cleanupVersions();
    }

    private SharedPreferences getPreferences() {
        return myContext.getSharedPreferences("com.milera.plugins.update", Context.MODE_PRIVATE);
    }

    private void logMessage(String key, String message) {
        if (debug) {
            Log.i("HotUpdatePlugin " + key, message);
        }
    }

    private void redirect(final String version, final boolean recreatePlugins) {
        // An empty version is ignored; otherwise it also becomes lastVersion.
        if (!version.equals("")) {
            prefs.edit().putString("lastVersion", version).apply();
            File versionDir = myContext.getDir(version, Context.MODE_PRIVATE);
            // listFiles is null only when the path is not a readable directory; an empty directory
            // still passes.
            if (versionDir.listFiles() != null) {
                final String deploy_url = versionDir.toURI() + "www/index.html";

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logMessage("REDIRECT", "Loading deploy version: " + version);
                        // Records which version the web view was pointed at.
                        prefs.edit().putString("loaded_uuid", version).apply();
                        // loadUrlIntoView needs the UI thread; recreatePlugins is false from
                        // onMessage, so plugin instances are kept.
                        webView.loadUrlIntoView(deploy_url, recreatePlugins);
                    }
                });
            }
        }
    }

    private void cleanupVersions() {
        int version_count = prefs.getInt("version_count", 0);
        Set<String> versions = getMyVersions();
        if (version_count > 5 && versions.size() > 5) {
            // Entries numbered below count minus 5 are dropped with their directories. Example:
            // count 8 gives threshold 3, removing "|1" and "|2" and keeping 3 through 8, six
            // entries.
            int threshold = version_count - 5;
            Iterator<String> i = versions.iterator();
            while (i.hasNext()) {
                String version = i.next();
                String[] version_string = version.split("\\|");
                logMessage("VERSION", version);
                int version_number = Integer.parseInt(version_string[1]);
                if (version_number < threshold) {
                    logMessage("REMOVING", version);
                    i.remove();
                    removeVersion(version_string[0]);
                }
            }

            logMessage("VERSIONCOUNT", Integer.valueOf(versions.size()).toString());
            // Writes back the pruned copy; without this the removed entries would stay in
            // preferences though their directories are gone.
            prefs.edit().putStringSet("my_versions", versions).apply();
        }
    }

    private void clearVersions() {
        Set<String> versions = getMyVersions();
        for (String s : versions) {
            String version = s.split("\\|")[0];
            removeVersion(version);
        }
        // After the directories are removed, the list and counter are reset so numbering restarts
        // at 1.
        prefs.edit().remove("my_versions").apply();
        prefs.edit().putInt("version_count", 0).apply();
    }

    private void removeVersion(String version) {
        File versionDir = myContext.getDir(version, Context.MODE_PRIVATE);
        if (versionDir.exists()) {
            // Passed as separate arguments so the path is never split on whitespace
            String[] deleteCmd = {"rm", "-r", versionDir.getAbsolutePath()};
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(deleteCmd);
            } catch (IOException e) {
                logMessage("REMOVE", "Failed to remove " + version + ". Error: " + e.getMessage());
            }
        }
    }

    private void initVersionChecks() {
        try {
            String currentAppVersion = constructVersionLabel(getAppPackageInfo());
            String lastAppVersion = prefs.getString("lastAppVersion", "");

            logMessage("version", "currentAppVersion = " + currentAppVersion);
            logMessage("version", "lastAppVersion = " + lastAppVersion);

            // On first run the stored label defaults to "", so this branch always runs once.
            if (!currentAppVersion.equals(lastAppVersion)) {
                prefs.edit().putString("lastAppVersion", currentAppVersion).apply();
                // Resetting lastVersion makes onMessage stay on the bundled assets until a new
                // version is extracted.
                prefs.edit().putString("lastVersion", NO_LAST_VERSION).apply();
                // If the app version has changed, then welp remove all the downloaded versions and start fresh
                clearVersions();
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    private String constructVersionLabel(PackageInfo packageInfo) {
        String versionName = packageInfo.versionName;
        String lastUpdateTime = String.valueOf(packageInfo.lastUpdateTime);
        // Including lastUpdateTime means reinstalling the same versionName still counts as a
        // change and clears downloaded versions.
        return versionName + ":" + lastUpdateTime;
    }

    private PackageInfo getAppPackageInfo() throws PackageManager.NameNotFoundException {
        PackageManager manager = cordova.getActivity().getPackageManager();
        return manager.getPackageInfo(cordova.getActivity().getPackageName(), 0);
    }

    private void sendProgress(int total, int current,CallbackContext callbackContext) {
        JSONObject json = new JSONObject();
        try {
            json.put("lengthComputable", true);
            json.put("loaded", current);
            json.put("total", total);
        } catch (JSONException ignored) {
        }
        PluginResult progressResult = new PluginResult(PluginResult.Status.OK, json);
        // Keeping the callback open lets later progress messages and the final success or error
        // reach the same JavaScript callback.
        progressResult.setKeepCallback(true);
        callbackContext.sendPluginResult(progressResult);
    }

    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context myContext;
        private CallbackContext callbackContext;

        public DownloadTask(Context context, CallbackContext callbackContext) {
            this.myContext = context;
            this.callbackContext = callbackContext;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    String message = "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                    this.callbackContext.error(message);
                    return message;
                }
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                logMessage("DOWNLOAD", "File size: " + fileLength);
                // download the file
                input = connection.getInputStream();
                output = myContext.openFileOutput("www.zip", Context.MODE_PRIVATE);

                byte data[] = new byte[4096];
                int total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    output.write(data, 0, count);
                    // Progress is sent only when the server gave a positive Content-Length; with
                    // -1 the download proceeds silently until success.
                    if (fileLength > 0)
                        sendProgress(fileLength, total,callbackContext);
                }
            } catch (Exception e) {
                this.callbackContext.error("Something failed with the download...");
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            SharedPreferences prefs = getPreferences();
            String uuid = prefs.getString("upstream_uuid", "");
            // Copies the "upstream_uuid" preference, or "" if unset, into "uuid" after a completed
            // download.
            prefs.edit().putString("uuid", uuid).apply();
            logMessage("success--","DOWNLOAD success");
            this.callbackContext.success("true");
            return null;
        }
    }
}
