/*
 * Connects a Cordova web view to the MiPush client SDK. JavaScript calls reach execute, which
 * stores long-lived callbacks for incoming events, starts registration, or, once a registration id
 * is known, forwards an action to MiPushClient. Registration and SDK results come back later
 * through onMessage, where message ids are matched to the stored callbacks. Each result is sent
 * with keepCallback set, so one JavaScript callback can fire many times. On Android M and later,
 * registration waits for storage permission, and the permission result calls regMiPush again.
 */
package com.jaldevel.ltchat.plugin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import cat.types.Type;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.jaldevel.ltchat.AppUtil;
import com.jaldevel.ltchat.Constants;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiPush extends CordovaPlugin implements Constants {
    private final static String MIPUSH_APPID = "YOUR_MIPUSH_APP_ID";
    private final static String MIPUSH_APPKEY = "YOUR_MIPUSH_APP_KEY";

    /**
     * Set just before registerPush, so registration starts at most once; it stays false while
     * permission is pending, which lets a later grant still call regMiPush.
     */
    private boolean inited = false;
    /**
     * Stays null until __on_register_result__ arrives; while null, execute rejects every action
     * except the first four, and the lifecycle hooks skip clearing notifications.
     */
    private String regId = null;
    /**
     * Each callback field holds only the most recent CallbackContext for its action, so a repeated
     * call replaces the earlier JavaScript listener.
     */
    private CallbackContext cbReceivePassThroughMessage = null;
    private CallbackContext cbNotificationMessageArrived = null;
    private CallbackContext cbNotificationMessageClicked = null;
    private CallbackContext cbRegisterReady = null;
    /**
     * These callbacks are not answered in execute; onMessage answers them when the SDK reports the
     * matching result.
     */
    private CallbackContext cbSetAlias = null;
    private CallbackContext cbUnsetAlias = null;
    private CallbackContext cbSetUserAccount = null;
    private CallbackContext cbUnsetUserAccount = null;
    private CallbackContext cbSubscribe = null;
    private CallbackContext cbUnsubscribe = null;
    private CallbackContext cbSetAcceptTime = null;

    public final static String TAG = "MiPushPlugin";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // Notifications are cleared only after registration has produced an id; the same check
        // guards onResume, onStart and onStop.
        if (regId != null) {
            MiPushClient.clearNotification(cordova.getContext());
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if (regId != null) {
            MiPushClient.clearNotification(cordova.getContext());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (regId != null) {
            MiPushClient.clearNotification(cordova.getContext());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (regId != null) {
            MiPushClient.clearNotification(cordova.getContext());
        }
    }

    //注册
    private void regMiPush() {

        // The runtime check is needed only on API 23 and later. If the permission is missing, the
        // request is made and the method returns with inited still false, so registration happens
        // later in onRequestPermissionResult.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // This request code must match the one checked in onRequestPermissionResult, or a
                // grant will not restart registration.
                cordova.requestPermission(this, 0x7e01, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return ;
            }
        }
        // Marked before calling the SDK, so a check_for_ready that arrives again while
        // registration is in progress does not register twice.
        inited = true;
        MiPushClient.registerPush(cordova.getActivity(), MIPUSH_APPID, MIPUSH_APPKEY);

        // Sends SDK log output to Logcat under this plugin's TAG; setTag is ignored, so every line
        // keeps that tag.
        LoggerInterface newLogger = new LoggerInterface() {
            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d(TAG, content, t);
            }

            @Override
            public void log(String content) {
                Log.d(TAG, content);
            }
        };
        Logger.setLogger(cordova.getActivity(), newLogger);
    }

    @Override
    public void onRequestPermissionResult(int reqCode, String[] permissions, int[] grants)
            throws JSONException {
        super.onRequestPermissionResult(reqCode, permissions, grants);
        // Android can deliver empty arrays when a permission request is interrupted; without this
        // guard, permissions[0] would throw.
        if (permissions.length == 0) {
            return ;
        }
        // Only one permission is ever requested with this code, so checking the first entry is
        // enough.
        if (reqCode == 0x7e01 && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The inited check stops a second registration if the result arrives after
            // registration has already started.
            if (grants[0] == PackageManager.PERMISSION_GRANTED && !inited) {
                regMiPush();
            }
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {

        // Stays -1 for any action that neither switch recognises, which leads to the final return
        // false.
        int type = -1;

        // The first switch lists the only actions accepted before registration: ready check and
        // the three event listeners.
        switch (action) {
            case "check_for_ready":
                type = 0;
                break;
            case "set_receive_pass_through_message_callback":
                type = 1;
                break;
            case "set_notification_message_arrived_callback":
                type = 2;
                break;
            case "set_notification_message_clicked_callback":
                type = 3;
                break;
        }

        switch (type) {
            case 0:
                //注册MiPush
                cbRegisterReady = callbackContext;
                // If registration has already finished, the id is sent at once, and the callback
                // is kept open so a later register result can reach it again.
                if (regId != null) {
                    PluginResult r = new PluginResult(PluginResult.Status.OK, regId);
                    r.setKeepCallback(true);
                    cbRegisterReady.sendPluginResult(r);
                }
                // For example, on the first check_for_ready with permission already granted, regId
                // is null and inited is false, so regMiPush runs; a second call only replaces
                // cbRegisterReady and resends any known id.
                if (!inited) {//初始化
                    regMiPush();
                }
                return true;
            case 1:
                cbReceivePassThroughMessage = callbackContext;
                return true;
            case 2:
                cbNotificationMessageArrived = callbackContext;
                return true;
            case 3:
                cbNotificationMessageClicked = callbackContext;
                return true;
            default:
        }

        // Every action below needs a registration id; while regId is null, even an unknown action
        // gets this error instead of a false return.
        if (regId == null) {
            callbackContext.error("MiPush has not registered");
            return true;
        }
        // Type is still -1 here, because the first switch returned for its own actions, so reusing
        // the numbers 0 to 17 cannot clash with the earlier meanings.
        switch (action) {
            case "disable_push":
                type = 0;
                break;
            case "enable_push":
                type = 1;
                break;
            case "pause_push":
                type = 2;
                break;
            case "resume_push":
                type = 3;
                break;
            case "set_alias":
                type = 4;
                break;
            case "unset_alias":
                type = 5;
                break;
            case "set_user_account":
                type = 6;
                break;
            case "unset_user_account":
                type = 7;
                break;
            case "subscribe":
                type = 8;
                break;
            case "unsubscribe":
                type = 9;
                break;
            case "set_accept_time":
                type = 10;
                break;
            case "report_message_clicked":
                type = 11;
                break;
            case "clear_notification":
                type = 12;
                break;
            case "set_badge_count":
                type = 13;
                break;
            case "get_regid":
                type = 14;
                break;
            case "get_all_alias":
                type = 15;
                break;
            case "get_all_topic":
                type = 16;
                break;
            case "get_all_user_account":
                type = 17;
                break;
        }
        switch (type) {
            case 0:
                MiPushClient.disablePush(cordova.getContext());
                callbackContext.success();
                return true;
            case 1:
                MiPushClient.enablePush(cordova.getContext());
                callbackContext.success();
                return true;
            case 2:
                // The null category argument is passed straight to the SDK.
                MiPushClient.pausePush(cordova.getContext(), null);
                callbackContext.success();
                return true;
            case 3:
                MiPushClient.resumePush(cordova.getContext(), null);
                callbackContext.success();
                return true;
            // args[0] is split on runs of ASCII or full-width commas, so "a,b，，c" makes three
            // calls, for "a", "b" and "c". A leading comma would also pass an empty first element.
            case 4: {
                // No success is sent here; each SDK answer reaches cbSetAlias through
                // __on_set_alias_result__, so one call with several aliases can receive several
                // results.
                cbSetAlias = callbackContext;
                String alias = args.getString(0);
                String[] arr = alias.split("[,，]+");
                for (String alia : arr) {
                    MiPushClient.setAlias(cordova.getContext(), alia, null);
                }
                return true;
            }
            case 5: {
                cbUnsetAlias = callbackContext;
                String alias = args.getString(0);
                String[] arr = alias.split("[,，]+");
                for (String alia : arr) {
                    MiPushClient.unsetAlias(cordova.getContext(), alia, null);
                }
                return true;
            }
            case 6: {
                cbSetUserAccount = callbackContext;
                String account = args.getString(0);
                String[] arr = account.split("[,，]+");
                for (String acc : arr) {
                    MiPushClient.setUserAccount(cordova.getContext(), acc, null);
                }
                return true;
            }
            case 7: {
                cbUnsetUserAccount = callbackContext;
                String account = args.getString(0);
                String[] arr = account.split("[,，]+");
                for (String acc : arr) {
                    MiPushClient.unsetUserAccount(cordova.getContext(), acc, null);
                }
                return true;
            }
            case 8: {
                cbSubscribe = callbackContext;
                String topic = args.getString(0);
                String[] arr = topic.split("[,，]+");
                for (String tpc : arr) {
                    MiPushClient.subscribe(cordova.getContext(), tpc, null);
                }
                return true;
            }
            case 9: {
                cbUnsubscribe = callbackContext;
                String topic = args.getString(0);
                String[] arr = topic.split("[,，]+");
                for (String tpc : arr) {
                    MiPushClient.unsubscribe(cordova.getContext(), tpc, null);
                }
                return true;
            }
            // The four integer arguments are passed to the SDK in their given order; the outcome
            // arrives later as __on_set_accept_time_result__.
            case 10:
                cbSetAcceptTime = callbackContext;
                MiPushClient.setAcceptTime(cordova.getContext(), args.getInt(0), args.getInt(1), args.getInt(2), args.getInt(3), null);
                return true;
            // args[0] is passed to reportMessageClicked, and success is reported right after the
            // call returns.
            case 11:
                MiPushClient.reportMessageClicked(cordova.getContext(), args.getString(0));
                callbackContext.success();
                return true;
            case 12:
                // Clearing runs on Cordova's thread pool, and success is reported at once, before
                // the clearing has necessarily finished.
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        MiPushClient.clearNotification(cordova.getContext());
                    }
                });
                callbackContext.success();
                return true;
            case 13:
                // The first argument is read as an int and passed to AppUtil.setBadgeCount; the
                // SDK is not involved.
                AppUtil.setBadgeCount(args.getInt(0));
                callbackContext.success();
                return true;
            // Returns the id stored by __on_register_result__; it cannot be null here because of
            // the registration check above.
            case 14:
                callbackContext.success(regId);
                return true;
            case 15: {
                // The SDK's list is copied into a JSONArray, so JavaScript receives a plain array;
                // the two cases that follow do the same for topics and user accounts.
                List<String> arr = MiPushClient.getAllAlias(cordova.getContext());
                JSONArray jA = new JSONArray();
                for (String alias : arr) {
                    jA.put(alias);
                }
                callbackContext.success(jA);
                return true;
            }
            case 16: {
                List<String> arr = MiPushClient.getAllTopic(cordova.getContext());
                JSONArray jA = new JSONArray();
                for (String topic : arr) {
                    jA.put(topic);
                }
                callbackContext.success(jA);
                return true;
            }
            case 17: {
                List<String> arr = MiPushClient.getAllUserAccount(cordova.getContext());
                JSONArray jA = new JSONArray();
                for (String acc : arr) {
                    jA.put(acc);
                }
                callbackContext.success(jA);
                return true;
            }
        }
        // Returning false tells Cordova that the action is unknown.
        return false;
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Cordova posts messages to each plugin in turn and stops at the first one that returns
        // non-null; this method always returns null, so other plugins and the web view still see
        // every message.
        switch (id) {
            case "__on_receive_pass_through_message__":{
                // The payload for the three notification and message events is cast to a
                // JSONObject and forwarded unchanged.
                JSONObject msg = (JSONObject) data;
                if(cbReceivePassThroughMessage!=null){
                    PluginResult r = new PluginResult(PluginResult.Status.OK, msg);
                    r.setKeepCallback(true);
                    cbReceivePassThroughMessage.sendPluginResult(r);
                }
                break;
            }
            case "__on_notification_message_arrived__":{
                JSONObject msg = (JSONObject) data;
                if(cbNotificationMessageArrived!=null){
                    PluginResult r = new PluginResult(PluginResult.Status.OK, msg);
                    r.setKeepCallback(true);
                    cbNotificationMessageArrived.sendPluginResult(r);
                }
                break;
            }
            case "__on_notification_message_clicked__":{
                // On a click, AppUtil.setTopApp runs and notifications are cleared if registered,
                // before the listener is told.
                AppUtil.setTopApp();
                if(regId!=null){
                    MiPushClient.clearNotification(cordova.getContext());
                }
                JSONObject msg = (JSONObject) data;
                if(cbNotificationMessageClicked!=null){
                    PluginResult r = new PluginResult(PluginResult.Status.OK, msg);
                    r.setKeepCallback(true);
                    cbNotificationMessageClicked.sendPluginResult(r);
                }
                break;
            }
            case "__on_register_result__":{
                // Once stored, the id unlocks the second group of actions in execute and turns on
                // notification clearing in the lifecycle hooks.
                regId = (String) data;
                if(cbRegisterReady!=null){
                    PluginResult r = new PluginResult(PluginResult.Status.OK, regId);
                    r.setKeepCallback(true);
                    cbRegisterReady.sendPluginResult(r);
                }
                break;
            }
            case "__on_set_alias_result__":{
                // Result payloads are two-element arrays: arr[0] is converted by Type.getBoolean
                // with false as the fallback and chooses OK or ERROR, and arr[1] is sent as the
                // String message. The same pattern follows for the other results.
                Object[] arr =(Object[]) data;
                boolean res = Type.getBoolean(arr[0], false);
                if(cbSetAlias!=null){
                    PluginResult r = new PluginResult(res?PluginResult.Status.OK:PluginResult.Status.ERROR, (String)arr[1]);
                    r.setKeepCallback(true);
                    cbSetAlias.sendPluginResult(r);
                }
                break;
            }
            case "__on_unset_alias_result__":{
                Object[] arr =(Object[]) data;
                boolean res = Type.getBoolean(arr[0], false);
                if(cbUnsetAlias!=null){
                    PluginResult r = new PluginResult(res?PluginResult.Status.OK:PluginResult.Status.ERROR, (String)arr[1]);
                    r.setKeepCallback(true);
                    cbUnsetAlias.sendPluginResult(r);
                }
                break;
            }
            case "__on_set_account_result__":{
                Object[] arr =(Object[]) data;
                boolean res = Type.getBoolean(arr[0], false);
                if(cbSetUserAccount!=null){
                    PluginResult r = new PluginResult(res?PluginResult.Status.OK:PluginResult.Status.ERROR, (String)arr[1]);
                    r.setKeepCallback(true);
                    cbSetUserAccount.sendPluginResult(r);
                }
                break;
            }
            case "__on_unset_account_result__":{
                Object[] arr =(Object[]) data;
                boolean res = Type.getBoolean(arr[0], false);
                if(cbUnsetUserAccount!=null){
                    PluginResult r = new PluginResult(res?PluginResult.Status.OK:PluginResult.Status.ERROR, (String)arr[1]);
                    r.setKeepCallback(true);
                    cbUnsetUserAccount.sendPluginResult(r);
                }
                break;
            }
            case "__on_subscribe_result__": {
                Object[] arr = (Object[]) data;
                boolean res = Type.getBoolean(arr[0], false);
                if (cbSubscribe != null) {
                    PluginResult r = new PluginResult(res ? PluginResult.Status.OK : PluginResult.Status.ERROR, (String) arr[1]);
                    r.setKeepCallback(true);
                    cbSubscribe.sendPluginResult(r);
                }
                break;
            }
                // Unsubscribe results use the same two-element payload and go to the callback
                // stored by the latest unsubscribe call.
                case "__on_unsubscribe_result__": {
                Object[] arr = (Object[]) data;
                boolean res = Type.getBoolean(arr[0], false);
                if (cbUnsubscribe != null) {
                    PluginResult r = new PluginResult(res ? PluginResult.Status.OK : PluginResult.Status.ERROR, (String) arr[1]);
                    r.setKeepCallback(true);
                    cbUnsubscribe.sendPluginResult(r);
                }
                break;
            }
            // Accept-time results follow the same pattern and answer cbSetAcceptTime; with no
            // stored callback, the result is dropped.
            case "__on_set_accept_time_result__": {
                Object[] arr = (Object[]) data;
                boolean res = Type.getBoolean(arr[0], false);
                if (cbSetAcceptTime != null) {
                    PluginResult r = new PluginResult(res ? PluginResult.Status.OK : PluginResult.Status.ERROR, (String) arr[1]);
                    r.setKeepCallback(true);
                    cbSetAcceptTime.sendPluginResult(r);
                }
                break;
            }
        }
        // Null is returned for both handled and unknown ids, so no message is ever consumed here.
        return null;
    }
}
