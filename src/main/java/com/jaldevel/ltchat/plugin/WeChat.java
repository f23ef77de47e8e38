/*
 * A Cordova plugin whose JS side registers two long-lived callbacks through execute, one for login
 * responses and one for share responses. Other native code delivers the responses as plugin
 * messages. onMessage routes each message by its id to the matching callback and keeps that
 * callback open, so later responses reach it too. A response that arrives before its callback is
 * set is dropped.
 */
package com.jaldevel.ltchat.plugin;

import com.jaldevel.ltchat.Constants;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Hands WeChat login and share responses (from WXEntryActivity) to the JS callbacks set for them.
 */
public class WeChat extends CordovaPlugin implements Constants {
    public final static String TAG = "WeChatPlugin";

    private CallbackContext cbLoginResponse = null;
    private CallbackContext cbShareResponse = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        switch (action) {
            case "set_login_response_callback":
                // A later registration replaces the earlier callback, which then receives nothing
                // more.
                cbLoginResponse = callbackContext;
                return true;
            case "set_share_response_callback":
                cbShareResponse = callbackContext;
                return true;
        }
        // Returning false tells Cordova that the action is unknown.
        return false;
    }

    @Override
    public Object onMessage(String id, Object data) {
        // data is the response's JSONArray: transaction, errCode, errStr (and state, code for a login).
        CallbackContext cb = null;
        switch (id) {
            case "__on_wx_login_response__":
                cb = cbLoginResponse;
                break;
            case "__on_wx_share_response__":
                cb = cbShareResponse;
                break;
        }
        if (cb != null) {
            // The cast assumes the sender passed a JSONArray. Any other type throws
            // ClassCastException.
            PluginResult r = new PluginResult(PluginResult.Status.OK, (JSONArray) data);
            r.setKeepCallback(true);
            cb.sendPluginResult(r);
        }
        // Returning null lets PluginManager keep offering the message to other plugins.
        return null;
    }
}
