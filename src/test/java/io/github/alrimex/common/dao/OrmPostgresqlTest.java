/*
 * Runs the shared ORM cases against PostgreSQL by supplying its data source, its table DDL and the
 * ORM class the factory is expected to pick. It also adds one case on schemas. A row is written
 * through an entity whose table name carries the schema. It is then read back through a second DAO
 * whose URL sets currentSchema, using an entity whose table name has no schema.
 */
package io.github.alrimex.common.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.alrimex.common.Databases;
import io.github.alrimex.common.orm.annotation.Table;
import io.github.alrimex.common.orm.impl.OrmImplPostgresql;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class OrmPostgresqlTest extends OrmCases {
    @Override
    protected DataSource dataSource() {
        return Databases.postgresql();
    }

    @Override
    protected String[] createTables() {
        // PostgreSQL gets timestamp for the date-time columns and bigserial for the generated key.
        return Entities.createTables("timestamp", "id bigserial primary key");
    }

    @Override
    protected Class<?> ormClass() {
        return OrmImplPostgresql.class;
    }

    /**
     * The table name includes the schema, and t_schema exists only in s_orm, so the insert below
     * succeeds only if s_orm is the schema used.
     */
    @Table("s_orm.t_schema")
    public static class Qualified extends Entities.Named {
        private Long id;
        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
    }

    /**
     * Inherits id and name but names the table without a schema, so it resolves only on a
     * connection whose current schema is s_orm.
     */
    @Table("t_schema")
    public static class InCurrentSchema extends Qualified {
    }

    @Test
    void schemaFromTableNameOrUrlFindsTheColumns() {
        // The cascade drop first clears a schema left behind by an interrupted run, so create
        // schema cannot collide with it.
        Databases.execute(dataSource, "drop schema if exists s_orm cascade", "create schema s_orm",
                          "create table s_orm.t_schema(id bigint, name varchar(50))");
        try {
            Qualified row = new Qualified();
            row.setId(7L);
            row.setName("qualified");
            dao.insert(row);
            // A separate DAO over a data source whose URL adds currentSchema, so the unqualified
            // name t_schema points into s_orm.
            BaseDao inSchema = DaoFactory.createBaseDao(Databases.postgresql("?currentSchema=s_orm"));
            assertEquals("qualified", inSchema.select(InCurrentSchema.class, "id=?", 7L).getName());
        } finally {
            // The cascade also removes the table, and it runs whether or not the assertion passed.
            Databases.execute(dataSource, "drop schema s_orm cascade");
        }
    }
}
