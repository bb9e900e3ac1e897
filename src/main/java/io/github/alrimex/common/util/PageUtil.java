/*
 * Supports paged queries in two calls. createPage counts the rows a query returns and fills a Page
 * with page size, current page, total and page count. getPageSql then rewrites the same query to
 * fetch only the current page. The count wraps the caller's SQL as a subquery and reuses its
 * parameters. The page SQL appends a clause, or inserts one after select, chosen by the database
 * product name.
 */
package io.github.alrimex.common.util;

import io.github.alrimex.common.entity.Page;
import io.github.alrimex.common.exception.DaoException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 分页工具类
 */
public class PageUtil {
    /**
     * Matches a leading select followed by one whitespace character; the Informix clause goes
     * right after it.
     */
    private static final Pattern SELECT_PATTERN          = Pattern.compile("^\\s*select\\s", Pattern.CASE_INSENSITIVE);
    /**
     * The optional distinct group lets inserted text land after distinct, so "select distinct a"
     * becomes "select distinct top ... a".
     */
    private static final Pattern SELECT_DISTINCT_PATTERN = Pattern.compile("^\\s*select(\\s+distinct)?\\s",
                                                                           Pattern.CASE_INSENSITIVE);

    // 工具类不提供公共构造函数
    private PageUtil() {}

    /**
     * 统计sql的记录数并创建分页对象；pageSize、currentPage为null时取Page的默认值
     */
    public static <T> Page<T> createPage(Connection con, Long pageSize, Long currentPage, String sql,
                                         Object... parameters) throws SQLException {
        Page<T> page = new Page<>();
        if (pageSize != null) {
            page.pageSize = pageSize;
        }
        if (currentPage != null) {
            page.currentPage = currentPage;
        }
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            // The derived table gets the alias t because several databases refuse an unnamed
            // subquery in from.
            pst = con.prepareStatement("select count(*) from (" + sql + ") t");
            JdbcUtil.setPreparedStatment(pst, parameters);
            rs = pst.executeQuery();
            if (rs.next()) {
                page.totalRecord = rs.getLong(1);
            }
        } finally {
            JdbcUtil.close(rs, pst);
        }
        if (page.totalRecord > 0) {
            // Ceiling division: 5 records with pageSize 2 give (5 + 2 - 1) / 2 = 3 pages; with no
            // records pageCount keeps Page's own value.
            page.pageCount = (page.totalRecord + page.pageSize - 1) / page.pageSize;
        }
        return page;
    }

    /**
     * 按连接的数据库类型返回取当前页数据的sql
     */
    public static String getPageSql(Connection con, Page<?> page, String sql) throws SQLException {
        // currentPage counts from 1: page 2 of size 2 gives offset 2, so MySQL gets "limit 2,2"
        // and Sybase gets "top 2 start at 3", since start at counts rows from 1.
        long offset = (page.currentPage - 1) * page.pageSize;
        long size = page.pageSize;
        String databaseProductName = con.getMetaData().getDatabaseProductName().toLowerCase();
        if (databaseProductName.contains("oracle")) {
            return sql + " offset " + offset + " rows fetch next " + size + " rows only";
        } else if (databaseProductName.contains("informix")) {
            return insertAfter(SELECT_PATTERN, sql, "skip " + offset + " first " + size);
        } else if (databaseProductName.contains("mysql")) {
            return sql + " limit " + offset + "," + size;
        } else if (databaseProductName.contains("postgresql")) {
            return sql + " limit " + size + " offset " + offset;
        } else if (databaseProductName.contains("sybase") || databaseProductName.contains("sap iq")) {
            return insertAfter(SELECT_DISTINCT_PATTERN, sql, "top " + size + " start at " + (offset + 1));
        }
        throw new DaoException("不支持的数据库类型:" + databaseProductName);
    }

    /**
     * 在pattern匹配到的select（或select distinct）之后插入text
     */
    private static String insertAfter(Pattern pattern, String sql, String text) {
        Matcher matcher = pattern.matcher(sql);
        if (!matcher.find()) {
            throw new DaoException("SQL查询语句错误:" + sql);
        }
        // matcher.end() falls just after the whitespace that follows select, so "select a from t"
        // becomes "select skip 2 first 2 a from t".
        return sql.substring(0, matcher.end()) + text + " " + sql.substring(matcher.end());
    }
}
