/*
 * Reads a table's column names from Oracle's cols dictionary view after confirming that the
 * product is Oracle. The table name is uppercased for the lookup, the names are returned
 * lowercased in a set, and a table with no columns raises SQLException.
 */
package io.github.alrimex.common.orm.impl;

import io.github.alrimex.common.orm.BaseOrm;
import io.github.alrimex.common.util.JdbcUtil;
import io.github.alrimex.common.util.SnowflakeKeyGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Oracle ORM
 */
public class OrmImplOracle extends BaseOrm {
    
    public OrmImplOracle(SnowflakeKeyGenerator keyGenerator) {
        this.keyGenerator = keyGenerator;
    }

    @Override
    public Set<String> selectColumnNames(Connection con, String table) throws SQLException {
        String databaseProductName = con.getMetaData().getDatabaseProductName();
        // Only product names containing "oracle", in any case, are accepted.
        if (!databaseProductName.toLowerCase().contains("oracle")) {
            throw new SQLException("该ORM实现类是针对Oracle的，当前数据库为:" + databaseProductName + "。");
        }
        Set<String> columnNames = new HashSet<String>();
        // 拼装sql
        String sql = "select column_name,data_type from cols where table_name=?";
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            pst = con.prepareStatement(sql);
            // Oracle keeps unquoted identifiers in uppercase, so orders is looked up as ORDERS.
            pst.setString(1, table.toUpperCase());
            rs = pst.executeQuery();
            while (rs.next()) {
                // Lowercasing gives callers the same column-name case as the other database
                // implementations.
                columnNames.add(rs.getString(1).toLowerCase());
            }
        } finally {
            JdbcUtil.close(rs, pst);
        }
        // An empty set means no table of that name was visible to the connected user.
        if (columnNames.size() == 0) {
            throw new SQLException("表(" + table + ")无字段信息!");
        }
        return columnNames;
    }
}
