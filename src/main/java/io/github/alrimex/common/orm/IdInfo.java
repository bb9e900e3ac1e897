/*
 * Describes an entity's primary key: its bean property, column name, generation strategy and, for
 * the SEQUENCE strategy per the field's note, a sequence name. Only the implicit no-argument
 * constructor exists, so all four fields stay null until set.
 */
package io.github.alrimex.common.orm;

import java.beans.PropertyDescriptor;

public class IdInfo {

    /**
     * Descriptor of the bean property that holds the key.
     */
    private PropertyDescriptor propertyDescriptor;
    /**
     * 属性在数据库中的列名
     */
    private String columnName;
    /**
     * 主键生成策略
     */
    private IdGenerateStrategy idGenerateStrategy;
    /**
     * 当使用序列的时候这个就是序列的名字
     */
    private String sequence;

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

    public IdGenerateStrategy getIdGenerateStrategy() {
        return idGenerateStrategy;
    }

    public void setIdGenerateStrategy(IdGenerateStrategy idGenerateStrategy) {
        this.idGenerateStrategy = idGenerateStrategy;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }
}
