/*
 * Holds the content URI for a biometric template provider, default palm score constants, and a
 * palm update index. The index is stored in the app's default SharedPreferences under the key
 * PalmUpdateIndex. The getter and setter share that key, so the getter returns 0 until the setter
 * has run once.
 */
package com.quanetia.palm.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class SettingUtils {
    /**
     * The Uri authority of this provider.
     */
    public static final String AUTHORITY = "android.example.com.usbcamera2.user_punch";
    public static final int DEFAULT_PALM_MATCH_MIN_SCORE = 65;
    public static final int DEFAULT_PALM_MATCH_MAX_SCORE = 120;
    public static final int DEFAULT_PALM_EDIT_SCORE = 70;
    public static final int DEFAULT_PALM_ENROLL_SCORE = 70;
    public static final int DEFAULT_PALM_IDENTIFY_SCORE = 82;

    // URI的协议名
    private static final String SCHEME = "content://";
    // URI的路径部分
    private static final String PATH_BIOMETRIC_TEMPLATES = "/biometric_templates";
    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_BIOMETRIC_TEMPLATES);

    public static int getPalmUpdateIndex(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("PalmUpdateIndex", 0);
    }

    public static void setPalmUpdateIndex(Context context, int index) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously on the calling thread before returning, unlike apply.
        preferences.edit().putInt("PalmUpdateIndex", index).commit();
    }

}
