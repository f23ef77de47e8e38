package com.jaldevel.ltchat;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cat.util.Mapping;
import cat.util.MiscUtil;
import cat.util.Strings;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RealAuthActivity extends Activity implements Constants {
    public final static String TAG = "RealAuthActivity";

    private String rootUrl;
    private String referer;
    private WebView webView;
    /**
     * Kept so onActivityResult can forward capture results to it.
     */
    private H5RealAuthWebChromeClient chromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window w = getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        // Sets the window to full opacity before the WebView is added.
        lp.alpha = 1.0f;
        w.setAttributes(lp);

        Intent i = getIntent();
        if (i != null) {
            rootUrl = i.getStringExtra("url");
            referer = i.getStringExtra("referer");
            // With no url, the activity returns without a content view, loads nothing and stays
            // open.
            if (Strings.isEmpty(rootUrl)) {
                return;
            }

            // The WebView is created in code and added over the window content, so no layout
            // resource is needed.
            webView = new WebView(this);
            setUpWebView();
            webView.setAlpha(1.0f);
            LinearLayout.LayoutParams wvp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(wvp);
            addContentView(webView, wvp);

            loadRootUrl();
        }
    }

    /**
     * Sends a Referer only when a non-empty referer was passed.
     */
    protected void loadRootUrl() {
        Map<String, String> headers = new HashMap<>();
        if (!Strings.isEmpty(referer)) {
            headers.put("Referer", referer);
        }
        webView.loadUrl(rootUrl, headers);
    }

    private void setUpWebView() {
        webView.setVisibility(View.VISIBLE);
        webView.setWebChromeClient(chromeClient = new H5RealAuthWebChromeClient());
        webView.setWebViewClient(new H5RealAuthWebViewClient());

        WebSettings settings = webView.getSettings();
        settings.setSaveFormData(false);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setUserAgentString(settings.getUserAgentString() + " TimezbBrowser/1.0 LtChat");
    }

    /**
     * Capture results arrive at the activity, but the chrome client holds the pending file
     * callbacks, so each result is passed on to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (chromeClient != null) {
            chromeClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * errcode becomes the activity's result code itself, not an extra. The caller therefore
     * receives the page's own code, 0 when it gave none, or -21, -22 or -23 after load failures. A
     * null errmsg is sent as an empty string.
     */
    protected void h5RealAuthCallback(int errcode, String errmsg) {
        Intent i = new Intent();
        if (errmsg == null) {
            errmsg = "";
        }
        i.putExtra("errMsg", errmsg);
        setResult(errcode, i);
        finish();
    }

    private class H5RealAuthWebViewClient extends WebViewClient {

        public H5RealAuthWebViewClient() {
            super();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG, "loading: " + url);

            if (url.startsWith("ltchat://realauth_return")) {
                int p = url.indexOf("?");
                Mapping rp = MiscUtil.parseURLQueryParams(p != -1 ? url.substring(p + 1) : "", "utf-8");
                h5RealAuthCallback(rp.getInt("code", 0), rp.getString("msg", ""));
                return true;
            }

            // Every other URL is left to the default, which loads it in this WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Favicon failures are ignored; any other failure reported here ends the flow with -21
            // and "errorCode:description" as the message.
            if (!failingUrl.endsWith("favicon.ico")) {
                Log.w(TAG, "onReceivedError [code:" + errorCode + ",desc:" + description + ",url:" + failingUrl + "]");
                h5RealAuthCallback(-21, errorCode + ":" + description);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            // Only the page itself failing ends the activity; the default here would also report
            // it through the older callback above.
            if (webResourceRequest.isForMainFrame() && !webResourceRequest.getUrl().toString().endsWith("favicon.ico")) {
                Log.w(TAG, "onReceivedError [code:" + webResourceError.getErrorCode() + ",desc:" + webResourceError.getDescription() + ",url:" + webResourceRequest.getUrl() + "]");
                // -22 marks failures reported through the request-based callback.
                h5RealAuthCallback(-22, webResourceError.getErrorCode() + ":" + webResourceError.getDescription());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            super.onReceivedHttpError(view, webResourceRequest, webResourceResponse);
            // Only a main-frame HTTP error ends the flow: a 404 on the page itself returns -23
            // with errMsg "status-code:404", while failing images or scripts are ignored.
            if (webResourceRequest.isForMainFrame() && !webResourceRequest.getUrl().toString().endsWith("favicon.ico")) {
                Log.w(TAG, "onReceivedHttpError [code:" + webResourceResponse.getStatusCode() + ",url:" + webResourceRequest.getUrl() + "]");
                h5RealAuthCallback(-23, "status-code:" + webResourceResponse.getStatusCode());
            }
        }
    }

    private class H5RealAuthWebChromeClient extends WebChromeClient {

        /**
         * File the camera is told to write a photo to; it is used as the answer when the capture
         * returns no intent.
         */
        private Uri imageUri;
        /**
         * Pending callback from the single-Uri openFileChooser forms; it is answered once and then
         * cleared.
         */
        private ValueCallback<Uri> uploadFile;
        /**
         * Pending callback from onShowFileChooser; it is answered once and then cleared.
         */
        private ValueCallback<Uri[]> uploadFiles;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Grants every resource the page requests.
            request.grant(request.getResources());
        }

        /**
         * Stores the callback and starts a capture that matches acceptType; the result comes back
         * through onActivityResult.
         */
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
            uploadFile = valueCallback;
            openCamera(acceptType);
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            uploadFile = valueCallback;
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            uploadFile = valueCallback;
            openCamera(acceptType);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
            uploadFiles = valueCallback;
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            boolean opened = false;
            for (int i = 0; i < acceptTypes.length; i++) {
                openCamera(acceptTypes[i]);
                opened |= acceptTypes[i].contains("image") || acceptTypes[i].contains("video");
            }
            // With nothing to capture the WebView answers the file input itself.
            if (!opened) uploadFiles = null;
            return opened;
        }

        /**
         * Image types start the camera under request code 32516, writing to IMG_<timestamp>.jpg in
         * the external pictures directory. Video types start the recorder under 32515 with a
         * 60-second limit. Other types start nothing.
         */
        private void openCamera(String accept) {
            if (accept.contains("image")) {
                String SAVED_IMAGE_DIR_PATH = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator;
                String timeStamp = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)).toString();
                String imageFileName = "IMG_" + timeStamp + ".jpg";
                imageUri = Uri.fromFile(new File(SAVED_IMAGE_DIR_PATH + imageFileName));
                Intent takePictureInt = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureInt.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(takePictureInt, 32516);
            } else if (accept.contains("video")) {
                Intent takeVideoInt = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                takeVideoInt.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.5);
                takeVideoInt.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
                startActivityForResult(takeVideoInt, 32515);
            }
        }

        /**
         * On success the request code picks the path. On cancel, any waiting callback gets null.
         * Other result codes leave the callbacks pending.
         */
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Uri result = null;
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    // video capture
                    case 32515: {
                        // Video: the recorder's returned URI, or null when there is no data, goes
                        // to whichever callback is waiting.
                        if (uploadFile != null) {
                            result = data == null || resultCode != RESULT_OK ? null : data.getData();
                            uploadFile.onReceiveValue(result);
                            uploadFile = null;
                        }
                        if (uploadFiles != null) {
                            result = data == null || resultCode != RESULT_OK ? null : data.getData();
                            uploadFiles.onReceiveValue(new Uri[]{result});
                            uploadFiles = null;
                        }
                        break;
                    }
                    // photo capture
                    case 32516: {
                        // Photo with nothing waiting: the result is dropped.
                        if (uploadFile == null && uploadFiles == null) {
                            return;
                        }
                        result = data == null || resultCode != RESULT_OK ? null : data.getData();
                        // onActivityResultAboveL answers the multi-file callback and can fall back
                        // to imageUri; the single-Uri callback gets only the intent's data URI.
                        if (uploadFiles != null) {
                            onActivityResultAboveL(requestCode, resultCode, data);
                        } else if (uploadFile != null) {
                            uploadFile.onReceiveValue(result);
                            uploadFile = null;
                        }
                        break;
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Answering null tells the WebView the chooser was dismissed.
                if (uploadFile != null) {
                    uploadFile.onReceiveValue(null);
                    uploadFile = null;
                }
                if (uploadFiles != null) {
                    uploadFiles.onReceiveValue(null);
                    uploadFiles = null;
                }
            }
        }

        /**
         * Builds the Uri array for a photo result. With no intent it uses the saved imageUri;
         * otherwise it uses the clip items, replaced by the data string when one is present. An
         * intent with two clip items and no data string gives the page both URIs. An intent with
         * neither gives it null.
         */
        private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
            if (requestCode != 32516 || uploadFiles == null) {
                return;
            }
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (intent == null)
                    results = new Uri[]{imageUri};
                else {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    if (dataString != null)
                        results = new Uri[]{Uri.parse(dataString)};
                }
            }
            uploadFiles.onReceiveValue(results);
            uploadFiles = null;
        }
    }
}
