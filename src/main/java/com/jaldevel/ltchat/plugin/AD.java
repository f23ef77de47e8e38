package com.jaldevel.ltchat.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stub plugin: is_ready always succeeds with 0, play_ad always fails, and reset does nothing.
 */
public class AD extends CordovaPlugin {

    public static final String TAG = "ADPlugin";

    public AD() {
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Called when the activity is to be shut down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Executes the request.
     *
     * @param action        The action to execute.
     * @param args          The exec() arguments.
     * @param callbackContext   The callback context used when calling back into JavaScript.
     * @return              Whether the action was valid.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (action.equals("is_ready")) {
            callbackContext.success(0);
            return true;
        }

        if (action.equals("play_ad")) {
            callbackContext.error("AD has not inited!");
            return true;
        }

        if (action.equals("reset")) {
            return true;
        }

        // Unknown actions return false, so Cordova reports them as invalid.
        return false;
    }
}
