/*
 * Downloads an app or resource update through the system DownloadManager and applies it once the
 * download finishes. startUpdate stores the target version, the update kind and the download id in
 * fields, enqueues the request, shows a progress dialog and registers a completion receiver and a
 * content observer. The observer feeds byte counts into the dialog. The receiver matches the
 * finished id and either hands the APK to the package installer or unzips the archive into the www
 * directory, then records res_ver and reloads the main activity. startUpdate must run before
 * either callback, because both read the fields it sets.
 */
package com.jaldevel.ltchat;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cat.io.Stdio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpdateManager {
    public static final String TAG = "UpdateManager";

    /**
     * Download provider URI watched for progress changes; the observer is registered on it with
     * descendants included, so per-download rows also notify.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    Activity activity;
    DownloadManager manager;
    DownloadChangeObserver downloadObserver;
    File downDir;
    File curDownFile;
    /**
     * Stays -1 until enqueue returns an id; both callbacks compare against it to ignore other
     * downloads.
     */
    long curDownId;
    ProgressDialog progressDialog;
    /**
     * Written to the res_ver property only after a resource zip has been extracted without error.
     */
    int newVer;
    boolean isUpdateApp;
    /**
     * When true, the www directory is emptied before extraction, so a full package replaces old
     * files instead of overlaying them.
     */
    boolean fullPkg = false;

    public UpdateManager(Activity activity) {
        this.activity = activity;
        downDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The download directory is created up front because the request later targets a file
        // inside it.
        if(!downDir.exists())downDir.mkdirs();
        Log.i(TAG, "download dir: "+downDir);

        curDownId = -1;

        manager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static File getWWWDir(Context context){
        return context.getExternalFilesDir("www");
    }

    /**
     * Unzips every entry of the stream under the www directory, creating parent folders and
     * copying each entry's timestamp. cleanAll clears the directory only if it already existed.
     * The input stream is closed in finally even when extraction fails, and files written before a
     * failure stay in place.
     */
    public static void extractRes(Context context, InputStream in, boolean cleanAll) throws Exception {
        File wwwDir = getWWWDir(context);
        if(!wwwDir.exists()){
            wwwDir.mkdirs();
        }else if(cleanAll){
            Stdio.clearDir(wwwDir);
        }

        String wwwDirPath = wwwDir.getPath();

        try{
            ZipInputStream zis = new ZipInputStream(in);
            ZipEntry entry;
            while((entry = zis.getNextEntry())!=null){
                String name = entry.getName();
                if(entry.isDirectory()){
                    // Directory entry names end in a slash, which is dropped, e.g. "img/" becomes
                    // "img".
                    name = name.substring(0,name.length()-1);
                    File fentry = new File(wwwDirPath+File.separator+name);
                    // Path containment is checked before anything is created, so an escaping entry
                    // aborts the whole extraction.
                    checkInsideDir(wwwDir, fentry, name);
                    if (!fentry.exists()) {
                        fentry.mkdirs();
                    }
                }else{
                    long lastModified = entry.getTime();

                    File fentry = new File(wwwDirPath+File.separator+name);
                    checkInsideDir(wwwDir, fentry, name);
                    File pdir = fentry.getParentFile();
                    if(!pdir.exists()) pdir.mkdirs();

                    OutputStream out = new FileOutputStream(fentry);
                    try{
                        Stdio.copyStream(zis, out);
                    }catch (IOException e){
                        out.close();
                        fentry.delete();
                        throw e;
                    }
                    out.close();

                    fentry.setLastModified(lastModified);
                }
            }
            zis.close();
        }finally {
            in.close();
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. With base /x/www, the entry
     * "../a" resolves to /x/a and is rejected. Appending the separator stops a sibling such as
     * /x/wwwold from passing the prefix test.
     */
    private static void checkInsideDir(File baseDir, File target, String entryName) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid zip entry: " + entryName);
        }
    }

    /**
     * Starts one download. newRes becomes the stored resource version and isApp selects installer
     * versus extraction on completion; urlStr's last path segment names the local file.
     */
    public void startUpdate(String urlStr, int newRes, boolean isApp){
        newVer = newRes;
        isUpdateApp = isApp;

        Uri uri = Uri.parse(urlStr);
        String fileName = uri.getLastPathSegment();

        if(!isUpdateApp){
            // The name is lowercased first, so "RES_V12.zip" and "res_v12.zip" count as full
            // packages, while "res_v12_patch.zip" does not and is overlaid.
            fullPkg = fileName.toLowerCase().matches("^res_v\\d+\\.zip$");
        }

        curDownFile = new File(downDir, fileName);
        // A copy left from an earlier run is removed so the new download can be written to the
        // same name.
        if(curDownFile.exists()){
            curDownFile.delete();
        }
        Log.i(TAG, "download "+uri+" to file: "+curDownFile);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI );
        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // The title string's {file_name} placeholder is replaced with the downloaded file's name.
        String dTitle = activity.getString(R.string.update_download_title).replaceAll("\\{file_name\\}", fileName);
        request.setTitle(dTitle);
        request.setDescription(activity.getString(R.string.update_download_desc));

        if(isUpdateApp) {
            request.setMimeType("application/vnd.android.package-archive");
        }else{
            request.setMimeType("application/x-zip-compressed");
        }

        curDownId = manager.enqueue(request);
        // A new receiver is registered per call; it unregisters itself once its download id
        // completes.
        activity.registerReceiver(new DownloadCompleteReceiver(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.update_progress_title);
        progressDialog.setMessage(activity.getString(R.string.update_progress_msg));
        progressDialog.setIcon(R.mipmap.ic_launcher);
        progressDialog.setIndeterminate(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Placeholder maximum; the observer replaces it with the real byte total on the first
        // change.
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        // The dialog lives on the looper of the checking thread that started the update; that
        // loop ends with it.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                Looper.myLooper().quitSafely();
            }
        });
        progressDialog.show();

        // With a null handler, onChange runs directly on the thread that delivers the provider
        // notification.
        downloadObserver = new DownloadChangeObserver(null);
        activity.getContentResolver().registerContentObserver(CONTENT_URI, true, downloadObserver);
    }

    /**
     * On Android N and later the intent grants read access to the content URI; older versions
     * start it as a new task. The installer is launched only if some activity resolves the intent,
     * and any error is logged and reported, not thrown.
     */
    protected void installApk(Uri fileUri){
        Log.i(UpdateManager.class.getName(), "installing: "+fileUri);
        try{
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setDataAndType(fileUri, "application/vnd.android.package-archive");
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }else{
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if(activity.getPackageManager().queryIntentActivities(i,0).size()>0){
                activity.startActivity(i);
            }
        }catch(Throwable e){
            Log.e(TAG, "installApk error! ["+fileUri+"]", e);
            AppUtil.reportDebug("update", "installApk error", AppUtil.getThrowableString(e));
        }
    }

    /**
     * The version is saved and the web view reloaded only when extraction succeeds; any failure
     * skips all three steps and is reported instead.
     */
    protected void extractRes(Uri zipFileUri){
        try{
            InputStream in = activity.getContentResolver().openInputStream(zipFileUri);
            extractRes(activity, in, fullPkg);
            AppProperties.saveProperty(activity, "res_ver", newVer);
            AppUtil.mainActivity.clearCache();
            AppUtil.mainActivity.loadRootUrl();
        }catch(Throwable e){
            Log.e(TAG, "extractRes error! ["+zipFileUri+"]", e);
            AppUtil.reportDebug("update", "extractRes error", AppUtil.getThrowableString(e));
        }
    }

    class  DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Completion broadcasts for other ids fall through without touching the dialog or
            // registrations.
            if(action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
                long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
                if(downId == curDownId) {
                    // Dismissing also fires the dismiss listener, ending the looper the dialog was
                    // created on.
                    progressDialog.dismiss();
                    // The download is done: its receiver and progress observer are let go.
                    activity.unregisterReceiver(this);
                    activity.getContentResolver().unregisterContentObserver(downloadObserver);

                    // Content URI of the finished file as given by DownloadManager; both the
                    // installer and the extractor read from this URI.
                    Uri fileUri = manager.getUriForDownloadedFile(downId);
                    Log.i(TAG, "UriForDownloadedFile: "+fileUri);

                    if(isUpdateApp){
                        installApk(fileUri);
                    }else{
                        extractRes(fileUri);
                    }
                }
            }
        }
    }

    class DownloadChangeObserver extends ContentObserver {

        public DownloadChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(curDownId);
            // Looks up only the current download row, so progress from other downloads is not
            // shown.
            Cursor cur = manager.query(query);
            // 可能一下子有多个下载请求，但是为了简单此处只显示一个下载请求的进度
            if (cur != null && cur.moveToFirst()) {
                int columnTotal = cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int columnCurrent = cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int totalSize = cur.getInt(columnTotal);
                int currentSize = cur.getInt(columnCurrent);

                // Maximum and progress are both in bytes, e.g. 2048 of 8192 shows a quarter-full
                // bar.
                progressDialog.setMax(totalSize);
                progressDialog.setProgress(currentSize);
                Log.i(TAG, "progress: "+currentSize+"/"+totalSize);

                // Closes the dialog as soon as all bytes have arrived, possibly before the
                // completion broadcast.
                if(currentSize>=totalSize){
                    progressDialog.dismiss();
                }
            }
            if (cur != null) cur.close();
        }
    }
}
