package io.github.alrimex.common.dao;

import io.github.alrimex.common.Databases;
import io.github.alrimex.common.orm.impl.OrmImplMysql;

import javax.sql.DataSource;

/**
 * The ORM jobs on MariaDB, through MySQL Connector/J, which names the product "MySQL".
 */
class OrmMysqlTest extends OrmCases {
    @Override
    protected DataSource dataSource() {
        return Databases.mysql();
    }

    @Override
    protected String[] createTables() {
        return Entities.createTables("datetime(6)", "id bigint auto_increment primary key");
    }

    @Override
    protected Class<?> ormClass() {
        return OrmImplMysql.class;
    }
}
