/*
 * Hosts a single full-screen WebView that shows a bundled loading page and then the portal home
 * page, plus a draggable floating home button kept in its own window. onCreate runs setup before
 * setupWebView, so the handler and the button exist before any page can finish loading. The first
 * finished page whose URL starts like HOME_URL posts MSG_SHOW_WINDOW. The handler then places the
 * button from the WebView's size and adds it to the WindowManager, and onDestroy removes it. Pages
 * can change the status bar colour through the "jsBridge" object.
 */
package com.syrerix.webg;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in setupWebView and read by the handler, the touch listener and onBackPressed, so
     * setupWebView must run before any of them.
     */
    private WebView mainWebView;

    /**
     * Makes the floating button appear only once; a second addView of the same view would throw.
     */
    private boolean firstLoadFinish = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setup();
        setupWebView();
    }

    /**
     * The new intent is only handed to super: it is neither stored nor loaded, so the current page
     * stays.
     */
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);
    }

    private void setupWebView()
    {

        mainWebView = findViewById(R.id.mainWebView);
        WebSettings mainSettings = mainWebView.getSettings();

        mainSettings.setUseWideViewPort(true);
        mainSettings.setLoadWithOverviewMode(true);
        mainSettings.setMediaPlaybackRequiresUserGesture(false);

        mainSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mainSettings.setJavaScriptEnabled(true);
        mainSettings.setDatabaseEnabled(true);
        mainSettings.setDomStorageEnabled(true);
        mainSettings.setSupportZoom(true);
        mainSettings.setAllowFileAccess(true);
        // Pages loaded from file URLs get file access but cannot read other file or web origins.
        mainSettings.setAllowUniversalAccessFromFileURLs(false);
        mainSettings.setAllowFileAccessFromFileURLs(false);
        mainSettings.setAllowContentAccess(true);

        // The bundled page shows until the delayed load below replaces it about 500 ms later; by
        // then onCreate has returned, so the clients and bridge set further down are already in
        // place.
        mainWebView.loadUrl("file:///android_asset/web/loading.html");

        mainWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mainWebView.loadUrl(ConstDef.HOME_URL);
            }
        },500);

        mainWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d(ConstDef.TAG, "Load => " + request.getUrl().toString());

                String urlStr = request.getUrl().toString();
                // A link with openMethod=1 in its query is sent to an outside app via ACTION_VIEW,
                // and returning true keeps the WebView from loading it.
                String openMethod = request.getUrl().getQueryParameter("openMethod");
                Log.d(ConstDef.TAG, "openMethod => " + openMethod);

                if(openMethod != null && Integer.parseInt(openMethod) == 1)
                {
                    openUrlWithBrowser(request.getUrl());
                    return true;
                }

                if(urlStr.startsWith("http"))
                {
                    return super.shouldOverrideUrlLoading(view, request);
                }
                return false;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.d(ConstDef.TAG, "Resource => " + url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(ConstDef.TAG, "Finish => " + url);
                if(!firstLoadFinish && url.startsWith(ConstDef.HOME_URL.substring(0,12)))
                {
                    firstLoadFinish = true;
                    showFloatWindow();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d(ConstDef.TAG, "webview receive error " + description);
                // Each load error is shown to the user with its description and the failing URL on
                // a second line.
                Toast.makeText(MainActivity.this, description + "\n" + failingUrl, Toast.LENGTH_LONG).show();
            }
        });
        mainWebView.setWebChromeClient(new WEBGChromClient(this));

        JsBridge bridge = new JsBridge(this);
        // Pages reach JsBridge as window.jsBridge, e.g. jsBridge.setStatusBarColor("FF336699").
        mainWebView.addJavascriptInterface(bridge,"jsBridge");
    }

    private static final int MSG_SHOW_WINDOW = 0x01;
    private static final int MSG_HIDE_WINDOW = 0x02;
    private Handler handler;

    private void setup()
    {
        FilesPicker.sharedIns().setContext(this);

        // Bound to the main looper, so adding or removing the floating view always happens on the
        // UI thread, whichever thread sends the message.
        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                switch (msg.what)
                {
                    case MSG_SHOW_WINDOW:
                        // Centres the button roughly from the WebView size: width 1080 and height
                        // 2000 give x = 540 - 150 = 390 and y = 500.
                        mParams.x = mainWebView.getWidth()/2 - 150;
                        mParams.y = mainWebView.getHeight()/4;
                        Log.d(ConstDef.TAG, "x,y = " + mParams.x + "," + mParams.y);

                        mWm.addView(mFloatButton, mParams);
                        break;
                    case MSG_HIDE_WINDOW:
                        mWm.removeView(mFloatButton);
                        break;
                    default:break;
                }
            }
        };

        // Must run before any MSG_SHOW_WINDOW is handled, since the handler uses mParams, mWm and
        // mFloatButton.
        initFloatWindow();

        //状态栏颜色随WebView背景颜色变化
        Window window = getWindow();
        View decorView = window.getDecorView();
        //使MainWebview全屏
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        //状态栏字体颜色
        if (Build.VERSION.SDK_INT >= 23) {
            // This call replaces the flags set above, so on API 23 and up LAYOUT_STABLE is no
            // longer set and dark status bar icons are requested.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    private void openUrlWithBrowser(Uri url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        startActivity(intent);
    }

    private void showFloatWindow() {
        handler.sendEmptyMessage(MSG_SHOW_WINDOW);
    }

    private void hideFloatWindow()
    {
        handler.sendEmptyMessage(MSG_HIDE_WINDOW);
    }

    private WindowManager mWm;
    private WindowManager.LayoutParams mParams;
    private ImageView mFloatButton;
    private void initFloatWindow() {

        // Builds the button, its listener and its layout params only once, so repeated calls keep
        // the same view.
        if(mFloatButton == null)
        {
            mWm = (WindowManager) getSystemService(WINDOW_SERVICE);
            mFloatButton = new ImageView(this);
            mFloatButton.setImageResource(R.mipmap.home);
            mFloatButton.setClickable(true);
            mFloatButton.setOnTouchListener(new View.OnTouchListener() {
                // Touch state kept by the listener: the raw finger position and window position at
                // ACTION_DOWN, plus the press start time.
                int lastX = 0;
                int lastY = 0;
                int paramX = 0;
                int paramY = 0;
                long startTs = 0l;
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastX = (int) event.getRawX();
                            lastY = (int) event.getRawY();
                            paramX = mParams.x;
                            paramY = mParams.y;
                            startTs = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // The offset is measured from the down position, not the last move, so
                            // adding it to the saved window position tracks the finger exactly:
                            // down at 100,100 with x 390, move to 130,90 gives x 420 and y minus
                            // 10.
                            int dx = (int) event.getRawX() - lastX;
                            int dy = (int) event.getRawY() - lastY;
                            mParams.x = paramX + dx;
                            mParams.y = paramY + dy;
                            mWm.updateViewLayout(mFloatButton, mParams);
                            break;
                        case MotionEvent.ACTION_UP:
                            long endTs = System.currentTimeMillis();
                            // Only the press duration is checked, so a drag released within 400 ms
                            // also reloads the home page.
                            if(endTs - startTs < 400) {//短点击切换主界面
                                mainWebView.loadUrl(ConstDef.HOME_URL);
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });

            mParams = new WindowManager.LayoutParams();
            mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Flags keep input focus in the activity and let touches outside the button pass to
            // the WebView behind it.
            mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |  //不抢占焦点
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;   // 不能抢占窗口外事件
            mParams.format = PixelFormat.TRANSLUCENT;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 12 returns a file choice: the result intent is passed to FilesPicker on
            // RESULT_OK, and null on cancel or failure so the picker can finish either way.
            case 12:
                if (resultCode == RESULT_OK) {
                    FilesPicker.sharedIns().finishedPickFile(data);
                } else {
                    FilesPicker.sharedIns().finishedPickFile(null);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // When there is no history to go back to, super is not called, so the back key does
        // nothing and the activity stays open.
        if (mainWebView.canGoBack())
            mainWebView.goBack();
    }

    @Override
    protected void onDestroy() {
        // The float window is not part of the activity's own window, so it is removed here.
        if (mFloatButton.getParent() != null)
            mWm.removeViewImmediate(mFloatButton);
        super.onDestroy();
    }

}
