/*
 * Runs every shared SQL case against the MySQL data source.
 */
package io.github.alrimex.common.dao;

import io.github.alrimex.common.Databases;

import javax.sql.DataSource;

class SqlMysqlTest extends SqlCases {
    @Override
    protected DataSource dataSource() {
        return Databases.mysql();
    }
}
