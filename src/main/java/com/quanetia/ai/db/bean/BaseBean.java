package com.quanetia.ai.db.bean;

import com.j256.ormlite.field.DatabaseField;

/**
 * Columns every table shares: the generated id the DAOs order by, and the time of the last change.
 */
public class BaseBean {

    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_MODIFY_TIME = "modify_time";

    @DatabaseField(columnName = COLUMN_NAME_ID, generatedId = true)
    private int id;

    @DatabaseField(columnName = COLUMN_NAME_MODIFY_TIME)
    private long modifyTime;

    public int getId() {
        return id;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }
}
