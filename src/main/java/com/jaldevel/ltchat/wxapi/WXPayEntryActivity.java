/*
 * Receives WeChat payment callback intents. It builds an SDK handle from the "wx_appid" property
 * and lets it parse the intent into onResp. onResp forwards a pay result to the "Wepay" Cordova
 * plugin as "__on_wx_pay_response__" with transaction, errCode and errStr, then closes the
 * activity.
 */
package com.jaldevel.ltchat.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cat.types.Type;
import cat.util.Strings;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.jaldevel.ltchat.AppProperties;
import com.jaldevel.ltchat.AppUtil;
import com.jaldevel.ltchat.Constants;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler, Constants, ConstantsAPI {

    public static final String TAG = "WXPayEntryActivity";
    /**
     * Remains null when the configured app id is empty, and onNewIntent checks for that.
     */
    private IWXAPI wxapi;

    private String wxAppId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wxAppId = AppProperties.getProperty(this, "wx_appid", "YOUR_WX_APP_ID");
        if(!Strings.isEmpty(wxAppId)) {
            wxapi = WXAPIFactory.createWXAPI(this, wxAppId);
            wxapi.handleIntent(getIntent(), this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent consistent with the one just handed to the
        // SDK.
        setIntent(intent);
        if(wxapi != null) wxapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "resp0:"+resp);

        // Only pay responses are forwarded; any other type is logged and just closes the activity.
        if(resp.getType() == COMMAND_PAY_BY_WX)
        {
            PayResp response = (PayResp) resp;
            Log.i(TAG, "transaction:"+response.transaction+",code:"+response.errCode+",msg:"+response.errStr+",returnkey"+response.returnKey);

            CordovaPlugin plugin = AppUtil.cordovaPluginManager.getPlugin("Wepay");
            if (plugin != null){
                JSONArray args = new JSONArray();
                args.put(response.transaction);
                args.put(response.errCode);
                // A null errStr is sent as "" so the plugin always receives three values.
                args.put(Type.getString(response.errStr, ""));
                plugin.onMessage("__on_wx_pay_response__", args);
            }

        }
        finish();
    }
}
