package io.github.alrimex.common;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The test databases: MariaDB through MySQL Connector/J, and PostgreSQL. URLs, users and passwords come from
 * system properties whose defaults are this machine's servers.
 */
public final class Databases {
    private Databases() {}

    public static DriverManagerDataSource mysql() {
        return new DriverManagerDataSource(System.getProperty("db.mysql.url", "jdbc:mysql://127.0.0.1:3306/test"),
                                           System.getProperty("db.mysql.user", "root"),
                                           System.getProperty("db.mysql.password", ""));
    }

    public static DriverManagerDataSource postgresql() {
        return postgresql("");
    }

    /** urlSuffix is appended to the URL, for example "?currentSchema=s". */
    public static DriverManagerDataSource postgresql(String urlSuffix) {
        return new DriverManagerDataSource(
                System.getProperty("db.postgresql.url", "jdbc:postgresql://127.0.0.1:5432/test") + urlSuffix,
                System.getProperty("db.postgresql.user", "postgres"),
                System.getProperty("db.postgresql.password", ""));
    }

    public static void execute(DataSource dataSource, String... statements) {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        for (String sql : statements) {
            jdbc.execute(sql);
        }
    }
}
