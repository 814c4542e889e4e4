/*
 * Fingerprint data access on top of BaseDao that also copies templates into
 * FingerprintServiceCrypto, keyed by uid. Records are listed newest first and saved one at a time.
 * initTemplte passes every stored template on, and filterByUid finds a record by uid. SQL errors
 * are printed and turned into null or false.
 */
package com.quanetia.ai.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quanetia.ai.db.bean.BaseBean;
import com.quanetia.ai.db.bean.Fingerprint;
import com.quanetia.zkfinger.FingerprintServiceCrypto;

import java.sql.SQLException;
import java.util.List;

public class FingerprintDao extends BaseDao<Fingerprint, Integer> {
    public FingerprintDao(Context context) {
        super(context);
    }

    @Override
    public Dao<Fingerprint, Integer> getDao() throws SQLException {
        return this.databaseHelper.getDao(Fingerprint.class);
    }

    public synchronized List<Fingerprint> getAllFingerprint() {
        List<Fingerprint> fingerprintList = null;
        try {
            QueryBuilder<Fingerprint, Integer> queryBuilder = this.getDao().queryBuilder();
            // Ascending false orders by id from highest to lowest, so the newest rows come first;
            // the result is null on an SQL error.
            fingerprintList = queryBuilder.orderBy(BaseBean.COLUMN_NAME_ID, false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return fingerprintList;
    }

    /**
     * The row is inserted first and the template is handed to FingerprintServiceCrypto only after that
     * succeeds. Bypasses BaseDao.insert, so observers are not notified.
     */
    public synchronized boolean saveFingerprint(Fingerprint fingerprint) {
        try {
            int result = this.getDao().create(fingerprint);
            if (result > 0) {
                FingerprintServiceCrypto.save(fingerprint.getTemplate(), fingerprint.getUid());
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Hands every stored template to FingerprintServiceCrypto under its uid; none on a database
     * error.
     */
    public synchronized void initTemplte() {
        List<Fingerprint> fingerprintList = this.getAllFingerprint();
        if (fingerprintList == null) {
            return;
        }
        for (Fingerprint fingerprint : fingerprintList) {
            FingerprintServiceCrypto.save(fingerprint.getTemplate(), fingerprint.getUid());
        }
    }

    /**
     * Matches with LIKE rather than equality, so % or _ inside uid act as wildcards and more than
     * one row may match. The first row returned is used, and no match or an error gives null.
     * Unlike the other methods here it is not synchronized.
     */
    public Fingerprint filterByUid(String uid) {
        Fingerprint fingerprint = null;
        try {
            QueryBuilder<Fingerprint, Integer> queryBuilder = this.getDao().queryBuilder();
            Where<Fingerprint, Integer> where = queryBuilder.where();
            where.like(Fingerprint.COLUMN_NAME_UID, uid);
            PreparedQuery<Fingerprint> preparedQuery = queryBuilder.prepare();
            List<Fingerprint> fingerprintList = this.query(preparedQuery);
            if (fingerprintList != null && !fingerprintList.isEmpty()) {
                fingerprint = fingerprintList.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return fingerprint;
    }
}
