/*
 * ORMLite entity for the fingerprint table, adding uid, template and name to the id and modify
 * time of BaseBean.
 */
package com.quanetia.ai.db.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One enrolled fingerprint: its merged template, stored under the uid the fingerprint store knows
 * it by, with the name of its person.
 */
@DatabaseTable(tableName = Fingerprint.TABLE_NAME)
public class Fingerprint extends BaseBean {

    public static final String TABLE_NAME = "fingerprint";

    public static final String COLUMN_NAME_UID = "uid";
    public static final String COLUMN_NAME_TEMPLATE = "template";
    public static final String COLUMN_NAME_NAME = "name";

    /**
     * Required by the column definition; the register screen additionally limits it to 10
     * characters and checks it is not already taken before saving.
     */
    @DatabaseField(columnName = COLUMN_NAME_UID, canBeNull = false)
    private String uid;

    /**
     * Stored as raw bytes in one column; the register screen saves the whole 2048-byte merged
     * buffer here.
     */
    @DatabaseField(columnName = COLUMN_NAME_TEMPLATE, dataType = DataType.BYTE_ARRAY)
    private byte[] template;

    @DatabaseField(columnName = COLUMN_NAME_NAME)
    private String name;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public byte[] getTemplate() {
        return template;
    }

    public void setTemplate(byte[] template) {
        this.template = template;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
