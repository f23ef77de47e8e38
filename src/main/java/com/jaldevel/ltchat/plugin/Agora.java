package com.jaldevel.ltchat.plugin;

import android.util.Log;

import com.jaldevel.ltchat.Constants;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stub plugin: only check_for_ready succeeds. Every other action except set_event_handler fails.
 */
public class Agora extends CordovaPlugin implements Constants {

    public static final String TAG = "AgoraPlugin";

    public Agora() {
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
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

        Log.d(TAG, action+"("+args.toString()+")");

        if (action.equals("check_for_ready")) {
            callbackContext.success(0);
            return true;
        }

        if (action.equals("set_event_handler")) {
            // Accepted without calling back.
            return true;
        }

        // Returns true so Cordova treats unknown actions as handled; the failure reaches
        // JavaScript only through this error.
        callbackContext.error("Agora has not inited");
        return true;
    }
}
