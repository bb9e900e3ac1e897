/*
 * Checks per-database choices without any database: the paging SQL from PageUtil, the sequence SQL
 * from JdbcUtil.nextId and the ORM picked by DaoFactory. Each is driven only by the product name
 * that a fake connection reports. The proxy method builds dynamic proxies for DataSource,
 * Connection, DatabaseMetaData, PreparedStatement and ResultSet, which hand each other out. The
 * proxies record each prepared SQL string and bound value in executed, and answer a query with a
 * row holding 7. A product name that none of the choices know must make each of them throw
 * DaoException.
 */
package io.github.alrimex.common.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.alrimex.common.entity.Page;
import io.github.alrimex.common.exception.DaoException;
import io.github.alrimex.common.orm.impl.OrmImplInformix;
import io.github.alrimex.common.orm.impl.OrmImplMysql;
import io.github.alrimex.common.orm.impl.OrmImplOracle;
import io.github.alrimex.common.orm.impl.OrmImplPostgresql;
import io.github.alrimex.common.orm.impl.OrmImplSybase;
import io.github.alrimex.common.util.JdbcUtil;
import io.github.alrimex.common.util.PageUtil;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/**
 * The SQL each product gets, through a Connection whose metadata names the product and which records what it is
 * asked to run; every query answers one row holding 7.
 */
class ProductSqlTest {
    /**
     * Shared by every proxy this instance makes; nextId clears it first, so each product's
     * statements are compared alone.
     */
    private final List<String> executed = new ArrayList<>();

    /**
     * The cast is unchecked because Proxy returns Object, but the proxy implements exactly the
     * requested interface.
     */
    @SuppressWarnings("unchecked")
    private <T> T proxy(Class<T> type, String product) {
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
            // Dispatches on the method name alone, so one handler serves every interface and
            // overloads share a case.
            switch (method.getName()) {
                case "getMetaData": return proxy(DatabaseMetaData.class, product);
                case "getDatabaseProductName": return product;
                // Reached from a DataSource proxy, which hands out a Connection proxy for the same
                // product.
                case "getConnection": return proxy(Connection.class, product);
                case "prepareStatement":
                    // The SQL text is the first argument of the prepareStatement calls, recorded
                    // before any value is bound.
                    executed.add((String) args[0]);
                    return proxy(PreparedStatement.class, product);
                // args[1] is the bound value; the parameter index is dropped, so only the values
                // and their order are compared.
                case "setObject": executed.add("bind " + args[1]); return null;
                case "executeQuery": return proxy(ResultSet.class, product);
                // next always answers true and getLong answers 7, so code that reads one row sees
                // the id 7.
                case "next": return true;
                case "getLong": return 7L;
                default:
                    // Other boolean methods answer false and the rest answer null, which void
                    // methods such as close ignore.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
    }

    /**
     * Page 3 at 10 rows a page skips (3 - 1) * 10 = 20 rows, which the expected strings show as
     * offset 20, or as start at 21 where counting starts at 1.
     */
    private String pageSql(String product, String sql) throws Exception {
        Page<?> page = new Page<>();
        page.currentPage = 3;
        page.pageSize = 10;
        return PageUtil.getPageSql(proxy(Connection.class, product), page, sql);
    }

    private List<String> nextId(String product) throws Exception {
        executed.clear();
        // Checks that the id is the 7 the fake result set gives, then returns the recorded SQL and
        // bindings for comparison.
        assertEquals(7L, JdbcUtil.nextId("seq_a", proxy(Connection.class, product)));
        return executed;
    }

    private Object ormOf(String product) {
        // orm is the ORM object the factory chose from the product name in the metadata.
        return DaoFactory.createBaseDao(proxy(DataSource.class, product)).orm;
    }

    @Test
    void pageSqlNextIdAndOrmForEachProduct() throws Exception {
        // The limit form puts the offset first; the second form names limit and offset; the third
        // uses offset and fetch clauses.
        assertEquals("select a from t limit 20,10", pageSql("MySQL", "select a from t"));
        assertEquals("select a from t limit 10 offset 20", pageSql("PostgreSQL", "select a from t"));
        assertEquals("select a from t offset 20 rows fetch next 10 rows only", pageSql("Oracle", "select a from t"));
        // For the skip/first form only the select head changes, and the where clause and its
        // placeholder pass through.
        assertEquals("select skip 20 first 10 a from t where b=?", pageSql("Informix Dynamic Server", "select a from t where b=?"));
        // The select keyword keeps the case it was written in, and top/start at goes after
        // distinct when there is one.
        assertEquals("SELECT top 10 start at 21 a from t", pageSql("Sybase IQ", "SELECT a from t"));
        assertEquals("select distinct top 10 start at 21 a from t", pageSql("SAP IQ", "select distinct a from t"));

        // In one form the sequence name is written into the SQL; in the other it is bound as a
        // parameter.
        assertEquals(listOf("select nextval(seq_a)"), nextId("MySQL"));
        assertEquals(listOf("select nextval(?)", "bind seq_a"), nextId("PostgreSQL"));
        assertEquals(listOf("select seq_a.nextval from dual"), nextId("Oracle"));
        assertEquals(listOf("select seq_a.nextval from systables where tabid=1"), nextId("Informix Dynamic Server"));
        assertEquals(listOf("select seq_a.nextval from sys.dummy"), nextId("Adaptive Server Anywhere (Sybase)"));

        assertTrue(ormOf("MySQL") instanceof OrmImplMysql);
        assertTrue(ormOf("PostgreSQL") instanceof OrmImplPostgresql);
        assertTrue(ormOf("Oracle") instanceof OrmImplOracle);
        // The full product strings given here differ from the ones used for paging and nextId, yet
        // both map to the same ORM classes.
        assertTrue(ormOf("IBM Informix Dynamic Server") instanceof OrmImplInformix);
        assertTrue(ormOf("Sybase IQ") instanceof OrmImplSybase);
        assertTrue(ormOf("SAP IQ") instanceof OrmImplSybase);
    }

    @Test
    void unknownProductIsRefused() {
        // The H2 product name is refused by all three choices.
        assertThrows(DaoException.class, () -> DaoFactory.createBaseDao(proxy(DataSource.class, "H2")));
        assertThrows(DaoException.class, () -> pageSql("H2", "select a from t"));
        assertThrows(DaoException.class, () -> nextId("H2"));
        // A query that opens with a with clause, under this product name, is also expected to
        // throw DaoException.
        assertThrows(DaoException.class, () -> pageSql("Informix", "with x as (select 1) select * from x"));
    }

    /**
     * Arrays.asList gives a fixed-size list, and List equality compares elements, so it matches
     * the ArrayList returned by nextId.
     */
    private static List<String> listOf(String... values) {
        return java.util.Arrays.asList(values);
    }
}
