/*
 * Builds the text of a SQL where condition with ? placeholders, a matching list of values to bind,
 * and an optional order-by fragment, through calls that each return the same wrapper for chaining.
 * Every condition method first calls addAnd, so consecutive conditions are joined with and unless
 * an or has just been appended. Nested wrappers are merged in parentheses with their values added
 * after the existing ones, which keeps values in placeholder order. No where keyword is emitted;
 * the getters hand the pieces to whatever runs the query.
 */
package io.github.alrimex.common.orm;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class QueryWrapper<T> {
    private final StringBuffer whereSql = new StringBuffer();
    /**
     * One value per ? in whereSql, in the same order; isNull and isNotNull add none.
     */
    private final List<Object> whereParameters = new ArrayList<>();
    private final StringBuffer orderBySql = new StringBuffer();
    /**
     * Only stored by the constructor and returned by getEntity.
     */
    private T entity;

    public QueryWrapper() {
    }

    public QueryWrapper(T entity) {
        this.entity = entity;
    }

    /**
     * eq("name", "a").gt("age", 3) gives name=? and age>? with values [a, 3].
     */
    public QueryWrapper<T> eq(String column, Object value) {
        addAnd();
        whereSql.append(column).append("=?");
        whereParameters.add(value);
        return this;
    }

    public QueryWrapper<T> ne(String column, Object value) {
        addAnd();
        whereSql.append(column).append("<>?");
        whereParameters.add(value);
        return this;
    }

    public QueryWrapper<T> gt(String column, Object value) {
        addAnd();
        whereSql.append(column).append(">?");
        whereParameters.add(value);
        return this;
    }

    public QueryWrapper<T> ge(String column, Object value) {
        addAnd();
        whereSql.append(column).append(">=?");
        whereParameters.add(value);
        return this;
    }

    public QueryWrapper<T> lt(String column, Object value) {
        addAnd();
        whereSql.append(column).append("<?");
        whereParameters.add(value);
        return this;
    }

    public QueryWrapper<T> le(String column, Object value) {
        addAnd();
        whereSql.append(column).append("<=?");
        whereParameters.add(value);
        return this;
    }

    /**
     * Adds begin then end, matching the two placeholders in order.
     */
    public QueryWrapper<T> between(String column, Object begin, Object end) {
        addAnd();
        whereSql.append(column).append(" between ? and ?");
        whereParameters.add(begin);
        whereParameters.add(end);
        return this;
    }

    public QueryWrapper<T> notBetween(String column, Object begin, Object end) {
        addAnd();
        whereSql.append(column).append(" not between ? and ?");
        whereParameters.add(begin);
        whereParameters.add(end);
        return this;
    }

    /**
     * Wraps the value in % on both sides, so like("name", "ab") binds %ab% and matches ab
     * anywhere.
     */
    public QueryWrapper<T> like(String column, Object value) {
        addAnd();
        whereSql.append(column).append(" like ?");
        whereParameters.add("%" + value + "%");
        return this;
    }

    public QueryWrapper<T> notLike(String column, Object value) {
        addAnd();
        whereSql.append(column).append(" not like ?");
        whereParameters.add("%" + value + "%");
        return this;
    }

    /**
     * Leading % only, so "ab" binds as %ab and matches values ending in ab.
     */
    public QueryWrapper<T> likeLeft(String column, Object value) {
        addAnd();
        whereSql.append(column).append(" like ?");
        whereParameters.add("%" + value);
        return this;
    }

    /**
     * Trailing % only, so "ab" binds as ab% and matches values starting with ab.
     */
    public QueryWrapper<T> likeRight(String column, Object value) {
        addAnd();
        whereSql.append(column).append(" like ?");
        whereParameters.add(value + "%");
        return this;
    }

    public QueryWrapper<T> isNull(String column) {
        addAnd();
        whereSql.append(column).append(" is null");
        return this;
    }

    public QueryWrapper<T> isNotNull(String column) {
        addAnd();
        whereSql.append(column).append(" is not null");
        return this;
    }

    /**
     * With no values the wrapper comes back unchanged, with neither a condition nor a joining and.
     * in("id", 1, 2, 3) gives id in(?,?,?) with three values.
     */
    public QueryWrapper<T> in(String column, Object... values) {
        if (values.length == 0) {
            return this;
        }
        addAnd();
        whereSql.append(column).append(" in(");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                whereSql.append(",");
            }
            whereSql.append("?");
            whereParameters.add(values[i]);
        }
        whereSql.append(")");
        return this;
    }

    public QueryWrapper<T> notIn(String column, Object... values) {
        if (values.length == 0) {
            return this;
        }
        addAnd();
        whereSql.append(column).append(" not in(");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                whereSql.append(",");
            }
            whereSql.append("?");
            whereParameters.add(values[i]);
        }
        whereSql.append(")");
        return this;
    }

    /**
     * eq("a", 1).or().eq("b", 2) gives a=? or b=?, because addAnd sees the trailing or and adds
     * nothing. On a clause of one character or less nothing is appended.
     */
    public QueryWrapper<T> or() {
        addOr();
        return this;
    }

    /**
     * A blank nested clause is ignored; otherwise it goes in parentheses and its values follow
     * this wrapper's, as in a=? or (b=? and c=?).
     */
    public QueryWrapper<T> or(QueryWrapper<T> queryWrapper) {
        if (StringUtils.isNotBlank(queryWrapper.getWhereSql())) {
            addOr();
            whereSql.append("(").append(queryWrapper.getWhereSql()).append(")");
            whereParameters.addAll(queryWrapper.getWhereParameters());
        }
        return this;
    }

    public QueryWrapper<T> add() {
        addAnd();
        return this;
    }

    public QueryWrapper<T> and(QueryWrapper<T> queryWrapper) {
        if (StringUtils.isNotBlank(queryWrapper.getWhereSql())) {
            addAnd();
            whereSql.append("(").append(queryWrapper.getWhereSql()).append(")");
            whereParameters.addAll(queryWrapper.getWhereParameters());
        }
        return this;
    }

    /**
     * The first call writes the order by keyword; later columns, even from later calls, get a
     * leading comma, so orderByAsc("a").orderByDesc("b") yields order by a asc,b desc.
     */
    public QueryWrapper<T> orderBy(String ... columns) {
        if (orderBySql.length() == 0) {
            orderBySql.append(" order by ");
        }
        for (int i = 0; i< columns.length; i++) {
            if (i > 0 || !orderBySql.toString().endsWith(" order by ")) {
                orderBySql.append(",");
            }
            orderBySql.append(columns[i]);
        }
        return this;
    }

    public QueryWrapper<T> orderByAsc(String ... columns) {
        if (orderBySql.length() == 0) {
            orderBySql.append(" order by ");
        }
        for (int i = 0; i< columns.length; i++) {
            if (i > 0 || !orderBySql.toString().endsWith(" order by ")) {
                orderBySql.append(",");
            }
            orderBySql.append(columns[i]).append(" asc");
        }
        return this;
    }

    public QueryWrapper<T> orderByDesc(String ... columns) {
        if (orderBySql.length() == 0) {
            orderBySql.append(" order by ");
        }
        for (int i = 0; i< columns.length; i++) {
            if (i > 0 || !orderBySql.toString().endsWith(" order by ")) {
                orderBySql.append(",");
            }
            orderBySql.append(columns[i]).append(" desc");
        }
        return this;
    }

    public String getWhereSql() {
        return whereSql.toString();
    }

    /**
     * Returns the list itself, so changes the caller makes alter this wrapper's values.
     */
    public List<Object> getWhereParameters() {
        return whereParameters;
    }

    /**
     * Adds and only when the clause is longer than one character and its trimmed text does not
     * already end in and or or, which keeps an explicit or() or add() from being doubled.
     */
    private void addAnd() {
        if (whereSql.length() > 1) {
            if (!whereSql.toString().trim().endsWith("and") && !whereSql.toString().trim().endsWith("or")) {
                whereSql.append(" and ");
            }
        }
    }

    private void addOr() {
        if (whereSql.length() > 1) {
            if (!whereSql.toString().trim().endsWith("and") && !whereSql.toString().trim().endsWith("or")) {
                whereSql.append(" or ");
            }
        }
    }

    /**
     * The order-by text already starts with a space, so eq("a", 1).orderBy("b") gives a=? then two
     * spaces then order by b.
     */
    public String getWhereAndOrderBy() {
        StringBuilder sb = new StringBuilder();
        sb.append(whereSql);
        if (orderBySql.length() > 0) {
            sb.append(" ").append(orderBySql);
        }
        return sb.toString();
    }

    public T getEntity() {
        return entity;
    }
}
