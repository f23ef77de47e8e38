/*
 * Runs one of two flows, chosen in onCreate by whether the launching intent carries a non-empty
 * "url" extra. With a url, it loads that page with an optional Referer header into a transparent
 * WebView. H5PayWebViewClient hands WeChat pay links to the system and maps the return link, the
 * confirmation dialog and load errors to h5PayCallback, which sets the activity result and
 * finishes. Without a url, the WeChat SDK parses the intent and calls onResp. onResp forwards pay,
 * login or share results to a Cordova plugin as a JSONArray, then finishes. The two flows share no
 * state beyond the window and the current intent.
 */
package com.jaldevel.ltchat.wxapi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cat.types.Type;
import cat.util.Strings;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.jaldevel.ltchat.AppProperties;
import com.jaldevel.ltchat.AppUtil;
import com.jaldevel.ltchat.Constants;
import com.jaldevel.ltchat.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler, Constants, ConstantsAPI {

    public static final String TAG = "WXEntryActivity";
    /**
     * Stays null on the WebView path, because onCreate returns before creating it; onNewIntent
     * then ignores new intents.
     */
    private IWXAPI wxapi = null;
    private String wxAppId;

    /**
     * webView, rootUrl and referer are used only on the WebView path, which sets them in onCreate
     * before any page loads.
     */
    private WebView webView;
    private String rootUrl;
    private String referer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final WindowManager.LayoutParams params = getWindow().getAttributes();
        // Alpha 0 makes the whole window transparent, so the user never sees this activity on
        // either path.
        params.alpha = 0;
        getWindow().setAttributes(params);

        Intent intent = this.getIntent();
        if (intent != null)
        {
            rootUrl = intent.getStringExtra("url");
            referer = intent.getStringExtra("referer");

            // A non-empty url selects the WebView path, and the return that follows skips SDK
            // setup entirely.
            if (!Strings.isEmpty(rootUrl))
            {
                webView = new WebView(this);
                setUpWebView();
                loadRootUrl();
                return;
            }
        }

        // hand the WeChat callback intent to the SDK
        wxAppId = AppProperties.getProperty(this, "wx_appid", "YOUR_WX_APP_ID");
        if(!Strings.isEmpty(wxAppId)) {
            wxapi = WXAPIFactory.createWXAPI(this, wxAppId);
            wxapi.handleIntent(intent, this);
        }
    }

    /**
     * Needs webView and rootUrl already set by onCreate; an empty header map loads the url with no
     * extra headers.
     */
    protected void loadRootUrl()
    {
        Map<String, String> headerMap = new HashMap<>();
        if (!Strings.isEmpty(referer))
            headerMap.put("Referer", referer);
        webView.loadUrl(rootUrl, headerMap);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent matters because h5PayCallback reads its reqcode and orderId
        // through getIntent.
        setIntent(intent);

        if (wxapi != null)
            wxapi.handleIntent(intent, this);
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     * Branches on getType, and each branch casts to the response class for that type. Every branch
     * sends transaction, errCode and errStr, with a null errStr replaced by "", in that order. A
     * missing plugin silently drops the result.
     */
    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "resp0:"+resp);

        if(resp.getType() == COMMAND_PAY_BY_WX)
        {
            PayResp response = (PayResp) resp;
            Log.i(TAG, "transaction:" + response.transaction + ",code:" + response.errCode + ",msg:" + response.errStr + ",returnkey" + response.returnKey);

            // Pay results go to the plugin registered as "Wepay"; login and share results go to
            // "WeChat".
            CordovaPlugin plugin = AppUtil.cordovaPluginManager.getPlugin("Wepay");
            if (plugin != null){
                JSONArray args = new JSONArray();
                args.put(response.transaction);
                args.put(response.errCode);
                args.put(Type.getString(response.errStr, ""));
                plugin.onMessage("__on_wx_pay_response__", args);
            }
        }

        else if(resp.getType() == COMMAND_SENDAUTH)
        {
            SendAuth.Resp response = (SendAuth.Resp) resp;
            Log.i(TAG, "transaction:" + response.transaction + ",code:" + response.errCode + ",msg:" + response.errStr);

            CordovaPlugin plugin = AppUtil.cordovaPluginManager.getPlugin("WeChat");
            if (plugin != null){
                JSONArray args = new JSONArray();
                args.put(response.transaction);
                args.put(response.errCode);
                args.put(Type.getString(response.errStr, ""));
                // A login result appends state and the auth code after the three common values,
                // giving five elements.
                args.put(response.state);
                args.put(response.code);
                plugin.onMessage("__on_wx_login_response__", args);
            }
        }

        else if(resp.getType() == COMMAND_SENDMESSAGE_TO_WX)
        {
            SendMessageToWX.Resp response = (SendMessageToWX.Resp) resp;
            Log.i(TAG, "transaction:" + response.transaction + ",code:" + response.errCode + ",msg:" + response.errStr);

            CordovaPlugin plugin = AppUtil.cordovaPluginManager.getPlugin("WeChat");
            if (plugin != null){
                JSONArray args = new JSONArray();
                args.put(response.transaction);
                args.put(response.errCode);
                args.put(Type.getString(response.errStr, ""));
                plugin.onMessage("__on_wx_share_response__", args);
            }
        }
        // Runs for every response type, including unrecognised ones, so the activity closes after
        // one callback.
        finish();
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {

        webView.setVisibility(View.VISIBLE);
        // Visible but with alpha 0, so the page renders and runs scripts without being seen.
        webView.setAlpha(0);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new H5PayWebViewClient());

        WebSettings settings = webView.getSettings();
        settings.setSaveFormData(false);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);

        // 使用localStorage则必须打开
        settings.setDomStorageEnabled(true);
        // 开启application Cache功能
        settings.setAppCacheEnabled(true);

        settings.setAllowContentAccess(true);

        // 不允许File URL中的脚本访问其他本地文件(File URL类型)
        settings.setAllowFileAccessFromFileURLs(false);
        // 不允许File URL中的脚本访问任何来源的资源(File URL类型)
        settings.setAllowUniversalAccessFromFileURLs(false);
        // Appends a marker to the default user agent rather than replacing it.
        settings.setUserAgentString(settings.getUserAgentString() + " TimezbBrowser/1.0 LtChat");
    }

    private class H5PayWebViewClient extends WebViewClient {
        public H5PayWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG, "loading: " + url);

            // Returning true stops the WebView from trying to load this scheme itself; an
            // ACTION_VIEW intent opens it in whatever app handles it.
            if (url.startsWith("weixin://wap/pay?")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            else if(url.startsWith("ltchat://wxpay_return"))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(WXEntryActivity.this);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.pay_confirm_title);
                builder.setMessage(R.string.pay_confirm_caption);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.pay_confirm_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        h5PayCallback(0, null);
                    }
                });
                builder.setNeutralButton(R.string.pay_confirm_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        h5PayCallback(-24, getString(R.string.pay_confirm_no));
                    }
                });
                builder.show();
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Favicon failures are ignored so a missing icon does not end the payment; anything
            // else reports -21 with "code:description", for example "-6:refused".
            if(!failingUrl.endsWith("favicon.ico"))
            {
                Log.w(TAG, "onReceivedError [code:"+errorCode +",desc:"+description+",url:"+failingUrl+"]");
                h5PayCallback(-21, errorCode + ":" + description);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // Only the page itself failing ends the payment; the default here would also report
            // it through the older callback above.
            if(req.isForMainFrame() && !req.getUrl().toString().endsWith("favicon.ico"))
            {
                Log.w(TAG, "onReceivedError [code:"+rerr.getErrorCode() +",desc:"+rerr.getDescription()+",url:"+req.getUrl()+"]");
                // Reports -22, which separates this newer callback from the -21 path above.
                h5PayCallback(-22, rerr.getErrorCode() + ":" + rerr.getDescription());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);

            // Subresource HTTP errors are ignored; a 404 on the page itself yields -23 with
            // "status-code:404".
            if(request.isForMainFrame() && !request.getUrl().toString().endsWith("favicon.ico"))
            {
                Log.w(TAG, "onReceivedHttpError [code:"+errorResponse.getStatusCode() +",url:"+request.getUrl()+"]");

                h5PayCallback(-23, "status-code:" + errorResponse.getStatusCode());
            }
        }
    }

    /**
     * Builds the result intent from the current intent. orderId is copied back only when the
     * reqcode extra equals 32513, and a missing extra reads as 0 and copies nothing. errMsg is
     * added only when non-empty, so code 0 from the confirm button carries no message. finish then
     * returns resultCode to the activity that started this one for a result.
     */
    protected void h5PayCallback(int resultCode, String errMsg)
    {
        Intent data = new Intent();
        Intent intent = getIntent();
        if (intent != null)
        {
            int reqcode = intent.getIntExtra("reqcode", 0);
            if (reqcode == 32513)
            {
                data.putExtra("orderId", intent.getStringExtra("orderId"));
            }
        }

        if (!Strings.isEmpty(errMsg))
            data.putExtra("errMsg", errMsg);

        this.setResult(resultCode, data);
        finish();
    }


}
