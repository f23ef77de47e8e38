/*
 * A Cordova plugin that holds one JS callback for WeChat pay results. execute stores the callback,
 * and onMessage forwards each pay-response message's array to it with the callback kept open, so
 * one registration serves every later payment. Results that arrive before registration are
 * dropped.
 */
package com.jaldevel.ltchat.plugin;

import com.jaldevel.ltchat.Constants;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Hands WeChat pay responses (from the wxapi activities) to the JS callback set for them.
 */
public class Wepay extends CordovaPlugin implements Constants {
    public final static String TAG = "WepayPlugin";

    private CallbackContext cbPayResponse = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        switch (action) {
            case "set_pay_response_callback":
                // Registering again replaces the stored callback.
                cbPayResponse = callbackContext;
                return true;
        }
        return false;
    }

    @Override
    public Object onMessage(String id, Object data) {
        // data is the response's JSONArray: transaction, errCode, errStr.
        switch (id) {
            case "__on_wx_pay_response__": {
                if (cbPayResponse != null) {
                    PluginResult r = new PluginResult(PluginResult.Status.OK, (JSONArray) data);
                    r.setKeepCallback(true);
                    cbPayResponse.sendPluginResult(r);
                }
                break;
            }
        }
        return null;
    }
}
