/*
 * ORM entity for the fingervein table. Each row holds a person's name, an id number that must be
 * unique and non-null, one finger template kept as raw bytes, and three vein templates kept as
 * strings. Column names are public constants so queries elsewhere can refer to them. The id column
 * comes from BaseBean. The array getter and setter expose the three vein fields as one unit for
 * code that handles them together.
 */
package com.quanetia.ai.db.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FingerVein.TABLE_NAME)
public class FingerVein extends BaseBean {

    public static final String TABLE_NAME = "fingervein";

    public static final String COLUMN_NAME_FINGERVEIN_NAME = "name";
    public static final String COLUMN_NAME_FINGERVEIN_ID_NUMBER = "id_number";
    public static final String COLUMN_NAME_FINGERVEIN_FINGER_TEMPLATE = "finger_template";
    public static final String COLUMN_NAME_FINGERVEIN_VEIN_TEMPLATE1 = "vein_template1";
    public static final String COLUMN_NAME_FINGERVEIN_VEIN_TEMPLATE2 = "vein_template2";
    public static final String COLUMN_NAME_FINGERVEIN_VEIN_TEMPLATE3 = "vein_template3";

    @DatabaseField(columnName = COLUMN_NAME_FINGERVEIN_NAME)
    private String name;

    /**
     * Because of unique, a second create with the same id number throws SQLException, which lets
     * lookups by id number expect at most one row; canBeNull means a null value is rejected on
     * write too.
     */
    @DatabaseField(columnName = COLUMN_NAME_FINGERVEIN_ID_NUMBER, unique = true, canBeNull = false)
    private String idNumber;

    /**
     * The data type is named so the array is stored as raw bytes instead of going through another
     * mapping.
     */
    @DatabaseField(columnName = COLUMN_NAME_FINGERVEIN_FINGER_TEMPLATE, dataType = DataType.BYTE_ARRAY)
    private byte[] fingerTemplate;

    @DatabaseField(columnName = COLUMN_NAME_FINGERVEIN_VEIN_TEMPLATE1)
    private String veinTemplate1;

    @DatabaseField(columnName = COLUMN_NAME_FINGERVEIN_VEIN_TEMPLATE2)
    private String veinTemplate2;

    @DatabaseField(columnName = COLUMN_NAME_FINGERVEIN_VEIN_TEMPLATE3)
    private String veinTemplate3;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public byte[] getFingerTemplate() {
        return fingerTemplate;
    }

    public void setFingerTemplate(byte[] fingerTemplate) {
        this.fingerTemplate = fingerTemplate;
    }

    public String getVeinTemplate1() {
        return veinTemplate1;
    }

    public void setVeinTemplate1(String veinTemplate1) {
        this.veinTemplate1 = veinTemplate1;
    }

    public String getVeinTemplate2() {
        return veinTemplate2;
    }

    public void setVeinTemplate2(String veinTemplate2) {
        this.veinTemplate2 = veinTemplate2;
    }

    public String getVeinTemplate3() {
        return veinTemplate3;
    }

    public void setVeinTemplate3(String veinTemplate3) {
        this.veinTemplate3 = veinTemplate3;
    }

    /**
     * Builds a new array on each call, in the order 1, 2, 3; any unset template shows up as a null
     * entry.
     */
    public String[] getVeinTemplates() {
        return new String[]{veinTemplate1, veinTemplate2, veinTemplate3};
    }

    /**
     * Applies only an array of exactly three elements: null, or a two-element array such as {a,
     * b}, leaves all three fields unchanged with no error; element values themselves are not
     * checked.
     */
    public void setVeinTemplates(String[] vienTemplates) {
        if (vienTemplates != null && vienTemplates.length == 3) {
            this.veinTemplate1 = vienTemplates[0];
            this.veinTemplate2 = vienTemplates[1];
            this.veinTemplate3 = vienTemplates[2];
        }
    }

    @Override
    public String toString() {
        // The finger template is concatenated as an array, so it prints as a type and hash code,
        // not its bytes.
        return "FingerVein{" +
                "  name='" + name +
                ", idNumber='" + idNumber +
                ", fingerTemplate='" + fingerTemplate +
                ", veinTemplate1='" + veinTemplate1 +
                ", veinTemplate2='" + veinTemplate2 +
                ", veinTemplate3='" + veinTemplate3 +
                '}';
    }
}
