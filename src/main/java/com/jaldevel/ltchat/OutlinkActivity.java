/*
 * Shows an external web page in a WebView with a slide-up menu, and returns to its caller with an
 * "act" extra that names why it closed. onCreate reads the url, a JSON object of headers and a
 * landscape flag from the starting intent. It fills indexHeaders, adding a Referer when none is
 * given, and loads the page. The same headers are reused for every reload and for the
 * open-in-browser action. A loading dialog is driven by two Runnables posted on the WebView: the
 * first page start after each loadIndexUrl schedules it, and page finish or any load error cancels
 * and dismisses it.
 */
package com.jaldevel.ltchat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import cat.util.Strings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class OutlinkActivity extends AppCompatActivity implements Constants {
    public static final String TAG = "OutlinkActivity";

    private ConstraintLayout menuLayout;
    private WebView webView;

    /**
     * Address loaded by loadIndexUrl; it is set only from the intent's url extra.
     */
    private String indexUrl;
    /**
     * Extra request headers taken from the intent's JSON headers plus a derived Referer; they are
     * sent with each loadIndexUrl and handed to the external browser.
     */
    private Map<String, String> indexHeaders = new HashMap<>();

    /**
     * Height of the menu panel in pixels, measured on the first menu open and reused as the slide
     * distance for both the open and the close animation.
     */
    private int menuH;

    private ProgressDialog progressDialog = null;
    /**
     * Cleared by loadIndexUrl and set by the first onPageStarted after it, so only the first page
     * start of each index load schedules the dialog; later navigations inside the page do not.
     */
    private boolean firstLoaded = false;

    /**
     * Dismisses the loading dialog; progressDialogShower posts it so the dialog stays up at most
     * 3000 ms even if the page never finishes.
     */
    private Runnable progressDialogHider = new Runnable() {
        @Override
        public void run() {
            progressDialog.dismiss();
        }
    };

    /**
     * Shows the loading dialog and arms the 3000 ms auto-hide. showProgressDialog posts this with
     * a delay, so if a page finishes or fails before the delay runs out, hideProgressDialog
     * removes it and the dialog never appears.
     */
    private Runnable progressDialogShower = new Runnable() {
        @Override
        public void run() {
            progressDialog.show();
            webView.postDelayed(progressDialogHider, 3000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_outlink);

        menuLayout = findViewById(R.id.menuLayout);
        webView = findViewById(R.id.webView);

        // Zero means the height is not yet measured; the menu button fills it in on first use.
        menuH = 0;

        // INVISIBLE rather than GONE keeps the menu laid out, so its height can be read when the
        // menu button is first pressed.
        menuLayout.setVisibility(View.INVISIBLE);

        setUpWebView();

        ImageButton btn = findViewById(R.id.backBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back walks the WebView history first, and only closes the activity with act
                // "close" once there is nothing left to go back to.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    doClose("close");
                }
            }
        });

        final ImageButton menuBtn = findViewById(R.id.menuBtn);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The height is read lazily because views have no size until the first layout pass
                // after onCreate.
                if (menuH == 0) {
                    menuH = menuLayout.getHeight();
                }
                menuLayout.setVisibility(View.VISIBLE);
                // Slides the panel up over 200 ms, from menuH pixels below its place to its
                // resting position.
                final Animation anim = new TranslateAnimation(0, 0, menuH, 0);
                anim.setDuration(200);
                menuLayout.startAnimation(anim);
            }
        });

        btn = findViewById(R.id.closeBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doClose("close");
            }
        });

        btn = findViewById(R.id.closeMenuBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Slides the panel down by menuH and hides it only when the animation ends, so it
                // stays visible while it moves.
                Animation anim = new TranslateAnimation(0, 0, 0, menuH);
                anim.setDuration(200);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        menuLayout.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                menuLayout.startAnimation(anim);
            }
        });

        LinearLayout m = findViewById(R.id.indexMenuBtn);
        m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadIndexUrl();
            }
        });

        m = findViewById(R.id.landscapeMenuBtn);
        m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any requested orientation other than landscape, including unspecified, switches
                // to landscape; landscape switches to portrait.
                int ro = getRequestedOrientation();
                if (ro != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                menuLayout.setVisibility(View.INVISIBLE);
            }
        });

        m = findViewById(R.id.copyMenuBtn);
        m.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Copies the current WebView URL as plain text. Any failure is swallowed
                    // without a toast, and the menu is hidden either way.
                    try {
                        String url = webView.getUrl();
                        ClipboardManager clip = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData data=ClipData.newPlainText("URL", url);
                        clip.setPrimaryClip(data);

                        Toast.makeText(OutlinkActivity.this, R.string.outlink_copy_toast_title, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }

                    menuLayout.setVisibility(View.INVISIBLE);
                }
        });

        m = findViewById(R.id.openMenuBtn);
        m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the current URL to another app through ACTION_VIEW and passes indexHeaders
                // as the Browser.EXTRA_HEADERS bundle. A failure, such as no app handling the
                // intent, is ignored, and this action leaves the menu open.
                try {
                    String url = webView.getUrl();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    Bundle bundle = new Bundle();
                    for (String k : indexHeaders.keySet()) {
                        bundle.putString(k, indexHeaders.get(k));
                    }
                    intent.putExtra(Browser.EXTRA_HEADERS, bundle);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

        m = findViewById(R.id.reportMenuBtn);
        m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the caller with act "report" instead of "close".
                doClose("report");
            }
        });

        // Built only once the WebView exists, because the two Runnables above use the dialog and
        // the WebView posts them.
        progressDialog = new ProgressDialog(webView.getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.outlink_loading));

        //
        // LtChat传入参数:
        //  url: 链接地址
        //  headers: 头信息，JSON
        //  landscape: 是否需要横屏显示
        //

        Intent i = getIntent();
        // Without an intent, no headers are set and no page is loaded.
        if (i != null) {
            indexUrl = i.getStringExtra("url");
            boolean landscape = i.getBooleanExtra("landscape", false);
            String headers = i.getStringExtra("headers");
            // If the string does not parse as a JSON object, no headers are taken from it and
            // loading still goes ahead.
            if (headers != null && headers.length() > 0) {
                try {
                    JSONObject j = new JSONObject(headers);
                    Iterator k = j.keys();
                    while(k.hasNext()) {
                        String key = (String)k.next();
                        String value = j.getString(key);
                        indexHeaders.put(key, value);
                    }
                } catch (Exception e) {
                }
            }
            // Derives a Referer from the scheme and host: end is the first '/' after "://". With
            // "://" at index 5, the search starts at 8, and everything before that slash is kept.
            // Without "://", the search starts at index 3, and with no later slash the whole URL
            // is used.
            if (!indexHeaders.containsKey("Referer")) {
                int start = indexUrl.indexOf("://");
                int end = indexUrl.indexOf('/', Math.max(start, 0) + 3);
                String ref = end != -1 ? indexUrl.substring(0, end) : indexUrl;
                indexHeaders.put("Referer", ref);
            }
            loadIndexUrl();
            if (landscape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    /**
     * Schedules the dialog timeout milliseconds later instead of showing it at once, which gives
     * fast pages time to finish first.
     */
    private void showProgressDialog(long timeout) {
        webView.postDelayed(progressDialogShower, timeout);
    }

    /**
     * Cancels both pending Runnables before dismissing, so a scheduled show cannot reopen the
     * dialog after the page has finished.
     */
    private void hideProgressDialog() {
        webView.removeCallbacks(progressDialogShower);
        webView.removeCallbacks(progressDialogHider);
        progressDialog.dismiss();
    }

    /**
     * Stops any current load and resets firstLoaded so the next page start shows the loading
     * dialog again; with an empty indexUrl it only stops loading.
     */
    void loadIndexUrl() {
        webView.stopLoading();
        firstLoaded = false;
        if (!Strings.isEmpty(indexUrl)) {
            webView.loadUrl(indexUrl, indexHeaders);
        }
    }

    /**
     * A landscape request is set back to portrait before finishing. The caller always gets
     * RESULT_OK and reads the reason from the act extra.
     */
    protected void doClose(String act) {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Intent i = new Intent();
        i.putExtra("act", act);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * Installs the client that drives the loading dialog, enables JavaScript, DOM storage and
     * databases, blocks access from file URLs, and appends an app marker to the default user
     * agent.
     */
    private void setUpWebView() {
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new OutlinkWebViewClient());

        WebSettings settings = webView.getSettings();
        settings.setSaveFormData(true);
        settings.setSavePassword(true);
        settings.setAllowFileAccess(false);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // setMediaPlaybackRequiresUserGesture is called only on API 17 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        settings.setUserAgentString(settings.getUserAgentString() + " TimezbBrowser/1.0 LtChat");
    }

    /**
     * Logs each navigation and ties the loading dialog to page events.
     */
    private class OutlinkWebViewClient extends WebViewClient {
        public OutlinkWebViewClient() {
            super();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG, "loading: " + url);
            // Returning the default lets the WebView load every link itself, so navigation stays
            // inside this activity.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only the first start after loadIndexUrl schedules the dialog, 300 ms later.
            if (!firstLoaded) {
                showProgressDialog(300);
                firstLoaded = true;
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hideProgressDialog();
            super.onPageFinished(view, url);
        }

        /**
         * Page finish and every kind of error here hide the dialog, including errors for
         * sub-resources and not only for the main page.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            hideProgressDialog();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            hideProgressDialog();
            super.onReceivedError(view, webResourceRequest, webResourceError);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            hideProgressDialog();
            super.onReceivedHttpError(view, webResourceRequest, webResourceResponse);
        }
    }
}
