/*
 * Reads a table's column names from the Sybase systable and syscolumn catalog after confirming
 * that the product is Sybase or SAP IQ. The table name is uppercased for the lookup. The SQL
 * itself trims and lowercases each column name, and an empty result raises SQLException.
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
 * Sybase ORM
 */
public class OrmImplSybase extends BaseOrm {

    public OrmImplSybase(SnowflakeKeyGenerator keyGenerator) {
        this.keyGenerator = keyGenerator;
    }

    @Override
    public Set<String> selectColumnNames(Connection con, String table) throws SQLException {
        String databaseProductName = con.getMetaData().getDatabaseProductName();
        // Either substring passes, so both Sybase and SAP IQ connections are accepted.
        if (!databaseProductName.toLowerCase().contains("sybase") && !databaseProductName.toLowerCase().contains("sap iq")) {
            throw new SQLException("该ORM实现类是针对Sybase/IQ的，当前数据库为:" + databaseProductName + "。");
        }
        Set<String> columnNames = new HashSet<String>();
        // 拼装sql
        String sql = "select lower(trim(b.column_name)),lower(trim(b.column_type)) from systable a,syscolumn b where a.table_id=b.table_id and a.table_name=?";
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            pst = con.prepareStatement(sql);
            // The name is bound in uppercase, so the lookup only matches tables whose stored name
            // is uppercase.
            pst.setString(1, table.toUpperCase());
            rs = pst.executeQuery();
            while (rs.next()) {
                // No lowercasing here because the query already returns lower(trim(column_name)),
                // e.g. " ID " becomes id.
                columnNames.add(rs.getString(1));
            }
        } finally {
            JdbcUtil.close(rs, pst);
        }
        // Zero rows means no matching table was found in systable.
        if (columnNames.size() == 0) {
            throw new SQLException("表(" + table + ")无字段信息!");
        }
        return columnNames;
    }
}
