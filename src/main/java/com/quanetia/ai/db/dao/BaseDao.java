/*
 * Generic data-access layer over an OrmLite Dao for one entity type; subclasses only say which Dao
 * to use. It offers lookups and deletes by column equality, plus insert, update and count. When a
 * write reports more than zero rows, it notifies every registered ContentObserver with the table
 * name and an INSERT, UPDATE or DELETE code. The observer set is static, so an observer registered
 * through any instance hears writes made through every BaseDao subclass.
 */
package com.quanetia.ai.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quanetia.ai.db.OrmLiteDatabaseHelper;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BaseDao<T, ID> {

    /**
     * Change codes passed as updateType to ContentObserver.onChange.
     */
    public static final int INSERT = 0;
    public static final int UPDATE = 1;
    public static final int DELETE = 2;

    /**
     * Shared by all instances and subclasses, and guarded by locking on the set itself in
     * register, unregister and notify.
     */
    private static Set<ContentObserver> observerSet = new HashSet<ContentObserver>();
    protected OrmLiteDatabaseHelper databaseHelper;

    public BaseDao(Context context) {
        this.databaseHelper = OrmLiteDatabaseHelper.getHelper(context);
    }

    public abstract Dao<T, ID> getDao() throws SQLException;

    public List<T> query(PreparedQuery<T> query) throws SQLException {
        return this.getDao().query(query);
    }

    public List<T> query(String column, String value) throws SQLException {
        QueryBuilder<T, ID> queryBuilder = this.getDao().queryBuilder();
        queryBuilder.where().eq(column, value);
        PreparedQuery<T> prepareQuery = queryBuilder.prepare();
        return this.query(prepareQuery);
    }

    /**
     * Columns and values pair up by index; a length mismatch throws before any SQL is built.
     */
    public List<T> query(String[] columns, String[] values) throws SQLException {
        if (columns.length != values.length) {
            throw new SQLException("Invalid column names or values");
        }

        QueryBuilder<T, ID> queryBuilder = this.getDao().queryBuilder();
        Where<T, ID> where = queryBuilder.where();
        for (int i = 0; i < columns.length; i++) {
            where.eq(columns[i], values[i]);
        }
        // Each eq pushes one clause and and(n) joins the last n; for columns {a, b} this gives a =
        // ? AND b = ?, while one column needs no join.
        if (columns.length > 1) {
            where.and(columns.length);
        }
        PreparedQuery<T> prepareQuery = queryBuilder.prepare();
        return this.query(prepareQuery);
    }

    public List<T> queryAll() throws SQLException {
        return this.getDao().queryForAll();
    }

    public int insert(T t) throws SQLException {
        int ret = this.getDao().create(t);
        // Observers hear only about writes that changed at least one row; a create that reports 0
        // stays silent.
        if (ret > 0) {
            this.notifyContentChanged(INSERT);
        }
        return ret;
    }

    public int update(T t) throws SQLException {
        int ret = this.getDao().update(t);
        if (ret > 0) {
            this.notifyContentChanged(UPDATE);
        }
        return ret;
    }

    public int delete(PreparedDelete<T> delete) throws SQLException {
        int ret = this.getDao().delete(delete);
        if (ret > 0) {
            this.notifyContentChanged(DELETE);
        }
        return ret;
    }


    public int delete(T t) throws SQLException {
        int ret = this.getDao().delete(t);
        if (ret > 0) {
            this.notifyContentChanged(DELETE);
        }
        return ret;
    }


    public int delete(List<T> tList) throws SQLException {
        int ret = this.getDao().delete(tList);
        if (ret > 0) {
            this.notifyContentChanged(DELETE);
        }
        return ret;
    }


    public int delete(String column, String value) throws SQLException {
        DeleteBuilder<T, ID> deleteBuilder = this.getDao().deleteBuilder();
        deleteBuilder.where().eq(column, value);
        PreparedDelete<T> prepareDelete = deleteBuilder.prepare();
        // Goes through delete(PreparedDelete) so the observer notification happens in one place.
        return this.delete(prepareDelete);
    }

    /**
     * Same pairing rule and AND join as the two-array query, applied to a delete.
     */
    public int delete(String[] columns, String[] values) throws SQLException {
        if (columns.length != values.length) {
            throw new SQLException("Invalid column names or values");
        }
        DeleteBuilder<T, ID> deleteBuilder = this.getDao().deleteBuilder();
        Where<T, ID> where = deleteBuilder.where();
        for (int i = 0; i < columns.length; i++) {
            where.eq(columns[i], values[i]);
        }
        if (columns.length > 1) {
            where.and(columns.length);
        }
        PreparedDelete<T> prepareDelete = deleteBuilder.prepare();
        return this.delete(prepareDelete);
    }

    public boolean deleteAll() throws SQLException {
        // With no where clause the prepared delete removes every row. The result is true only if
        // at least one row went, so an already empty table gives false.
        DeleteBuilder<T, ID> deleteBuilder = this.getDao().deleteBuilder();
        PreparedDelete<T> prepareDelete = deleteBuilder.prepare();
        return this.delete(prepareDelete) > 0;
    }

    public long count() throws SQLException {
        return this.getDao().countOf();
    }

    public void registerObserver(ContentObserver observer) {
        synchronized (observerSet) {
            observerSet.add(observer);
        }
    }

    public void unregisterObserver(ContentObserver observer) {
        synchronized (observerSet) {
            observerSet.remove(observer);
        }
    }

    /**
     * Runs while holding the set's lock and reads the table name once per observer. An observer
     * must not register or unregister from inside onChange: the lock is reentrant, so the set
     * would change while it is being iterated.
     */
    protected void notifyContentChanged(int updateType) throws SQLException {
        synchronized (observerSet) {
            if (!observerSet.isEmpty()) {
                for (ContentObserver observer : observerSet) {
                    observer.onChange(this.getDao().getTableName(), updateType);
                }
            }
        }
    }

    /**
     * Callback for table changes; it runs on the thread that made the write.
     */
    public interface ContentObserver {
        void onChange(String tableName, int updateType);
    }
}
