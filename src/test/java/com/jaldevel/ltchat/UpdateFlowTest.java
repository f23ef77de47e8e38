/*
 * Drives MainActivity's startup update checks under Robolectric against a local UpdateServer built
 * on a temporary folder, into which each test writes the files it needs before calling start().
 * setUp stores the server's URLs in the app_properties preferences before any activity starts. The
 * checks run on other threads, so tests poll rather than assert at once: awaitSetting waits for a
 * stored value, UpdateHost.awaitDialog for a shown dialog, and checkerStillRuns for threads still
 * inside MainActivity's nested classes.
 */
package com.jaldevel.ltchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import updateserver.UpdateServer;

/** Jobs A3-A6: the update flows from MainActivity's start against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File folder;
    UpdateServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        folder = tmp.newFolder("server");
        server = new UpdateServer(folder);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Runs before any test calls start(), so the activity's check finds the server's URLs
        // already stored.
        UpdateHost.pointAt(app, server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void write(String name, String text) throws IOException {
        // Overwrites any earlier file of that name, storing the text as UTF-8.
        Files.write(new File(folder, name).toPath(), text.getBytes("utf-8"));
    }

    MainActivity start() {
        // setup() runs the activity through create, start and resume on the calling thread.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void awaitSetting(String key, int value) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s. A missing key reads as 0, so awaiting 0
        // passes at once. The assert then fails with the key as its message if the value never
        // came.
        for (int i = 0; i < 200 && AppProperties.getProperty(app, key, 0) != value; i++) Thread.sleep(50);
        assertEquals(key, value, AppProperties.getProperty(app, key, 0));
    }

    /** Waits for MainActivity's checking threads to end, and tells whether one still runs. */
    static boolean checkerStillRuns() throws InterruptedException {
        // Up to 100 rounds of 50 ms: returns false on the first snapshot in which no thread's
        // stack holds a frame of a class named MainActivity$..., and true if such a frame is still
        // there after about 5 s.
        for (int i = 0; i < 100; i++) {
            boolean found = false;
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
                for (StackTraceElement frame : stack) found |= frame.getClassName().startsWith(MainActivity.class.getName() + "$");
            if (!found) return false;
            Thread.sleep(50);
        }
        return true;
    }

    Map<String, ?> settings() {
        // The same preferences file that pointAt writes and AppProperties.getProperty reads.
        return app.getSharedPreferences("app_properties", 0).getAll();
    }

    @Test
    public void newerSettingsAreSavedWithTheirTypes() throws Exception {
        // Each value checks its stored type: 1.5 must come back as a Float, true as a Boolean, and
        // 12345678901, too big for an int, as a Long. props_ver 7 is the value awaited before
        // reading.
        write("props-android-official.json", "{\"props_ver\":7,\"ver\":1,\"greeting\":\"hi\",\"rate\":1.5,\"on\":true,\"big\":12345678901}");
        start();
        awaitSetting("props_ver", 7);
        assertEquals("hi", settings().get("greeting"));
        assertEquals(1.5f, settings().get("rate"));
        assertEquals(true, settings().get("on"));
        assertEquals(12345678901L, settings().get("big"));
    }

    @Test
    public void olderSettingsAreNotSaved() throws Exception {
        // commit() writes synchronously, so the stored props_ver 9 is already above the served 8
        // when start() runs.
        app.getSharedPreferences("app_properties", 0).edit().putInt("props_ver", 9).commit();
        write("props-android-official.json", "{\"props_ver\":8,\"greeting\":\"hi\"}");
        // The test waits for res_ver to reach 265, because a rejected settings file leaves no
        // value of its own to await.
        write("res_v265.json", "{}");
        start();
        awaitSetting("res_ver", 265);
        assertEquals(9, AppProperties.getProperty(app, "props_ver", 0));
        assertNull(settings().get("greeting"));
    }

    @Test
    public void aNewerAppVersionIsOfferedAndNeverIgnoresIt() throws Exception {
        // Offers ver 2 with a version name for the prompt, which is expected to name the running
        // 1.0 as well as 2.0.
        write("props-android-official.json", "{\"ver\":2,\"ver_name\":\"2.0\",\"pkg_url\":\"http://127.0.0.1/app.apk\"}");
        start();
        // null accepts any dialog that is showing.
        AlertDialog prompt = (AlertDialog) UpdateHost.awaitDialog(null);
        String text = ((TextView) prompt.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains("1.0") && text.contains("2.0"));
        // The neutral button must store the offered version 2 as ignore_ver and let the checker
        // thread end.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        awaitSetting("ignore_ver", 2);
        assertFalse(checkerStillRuns());
    }

    @Test
    public void updateOpensThePackageUrl() throws Exception {
        write("props-android-official.json", "{\"ver\":2,\"ver_name\":\"2.0\",\"pkg_url\":\"http://127.0.0.1/app.apk\"}");
        MainActivity activity = start();
        AlertDialog prompt = (AlertDialog) UpdateHost.awaitDialog(null);
        // The positive button opens pkg_url. The intent may be started after a delay, so the loop
        // below polls for up to 10 s.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent opened = null;
        for (int i = 0; i < 200 && opened == null; i++) {
            Thread.sleep(50);
            opened = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1/app.apk", opened.getDataString());
    }

    @Test
    public void withNoSettingsFileASettingsOnlyPackageIsSaved() throws Exception {
        // No props file is written, so the settings this resource file carries are expected to be
        // saved. greeting is polled for a further 5 s, since it may land after res_ver.
        write("res_v265.json", "{\"props_ver\":6,\"greeting\":\"from res\"}");
        start();
        awaitSetting("res_ver", 265);
        for (int i = 0; i < 100 && settings().get("greeting") == null; i++) Thread.sleep(50);
        assertEquals("from res", settings().get("greeting"));
    }

    @Test
    public void aResourcePackageIsDownloadedInstalledAndLoaded() throws Exception {
        File www = tmp.newFolder("www");
        Files.write(new File(www, "index.html").toPath(), "<p>v300</p>".getBytes("utf-8"));
        // res_v300.zip holds only index.html, at its top level.
        UpdateHost.zip(www, new File(folder, "res_v300.zip"));
        MainActivity activity = start();
        File old = new File(UpdateManager.getWWWDir(activity), "old.html");
        // Planted after start() in the live www folder; installing version 300 must remove it.
        Files.write(old.toPath(), "old".getBytes("utf-8"));

        AlertDialog prompt = (AlertDialog) UpdateHost.awaitDialog(null);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the choice, waits for a second dialog (any but the prompt) to show before the
        // download is completed.
        UpdateHost.awaitDialog(prompt);
        WebView webView = AppUtil.cordovaSystemWebView;
        // Resets the last loaded URL, so the assert below shows that the app itself loaded the new
        // index.
        webView.loadUrl("about:blank");
        // Exactly one download was pending; UpdateHost fetched it from the server and broadcast
        // its completion.
        assertEquals(1, UpdateHost.completeDownloads(activity));

        assertEquals(300, AppProperties.getProperty(app, "res_ver", 0));
        File index = new File(UpdateManager.getWWWDir(activity), "index.html");
        assertEquals("<p>v300</p>", new String(Files.readAllBytes(index.toPath()), "utf-8"));
        assertFalse(old.exists());
        assertEquals(index.toURI().toString(), shadowOf(webView).getLastLoadedUrl());
        // Once the download completes, the completion receiver must be unregistered.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.getBroadcastReceiver() instanceof UpdateManager.DownloadCompleteReceiver));
        assertFalse(checkerStillRuns());
    }

    @Test
    public void aZipEntryOutsideWwwIsRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // An entry name that climbs out of the target folder through "..".
            zip.putNextEntry(new ZipEntry("../escaped.html"));
            zip.write("x".getBytes());
        }
        try {
            UpdateManager.extractRes(app, new ByteArrayInputStream(bytes.toByteArray()), false);
            fail();
        } catch (IOException e) {
            // The refusal must name the entry, and nothing may be written next to the www folder.
            assertTrue(e.getMessage().contains("escaped.html"));
        }
        assertFalse(new File(UpdateManager.getWWWDir(app).getParentFile(), "escaped.html").exists());
    }
}
