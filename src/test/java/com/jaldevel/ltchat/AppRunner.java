package com.jaldevel.ltchat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import updateserver.UpdateServer;

/**
 * Starts the app the way Android would, with Robolectric as the host: MyApplication, then
 * MainActivity, with the update settings pointed at the update server stand-in on 127.0.0.1,
 * which offers the sample resource package (src/test/resources/update-sample). It accepts the
 * update prompt as a user would, completes the download as DownloadManager would, and prints what
 * the web view loaded. Not a test: the README's start command runs it, the normal test run leaves
 * it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        File sample = new File("src/test/resources/update-sample");
        // The server serves a temporary copy, so the sample folder is never changed.
        File folder = Files.createTempDirectory("update-server").toFile();
        Files.copy(new File(sample, "props-android-official.json").toPath(), new File(folder, "props-android-official.json").toPath());
        UpdateHost.zip(new File(sample, "www"), new File(folder, "res_v300.zip"));
        UpdateServer server = new UpdateServer(folder);

        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity starts, otherwise it asks for the permission and loads
        // nothing.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Set before the activity is built, so the update check at start uses this server.
        UpdateHost.pointAt(app, server.getBaseUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = AppUtil.cordovaSystemWebView;
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());

        // Blocks until the update prompt appears; its OK button is then pressed as a user would.
        Dialog prompt = UpdateHost.awaitDialog(null);
        System.out.println("prompt: " + ((TextView) prompt.findViewById(android.R.id.message)).getText());
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Downloads only finish when this call completes them.
        System.out.println("downloads completed: " + UpdateHost.completeDownloads(activity));

        File index = new File(UpdateManager.getWWWDir(activity), "index.html");
        // res_ver is read after the install, so it shows the value the update left behind.
        System.out.println("installed: " + index + " (res_ver " + AppProperties.getProperty(activity, "res_ver", 0) + ")");
        System.out.println(new String(Files.readAllBytes(index.toPath()), "utf-8"));
        // Printed again to compare with the URL loaded before the update.
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        server.stop();
    }
}
