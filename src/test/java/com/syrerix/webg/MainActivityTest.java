/*
 * Runs MainActivity under Robolectric and checks it through the WebView's shadow. The tests cover
 * the loading page followed by the home URL, the full-screen layout with a transparent status bar,
 * links routed by their openMethod parameter, the floating home button, error toasts, back
 * navigation, the jsBridge status-bar call and the file chooser round trip. Each test starts from
 * a fresh activity built in launch. The chooser tests enter through the WebChromeClient and feed
 * results back with receiveResult, so FilesPicker and the activity's result handling are checked
 * together.
 */
package com.syrerix.webg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    /**
     * setup() drives the activity through its creation lifecycle, so the WebView and the client it
     * was given already exist when fetched.
     */
    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.mainWebView);
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void startShowsLoadingPageThenHomeFullScreen() {
        // Right after setup only the bundled loading page is loaded; advancing the main looper by
        // 600 ms lets the switch to HOME_URL run.
        assertEquals("file:///android_asset/web/loading.html", shadowOf(webView).getLastLoadedUrl());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(ConstDef.HOME_URL, shadowOf(webView).getLastLoadedUrl());

        // The home stage draws under a transparent status bar, and the layout-fullscreen flag lets
        // content extend beneath it.
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((flags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
    }

    @Test
    public void openMethodOneGoesToExternalAppOtherLinksStayInWebView() {
        // With openMethod=1 the client claims the load by returning true and fires ACTION_VIEW
        // with the exact URL; with openMethod=0 it returns false, so the WebView loads it and no
        // activity starts.
        String external = "https://shop.example/item?openMethod=1";
        assertTrue(client.shouldOverrideUrlLoading(webView, request(external)));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(external, sent.getDataString());

        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.portal.example/news?openMethod=0")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void floatButtonShowsOnceAfterHomeLoadsThenDragsAndGoesHome() {
        // Counts the views already in the window manager, so the button can be found as the one
        // added after them.
        int activityViews = windowViews().size();
        // Finishing the loading page adds nothing; only HOME_URL brings up the button, and
        // finishing it twice still adds exactly one view.
        client.onPageFinished(webView, "file:///android_asset/web/loading.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activityViews, windowViews().size());

        client.onPageFinished(webView, ConstDef.HOME_URL);
        client.onPageFinished(webView, ConstDef.HOME_URL);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activityViews + 1, windowViews().size());
        // The added view sits at index activityViews and shows the home mipmap.
        ImageView button = (ImageView) windowViews().get(activityViews);
        assertEquals(R.mipmap.home, shadowOf(button.getDrawable()).getCreatedFromResId());

        // The button follows the finger's delta: down at (100,100), then a move to (130,150),
        // shifts params by (30,50), read back from the same LayoutParams object the button holds.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        int x = params.x;
        int y = params.y;
        touch(button, MotionEvent.ACTION_DOWN, 100, 100);
        touch(button, MotionEvent.ACTION_MOVE, 130, 150);
        assertEquals(x + 30, params.x);
        assertEquals(y + 50, params.y);

        // After navigating away, a down and an up at the same point with no movement count as a
        // tap and load HOME_URL again.
        webView.loadUrl("https://www.portal.example/other");
        touch(button, MotionEvent.ACTION_DOWN, 130, 150);
        touch(button, MotionEvent.ACTION_UP, 130, 150);
        assertEquals(ConstDef.HOME_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsToastWithDescriptionAndUrl() {
        // The toast joins the error description and the failing URL with a newline.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", ConstDef.HOME_URL);
        assertEquals("net::ERR_NAME_NOT_RESOLVED\n" + ConstDef.HOME_URL, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWalksWebViewHistoryAndDoesNothingWithout() {
        // With an empty history, back neither calls goBack nor finishes the activity.
        pressBack();
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With two entries, one back press calls goBack once and lands on HOME_URL.
        shadowOf(webView).pushEntryToHistory(ConstDef.HOME_URL);
        shadowOf(webView).pushEntryToHistory("https://www.portal.example/news");
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(ConstDef.HOME_URL, webView.getUrl());
    }

    @Test
    public void pageScriptSetsStatusBarColour() {
        // The bridge is the object registered under jsBridge. FF336699 and 80FF0000 map to the
        // same ARGB ints, alpha included; #336699 leaves the colour unchanged, so 0x80FF0000
        // stays.
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("jsBridge");
        bridge.setStatusBarColor("FF336699");
        assertEquals(0xFF336699, activity.getWindow().getStatusBarColor());
        bridge.setStatusBarColor("80FF0000");
        assertEquals(0x80FF0000, activity.getWindow().getStatusBarColor());
        bridge.setStatusBarColor("#336699");
        assertEquals(0x80FF0000, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void bridgeWithoutActivityChangesNothing() {
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("jsBridge");
        // With the bridge's activity cleared the call changes nothing, so the status bar keeps the
        // transparent colour set at start.
        bridge.setmContext(null);
        bridge.setStatusBarColor("FF336699");
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void fileChooserHandsPickedUriToPage() {
        // The chooser starts a pick under request code 12; a RESULT_OK result carrying a URI
        // reaches the page callback as a one-element array.
        Uri[][] received = openChooser();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(12, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertTrue(pick.intent.hasCategory(Intent.CATEGORY_OPENABLE));

        Uri picked = Uri.parse("content://media/external/file/7");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received[0][0]);
    }

    @Test
    public void cancelledPickGivesPageNull() {
        Uri[][] received = openChooser();
        // A non-null value placed first means the later assertNull proves the callback was invoked
        // with null, not merely never called.
        received[0] = new Uri[0];
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick with no data intent still completes the callback.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    /**
     * The one-slot array lets the lambda store what the page receives, because a lambda can only
     * capture effectively final locals; the chooser params are null because that path never reads
     * them.
     */
    private Uri[][] openChooser() {
        Uri[][] received = new Uri[1][];
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> received[0] = value, null));
        return received;
    }

    /**
     * Views added straight to the activity's window manager, as recorded by its shadow.
     */
    private List<View> windowViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    /**
     * Sends both halves of a key press, so the activity handles back whether it acts on down or on
     * up.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Builds a single-pointer event at (x, y) with zero times and no meta state, and dispatches it
     * straight to the view.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * A minimal main-frame GET with a user gesture and no headers, enough for
     * shouldOverrideUrlLoading to read the URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
