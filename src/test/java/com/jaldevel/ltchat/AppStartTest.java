/*
 * Builds MainActivity under Robolectric and checks startup: the application and activity are
 * recorded in AppUtil, the AD, Agora and MiPush plugins exist, the local www/index.html is loaded,
 * and a wake lock is held until pause. It also covers the Internet permission request, with both a
 * denial and a grant, and the crash handler. That handler must write one report file and pass the
 * exception on to the default handler it replaced.
 */
package com.jaldevel.ltchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs A1, A2, A7: the app starts, asks for the Internet permission, and records crashes. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void noUpdateServer() {
        // Runs before each test, so startup finds no update server to contact.
        UpdateHost.pointAt(RuntimeEnvironment.getApplication(), UpdateHost.NO_SERVER);
    }

    static String lastLoadedUrl() {
        // Returns null until the web view has been told to load something.
        return shadowOf((WebView) AppUtil.cordovaSystemWebView).getLastLoadedUrl();
    }

    @Test
    public void mainActivityStartsCordovaAndLoadsTheLocalRoot() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting before setup lets the activity load the page at once, with no permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();

        assertSame(app, AppUtil.myApp);
        assertSame(c.get(), AppUtil.mainActivity);
        assertNotNull(AppUtil.cordovaPluginManager.getPlugin("AD"));
        assertNotNull(AppUtil.cordovaPluginManager.getPlugin("Agora"));
        assertNotNull(AppUtil.cordovaPluginManager.getPlugin("MiPush"));
        String loaded = lastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("file:/") && loaded.endsWith("/www/index.html"));

        // The wake lock is held while resumed and released on pause.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        c.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void internetPermissionIsAskedForAndADenialShowsTheAlert() {
        // Without the grant, the activity asks for permission and loads nothing; 32001 is the
        // request code it must use.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = c.get();
        assertNull(lastLoadedUrl());
        assertEquals(32001, shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] perms = {Manifest.permission.INTERNET};
        // A denial shows the alert toast and still loads nothing.
        activity.onRequestPermissionsResult(32001, perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.internet_permission_alert), ShadowToast.getTextOfLatestToast());
        assertNull(lastLoadedUrl());

        // The grant is set in the shadow first, so the activity's own permission check agrees with
        // the result it receives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        activity.onRequestPermissionsResult(32001, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(lastLoadedUrl().endsWith("/www/index.html"));
    }

    @Test
    public void anUncaughtExceptionIsRecordedAndHandedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The current default handler is restored in finally, so later tests do not keep the crash
        // handler.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // Installed before onCreate, so the crash handler captures this one as the handler to pass
        // exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        try {
            app.onCreate();
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
            Thread t = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            t.start();
            t.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
        assertEquals("boom", handedOn.get().getMessage());
        // Exactly one crash report is written under files/crash.
        File[] reports = new File(app.getFilesDir(), "crash").listFiles();
        assertEquals(1, reports.length);
    }
}
