/*
 * Sets the status bar colour of the given activity's window.
 */
package com.syrerix.webg;

import android.app.Activity;

public class BarUtils {

    public static void setStatusBarColor(Activity activity, int color)
    {
        activity.getWindow().setStatusBarColor(color);
    }
}
