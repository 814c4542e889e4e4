/*
 * Keeps three settings in the private preferences file NAME, through static getter and setter
 * pairs that each look the file up again from the Context they are given. Values never set read
 * back as false for the offline state and as an empty string for either address.
 */
package com.quanetia.ai.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: offline mode and the addresses of the offline and the online face server.
 */
public class AISharedPreferencesUtils {

    private static final String NAME = "ai_settings";
    private static final String OFFLINE_STATE = "offline_state";
    private static final String OFFLINE_ADDRESS = "offline_address";
    private static final String ONLINE_ADDRESS = "online_address";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getOfflineState(Context context) {
        return preferences(context).getBoolean(OFFLINE_STATE, false);
    }

    public static void setOfflineState(Context context, boolean offline) {
        // apply updates the in-memory values at once, so a following get sees the new state, and
        // writes the file in the background.
        preferences(context).edit().putBoolean(OFFLINE_STATE, offline).apply();
    }

    public static String getOfflineAddress(Context context) {
        return preferences(context).getString(OFFLINE_ADDRESS, "");
    }

    public static void setOfflineAddress(Context context, String address) {
        preferences(context).edit().putString(OFFLINE_ADDRESS, address).apply();
    }

    public static String getOnlineAddress(Context context) {
        return preferences(context).getString(ONLINE_ADDRESS, "");
    }

    public static void setOnlineAddress(Context context, String address) {
        preferences(context).edit().putString(ONLINE_ADDRESS, address).apply();
    }
}
