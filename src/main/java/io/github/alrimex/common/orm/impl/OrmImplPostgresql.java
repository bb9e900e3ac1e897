/*
 * Reads a table's column names from PostgreSQL's information_schema, filtering by catalog, schema
 * and table. The catalog comes from the connection URL path. The schema is the table's own prefix
 * if it has one, otherwise the URL's currentSchema parameter, otherwise public. Column names are
 * returned lowercased, an empty result raises SQLException, and identifiers are quoted with double
 * quotes.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Postgresql ORM
 */
public class OrmImplPostgresql extends BaseOrm {
	/**
	 * Separator between a schema prefix and a table name, as in sales.orders.
	 */
	private static final String SCHEMA_AND_TABLE_DELIMITER = ".";
	/**
	 * Finds currentSchema= followed by word characters, "|" or "-" anywhere in the URL.
	 */
	private static final Pattern currentSchemaPattern = Pattern.compile("currentSchema=[\\w|\\-]+");

	public OrmImplPostgresql(SnowflakeKeyGenerator keyGenerator) {
		this.keyGenerator = keyGenerator;
	}

	@Override
    public Set<String> selectColumnNames(Connection con, String table) throws SQLException {
		String databaseProductName = con.getMetaData().getDatabaseProductName();
		if (!databaseProductName.toLowerCase().contains("postgresql")) {
			throw new SQLException("该ORM实现类是针对PostgreSQL的，当前数据库为:" + databaseProductName + "。");
		}
		Set<String> columnNames = new HashSet<String>();
		DatabaseMetaData dmd = con.getMetaData();
		String conUrl = dmd.getURL();
		int endIndex = conUrl.length();
		if (conUrl.contains("?")) {
			endIndex = conUrl.indexOf("?");
		}
		String catalog = conUrl.substring(conUrl.lastIndexOf("/") + 1, endIndex);
		// schema 优先取表名前缀，其次取 URL 中的 currentSchema，默认 public
		String schema = "public";
		Matcher matcher = currentSchemaPattern.matcher(conUrl);
		if (matcher.find()) {
			// Takes the text after "=", so the example URL yields schema sales.
			schema = matcher.group().split("=")[1];
		}
		// Splits at the first ".": "Sales".orders gives schema Sales without quotes and table
		// orders, so a prefix overrides the URL schema.
		if (table.contains(SCHEMA_AND_TABLE_DELIMITER)) {
			schema = table.substring(0, table.indexOf(SCHEMA_AND_TABLE_DELIMITER)).replaceAll("\"", "");
			table = table.substring(table.indexOf(SCHEMA_AND_TABLE_DELIMITER) + 1);
		}
		// 拼装sql
		String sql = "select column_name,data_type from information_schema.columns where table_catalog=? and table_schema=? and table_name=?";
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = con.prepareStatement(sql);
			pst.setString(1, catalog.trim());
			// The schema is bound with its case unchanged, unlike the table name below.
			pst.setString(2, schema);
			pst.setString(3, table.toLowerCase());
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

	@Override
	protected String getColumnNameQuote(String columnName) {
		// Wraps a column name in double quotes, which keeps reserved words usable as column names.
		return "\"" + columnName + "\"";
	}
}
