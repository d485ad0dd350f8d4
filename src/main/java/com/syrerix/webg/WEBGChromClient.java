/*
 * Sends the WebView's file-input requests to the shared FilesPicker, which launches the system
 * picker and later answers the page.
 */
package com.syrerix.webg;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WEBGChromClient extends WebChromeClient {

    // MainActivity hands itself in; FilesPicker already holds the activity that starts the picker.
    public WEBGChromClient(Activity context)
    {
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // FilesPicker keeps the page's callback until MainActivity hands it the picker's result.
        FilesPicker.sharedIns().pickFile(filePathCallback);
        // Returning true tells the WebView the callback will be invoked, which FilesPicker does
        // once the activity result arrives.
        return true;
    }
}
