/*
 * Static helpers save and read booleans and strings in one shared preferences file named "KEY",
 * opened in multi-process mode. Missing keys read as false or as an empty string.
 */
package com.solnetor.simregistration_bel.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {

    public static String TAG = "Make It Simple";
    /**
     * A single static editor is reassigned on each put call and shared by all callers.
     */
    private static SharedPreferences.Editor editor;

    public static void putBoolean(String key, boolean value, Context context) {
        editor = context.getSharedPreferences(
                "KEY", Context.MODE_MULTI_PROCESS).edit();
        editor.putBoolean(key, value);
        // commit writes to storage before the method returns.
        editor.commit();
    }

    public static boolean getBoolean(String key, Context context) {
        return context.getSharedPreferences(
                "KEY", Context.MODE_MULTI_PROCESS)
                .getBoolean(key, false);
    }
    public static void putString(String key, String value, Context context) {
        editor = context.getSharedPreferences(
                "KEY", Context.MODE_MULTI_PROCESS).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getString(String key, Context context) {
        return context.getSharedPreferences(
                "KEY", Context.MODE_MULTI_PROCESS)
                .getString(key, "");
    }
}
