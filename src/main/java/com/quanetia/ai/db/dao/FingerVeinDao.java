/*
 * FingerVein data access on top of BaseDao. loadAllTemplte reads every stored row and passes its
 * id number, finger template and three vein templates to FingerVeinService.addRegTemplate. Each
 * public method is synchronized on the instance. SQL errors are printed and turned into null or
 * false, never thrown. saveFingervein calls the raw Dao rather than BaseDao.insert, so observers
 * are not told about its inserts.
 */
package com.quanetia.ai.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.quanetia.ai.db.bean.BaseBean;
import com.quanetia.ai.db.bean.FingerVein;
import com.quanetia.android.biometric.module.fingervein.FingerVeinService;

import java.sql.SQLException;
import java.util.List;

public class  FingerVeinDao extends BaseDao<FingerVein, Integer>{
    public FingerVeinDao(Context context) {
        super(context);
    }

    @Override
    public Dao<FingerVein, Integer> getDao() throws SQLException {
        return this.databaseHelper.getDao(FingerVein.class);
    }

    public synchronized  List<FingerVein> getAllFingerVein() {
        List<FingerVein> fingerVeinList = null;
        try {
            QueryBuilder<FingerVein, Integer> queryBuilder = this.getDao().queryBuilder();
            // Sorting by id with ascending false puts the newest, highest-id rows first; the
            // result is null if the query throws.
            fingerVeinList = queryBuilder.orderBy(BaseBean.COLUMN_NAME_ID, false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return fingerVeinList;
    }

    public synchronized boolean saveFingervein(FingerVein finger) {
        try {
            int result = this.getDao().create(finger);
            if (result > 0) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized void loadAllTemplte() {
        List<FingerVein> fingerVeinList = this.getAllFingerVein();
        // Both a query error (null) and an empty table leave FingerVeinService untouched.
        if (fingerVeinList == null) {
            return;
        }
        else if (fingerVeinList.size() < 1) {
            return;
        }

        for (FingerVein fingerVein: fingerVeinList) {
            FingerVeinService.addRegTemplate(fingerVein.getIdNumber(), fingerVein.getFingerTemplate(),
                    fingerVein.getVeinTemplates());
        }
    }


    public synchronized FingerVein getFingerVeinByIdNum(String idNum) {
        FingerVein fingerVein = null;

        try {
            // The id number column is unique, so this list has at most one row; the first entry is
            // returned, and a miss or an error gives null.
            List<FingerVein> fingerVeinList = this.getDao().queryForEq(FingerVein.COLUMN_NAME_FINGERVEIN_ID_NUMBER, idNum);
            if (fingerVeinList == null || fingerVeinList.size() == 0) {
                return fingerVein;
            }

            fingerVein = fingerVeinList.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return fingerVein;
    }

    public synchronized boolean hasFingerVeinWithIdNum(String idNum) {
        // A database error inside the lookup also returns null, so it reads here as false.
        if (this.getFingerVeinByIdNum(idNum) == null) {
            return false;
        }
        else {
            return true;
        }
    }
}
