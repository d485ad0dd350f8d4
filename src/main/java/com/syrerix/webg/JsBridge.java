package com.syrerix.webg;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class JsBridge {

    private Activity mContext;

    public JsBridge(Activity context)
    {
        mContext = context;
    }
    public void setmContext(Activity context)
    {
        mContext = context;
    }

    @JavascriptInterface
    public void setStatusBarColor(final String color)
    {
        if(mContext == null)
        {
            return;
        }
        Log.d("Js-Bridge", "set color " + color);

        // JavaScript interface calls arrive off the UI thread, so the bar change is posted to it.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hex is read as ARGB: "FF336699" gives 0xFF336699, and the cast keeps the low 32
                // bits. A string that is not plain hex leaves the bar as it is.
                try {
                    BarUtils.setStatusBarColor(mContext, (int) Long.parseLong(color, 16));
                } catch (NumberFormatException e) {
                    Log.w("Js-Bridge", "not a hex colour " + color);
                }
            }
        });
    }
}
