/*
 * Holds the start page address and the log tag shared by the activity.
 */
package com.syrerix.webg;

public class ConstDef {
    public static String HOME_URL = "https://www.portal.example/?isapp=true";
    public static String TAG = "WEBGA";
}
