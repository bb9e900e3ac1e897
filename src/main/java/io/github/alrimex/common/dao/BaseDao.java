/*
 * Gives DAO classes JDBC access through a Spring-managed DataSource. Entity operations are handed,
 * with a newly obtained connection, to an IOrm. Raw-SQL methods prepare and bind statements
 * through JdbcUtil and map rows into string maps, string lists, reflectively filled beans, single
 * values or pages. Methods that open a connection give it back with releaseConnection in a finally
 * block, so inside a Spring transaction the calls share one connection. Paging first builds the
 * page with PageUtil.createPage, then getResultSet fetches just that page, using a top clause plus
 * cursor positioning on Sybase and SAP IQ; SQLExceptions are logged through logsql and rethrown as
 * DaoException.
 */
package io.github.alrimex.common.dao;

import com.google.common.base.CaseFormat;

import io.github.alrimex.common.entity.Page;
import io.github.alrimex.common.exception.DaoException;
import io.github.alrimex.common.exception.WrongRecordCountException;
import io.github.alrimex.common.orm.IOrm;
import io.github.alrimex.common.orm.QueryWrapper;
import io.github.alrimex.common.orm.UpdateWrapper;
import io.github.alrimex.common.util.JdbcUtil;
import io.github.alrimex.common.util.PageUtil;
import io.github.alrimex.common.util.Util;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class BaseDao {
	protected static final Logger logger = LoggerFactory.getLogger(BaseDao.class);
	/**
	 * Matches one or more whitespace characters; disposeFirstTwoSpace uses it to normalise the
	 * gaps after select and distinct before the keyword prefixes are compared.
	 */
	private static final Pattern spacePattern = Pattern.compile("\\s+");

	/**
	 * Source of every connection; it is passed to both getConnection and releaseConnection so
	 * Spring can match a connection to its transaction.
	 */
	private DataSource dataSource;
	/**
	 * Entity mapper that the entity-based insert, delete, update, select and count methods
	 * delegate to, each passing the connection taken here.
	 */
	protected IOrm orm;
	
	/**
	 * 通过 {@link DataSourceUtils#getConnection(DataSource)} 获取连接：
	 * Spring 管理的事务中返回同一个 {@link Connection} 实例。
	 */
	protected Connection getConnection() {
		return DataSourceUtils.getConnection(dataSource);
	}
	/**
	 * Must receive a connection from getConnection. Under a Spring-managed transaction
	 * DataSourceUtils leaves it open, otherwise it closes it. Callers invoke it in finally so a
	 * failing call still returns the connection.
	 */
	protected void releaseConnection(Connection con) {
		DataSourceUtils.releaseConnection(con, dataSource);
	}

	public BaseDao(DataSource dataSource, IOrm orm) {
		this.dataSource = dataSource;
		this.orm = orm;
	}

	/**
	 * Leaves dataSource and orm unset for subclasses.
	 */
	protected BaseDao() {
	}

	/**
	 * The connection is released in finally whether orm.insert returns or throws; each orm wrapper
	 * below follows the same acquire, delegate, release shape.
	 */
	public void insert(Object o) throws DaoException {
		Connection con = getConnection();
		try {
			orm.insert(con, o);
		} finally {
			releaseConnection(con);
		}
	}

	public <T> void insert(List<T> os) throws DaoException {
		// A null or empty list returns before any connection is taken, so the orm never receives
		// an empty batch.
		if (os == null || os.size() == 0)
			return;
		Connection con = getConnection();
		try {
			orm.insert(con, os);
		} finally {
			releaseConnection(con);
		}
	}
	
	public <T> int delete(Class<T> c, String whereSql, Object... whereParameters) throws DaoException {
		Connection con = getConnection();
		try {
			return orm.delete(con, c, whereSql, whereParameters);
		} finally {
			releaseConnection(con);
		}
	}
	public <T> int delete(Class<T> c, String whereSql, List<?> whereParameters) throws DaoException {
		Connection con = getConnection();
		try {
			// The list is turned into an array so its values bind exactly as the varargs overload
			// would bind them.
			return orm.delete(con, c, whereSql, whereParameters.toArray());
		} finally {
			releaseConnection(con);
		}
	}
	public <T> int delete(Class<T> c, QueryWrapper<T> queryWrapper) throws DaoException {
		Connection con = getConnection();
		try {
			return orm.delete(con, c, queryWrapper);
		} finally {
			releaseConnection(con);
		}
	}

	public <T> int deleteById(Class<T> c, String id) throws DaoException {
		Connection con = getConnection();
		try {
			return orm.deleteById(con, c, id);
		} finally {
			releaseConnection(con);
		}
	}
	public <T> int deleteById(Class<T> c, Long id) throws DaoException {
		Connection con = getConnection();
		try {
			return orm.deleteById(con, c, id);
		} finally {
			releaseConnection(con);
		}
	}

	public <T> int update(Class<T> c, String setSql, String whereSql, Object... parameters) throws DaoException {
		Connection con = getConnection();
		try {
			return orm.update(con, c, setSql, whereSql, parameters);
		} finally {
			releaseConnection(con);
		}
	}
	public <T> int update(Class<T> c, UpdateWrapper<T> updateWrapper) throws DaoException {
		Connection con = getConnection();
		try {
			return orm.update(con, c, updateWrapper);
		} finally {
			releaseConnection(con);
		}
	}

	/**
	 * updateBlank is passed to orm.update unchanged; what counts as blank is decided there.
	 */
	public void update(Object o, boolean updateBlank) throws DaoException {
		Connection con = getConnection();
		try {
			orm.update(con, o, updateBlank);
		} finally {
			releaseConnection(con);
		}
	}
	
	public <T> void update(List<T> os) throws DaoException {
		// As with the list insert, a null or empty list returns without touching the database.
		if (os == null || os.size() == 0)
			return;
		Connection con = getConnection();
		try {
			orm.update(con, os);
		} finally {
			releaseConnection(con);
		}
	}

	/**
	 * Unlike selectFirst, this overload and selectById declare WrongRecordCountException from the
	 * orm.
	 */
	public <T> T select(Class<T> c, String whereAndOrderBySql, Object... whereParameters)
			throws DaoException, WrongRecordCountException {
		Connection con = getConnection();
		try {
			return orm.select(con, c, whereAndOrderBySql, whereParameters);
		} finally {
			releaseConnection(con);
		}
	}
	
	public <T> T select(Class<T> c, QueryWrapper<T> queryWrapper) throws DaoException, WrongRecordCountException {
		Connection con = getConnection();
		try {
			return orm.select(con, c, queryWrapper);
		} finally {
			releaseConnection(con);
		}
	}

	public <T> T selectById(Class<T> c, String id) throws DaoException, WrongRecordCountException {
		Connection con = getConnection();
		try {
			return orm.selectById(con, c, id);
		} finally {
			releaseConnection(con);
		}
	}
	public <T> T selectById(Class<T> c, Long id) throws DaoException, WrongRecordCountException {
		Connection con = getConnection();
		try {
			return orm.selectById(con, c, id);
		} finally {
			releaseConnection(con);
		}
	}

	public <T> T selectFirst(Class<T> c, String whereAndOrderBySql, Object... whereParameters)
			throws DaoException {
		Connection con = getConnection();
		try {
			return orm.selectFirst(con, c, whereAndOrderBySql, whereParameters);
		} finally {
			releaseConnection(con);
		}
	}

	public <T> T selectFirst(Class<T> c, QueryWrapper<T> queryWrapper) throws DaoException {
		Connection con = getConnection();
		try {
			return orm.selectFirst(con, c, queryWrapper);
		} finally {
			releaseConnection(con);
		}
	}

	public <T> List<T> selects(Class<T> c, String whereAndOrderBySql, Object... whereParameters)
			throws DaoException {
		Connection con = getConnection();
		try {
			return orm.selects(con, c, whereAndOrderBySql, whereParameters);
		} finally {
			releaseConnection(con);
		}
	}

	public <T> List<T> selects(Class<T> c, QueryWrapper<T> queryWrapper) throws DaoException {
		Connection con = getConnection();
		try {
			return orm.selects(con, c, queryWrapper);
		} finally {
			releaseConnection(con);
		}
	}

	/**
	 * Named selectForPageEntity because selectForPage(Class, Long, Long, String, Object...) has
	 * the same parameter types but takes a full SQL statement, whereas this one passes a where and
	 * order-by fragment to the orm.
	 */
	public <T> Page<T> selectForPageEntity(Class<T> c, Long pageSize, Long currentPage, String whereAndOrderBySql,
										   Object... whereParameters) throws DaoException {
		Connection con = getConnection();
		try {
			return orm.selectForPage(con, c, pageSize, currentPage, whereAndOrderBySql, whereParameters);
		} finally {
			releaseConnection(con);
		}
	}
	
	public <T> long count(Class<T> c, String whereSql, Object... whereParameters) throws DaoException {
		Connection con = getConnection();
		try {
			return orm.count(con, c, whereSql, whereParameters);
		} finally {
			releaseConnection(con);
		}
	}
	
	public <T> long count(Class<T> c, QueryWrapper<T> queryWrapper) throws DaoException {
		Connection con = getConnection();
		try {
			return orm.count(con, c, queryWrapper);
		} finally {
			releaseConnection(con);
		}
	}

	/**
	 * Runs any DML through a PreparedStatement; the affected-row count from executeUpdate is not
	 * returned. On failure the SQL and parameters are logged and the exception is rethrown as
	 * DaoException carrying only its message.
	 */
	public void update(String sql, Object... parameters) throws DaoException {
		Connection con = getConnection();
		PreparedStatement pst = null;
		try {
			pst = con.prepareStatement(sql);
			JdbcUtil.setPreparedStatment(pst, parameters);
			pst.executeUpdate();
		} catch (SQLException e) {
			logger.error("执行失败。{}",logsql(sql, parameters));
			e.printStackTrace();
			throw new DaoException(e.getMessage());
		} finally {
			// The statement is closed before the connection is released.
			JdbcUtil.close(pst);
			releaseConnection(con);
		}
	}

	/**
	 * Each row becomes a LinkedHashMap in column order. With camel true a label user_name becomes
	 * userName, otherwise USER_NAME becomes user_name. SQL NULLs appear as empty strings, and no
	 * rows yield an empty list.
	 */
	public List<Map<String, String>> selectForList(boolean camel, String sql, Object... parameters)
			throws DaoException {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		Connection con = getConnection();
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = con.prepareStatement(sql, 
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			JdbcUtil.setPreparedStatment(pst, parameters);
			rs = pst.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			while (rs.next()) {
				Map<String, String> map = getLineData(camel, rs, rsmd);
				result.add(map);
			}
		} catch (SQLException e) {
			logger.error("_selectForList failed." + logsql(sql, parameters));
			e.printStackTrace();
			throw new DaoException(e.getMessage());
		} finally {
			JdbcUtil.close(rs, pst);
			releaseConnection(con);
		}
		return result;
	}
	public List<Map<String, String>> selectForList(boolean camel, String sql, List<?> parameters) throws DaoException {
        return selectForList(camel, sql, parameters.toArray());
	}
	
	/**
	 * Each row is mapped onto a new c instance by getLineData. Reflection failures land in the
	 * general Exception branch and are wrapped without the SQL being logged.
	 */
	public <T> List<T> selectForList(Class<T> c, String sql, Object... parameters) throws DaoException {
		List<T> result = new ArrayList<T>();
		Connection con = getConnection();
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = con.prepareStatement(sql, 
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			JdbcUtil.setPreparedStatment(pst, parameters);
			rs = pst.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			while (rs.next()) {
				T o = getLineData(c, rs, rsmd);
				result.add(o);
			}
		} catch (SQLException e) {
			logger.error("_selectForList failed." + logsql(sql, parameters));
			e.printStackTrace();
			throw new DaoException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new DaoException(e.getMessage());
		} finally {
			JdbcUtil.close(rs, pst);
			releaseConnection(con);
		}
		return result;
	}
	public <T> List<T> selectForList(Class<T> c, String sql, List<?> parameters) throws DaoException {
		return selectForList(c, sql, parameters.toArray());
	}

	/**
	 * Rows come back as lists of strings in column order with NULL turned into an empty string;
	 * column labels are not kept.
	 */
	public List<List<String>> selectForListList(String sql, Object... parameters) throws DaoException {
		List<List<String>> result = new ArrayList<List<String>>();
		Connection con = getConnection();
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = con.prepareStatement(sql, 
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			JdbcUtil.setPreparedStatment(pst, parameters);
			rs = pst.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			while (rs.next()) {
				List<String> line = new ArrayList<String>();
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					String value = "";
					if (rs.getString(i) != null) {
						value = rs.getString(i);
					}
					line.add(value);
				}
				result.add(line);
			}
		} catch (SQLException e) {
			logger.error("selectForList failed." + logsql(sql, parameters));
			e.printStackTrace();
			throw new DaoException(e.getMessage());
		} finally {
			JdbcUtil.close(rs, pst);
			releaseConnection(con);
		}
		return result;
	}
	
	/**
	 * Returns the result transposed: list i holds every value of column i+1, one entry per row.
	 * For rows (a,b,c) and (d,e,f) it yields [a,d], [b,e] and [c,f]. No rows yields an empty list.
	 */
	public List<List<String>> selectForListListR2C(String sql, Object... parameters) throws DaoException {
		List<List<String>> result = new ArrayList<List<String>>();
		Connection con = getConnection();
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = con.prepareStatement(sql);
			JdbcUtil.setPreparedStatment(pst, parameters);
			rs = pst.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			while (rs.next()) {
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					// The per-column lists are created while the first row is read, because only
					// then is result.size() below i.
					if (result.size() < i) {
						List<String> row = new ArrayList<String>();
						result.add(row);
					}
					List<String> row = result.get(i - 1);
					String value = "";
					if (rs.getString(i) != null) {
						value = rs.getString(i);
					}
					row.add(value);
				}
			}
		} catch (SQLException e) {
			logger.error("selectForList failed." + logsql(sql, parameters));
			e.printStackTrace();
			throw new DaoException(e.getMessage());
		} finally {
			JdbcUtil.close(rs, pst);
			releaseConnection(con);
		}
		return result;
	}

	/**
	 * At most one row is allowed: a second row raises WrongRecordCountException, and no row yields
	 * an empty map.
	 */
	public Map<String, String> selectForMap(boolean camel, String sql, Object... parameters)
			throws DaoException, WrongRecordCountException {
		return selectForMap(camel, true, sql, parameters);
	}
	
	/**
	 * Same query, but extra rows are ignored and only the first row is mapped.
	 */
	public Map<String, String> selectForMapFirst(boolean camel, String sql, Object... parameters)
			throws DaoException {
		return selectForMap(camel, false, sql, parameters);
	}
	private Map<String, String> selectForMap(boolean camel, boolean throwMoreThanOne, String sql, Object... parameters)
			throws DaoException, WrongRecordCountException {
		Map<String, String> result = new LinkedHashMap<String, String>();
		Connection con = getConnection();
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = con.prepareStatement(sql, 
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			JdbcUtil.setPreparedStatment(pst, parameters);
			rs = pst.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			if (rs.next()) {
				result = getLineData(camel, rs, rsmd);
				// The second rs.next() only checks whether another row exists. It runs even when
				// throwMoreThanOne is false, but its result then has no effect.
				if (rs.next() && throwMoreThanOne) {
					logger.error("查询到多于一条数据:" + logsql(sql, parameters));
					throw new WrongRecordCountException("查询到多于一条数据");
				}
			} else {
				logger.debug("查询不到数据:" + logsql(sql, parameters));
			}
		} catch (SQLException e) {
			logger.error("selectForMap failed." + logsql(sql, parameters));
			e.printStackTrace();
			throw new DaoException(e.getMessage());
		} finally {
			JdbcUtil.close(rs, pst);
			releaseConnection(con);
		}
		return result;
	}

	/**
	 * Works in two steps: PageUtil.createPage builds the page from the connection, sizes and SQL,
	 * then getResultSet fetches only that page's rows.
	 */
	public Page<Map<String, String>> selectForPage(boolean camel, Long pageSize, Long currentPage, String sql,
			Object... parameters) throws DaoException {
		Connection con = getConnection();
		ResultSet rs = null;
		Statement st = null;
		try {
			Page<Map<String, String>> page = PageUtil.createPage(con, pageSize, currentPage, sql, parameters);
			// A zero total returns the page without running the row query.
			if (page.totalRecord == 0)
				return page;
			rs = getResultSet(con, page, sql, parameters);
			// The statement is created inside getResultSet, so it is recovered from the result set
			// here and closed in finally.
			st = rs.getStatement();
			List<Map<String, String>> result = new ArrayList<Map<String, String>>();
			ResultSetMetaData rsmd = rs.getMetaData();
			while (rs.next()) {
				Map<String, String> map = getLineData(camel, rs, rsmd);
				result.add(map);
			}
			page.result = result;
			return page;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DaoException(e.getMessage());
		} finally {
			JdbcUtil.close(rs, st);
			releaseConnection(con);
		}
	}
	/**
	 * With camel false, column labels are only lower-cased.
	 */
	public Page<Map<String, String>> selectForPage(Long pageSize, Long currentPage, String sql, Object... parameters)
			throws DaoException {
		return selectForPage(false, pageSize, currentPage, sql, parameters);
	}
	public Page<Map<String, String>> selectForPage(boolean camel, Long pageSize, Long currentPage, String sql, List<?> parameters)
			throws DaoException {
		return selectForPage(camel, pageSize, currentPage, sql, parameters.toArray());
	}

	public <T> Page<T> selectForPage(Class<T> c, Long pageSize, Long currentPage, String sql,
						  Object... parameters) throws DaoException {
		Connection con = getConnection();
		ResultSet rs = null;
		Statement st = null;
		try {
			Page<T> page = PageUtil.createPage(con, pageSize, currentPage, sql, parameters);
			if (page.totalRecord == 0)
				return page;
			rs = getResultSet(con, page, sql, parameters);
			st = rs.getStatement();
			List<T> result = new ArrayList<T>();
			ResultSetMetaData rsmd = rs.getMetaData();
			while (rs.next()) {
				T o = getLineData(c, rs, rsmd);
				result.add(o);
			}
			page.result = result;
			return page;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DaoException(e.getMessage());
		} finally {
			JdbcUtil.close(rs, st);
			releaseConnection(con);
		}
	}
	public <T> Page<T> selectForPage(Class<T> c, Long pageSize, Long currentPage, String sql,
										  List<?> parameters) throws DaoException {
		return selectForPage(c, pageSize, currentPage, sql, parameters.toArray());
	}

	/**
	 * Keys are column labels, so SQL aliases take effect. Each value is getString, or an empty
	 * string for NULL, which makes NULL and empty text look the same.
	 */
	private Map<String, String> getLineData(boolean camel, ResultSet rs, ResultSetMetaData rsmd) throws SQLException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			String label = rsmd.getColumnLabel(i);
			if (camel) {
				// Guava converts lower_underscore to lowerCamel, so order_id becomes orderId.
				label = CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, label);
			} else {
				label = label.toLowerCase();
			}
			String value = "";
			if (rs.getString(i) != null) {
				value = rs.getString(i);
			}
			map.put(label, value);
		}
		return map;
	}

	/**
	 * Builds one bean per row, so c needs an accessible no-arg constructor. A writable property
	 * matches a column when the lower-cased names are equal, with underscores in the label
	 * optionally ignored: property userName matches label USER_NAME through username. If several
	 * columns match, setObject runs for each and the last one wins. Properties with no matching
	 * column keep their constructor values.
	 */
	private <T> T getLineData(Class<T> c, ResultSet rs, ResultSetMetaData rsmd) throws Exception {
		T o = c.newInstance();
		// Introspection stops at Object, so only properties declared below Object are considered.
		PropertyDescriptor[] propertyDescriptors = Introspector.getBeanInfo(c, Object.class)
				.getPropertyDescriptors();
		for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
			// 只读属性无法写入
			if (propertyDescriptor.getWriteMethod() == null) {
				continue;
			}
			String name = propertyDescriptor.getName().toLowerCase();
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				String label = rsmd.getColumnLabel(i);
				if (name.equals(label.toLowerCase())|| name.equals(label.replaceAll("_", "").toLowerCase())) {
					setObject(propertyDescriptor, rs, i, o);
				}
			}
		}
		return o;
	}
	/**
	 * Reads the column with the getter that fits the property's declared type and passes the value
	 * to the setter. The type must equal one of those listed; for any other type the setter is not
	 * called.
	 */
	private void setObject(PropertyDescriptor propertyDescriptor, ResultSet rs, int index, Object o)
			throws Exception {
		Class<?> type = propertyDescriptor.getPropertyType();
		Method writeMethod = propertyDescriptor.getWriteMethod();
		// SQL NULL goes to the setter as null whatever the property type.
		if (rs.getObject(index) == null) {
			writeMethod.invoke(o, (Object) null);
		} else {
			if (type.equals(byte.class) || type.equals(Byte.class)) {
				writeMethod.invoke(o, rs.getByte(index));
			} else if (type.equals(short.class) || type.equals(Short.class)) {
				writeMethod.invoke(o, rs.getShort(index));
			} else if (type.equals(int.class) || type.equals(Integer.class)) {
				writeMethod.invoke(o, rs.getInt(index));
			} else if (type.equals(long.class) || type.equals(Long.class)) {
				writeMethod.invoke(o, rs.getLong(index));
			} else if (type.equals(float.class) || type.equals(Float.class)) {
				writeMethod.invoke(o, rs.getFloat(index));
			} else if (type.equals(double.class) || type.equals(Double.class)) {
				writeMethod.invoke(o, rs.getDouble(index));
			} else if (type.equals(String.class)) {
				writeMethod.invoke(o, rs.getString(index));
			} else if (type.equals(Date.class)) {
				writeMethod.invoke(o, rs.getDate(index));
			} else if (type.equals(Time.class)) {
				writeMethod.invoke(o, rs.getTime(index));
			} else if (type.equals(Timestamp.class)) {
				writeMethod.invoke(o, rs.getTimestamp(index));
			} else if (type.equals(java.util.Date.class)) {
				// java.util.Date is built from the column read as a Timestamp, keeping its
				// milliseconds.
				writeMethod.invoke(o, new java.util.Date(rs.getTimestamp(index).getTime()));
			} else if (type.equals(LocalDateTime.class)) {
					// The timestamp's instant is converted in the JVM's default zone, so the
					// result shows the same wall-clock time that getTimestamp produced.
					writeMethod.invoke(o, LocalDateTime.ofInstant(rs.getTimestamp(index).toInstant(), ZoneOffset.systemDefault()));
			}
		}
	}

	/**
	 * Returns an open result set positioned for the page; the caller closes it and its statement.
	 * Example: pageSize 10, currentPage 3 and totalRecord 25 give beginIndex 21 and endIndex 30,
	 * which is clamped to 25.
	 */
	private ResultSet getResultSet(Connection con, Page<?> page, String sql,
			Object... parameters) throws DaoException {
		try {
			long beginIndex = (page.currentPage - 1) * page.pageSize + 1;
			long endIndex = page.currentPage * page.pageSize;
			ResultSet rs = null;
			// Clamping keeps the top count on the last page at the number of rows that exist.
			if (endIndex > page.totalRecord) {
				endIndex = page.totalRecord;
			}
			// Sybase and SAP IQ are recognised from the lower-cased product name; other databases
			// get their paging SQL from PageUtil.getPageSql.
			String databaseProductName = con.getMetaData().getDatabaseProductName().toLowerCase();
			if (databaseProductName.contains("sybase") || databaseProductName.contains("sap iq")) {
				// 取前endIndex条，再用可滚动结果集定位到本页起始行
				sql = sql.trim();
				// Collapsing the first two whitespace runs turns text like select, newline, two
				// spaces, distinct into "select distinct ", so the prefix checks below can match.
				sql = disposeFirstTwoSpace(sql);
				String sqlLower = sql.toLowerCase();
				String select = "select ";
				String selectDistinct = "select distinct ";
				if (sqlLower.startsWith(selectDistinct)) {
					// For the example above this produces select distinct top 25 ..., fetching
					// rows 1 to 25.
					sql = "select distinct top " + endIndex + " " + sql.substring(selectDistinct.length());
				} else if (sqlLower.startsWith("select top ")) {
					logger.error("SQL语句无需包含top关键字:{}", sql);
					throw new DaoException("SQL语句无需包含top关键字");
				} else if (sqlLower.startsWith(select)) {
					sql = "select top " + endIndex + " " + sql.substring(select.length());
				} else {
					logger.error("SQL查询语句错误:{}", sql);
					throw new DaoException("SQL查询语句错误");
				}
				
				PreparedStatement pst = con.prepareStatement(sql, 
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				JdbcUtil.setPreparedStatment(pst, parameters);
				rs = pst.executeQuery();
				// For beginIndex 21, absolute(20) puts the cursor on row 20, so the caller's first
				// rs.next() lands on row 21; this relies on the scroll-insensitive result set. On
				// page 1 the cursor stays before the first row.
				if (beginIndex > 1) {
					rs.absolute((int) (beginIndex - 1));
				}
			} else {
				sql = PageUtil.getPageSql(con, page, sql);
				PreparedStatement pst = con.prepareStatement(sql, 
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				JdbcUtil.setPreparedStatment(pst, parameters);
				rs = pst.executeQuery();
			}
			return rs;
		} catch (SQLException e) {
			// sql was reassigned above, so this logs the SQL as rewritten for paging whenever the
			// failure happens after the rewrite.
			logger.error("sql={}", sql);
			e.printStackTrace();
			throw new DaoException(e.getMessage());
		}
	}

	/**
	 * 将前两处连续空白替换为单个空格。
	 */
	private String disposeFirstTwoSpace(String s) {
		// Example: "select  distinct\ta  from t" becomes "select distinct a  from t". The third
		// run and everything after it are copied unchanged by appendTail.
		StringBuffer sb = new StringBuffer();
		Matcher matcher = spacePattern.matcher(s);
		int index = 1;
		while (matcher.find()) {
			// index counts matches, and the third find breaks out before any replacement is made.
			if (index++ <= 2) {
				matcher.appendReplacement(sb, " ");
			} else {
				break;
			}
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 查询单个数据，将结果通过c构造函数转化（目前只支持构造函数传入string）为实例。<br>
	 * 例如：selectOneData(Long.class,"select id from xxx").
	 */
	public <T> T selectOneData(Class<T> c, String sql, Object... parameters) throws DaoException {
		// Reads column 1 of the first row and builds a T with its public String constructor, for
		// example Long from "42". No row leaves the result null, and a second row is an error.
		Connection con = getConnection();
		PreparedStatement pst = null;
		ResultSet rs = null;
		T result = null;
		try {
			pst = con.prepareStatement(sql);
			JdbcUtil.setPreparedStatment(pst, parameters);
			rs = pst.executeQuery();
			if (rs.next()) {
				String s = rs.getString(1);
				// When Util.isNull rejects the value, no constructor is looked up and null is
				// returned.
				if (!Util.isNull(s)) {
					Constructor<T> constructor = c.getConstructor(String.class);
					result = constructor.newInstance(s);
				}
				if (rs.next()) {
					logger.error("查询到多于一条数据:" + logsql(sql, parameters));
					throw new DaoException("查询到多于一条数据");
				}
			} else {
				logger.debug("查询不到数据:" + logsql(sql, parameters));
			}
		} catch (Exception e) {
			logger.error("_selectForString failed:" + logsql(sql, parameters));
			e.printStackTrace();
			throw new DaoException(e.getMessage());
		} finally {
			JdbcUtil.close(rs, pst);
			releaseConnection(con);
		}
		return result;
	}

	/**
	 * 查询结果的第一列用delimiter分隔后返回。
	 */
	public String selectFirstColumn(String delimiter, String sql, Object... parameters) throws DaoException {
		// Example: rows a, b and c with delimiter "," give "a,b,c"; no rows give an empty string.
		Connection con = getConnection();
		PreparedStatement pst = null;
		ResultSet rs = null;
		String result = "";
		try {
			pst = con.prepareStatement(sql);
			JdbcUtil.setPreparedStatment(pst, parameters);
			rs = pst.executeQuery();
			while (rs.next()) {
				result = StringUtils.isBlank(result)? rs.getString(1) : result + delimiter + rs.getString(1);
			}
		} catch (SQLException e) {
			logger.error("selectFirstColumn failed." + logsql(sql, parameters));
			e.printStackTrace();
			throw new DaoException(e.getMessage());
		} finally {
			JdbcUtil.close(rs, pst);
			releaseConnection(con);
		}
		return result;
	}
	
	public String selectFirstColumn(String delimiter, String sql, List<?> parameters) throws DaoException {
        return selectFirstColumn(delimiter, sql, parameters.toArray());
	}
	
	/**
	 * Returns a live scrollable result set that the caller must close. closeOnCompletion ties the
	 * statement's lifetime to it.
	 */
	public ResultSet selectForResultSet(String sql, Object... parameters) throws DaoException {
		Connection con = getConnection();
		ResultSet rs;
		try {
			PreparedStatement pst = con.prepareStatement(sql, 
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			JdbcUtil.setPreparedStatment(pst, parameters);
			rs = pst.executeQuery();
			// 调用方关闭结果集时一并关闭语句
			pst.closeOnCompletion();
		} catch (SQLException e) {
			logger.error("_selectForResultSet failed." + logsql(sql, parameters));
			e.printStackTrace();
			throw new DaoException(e.getMessage());
		} finally {
			releaseConnection(con);
		}
		return rs;
	}
	
	/**
	 * Builds a log text such as sql=select * from t where id=?,parameters=[7]. Parameters are
	 * appended with String.valueOf semantics, so null prints as null.
	 */
	private String logsql(String sql, Object... parameters) {
		StringBuilder sb = new StringBuilder();
		sb.append("sql=").append(sql).append(",parameters=[");
		for (int i = 0; i < parameters.length; i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append(parameters[i]);
		}
		sb.append("]");
		return sb.toString();
	}
}
