package com.jaldevel.ltchat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way Android would, with Robolectric as the host: MyApplication, then
 * MainActivity, with the update settings pointed at this machine; prints what the web view
 * loaded. Not a test: the README's start command runs it, the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        app.getSharedPreferences("app_properties", 0).edit()
                .putString("props_url", "http://127.0.0.1:9/props-android.json")
                .putString("ver_url", "http://127.0.0.1:9/ver.do").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("loaded: " + shadowOf((WebView) AppUtil.cordovaSystemVebView).getLastLoadedUrl());
    }
}
