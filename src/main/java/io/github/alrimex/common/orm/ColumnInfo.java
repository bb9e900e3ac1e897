/*
 * Holds how one bean property maps to a database column: the property's PropertyDescriptor, the
 * column name, and two flags for filling a creation timestamp on insert or a modification
 * timestamp on update. Both flags start false and change only through their setters.
 */
package io.github.alrimex.common.orm;

import java.beans.PropertyDescriptor;

public class ColumnInfo {
    /**
     * bean对象的属性
     */
    private PropertyDescriptor propertyDescriptor;
    /**
     * 属性在数据库中的列名
     */
    private String columnName;
    /**
     * 该列的内容是否是在插入的时候自动生成创建时间
     */
    private boolean createTimestamp = false;
    /**
     * 该列的内容是否是在更新的时候自动生成修改时间
     */
    private boolean modifyTimestamp = false;

    /**
     * Leaves every field null or false, to be filled through the setters.
     */
    public ColumnInfo() {
    }

    /**
     * Sets property and column only; both timestamp flags stay false.
     */
    public ColumnInfo(PropertyDescriptor propertyDescriptor, String columnName) {
        this.propertyDescriptor = propertyDescriptor;
        this.columnName = columnName;
    }

    public PropertyDescriptor getPropertyDescriptor() {
        return propertyDescriptor;
    }

    public void setPropertyDescriptor(PropertyDescriptor propertyDescriptor) {
        this.propertyDescriptor = propertyDescriptor;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public boolean isCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(boolean createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public boolean isModifyTimestamp() {
        return modifyTimestamp;
    }

    public void setModifyTimestamp(boolean modifyTimestamp) {
        this.modifyTimestamp = modifyTimestamp;
    }

    /**
     * Embeds the descriptor's own toString and quotes the column name.
     */
    @Override
    public String toString() {
        return "ColumnInfo{" +
                "propertyDescriptor=" + propertyDescriptor +
                ", columnName='" + columnName + '\'' +
                ", createTimestamp=" + createTimestamp +
                ", modifyTimestamp=" + modifyTimestamp +
                '}';
    }
}
