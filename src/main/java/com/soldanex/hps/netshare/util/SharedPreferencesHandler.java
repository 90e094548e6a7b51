/*
 * Static helpers that store typed values in the app's default SharedPreferences and read strings
 * back. setStringValues picks the typed put method from a PreferenceType and commits.
 * getStringValues reads only string entries and returns null when the key is absent.
 */
package com.soldanex.hps.netshare.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferencesHandler {

    // Shared preferences file name
    private static final String PREF_NAME = "NetSharePreference";

    // Preference keys
    private static final String LANG = "lang";

    private int PRIVATE_MODE = 0;
    /**
     * Both writes and reads use the app's default preferences.
     */
    private static SharedPreferences getSharedPreferences(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context);

    }
    /**
     * Tells setStringValues which typed put method to use; value must be the matching boxed type.
     */
    public enum PreferenceType {
        BOOL,
        STRING,
        INT,
        FLOAT,
        LONG
    }

    /**
     * A value whose class does not match type throws ClassCastException; a null value for BOOL,
     * INT, FLOAT or LONG throws NullPointerException when unboxed.
     */
    public static void setStringValues(Context context, PreferenceType type, String key, Object value) {

        SharedPreferences.Editor editor=  getSharedPreferences(context).edit();
        switch (type) {
            case BOOL:
                editor.putBoolean(key, (Boolean) value);
                break;
            case STRING:
                editor.putString(key, (String) value);
                break;
            case INT:
                editor.putInt(key, (Integer) value);
                break;
            case FLOAT:
                editor.putFloat(key, (Float) value);
                break;
            case LONG:
                editor.putLong(key, (Long) value);
                break;
        }

        // commit writes synchronously and blocks until the value is stored; its boolean result is
        // ignored.
        editor.commit();
    }

    public static String getStringValues( Context context, String key) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Returns null for a missing key; a key stored with a non-string type makes getString
        // throw ClassCastException.
        return preferences.getString(key, null);
    }

}
