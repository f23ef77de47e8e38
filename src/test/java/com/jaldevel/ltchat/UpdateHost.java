package com.jaldevel.ltchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import updateserver.UpdateServer;

/**
 * The host's part of the update jobs under Robolectric, shared by AppRunner and the tests: points
 * the app's settings at the update server stand-in, waits for the worker threads' dialogs, and
 * plays DownloadManager: fetches each enqueued download into its destination, makes it readable
 * through the app's ContentResolver, and broadcasts ACTION_DOWNLOAD_COMPLETE.
 */
class UpdateHost {

    /** Where nothing listens: for runs that need no update server. */
    static final String NO_SERVER = "http://127.0.0.1:1";

    /**
     * commit() writes at once, so the URLs are stored before the activity reads them.
     */
    static void pointAt(Application app, String baseUrl) {
        app.getSharedPreferences("app_properties", 0).edit()
                .putString("props_url", baseUrl + "/props-android.json")
                .putString("ver_url", baseUrl + "/ver.do").commit();
    }

    /** Zips the files of dir into zip, names relative to dir. */
    static File zip(File dir, File zip) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Flat folders only: for a subfolder, readAllBytes throws. A path that is not a folder
            // makes listFiles return null.
            for (File f : dir.listFiles()) {
                out.putNextEntry(new ZipEntry(f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
        return zip;
    }

    /** Waits (10 s at most) for a dialog other than previous to show. */
    static Dialog awaitDialog(Dialog previous) throws InterruptedException {
        // Checks for up to 10 s (200 × 50 ms).
        for (int i = 0; i < 200; i++) {
            Dialog d = ShadowDialog.getLatestDialog();
            // The previous dialog is compared by identity, and a dialog that is no longer showing
            // is skipped.
            if (d != null && d != previous && d.isShowing()) return d;
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog showed");
    }

    /** Completes every enqueued download that is still pending; returns how many. */
    static int completeDownloads(Context context) throws Exception {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        // Waits up to 10 s for the first request to be enqueued.
        for (int i = 0; i < 200 && sdm.getRequestCount() == 0; i++) Thread.sleep(50);
        int done = 0;
        // the ids count on from 0 within a test
        for (long id = 0, found = 0; found < sdm.getRequestCount() && id < 100000; id++) {
            if (sdm.getRequest(id) == null) continue;
            found++;
            ShadowDownloadManager.ShadowRequest r = shadowOf(sdm.getRequest(id));
            // Downloads that are already complete are skipped, so a second call handles only new
            // requests.
            if (r.getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
            byte[] data;
            try (InputStream in = new URL(r.getUri().toString()).openStream()) {
                data = in.readAllBytes();
            }
            File dest = new File(r.getDestination().getPath());
            dest.getParentFile().mkdirs();
            Files.write(dest.toPath(), data);
            r.setTotalSize(data.length);
            r.setBytesSoFar(data.length);
            r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // Uses the same id as the broadcast extra, so the stream the app opens belongs to the
            // completed request.
            Uri uri = ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), id);
            shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
            context.getContentResolver().notifyChange(UpdateManager.CONTENT_URI, null);
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            done++;
        }
        // Runs the queued receiver work, so callers can assert as soon as this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return done;
    }
}
