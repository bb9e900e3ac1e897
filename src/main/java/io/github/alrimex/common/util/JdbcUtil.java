/*
 * Holds the JDBC steps that the paging and ID code share: closing result sets and statements
 * without throwing, binding parameters with date conversions, and fetching the next value of a
 * named sequence. nextId picks its SQL from the lowercased database product name and binds through
 * setPreparedStatment. It then releases its result set and statement in a finally block through
 * the same close helpers.
 */
package io.github.alrimex.common.util;

import io.github.alrimex.common.exception.DaoException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC工具类
 */
public class JdbcUtil {
    private static final Logger logger = LoggerFactory.getLogger(JdbcUtil.class);

    // 工具类不提供公共构造函数
    private JdbcUtil() {}

    public static void close(ResultSet rs, Statement st) {
        // The result set is closed before its statement; each close only logs a failure, so the
        // second close still runs after the first fails.
        close(rs);
        close(st);
    }

    public static void close(ResultSet rs) {
        close((AutoCloseable) rs);
    }

    public static void close(Statement st) {
        close((AutoCloseable) st);
    }

    /**
     * Catches Exception because AutoCloseable.close declares it; a null argument is skipped, so
     * variables that were never assigned can be passed.
     */
    private static void close(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            logger.error("关闭{}失败:{}", closeable.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * 设置一个参数：null设置为SQL NULL，java.util.Date与LocalDateTime转换为Timestamp
     */
    public static void setPreparedStatment(PreparedStatement pst, int index, Object value) throws SQLException {
        if (value == null) {
            // Types.NULL is used for every null, whatever the column's type.
            pst.setNull(index, Types.NULL);
        } else if (value.getClass() == Date.class) {
            pst.setTimestamp(index, new Timestamp(((Date) value).getTime()));
        } else if (value instanceof LocalDateTime) {
            pst.setTimestamp(index, Timestamp.valueOf((LocalDateTime) value));
        } else {
            pst.setObject(index, value);
        }
    }

    /**
     * 按顺序从1开始设置参数
     */
    public static void setPreparedStatment(PreparedStatement pst, Object... values) throws SQLException {
        // A null array binds nothing; an empty one binds nothing too, since the loop never runs.
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            // JDBC parameter indexes start at 1, so values[0] fills the first ?.
            setPreparedStatment(pst, i + 1, values[i]);
        }
    }

    /**
     * 按连接的数据库类型取序列的下一个值
     */
    public static long nextId(String sequence, Connection con) throws SQLException {
        String databaseProductName = con.getMetaData().getDatabaseProductName().toLowerCase();
        String sql;
        Object[] parameters = {};
        // The product name is checked by substring in this order; a name containing "mysql", for
        // example, selects the nextval(name) form.
        if (databaseProductName.contains("oracle")) {
            sql = "select " + sequence + ".nextval from dual";
        } else if (databaseProductName.contains("informix")) {
            sql = "select " + sequence + ".nextval from systables where tabid=1";
        } else if (databaseProductName.contains("mysql")) {
            sql = "select nextval(" + sequence + ")";
        } else if (databaseProductName.contains("postgresql")) {
            // Only this branch binds the sequence name as a parameter; the others place it
            // directly into the SQL text, so there it must be a valid identifier.
            sql = "select nextval(?)";
            parameters = new Object[] { sequence };
        } else if (databaseProductName.contains("sybase") || databaseProductName.contains("sap iq")) {
            sql = "select " + sequence + ".nextval from sys.dummy";
        } else {
            // Other products fail before any statement is prepared, so there is nothing to close.
            throw new DaoException("不支持的数据库类型:" + databaseProductName);
        }
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            pst = con.prepareStatement(sql);
            setPreparedStatment(pst, parameters);
            rs = pst.executeQuery();
            rs.next();
            return rs.getLong(1);
        } finally {
            close(rs, pst);
        }
    }
}
