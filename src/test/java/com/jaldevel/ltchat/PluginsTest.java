/*
 * Calls the AD, Agora and MiPush Cordova plugins through execute, the way the web page calls them,
 * and records every PluginResult they send back. setUp starts MainActivity with the Internet
 * permission and no update server. exec runs one action, asserts whether execute treated it as
 * known, then drains the main looper so posted results arrive before the test reads them. MiPush
 * tests first call register, which answers the storage permission request raised by
 * check_for_ready. Later steps deliver messages with PushService.deliver and read them back from
 * the callbacks that were set.
 */
package com.jaldevel.ltchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.xiaomi.mipush.sdk.PushService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs A8-A12: the plugins Cordova made from config.xml, called as the web page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /** Records what a plugin sends back to JS. */
    static class Recorder extends CallbackContext {
        /**
         * Results in the order they were sent, including repeated results on a kept callback.
         */
        final List<PluginResult> results = new ArrayList<>();

        Recorder() {
            // Bound to the web view that setup created.
            super("cb", AppUtil.cordovaWebView);
        }

        @Override
        public void sendPluginResult(PluginResult r) {
            results.add(r);
        }

        PluginResult last() {
            // Throws IndexOutOfBoundsException if nothing has been sent yet.
            return results.get(results.size() - 1);
        }
    }

    Application app;
    org.robolectric.android.controller.ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before setup so the activity finishes startup and builds the plugins.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        UpdateHost.pointAt(app, UpdateHost.NO_SERVER);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    static void idle() {
        // Runs work posted to the main thread, where plugins may deliver their results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Recorder exec(CordovaPlugin plugin, String action, JSONArray args, boolean valid) throws Exception {
        Recorder cb = new Recorder();
        // The action name serves as the failure message; valid is what execute must return, false
        // for unknown actions.
        assertEquals(action, valid, plugin.execute(action, args, cb));
        idle();
        return cb;
    }

    /** check_for_ready, granting the storage permission it asks for; returns its kept callback. */
    Recorder register(CordovaPlugin mipush) throws Exception {
        // No result yet; the plugin waits for the storage permission it has just requested.
        Recorder ready = exec(mipush, "check_for_ready", new JSONArray(), true);
        assertTrue(ready.results.isEmpty());
        // Answers using whatever request code the plugin used.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(code, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        return ready;
    }

    @Test
    public void miPushRegistersAndHandsDeliveredMessagesToTheirCallbacks() throws Exception {
        CordovaPlugin mipush = AppUtil.cordovaPluginManager.getPlugin("MiPush");
        Recorder ready = register(mipush);
        assertEquals(1, ready.results.size());
        // The registration id arrives on a kept callback, so the same JS callback can receive
        // further results.
        assertTrue(ready.last().getKeepCallback());
        String regId = ready.last().getStrMessage();
        assertFalse(regId.isEmpty());

        String[] kinds = {"pass_through", "arrived", "clicked"};
        String[] actions = {"set_receive_pass_through_message_callback", "set_notification_message_arrived_callback",
                "set_notification_message_clicked_callback"};
        for (int i = 0; i < kinds.length; i++) {
            Recorder cb = exec(mipush, actions[i], new JSONArray(), true);
            // deliver returns true when the message is accepted; passThrough is 1 only for the
            // first kind, where i is 0.
            assertTrue(PushService.deliver(app, kinds[i], "t" + i, "d", "c" + i, Collections.singletonMap("k", "v"), null, null, null));
            idle();
            JSONObject msg = new JSONObject(cb.last().getMessage());
            assertEquals("t" + i, msg.getString("title"));
            assertEquals("c" + i, msg.getString("content"));
            assertEquals(i == 0 ? 1 : 0, msg.getInt("passThrough"));
            assertEquals(PluginResult.Status.OK.ordinal(), cb.last().getStatus());
            assertEquals("v", msg.getJSONObject("extra").getString("k"));
        }
    }

    @Test
    public void miPushControlsAndQueriesAfterRegistration() throws Exception {
        CordovaPlugin mipush = AppUtil.cordovaPluginManager.getPlugin("MiPush");
        // Before registration, queries fail with an error result.
        Recorder early = exec(mipush, "get_all_alias", new JSONArray(), true);
        assertEquals(PluginResult.Status.ERROR.ordinal(), early.last().getStatus());
        assertEquals("MiPush has not registered", early.last().getStrMessage());

        String regId = register(mipush).last().getStrMessage();
        // The alias text splits on both the ASCII comma and the full-width comma, giving "a" and
        // "b", with one result each.
        Recorder alias = exec(mipush, "set_alias", new JSONArray().put("a,，b"), true);
        assertEquals(2, alias.results.size());
        assertEquals("a", alias.results.get(0).getStrMessage());
        assertEquals("b", alias.results.get(1).getStrMessage());
        assertEquals("[\"a\",\"b\"]", exec(mipush, "get_all_alias", new JSONArray(), true).last().getMessage());

        exec(mipush, "subscribe", new JSONArray().put("news"), true);
        exec(mipush, "set_user_account", new JSONArray().put("u1"), true);
        assertEquals("[\"news\"]", exec(mipush, "get_all_topic", new JSONArray(), true).last().getMessage());
        assertEquals("[\"u1\"]", exec(mipush, "get_all_user_account", new JSONArray(), true).last().getMessage());
        // [8,0,22,30] is reported as a zero-padded range, "08:00-22:30".
        assertEquals("08:00-22:30",
                exec(mipush, "set_accept_time", new JSONArray("[8,0,22,30]"), true).last().getStrMessage());
        assertEquals(regId, exec(mipush, "get_regid", new JSONArray(), true).last().getStrMessage());

        // Pausing makes a delivery carrying "a" be refused; resuming accepts it, and unsetting
        // alias "a" refuses it again.
        exec(mipush, "pause_push", new JSONArray(), true);
        assertFalse(PushService.deliver(app, "arrived", "t", "d", "c", null, "a", null, null));
        exec(mipush, "resume_push", new JSONArray(), true);
        assertTrue(PushService.deliver(app, "arrived", "t", "d", "c", null, "a", null, null));
        exec(mipush, "unset_alias", new JSONArray().put("a"), true);
        assertFalse(PushService.deliver(app, "arrived", "t", "d", "c", null, "a", null, null));

        exec(mipush, "set_badge_count", new JSONArray("[3]"), true);
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // While the activity is resumed there are two notifications; after pause only the badge
        // notification remains, and it carries number 3.
        assertEquals(2, shadowOf(nm).size());
        controller.pause();
        assertEquals(1, shadowOf(nm).size());
        assertEquals(3, shadowOf(nm).getNotification(AppUtil.BADGE_NOTIFICATION_ID).number);
        // A count of 0 clears every notification.
        exec(mipush, "set_badge_count", new JSONArray("[0]"), true);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // An unknown action makes execute return false.
        exec(mipush, "no_such_action", new JSONArray(), false);
    }

    @Test
    public void aFailedCommandResultReachesJsAsAnError() throws Exception {
        CordovaPlugin mipush = AppUtil.cordovaPluginManager.getPlugin("MiPush");
        register(mipush);
        // ",a" splits into an empty alias and "a": the empty one fails with ERROR first, then "a"
        // succeeds and is the only alias stored.
        Recorder alias = exec(mipush, "set_alias", new JSONArray().put(",a"), true);
        assertEquals(2, alias.results.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), alias.results.get(0).getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), alias.results.get(1).getStatus());
        assertEquals("[\"a\"]", exec(mipush, "get_all_alias", new JSONArray(), true).last().getMessage());
    }

    @Test
    public void adAndAgoraAnswerAsWritten() throws Exception {
        CordovaPlugin ad = AppUtil.cordovaPluginManager.getPlugin("AD");
        // Before init, AD reports "0" for ready, refuses play_ad, and sends nothing for reset.
        assertEquals("0", exec(ad, "is_ready", new JSONArray(), true).last().getMessage());
        assertEquals("AD has not inited!", exec(ad, "play_ad", new JSONArray(), true).last().getStrMessage());
        assertTrue(exec(ad, "reset", new JSONArray(), true).results.isEmpty());
        exec(ad, "other", new JSONArray(), false);

        CordovaPlugin agora = AppUtil.cordovaPluginManager.getPlugin("Agora");
        // Agora also reports "0" before init, sends nothing when its event handler is set, and
        // refuses join.
        assertEquals("0", exec(agora, "check_for_ready", new JSONArray(), true).last().getMessage());
        assertTrue(exec(agora, "set_event_handler", new JSONArray(), true).results.isEmpty());
        assertEquals("Agora has not inited", exec(agora, "join", new JSONArray(), true).last().getStrMessage());
    }
}
