package com.quanetia.palm.lib.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class CollectionsUtils {

    private CollectionsUtils() {
    }

    /**
     * The strings of array that are neither null nor empty, in order; null for a null array.
     */
    public static String[] removeEmptyString(String[] array) {
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (String s : array) {
            if (!TextUtils.isEmpty(s)) {
                list.add(s);
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * True for a null array and for one that holds no non-empty string.
     */
    public static boolean isEmptyStringArray(String[] array) {
        if (array != null) {
            for (String s : array) {
                if (!TextUtils.isEmpty(s)) {
                    return false;
                }
            }
        }
        return true;
    }
}
