/*
 * Checks three things about WeChat's callback activities: they pass WeChat responses to the
 * Cordova plugins that asked for them, they ignore an intent carrying another token key, and they
 * run the H5 payment page with its confirm dialog. MainActivity is set up before each test,
 * because callback reads plugins from AppUtil.cordovaPluginManager. fromWeChat builds a response
 * intent, and callback registers a PluginsTest.Recorder through a plugin action so the test can
 * read what the plugin sent back.
 */
package com.jaldevel.ltchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.jaldevel.ltchat.wxapi.WXEntryActivity;
import com.jaldevel.ltchat.wxapi.WXPayEntryActivity;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs A15, A16: WeChat's responses reach the Wepay and WeChat plugins; H5 pay mode. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    @Before
    public void startApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // NO_SERVER is a port where nothing listens, so the update check started by setup()
        // reaches no server.
        UpdateHost.pointAt(RuntimeEnvironment.getApplication(), UpdateHost.NO_SERVER);
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** An intent as the WeChat app sends it back, for a response of command type. */
    static Intent fromWeChat(Class<?> activity, int type, int errCode) {
        String pkg = "com.tencent.mm";
        int sdkVersion = 638058496;
        // The transaction and error text carry the type, so tx5 and err5 in an expected message
        // show which response produced it. The login code and state extras are put on every type
        // but appear only in the login result.
        return new Intent(RuntimeEnvironment.getApplication(), activity)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", pkg)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(null, sdkVersion, pkg))
                .putExtra("_wxapi_command_type", type)
                .putExtra("_wxapi_baseresp_errcode", errCode)
                .putExtra("_wxapi_baseresp_errstr", "err" + type)
                .putExtra("_wxapi_baseresp_transaction", "tx" + type)
                .putExtra("_wxapi_sendauth_resp_token", "code1")
                .putExtra("_wxapi_sendauth_resp_state", "state1");
    }

    static PluginsTest.Recorder callback(String plugin, String action) throws Exception {
        CordovaPlugin p = AppUtil.cordovaPluginManager.getPlugin(plugin);
        PluginsTest.Recorder cb = new PluginsTest.Recorder();
        // execute must accept the action with no arguments; the Recorder then collects every
        // result the plugin sends.
        assertTrue(p.execute(action, new JSONArray(), cb));
        return cb;
    }

    @Test
    public void payLoginAndShareResponsesReachTheirPlugins() throws Exception {
        PluginsTest.Recorder pay = callback("Wepay", "set_pay_response_callback");
        PluginsTest.Recorder login = callback("WeChat", "set_login_response_callback");
        PluginsTest.Recorder share = callback("WeChat", "set_share_response_callback");

        // Type 5 goes to Wepay as [transaction, errCode, errStr] and the activity finishes.
        // keepCallback stays true, so the same callback can get later responses.
        Activity a = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, 5, 0)).setup().get();
        assertTrue(a.isFinishing());
        assertEquals("[\"tx5\",0,\"err5\"]", pay.last().getMessage());
        assertTrue(pay.last().getKeepCallback());

        // Type 1 with errCode -2 reaches the login callback, with state and code appended after
        // the three common fields.
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, 1, -2)).setup();
        assertEquals("[\"tx1\",-2,\"err1\",\"state1\",\"code1\"]", login.last().getMessage());

        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, 2, 0)).setup();
        assertEquals("[\"tx2\",0,\"err2\"]", share.last().getMessage());
        // Wepay still holds one result, so the login and share responses did not reach it.
        assertEquals(1, pay.results.size());
    }

    @Test
    public void payEntryHandsThePayResponseToWepay() throws Exception {
        PluginsTest.Recorder pay = callback("Wepay", "set_pay_response_callback");
        Activity a = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(WXPayEntryActivity.class, 5, -1)).setup().get();
        assertTrue(a.isFinishing());
        assertEquals("[\"tx5\",-1,\"err5\"]", pay.last().getMessage());
    }

    @Test
    public void anIntentNotFromWeChatIsIgnored() throws Exception {
        PluginsTest.Recorder pay = callback("Wepay", "set_pay_response_callback");
        // Only the token key differs from a genuine response: the activity must stay open and send
        // nothing.
        Intent forged = fromWeChat(WXEntryActivity.class, 5, 0).putExtra("wx_token_key", "other");
        Activity a = Robolectric.buildActivity(WXEntryActivity.class, forged).setup().get();
        assertFalse(a.isFinishing());
        assertTrue(pay.results.isEmpty());
    }

    Activity startH5Pay() throws Exception {
        // With url, referer, reqcode and orderId instead of WeChat's extras, the activity opens
        // the H5 page itself.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("url", "https://pay.example.test/h5").putExtra("referer", "https://ltchat.example.test")
                .putExtra("reqcode", 32513).putExtra("orderId", "o42");
        Activity a = Robolectric.buildActivity(WXEntryActivity.class, i).setup().get();
        WebView webView = WebActivitiesTest.webViewOf(a);
        assertEquals("https://pay.example.test/h5", shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://ltchat.example.test", shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "ltchat://wxpay_return"));
        return a;
    }

    @Test
    public void h5PayConfirmAnswersPaidOrNotPaidWithTheOrder() throws Exception {
        Activity a = startH5Pay();
        WebView webView = WebActivitiesTest.webViewOf(a);
        // A 404 on a subresource must not end the payment.
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView,
                WebActivitiesTest.request("https://pay.example.test/logo.png", false), WebActivitiesTest.notFound());
        assertFalse(a.isFinishing());
        // The positive answer gives result code 0 with the order id. The looper is idled so queued
        // work runs before the result is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(a).getResultCode());
        assertEquals("o42", shadowOf(a).getResultIntent().getStringExtra("orderId"));

        a = startH5Pay();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // On a second run, the neutral answer gives -24 and the pay_confirm_no text as errMsg,
        // still with the order id.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-24, shadowOf(a).getResultCode());
        assertEquals("o42", shadowOf(a).getResultIntent().getStringExtra("orderId"));
        assertEquals(a.getString(R.string.pay_confirm_no), shadowOf(a).getResultIntent().getStringExtra("errMsg"));
    }
}
