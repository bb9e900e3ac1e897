/*
 * Wraps one JDBC connection supplied by the caller for BaseDao. Every connection request gets that
 * same object, and releasing it does nothing, so commit, rollback and closing stay with the
 * caller.
 */
package io.github.alrimex.common.dao;

import io.github.alrimex.common.orm.IOrm;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基础Dao操作类。<br>
 * 这个类的特点是对数据库的操作全部基于同一个给定的Connection，在此之上的事务管理由外部控制。
 */
@SuppressWarnings("unused")
public class BaseDaoCon extends BaseDao {
    protected static Logger logger = LoggerFactory.getLogger(BaseDaoCon.class);

    private final Connection con;

    /**
     * 通过一个给定的Connection来创建BaseDaoCon
     *
     * @param con 一个有效的jdbc连接
     */
    public BaseDaoCon(Connection con) {
        this.con = con;
    }

    /**
     * 给定一个Connection和一个ORM框架，来创建BaseDaoCon
     *
     * @param con 一个有效的jdbc连接
     * @param orm 一个有效的ORM框架
     */
    public BaseDaoCon(Connection con, IOrm orm) {
        this.con = con;
        this.orm = orm;
    }

    @Override
    protected Connection getConnection() {
        return con;
    }

    /**
     * Left empty so the connection stays open after each operation; its owner closes it.
     */
    @Override
    protected void releaseConnection(Connection con) {
    }
}
