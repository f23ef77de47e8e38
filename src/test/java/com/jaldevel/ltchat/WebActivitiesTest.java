/*
 * Starts RealAuthActivity and OutlinkActivity with the intents the host would send, then drives
 * their WebView clients, buttons and results directly. webViewOf reads the private webView field
 * by reflection. request, accepting and notFound build the request, file-chooser and 404 response
 * objects handed to the clients' callbacks; WeChatTest reuses webViewOf, request and notFound.
 * Results are read through Robolectric's ShadowActivity: result code, result intent extras,
 * started intents and requested orientation.
 */
package com.jaldevel.ltchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs A13, A14: RealAuthActivity and OutlinkActivity, started by intent as the host would. */
@RunWith(RobolectricTestRunner.class)
public class WebActivitiesTest {

    static WebView webViewOf(Activity activity) throws Exception {
        // getDeclaredField looks only at the runtime class, so the field must be declared there
        // under the name webView; otherwise it throws NoSuchFieldException.
        java.lang.reflect.Field f = activity.getClass().getDeclaredField("webView");
        f.setAccessible(true);
        return (WebView) f.get(activity);
    }

    static RealAuthActivity startRealAuth() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RealAuthActivity.class)
                .putExtra("url", "https://auth.example.test/start").putExtra("referer", "https://ltchat.example.test/")
                .putExtra("reqcode", 32514);
        // setup() runs create through resume, so the page load has been issued when this returns.
        return Robolectric.buildActivity(RealAuthActivity.class, i).setup().get();
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // A fixed GET request with no headers; mainFrame decides whether the clients treat it as
        // the page itself or as a subresource.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void realAuthLoadsWithRefererAndReturnsTheResultCode() throws Exception {
        RealAuthActivity activity = startRealAuth();
        WebView webView = webViewOf(activity);
        assertEquals("https://auth.example.test/start", shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://ltchat.example.test/", shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));

        // The client takes over the return address: code=3 becomes result code 3, msg=ok becomes
        // the errMsg extra, and the activity finishes.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "ltchat://realauth_return?code=3&msg=ok"));
        assertTrue(activity.isFinishing());
        assertEquals(3, shadowOf(activity).getResultCode());
        assertEquals("ok", shadowOf(activity).getResultIntent().getStringExtra("errMsg"));
    }

    static WebChromeClient.FileChooserParams accepting(String type) {
        // One accepted type, open mode and capture enabled; getTitle, getFilenameHint and
        // createIntent give null.
        return new WebChromeClient.FileChooserParams() {
            public String[] getAcceptTypes() { return new String[]{type}; }
            public int getMode() { return MODE_OPEN; }
            public boolean isCaptureEnabled() { return true; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void aCameraResultReachesThePagesFileInput() throws Exception {
        RealAuthActivity activity = startRealAuth();
        WebView webView = webViewOf(activity);
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> received[0] = uris;
        assertFalse(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, accepting("text/plain")));
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, accepting("image/*")));

        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(32516, capture.requestCode);
        Uri photo = Uri.parse("file:///sdcard/Pictures/photo.jpg");
        // Delivers RESULT_OK with the photo as data; the activity must pass it to the page's
        // callback as a one-element array.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, received[0]);
    }

    static WebResourceResponse notFound() {
        // A 404 with an empty body.
        return new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0]));
    }

    @Test
    public void loadErrorsFinishWithTheirCodes() throws Exception {
        RealAuthActivity activity = startRealAuth();
        WebView webView = webViewOf(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Callbacks are invoked directly, so each may replace an earlier result and the asserts
        // read the latest. The older callback for the started URL gives -21, with errMsg as
        // code:description, here -2:host lookup.
        client.onReceivedError(webView, -2, "host lookup", "https://auth.example.test/start");
        assertEquals(-21, shadowOf(activity).getResultCode());
        assertEquals("-2:host lookup", shadowOf(activity).getResultIntent().getStringExtra("errMsg"));
        // Failures of subresources leave the last result as it was; only the main page changes it.
        client.onReceivedHttpError(webView, request("https://auth.example.test/logo.png", false), notFound());
        assertEquals(-21, shadowOf(activity).getResultCode());

        WebResourceError refused = new WebResourceError() {
            public int getErrorCode() { return -6; }
            public CharSequence getDescription() { return "refused"; }
        };
        // An error for the main frame on the newer callback gives -22.
        client.onReceivedError(webView, request("https://auth.example.test/start", true), refused);
        assertEquals(-22, shadowOf(activity).getResultCode());

        // An HTTP error for the main frame gives -23, with errMsg status-code:404.
        client.onReceivedHttpError(webView, request("https://auth.example.test/start", true), notFound());
        assertEquals(-23, shadowOf(activity).getResultCode());
        assertEquals("status-code:404", shadowOf(activity).getResultIntent().getStringExtra("errMsg"));
        client.onReceivedError(webView, request("https://auth.example.test/app.js", false), refused);
        assertEquals(-23, shadowOf(activity).getResultCode());

        // The older callback for a URL other than the started one, here the favicon, is likewise
        // ignored.
        client.onReceivedError(webView, -2, "no icon", "https://auth.example.test/favicon.ico");
        assertEquals(-23, shadowOf(activity).getResultCode());
    }

    @Test
    public void outlinkBrowsesWithHeadersAndItsMenu() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OutlinkActivity.class)
                .putExtra("url", "https://news.example.test/a/b?c=1").putExtra("headers", "{\"X-Token\":\"t1\"}");
        OutlinkActivity activity = Robolectric.buildActivity(OutlinkActivity.class, i).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("https://news.example.test/a/b?c=1", shadowOf(webView).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        assertEquals("t1", headers.get("X-Token"));
        assertEquals("https://news.example.test", headers.get("Referer"));

        // The menu button shows the menu; the copy item puts the current URL on the clipboard.
        activity.findViewById(R.id.menuBtn).performClick();
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.menuLayout).getVisibility());
        activity.findViewById(R.id.copyMenuBtn).performClick();
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://news.example.test/a/b?c=1", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // The landscape item toggles the orientation: first landscape, then back to portrait.
        activity.findViewById(R.id.landscapeMenuBtn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.findViewById(R.id.landscapeMenuBtn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // The open item sends ACTION_VIEW, with the same headers in a Bundle under
        // Browser.EXTRA_HEADERS.
        activity.findViewById(R.id.openMenuBtn).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("t1", browser.getBundleExtra(android.provider.Browser.EXTRA_HEADERS).getString("X-Token"));
        // After the view leaves the start page, the index item loads the starting URL again.
        webView.loadUrl("https://news.example.test/elsewhere");
        activity.findViewById(R.id.indexMenuBtn).performClick();
        assertEquals("https://news.example.test/a/b?c=1", shadowOf(webView).getLastLoadedUrl());

        // The report item finishes with RESULT_OK and act=report.
        activity.findViewById(R.id.reportMenuBtn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("report", shadowOf(activity).getResultIntent().getStringExtra("act"));
    }

    @Test
    public void outlinkButtonsTakeATapOnTheirWordAndShowIt() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OutlinkActivity.class).putExtra("url", "https://news.example.test/");
        OutlinkActivity activity = Robolectric.buildActivity(OutlinkActivity.class, i).setup().get();
        View decor = activity.getWindow().getDecorView();
        View menuBtn = activity.findViewById(R.id.menuBtn);
        // The tap goes through the decor view at the button's centre in window coordinates, so a
        // view drawn over the button would take the tap instead.
        int[] at = new int[2];
        menuBtn.getLocationInWindow(at);
        float x = at[0] + menuBtn.getWidth() / 2f, y = at[1] + menuBtn.getHeight() / 2f;
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP at 10 ms ends the tap. Idling the main looper runs the click that the view posts on
        // release.
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuLayout).getVisibility());

        // Pairs of a button id and the word its label must show.
        int[][] buttons = {{R.id.backBtn, R.string.outlink_back}, {R.id.menuBtn, R.string.outlink_menu},
                {R.id.closeBtn, R.string.outlink_close}, {R.id.closeMenuBtn, R.string.outlink_close_menu}};
        for (int[] b : buttons) {
            View button = activity.findViewById(b[0]);
            String word = activity.getString(b[1]);
            ArrayList<View> texts = new ArrayList<>();
            decor.findViewsWithText(texts, word, View.FIND_VIEWS_WITH_TEXT);
            boolean shown = false;
            for (View t : texts) {
                // A match needs the exact word, a label that is shown and not clickable (so taps
                // pass through to the button), and the button's parent and bounds. The button's
                // width must be above zero, so an empty layout cannot pass.
                shown |= ((TextView) t).getText().toString().equals(word) && t.isShown() && !t.isClickable()
                        && t.getParent() == button.getParent() && t.getLeft() == button.getLeft() && t.getTop() == button.getTop()
                        && t.getWidth() == button.getWidth() && t.getHeight() == button.getHeight() && button.getWidth() > 0;
            }
            assertTrue(word, shown);
        }
    }

    @Test
    public void outlinkBackWithNoHistoryCloses() {
        // The landscape extra set to true makes the page start in landscape.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OutlinkActivity.class)
                .putExtra("url", "https://news.example.test/").putExtra("landscape", true);
        OutlinkActivity activity = Robolectric.buildActivity(OutlinkActivity.class, i).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // With no history, back closes with act=close and restores portrait.
        activity.findViewById(R.id.backBtn).performClick();
        assertEquals("close", shadowOf(activity).getResultIntent().getStringExtra("act"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
