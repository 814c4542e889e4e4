/*
 * STAND-IN for the templates provider of the attendance app that enrolls the users (authority
 * android.example.com.usbcamera2.user_punch, table biometric_templates). It keeps the biometric
 * templates in its own SQLite database: insert takes user_pin, template_type and template_data
 * and numbers the row (id); query answers the rows of the template type given as the first
 * selection argument whose id is above the second, in id order, with the columns asked for.
 */
package android.example.com.usbcamera2;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class UserPunchProvider extends ContentProvider {

    private static final String TABLE = "biometric_templates";
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "user_punch.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "user_pin TEXT, template_type INTEGER, template_data BLOB)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = selectionArgs != null && selectionArgs.length == 2 ? "template_type = ? AND id > ?" : null;
        return mHelper.getReadableDatabase().query(TABLE, projection, where, where == null ? null : selectionArgs,
                null, null, "id");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
