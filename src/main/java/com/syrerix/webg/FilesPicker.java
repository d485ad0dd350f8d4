/*
 * Keeps one shared picker that starts the system content chooser from an activity and hands the
 * chosen file back to a WebView page callback. setContext must come before pickFile, which stores
 * the callback and launches an openable, any-type ACTION_GET_CONTENT intent. The activity then
 * passes its result intent to finishedPickFile, which delivers the URI and clears the callback.
 * Only one pick can be pending, because a second pickFile replaces the stored callback.
 */
package com.syrerix.webg;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

public class FilesPicker {

    private static FilesPicker sIns;

    private Activity mContext;
    private ValueCallback<Uri[]> mCallback;

    /**
     * Created on the first call; every caller then shares its activity and pending callback.
     */
    public static FilesPicker sharedIns()
    {
        if(sIns == null)
        {
            sIns = new FilesPicker();
        }
        return sIns;
    }

    public void setContext(Activity context)
    {
        mContext = context;
    }

    public void pickFile(ValueCallback<Uri[]> callback)
    {
        mCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // MainActivity.onActivityResult reads the picker's result under request code 12.
        mContext.startActivityForResult(intent, 12);
    }

    /**
     * Needs a callback stored by pickFile; a null intent, as on cancel, or one without data gives
     * the page null.
     */
    public void finishedPickFile(Intent data)
    {
        Uri uri = data == null ? null : data.getData();
        // The page gets null when nothing was picked, and the callback is let go either way.
        mCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
        mCallback = null;
    }
}
