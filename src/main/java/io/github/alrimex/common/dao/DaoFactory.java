/*
 * Builds a BaseDao for a DataSource. It borrows one connection only to read the database product
 * name, picks the matching IOrm dialect from that name, and releases the connection. Matching is a
 * lowercase substring test tried in this order: Oracle, Informix, MySQL, PostgreSQL, then Sybase
 * or SAP IQ; any other name throws DaoException. The one-argument overload passes one static
 * SnowflakeKeyGenerator to every DAO it creates.
 */
package io.github.alrimex.common.dao;

import io.github.alrimex.common.exception.DaoException;
import io.github.alrimex.common.orm.IOrm;
import io.github.alrimex.common.orm.impl.OrmImplInformix;
import io.github.alrimex.common.orm.impl.OrmImplMysql;
import io.github.alrimex.common.orm.impl.OrmImplOracle;
import io.github.alrimex.common.orm.impl.OrmImplPostgresql;
import io.github.alrimex.common.orm.impl.OrmImplSybase;
import io.github.alrimex.common.util.SnowflakeKeyGenerator;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * BaseDao Factory.
 */
@SuppressWarnings("unused")
public class DaoFactory {
    /**
     * Shared by every call to the one-argument createBaseDao.
     */
    private static final SnowflakeKeyGenerator snowflakeKeyGenerator = new SnowflakeKeyGenerator();

    /**
     * 创建一个BaseDao对象并返回
     * @param dataSource 给定的数据源
     * @param snowflakeKeyGenerator 自增ID生成器
     * @return 返回一个BaseDao对象
     */
    public static BaseDao createBaseDao(DataSource dataSource, SnowflakeKeyGenerator snowflakeKeyGenerator) {
        Connection con = null;
        try {
            con = DataSourceUtils.getConnection(dataSource);
            String databaseProductName = con.getMetaData().getDatabaseProductName();
            IOrm orm;
            // A product name such as "Oracle" lowercases to "oracle" and picks the Oracle dialect;
            // the first match wins.
            if (databaseProductName.toLowerCase().contains("oracle")) {
                orm = new OrmImplOracle(snowflakeKeyGenerator);
            } else if (databaseProductName.toLowerCase().contains("informix")) {
                orm = new OrmImplInformix(snowflakeKeyGenerator);
            } else if (databaseProductName.toLowerCase().contains("mysql")) {
                orm = new OrmImplMysql(snowflakeKeyGenerator);
            } else if (databaseProductName.toLowerCase().contains("postgresql")) {
                orm = new OrmImplPostgresql(snowflakeKeyGenerator);
            } else if (databaseProductName.toLowerCase().contains("sybase") || databaseProductName.toLowerCase().contains("sap iq")) {
                orm = new OrmImplSybase(snowflakeKeyGenerator);
            } else {
                // Any product name not matched above is rejected with the name in the message.
                throw new DaoException("不支持的数据库类型:" + databaseProductName);
            }
            return new BaseDao(dataSource, orm);

        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Also reached when getConnection failed and con is still null.
            DataSourceUtils.releaseConnection(con, dataSource);
        }
    }

    /**
     * 创建一个BaseDao对象并返回
     * @param dataSource 给定的数据源
     * @return 返回一个BaseDao对象
     */
    public static BaseDao createBaseDao(DataSource dataSource) {
        return createBaseDao(dataSource, snowflakeKeyGenerator);
    }
}
