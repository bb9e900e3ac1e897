/*
 * Reads a table's column names from MySQL's information_schema and quotes identifiers with
 * backticks. After confirming that the product is MySQL, it takes the schema name from the
 * connection URL, queries by that schema and the lowercased table name, and returns the lowercased
 * column names. An empty result raises SQLException.
 */
package io.github.alrimex.common.orm.impl;

import io.github.alrimex.common.orm.BaseOrm;
import io.github.alrimex.common.util.JdbcUtil;
import io.github.alrimex.common.util.SnowflakeKeyGenerator;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Mysql ORM
 */
public class OrmImplMysql extends BaseOrm {

    public OrmImplMysql(SnowflakeKeyGenerator keyGenerator) {
        this.keyGenerator = keyGenerator;
    }

    @Override
    protected Set<String> selectColumnNames(Connection con, String table) throws SQLException {
        String databaseProductName = con.getMetaData().getDatabaseProductName();
        // Only product names containing "mysql", in any case, are accepted.
        if (!databaseProductName.toLowerCase().contains("mysql")) {
            throw new SQLException("该ORM实现类是针对MySQL的，当前数据库为:" + databaseProductName + "。");
        }
        Set<String> columnNames = new HashSet<String>();
        DatabaseMetaData dmd = con.getMetaData();
        String conUrl = dmd.getURL();
        // 从连接URL中取出库名（最后一个"/"之后、"?"之前）
        int endIndex = conUrl.length();
        // Without a query string the database name runs to the end of the URL.
        if (conUrl.contains("?")) {
            endIndex = conUrl.indexOf("?");
        }
        String schema = conUrl.substring(conUrl.lastIndexOf("/") + 1, endIndex);
        // 拼装sql
        String sql = "select column_name,data_type from information_schema.columns where table_schema=? and table_name=?";
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            pst = con.prepareStatement(sql);
            pst.setString(1, schema.trim());
            // The table is matched in lowercase, while the schema keeps the case found in the URL.
            pst.setString(2, table.toLowerCase());
            rs = pst.executeQuery();
            while (rs.next()) {
                columnNames.add(rs.getString(1).toLowerCase());
            }
        } finally {
            JdbcUtil.close(rs, pst);
        }
        if (columnNames.size() == 0) {
            throw new SQLException("表(" + table + ")无字段信息!");
        }
        return columnNames;
    }

    /**
     * Wraps a column name in backticks, e.g. order becomes `order`, so reserved words can be used
     * as column names.
     */
    @Override
    protected String getColumnNameQuote(String columnName) {
        return "`" + columnName + "`";
    }
}
