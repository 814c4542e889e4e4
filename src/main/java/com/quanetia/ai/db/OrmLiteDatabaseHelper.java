/*
 * Opens the SQLite file zkai.db through OrmLite as a single shared instance. On first creation it
 * builds the Fingerprint and FingerVein tables, and on every open it turns on foreign-key
 * enforcement. getHelper builds the instance on demand. getDao keeps one DAO per entity class so
 * later calls reuse it. close releases the database, clears the shared instance and drops the DAO
 * cache, so callers must return to getHelper afterwards.
 */
package com.quanetia.ai.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quanetia.ai.db.bean.FingerVein;
import com.quanetia.ai.db.bean.Fingerprint;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class OrmLiteDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = OrmLiteDatabaseHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "zkai.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Cache keyed by the class's simple name rather than its full name; it is filled lazily by
     * getDao and emptied by close.
     */
    private ArrayMap<String, Dao> mDaos;
    /**
     * Volatile so the unlocked null check in getHelper sees an instance only after it is fully
     * built.
     */
    private static volatile OrmLiteDatabaseHelper sHelper = null;

    protected OrmLiteDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mDaos = new ArrayMap<>();
    }

    /**
     * Every instance is built on the application context, so the shared helper never holds on to
     * an Activity; later calls get the first instance whatever context they pass.
     */
    public static synchronized OrmLiteDatabaseHelper getHelper(Context context) {
        // A null context fails here with a NullPointerException before any instance exists.
        context = context.getApplicationContext();
        if (sHelper == null) {
            synchronized (OrmLiteDatabaseHelper.class) {
                if (sHelper == null) {
                    sHelper = new OrmLiteDatabaseHelper(context);
                }
            }
        }
        return sHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // An SQLException is only logged, so onCreate still returns normally even if a table
            // was not made.
            this.createAll(database, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, "create tables ,triggers or indexes error:" + e.getMessage());
        }
    }

    @Override
    public void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            database.execSQL("PRAGMA foreign_keys=ON;");
        } else {
            database.setForeignKeyConstraintsEnabled(true);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }


    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        super.onDowngrade(database, oldVersion, newVersion);
    }

    /**
     * After close, mDaos is null, so this instance must not be asked for a DAO again: getHelper
     * makes a new one.
     */
    @Override
    public void close() {
        super.close();
        // Clearing the shared reference makes the next getHelper call build a fresh, open helper
        // instead of returning this closed one.
        sHelper = null;
        if (this.mDaos != null) {
            Set<Map.Entry<String, Dao>> entrys = this.mDaos.entrySet();
            Iterator entryIterator = entrys.iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, Dao> entry = (Map.Entry<String, Dao>) entryIterator
                        .next();
                Dao<Object, ?> dao = entry.getValue();
            }
            this.mDaos.clear();
            this.mDaos = null;
        }
    }

    private void createTables(SQLiteDatabase database, ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTableIfNotExists(connectionSource, Fingerprint.class);
        TableUtils.createTableIfNotExists(connectionSource, FingerVein.class);
    }

    /**
     * Returns the cached DAO, asking OrmLite only the first time a class is requested; two calls
     * with FingerVein.class get the same object. It is synchronized so two threads cannot both
     * create and store a DAO for one class.
     */
    @Override
    public synchronized Dao getDao(Class clazz) throws SQLException {
        Dao dao = null;
        String className = clazz.getSimpleName();
        if (this.mDaos.containsKey(className)) {
            dao = this.mDaos.get(className);
        }
        if (dao == null) {
            dao = super.getDao(clazz);
            this.mDaos.put(className, dao);
        }
        return dao;
    }

    private void createIndexes(SQLiteDatabase database) throws SQLException {

    }

    /**
     * Tables are created before indexes because an index needs its table to exist already.
     */
    private void createAll(SQLiteDatabase database, ConnectionSource connectionSource) throws SQLException {
        createTables(database, connectionSource);
        createIndexes(database);
    }

    private void dropTables(SQLiteDatabase database) throws SQLException {
        // The true flag makes OrmLite ignore errors such as a missing table, so dropping works on
        // a partly built schema.
        TableUtils.dropTable(connectionSource, Fingerprint.class, true);
        TableUtils.dropTable(connectionSource, FingerVein.class, true);
    }

    private void dropAll(SQLiteDatabase database) throws SQLException {
        dropTables(database);
    }
}
