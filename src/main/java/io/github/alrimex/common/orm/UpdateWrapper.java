package io.github.alrimex.common.orm;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a set clause to the query conditions. set("a",1).set("b",2) gives "a=?,b=?" with [1, 2].
 */
public class UpdateWrapper<T> extends QueryWrapper<T>{
    private final StringBuffer setSql = new StringBuffer();
    /**
     * Holds only the set values; the where values stay in the inherited list.
     */
    private final List<Object> setParameter = new ArrayList<>();

    public UpdateWrapper() {
    }

    /**
     * Properties of the entity that hold a value are ANDed into the where clause on update.
     */
    public UpdateWrapper(T entity) {
        super(entity);
    }

    public UpdateWrapper<T> set(String column, Object value) {
        if (setSql.length() > 0) {
            setSql.append(",");
        }
        setSql.append(column).append("=?");
        setParameter.add(value);
        return this;
    }

    public String getSetSql() {
        return setSql.toString();
    }

    public List<Object> getSetParameter() {
        return setParameter;
    }
}
