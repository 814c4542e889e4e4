/*
 * Reads palm templates from the content provider at SettingUtils.CONTENT_URI and groups them by
 * user pin into sets of strings. One shared instance is created lazily. Both query methods and the
 * converter are synchronized on it, so queries from different threads run one at a time.
 * getPalmTemplates works incrementally: it passes the stored palm update index as a query argument
 * and afterwards saves the id of the last row read. queryAll passes 0 and leaves the index
 * untouched.
 */
package com.quanetia.palm.lib.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.quanetia.palm.lib.utils.SettingUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TemplatesDao {
    public final static int TEMPLATE_TYPE_FACE = 2;
    public final static int TEMPLATE_TYPE_PALM = 8;
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private volatile static TemplatesDao sInstance = null;

    private TemplatesDao() {
    }

    public static TemplatesDao getInstance() {
        // The second null check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (sInstance == null) {
            synchronized (TemplatesDao.class) {
                if (sInstance == null) {
                    sInstance = new TemplatesDao();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns null for a null context, and an empty map when the cursor is null or has no rows.
     */
    public synchronized Map<String, Set<String>> getPalmTemplates(Context context) throws SQLException {
        if (context == null) {
            return null;
        }
        // Holds the id of the row read most recently, so after the loop it is the last row's id; 0
        // means there is nothing to record.
        int id = 0;
        Map<String, Set<String>> map = new HashMap<>();
        ContentResolver resolver = context.getContentResolver();
        int updateId = SettingUtils.getPalmUpdateIndex(context);
        Cursor cursor = resolver.query(
                SettingUtils.CONTENT_URI,
                new String[]{
                        "id",
                        "user_pin",
                        "template_data"},
                null,
                new String[]{
                        String.valueOf(TemplatesDao.TEMPLATE_TYPE_PALM),
                        String.valueOf(updateId)
                },
                null);
        try {
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        id = cursor.getInt(0);
                        String userId = cursor.getString(1);
                        byte[] blob = cursor.getBlob(2);
                        String template = convertBytesToString(blob);
                        // Rows with the same pin share one set, so identical template strings for
                        // one user collapse into a single entry.
                        Set<String> templates = map.get(userId);
                        if (null == templates) {
                            templates = new HashSet<>();
                        }
                        templates.add(template);
                        map.put(userId, templates);
                        cursor.moveToNext();
                    }
                    // Saving the last id means the next call passes it as the update index; if
                    // that id is 0, the stored index is kept.
                    if (0 != id) {
                        SettingUtils.setPalmUpdateIndex(context, id);
                    }
                }
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            if (null != cursor) {
                cursor.close();
            }
        }
        return map;

    }

    /**
     * Only TEMPLATE_TYPE_PALM is queried; any other type, such as TEMPLATE_TYPE_FACE, yields an
     * empty map, and a null context gives null.
     */
    public synchronized Map<String, Set<String>> queryAll(Context context, int type) throws SQLException {
        if (context == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        Map<String, Set<String>> map = new HashMap<>();
        if (type == TEMPLATE_TYPE_PALM) {
            // Passes 0 where getPalmTemplates passes the stored update index, and saves no index,
            // so repeated calls do not advance it.
            Cursor cursor = resolver.query(
                    SettingUtils.CONTENT_URI,
                    new String[]{
                            "id",
                            "user_pin",
                            "template_data"},
                    null,
                    new String[]{
                            String.valueOf(TemplatesDao.TEMPLATE_TYPE_PALM),
                            "0"
                    },
                    null);
            try {
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            String userId = cursor.getString(1);
                            byte[] blob = cursor.getBlob(2);
                            String template = convertBytesToString(blob);
                            Set<String> templates = map.get(userId);
                            if (null == templates) {
                                templates = new HashSet<>();
                            }
                            templates.add(template);
                            map.put(userId, templates);
                            cursor.moveToNext();
                        }
                    }
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return map;
    }

    /**
     * Returns null for a null or empty array, and callers then add that null to the user's set;
     * otherwise decodes with the platform default charset.
     */
    private synchronized String convertBytesToString(byte[] b) {
        String s = null;
        try {
            if (b != null && b.length > 0) {
                s = new String(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }
}
