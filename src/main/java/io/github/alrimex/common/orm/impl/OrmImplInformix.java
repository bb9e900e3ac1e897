/*
 * Reads a table's column names from the Informix system catalog after confirming that the
 * connection's database product is Informix. The table name is lowercased for the systables
 * lookup, each column name is lowercased into a set, and a table with no rows raises SQLException
 * instead of returning an empty set.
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
 * Informix ORM
 */
public class OrmImplInformix extends BaseOrm {
    
    /**
     * Stores the key generator in the field inherited from BaseOrm; no code in this class reads
     * it.
     */
    public OrmImplInformix(SnowflakeKeyGenerator keyGenerator) {
        this.keyGenerator = keyGenerator;
    }

    @Override
    public Set<String> selectColumnNames(Connection con, String table) throws SQLException {
        String databaseProductName = con.getMetaData().getDatabaseProductName();
        // Rejects any other database by a case-insensitive substring match on the product name.
        if (!databaseProductName.toLowerCase().contains("informix")) {
            throw new SQLException("该ORM实现类是针对Informix的，当前数据库为:" + databaseProductName + "。");
        }
        Set<String> columnNames = new HashSet<String>();
        // 拼装sql
        String sql = "select a.colname,a.coltype from syscolumns a,systables b where a.tabid=b.tabid and b.tabname=?";
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            pst = con.prepareStatement(sql);
            // Binding the lowercased name means the catalog row is found only when its stored
            // tabname is lowercase.
            pst.setString(1, table.toLowerCase());
            rs = pst.executeQuery();
            while (rs.next()) {
                columnNames.add(rs.getString(1).toLowerCase());
            }
        } finally {
            // Runs on success and on failure, so the result set and statement are closed in both
            // cases.
            JdbcUtil.close(rs, pst);
        }
        // Zero columns covers both an unknown table and a name whose case did not match.
        if (columnNames.size() == 0) {
            throw new SQLException("表(" + table + ")无字段信息!");
        }
        return columnNames;
    }
}
