/*
 * Shared integration cases for BaseDao, BaseDaoCon, Spring-managed transactions, BaseService and
 * ExcelService; a subclass supplies only the DataSource. Before each test the table is recreated
 * and filled with three rows through the DAO itself. A TransactionTemplate is built over the same
 * DataSource, so DAO calls inside it join one transaction. After each test the table is dropped.
 * Tests compare map, bean, list, page and export results against the three rows. Tests that change
 * data either roll back or rely on the next test recreating the table.
 */
package io.github.alrimex.common.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.alrimex.common.Databases;
import io.github.alrimex.common.entity.Page;
import io.github.alrimex.common.exception.DaoException;
import io.github.alrimex.common.exception.ServiceException;
import io.github.alrimex.common.exception.WrongRecordCountException;
import io.github.alrimex.common.dao.Entities.User;
import io.github.alrimex.common.service.BaseService;
import io.github.alrimex.common.service.ExcelService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * BaseDao's SQL methods, BaseDaoCon, Spring transactions and BaseService, run against each database by a
 * subclass. t_user holds alice 30 "a", bob 40 NULL and carol 50 "c", in the columns the SQL tests use.
 */
abstract class SqlCases {
    /**
     * All three are set anew by createTable before each test, so every test gets a DAO and a
     * transaction template over one data source.
     */
    protected DataSource dataSource;
    protected BaseDao dao;
    protected TransactionTemplate transaction;

    /**
     * Called once per test, so each subclass can hand out its own database.
     */
    protected abstract DataSource dataSource();

    @BeforeEach
    void createTable() {
        dataSource = dataSource();
        // The table is dropped first, so each test starts from the same three rows even if an
        // earlier run stopped before dropTable.
        Databases.execute(dataSource, "drop table if exists t_user",
                          "create table t_user(id bigint primary key, user_name varchar(20), user_age int, remark varchar(20))");
        dao = DaoFactory.createBaseDao(dataSource);
        // A single multi-row insert with twelve bound values. Bob's remark is bound as null, which
        // later reads back as an empty string in maps and lists, but as null in beans and in
        // selectOneData.
        dao.update("insert into t_user values(?,?,?,?),(?,?,?,?),(?,?,?,?)",
                   1, "alice", 30, "a", 2, "bob", 40, null, 3, "carol", 50, "c");
        // The manager wraps the same DataSource the DAO uses, which is what lets the DAO calls
        // inside execute share its connection.
        transaction = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
    }

    @AfterEach
    void dropTable() {
        // Runs after every test, even a failed one.
        Databases.execute(dataSource, "drop table if exists t_user");
    }

    /**
     * Takes the arguments in pairs of key and value; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key. LinkedHashMap keeps insertion order, though
     * map equality ignores it.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Collects one key's value from each row, in row order.
     */
    private static List<String> names(List<Map<String, String>> rows, String key) {
        return rows.stream().map(row -> row.get(key)).collect(Collectors.toList());
    }

    @Test
    void updateRunsAStatement() {
        dao.update("update t_user set remark=? where id=?", "b", 2);
        // Reads the changed value back through a separate query.
        assertEquals("b", dao.selectOneData(String.class, "select remark from t_user where id=?", 2));
    }

    @Test
    void selectForListGivesMapsAndBeans() {
        String sql = "select id, user_name, remark from t_user where user_age>=? order by id";
        // true asks for camelCase keys, so user_name becomes userName; every value is a String,
        // and bob's NULL remark comes back as an empty string.
        List<Map<String, String>> camel = dao.selectForList(true, sql, 40);
        assertEquals(Arrays.asList(map("id", "2", "userName", "bob", "remark", ""),
                                   map("id", "3", "userName", "carol", "remark", "c")), camel);
        // The parameters may also be given as one List, with the same result.
        assertEquals(camel, dao.selectForList(true, sql, Arrays.asList(40)));
        // With false the key is the lower-case column name, even though the alias is written in
        // upper case.
        List<Map<String, String>> lower = dao.selectForList(false, "select user_name as USER_NAME from t_user where id=?", 1);
        assertEquals(Arrays.asList(map("user_name", "alice")), lower);

        // Beans are filled by column label, so user_age is aliased to age to fill the age
        // property; bob's NULL remark stays null here.
        List<User> people = dao.selectForList(User.class, "select id, user_name, user_age as age, remark from t_user order by id");
        assertEquals(3, people.size());
        assertEquals("bob", people.get(1).getUserName());
        assertEquals(40, people.get(1).getAge());
        assertNull(people.get(1).getRemark());
        // A list of parameters works for beans too; columns that are not selected stay unset.
        assertEquals(3L, dao.selectForList(User.class, "select id from t_user where user_age=?", Arrays.asList(50)).get(0).getId());
    }

    @Test
    void selectForListListByRowsAndByColumns() {
        String sql = "select user_name, remark from t_user order by id";
        // One inner list per row, and NULL again becomes an empty string.
        assertEquals(Arrays.asList(Arrays.asList("alice", "a"), Arrays.asList("bob", ""), Arrays.asList("carol", "c")),
                     dao.selectForListList(sql));
        // R2C turns the result around: one inner list per column, holding that column's values in
        // row order.
        assertEquals(Arrays.asList(Arrays.asList("alice", "bob", "carol"), Arrays.asList("a", "", "c")),
                     dao.selectForListListR2C(sql));
        // No rows give an empty outer list, not column lists with nothing in them.
        assertTrue(dao.selectForListListR2C("select user_name from t_user where id>?", 9).isEmpty());
    }

    @Test
    void selectForMapTakesOneRow() {
        assertEquals(map("userName", "bob", "remark", ""),
                     dao.selectForMap(true, "select user_name, remark from t_user where id=?", 2));
        // Two rows match (ages 40 and 50), so selectForMap throws WrongRecordCountException.
        assertThrows(WrongRecordCountException.class, () -> dao.selectForMap(true, "select id from t_user where user_age>?", 30));
        // No matching row gives an empty map rather than an exception.
        assertTrue(dao.selectForMap(false, "select id from t_user where id=?", 9).isEmpty());
        // selectForMapFirst takes the first matching row, bob, and does not require a single
        // match.
        assertEquals(map("user_name", "bob"),
                     dao.selectForMapFirst(false, "select user_name from t_user where user_age>? order by id", 30));
    }

    @Test
    void selectForPageOfMapsAndBeans() {
        String sql = "select id, user_name from t_user where user_age>? order by id";
        // The page size comes before the page number. Here three rows at two a page make 2 pages,
        // and page 2 holds only carol.
        Page<Map<String, String>> camel = dao.selectForPage(true, 2L, 2L, sql, 0);
        assertEquals(3, camel.totalRecord);
        assertEquals(2, camel.pageCount);
        assertEquals(2, camel.currentPage);
        assertEquals(Arrays.asList("carol"), names(camel.result, "userName"));
        // Without the boolean, the keys keep the lower-case column names. Page size 2, page 1
        // gives alice and bob.
        Page<Map<String, String>> lower = dao.selectForPage(2L, 1L, sql, 0);
        assertEquals(Arrays.asList("alice", "bob"), names(lower.result, "user_name"));

        // Page size 1, page 2, over the two rows older than 30: bob fills page 1 and carol page 2.
        Page<User> beans = dao.selectForPage(User.class, 1L, 2L, sql, Arrays.asList(30));
        assertEquals(2, beans.totalRecord);
        assertEquals(2, beans.pageCount);
        assertEquals("carol", beans.result.get(0).getUserName());
        assertEquals(1, beans.result.size());
        // No matching rows still report one page, not zero.
        Page<User> empty = dao.selectForPage(User.class, 10L, 1L, sql, 99);
        assertEquals(0, empty.totalRecord);
        assertEquals(1, empty.pageCount);
    }

    @Test
    void selectOneDataAndFirstColumn() {
        assertEquals(3L, dao.selectOneData(Long.class, "select count(*) from t_user"));
        // A NULL value gives null here, while maps and lists gave an empty string.
        assertNull(dao.selectOneData(String.class, "select remark from t_user where id=?", 2));
        // Three rows where a single value is required make it throw DaoException.
        assertThrows(DaoException.class, () -> dao.selectOneData(Long.class, "select id from t_user"));
        // Joins the first column of every row with the given separator.
        assertEquals("alice,bob,carol", dao.selectFirstColumn(",", "select user_name from t_user order by id"));
    }

    @Test
    void selectForResultSetIsReadInsideATransaction() {
        // The rows are read inside execute, so the connection the DAO used stays held by the
        // transaction until the loop ends. try-with-resources closes the result set before the
        // transaction completes.
        List<String> names = transaction.execute(status -> {
            List<String> result = new ArrayList<>();
            try (ResultSet rs = dao.selectForResultSet("select user_name from t_user where user_age>? order by id", 30)) {
                while (rs.next()) {
                    result.add(rs.getString(1));
                }
            } catch (Exception e) {
                // The callback cannot throw checked exceptions, so they are wrapped; a
                // RuntimeException makes the template roll back and rethrow.
                throw new IllegalStateException(e);
            }
            return result;
        });
        assertEquals(Arrays.asList("bob", "carol"), names);
    }

    @Test
    void pagedAndResultSetQueriesCloseTheirStatements() throws Exception {
        List<Statement> statements = new ArrayList<>();
        try (Connection con = dataSource.getConnection()) {
            // A proxy around the real connection keeps every Statement it hands out, so the test
            // can check afterwards that each one was closed.
            Connection recording = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { Connection.class }, (proxy, method, args) -> {
                        // Every call goes to the real connection; only the returned Statement
                        // objects are recorded.
                        Object result = method.invoke(con, args);
                        if (result instanceof Statement) {
                            statements.add((Statement) result);
                        }
                        return result;
                    });
            // BaseDaoCon reuses the pooled DAO's ORM but runs on the recording connection.
            BaseDaoCon daoCon = new BaseDaoCon(recording, dao.orm);
            String sql = "select id, user_name from t_user where user_age>? order by id";
            // All three rows are older than 0, so page size 2, page 1 gives two rows.
            assertEquals(2, daoCon.selectForPage(true, 2L, 1L, sql, 0).result.size());
            assertEquals(2, daoCon.selectForPage(User.class, 2L, 1L, sql, 0).result.size());
            daoCon.selectForResultSet(sql, 0).close();
            // The two paged queries and the result-set query create five statements in all. Every
            // one must be closed, including the one behind the result set closed just above.
            assertEquals(5, statements.size());
            for (Statement statement : statements) {
                assertTrue(statement.isClosed());
            }
        }
    }

    @Test
    void baseDaoConWorksOnTheCallersConnection() throws Exception {
        try (Connection con = dataSource.getConnection()) {
            // Auto-commit is off, so everything done through daoCon is undone by the rollback
            // below.
            con.setAutoCommit(false);
            BaseDaoCon daoCon = new BaseDaoCon(con, dao.orm);
            User dave = new User();
            dave.setUserName("dave");
            // The insert fills in dave's generated id, which selectById uses below.
            daoCon.insert(dave);
            daoCon.update("delete from t_user where id=?", 1);
            // Deleting alice and adding dave leaves three rows, visible on this uncommitted
            // connection.
            assertEquals(3L, daoCon.selectOneData(Long.class, "select count(*) from t_user"));
            assertEquals("dave", daoCon.selectById(User.class, dave.getId()).getUserName());
            // A BaseDaoCon built without an ORM still runs plain SQL and sees the same uncommitted
            // changes.
            assertEquals("bob,carol,dave", new BaseDaoCon(con).selectFirstColumn(",", "select user_name from t_user order by id"));
            con.rollback();
            // BaseDaoCon leaves the caller's connection open; closing it stays with the caller.
            assertFalse(con.isClosed());
            // The pooled DAO runs on another connection, so it sees the original rows because
            // nothing was committed.
            assertEquals("alice,bob,carol", dao.selectFirstColumn(",", "select user_name from t_user order by id"));
        }
    }

    @Test
    void springTransactionRollbackUndoesDaoCalls() {
        // The DAO calls inside the template join its transaction, so setRollbackOnly undoes both
        // the delete and the insert.
        transaction.execute(status -> {
            dao.update("delete from t_user where id=?", 1);
            User erin = new User();
            erin.setUserName("erin");
            dao.insert(erin);
            assertEquals(3L, dao.selectOneData(Long.class, "select count(*) from t_user"));
            status.setRollbackOnly();
            return null;
        });
        assertEquals("alice,bob,carol", dao.selectFirstColumn(",", "select user_name from t_user order by id"));
    }

    @Test
    void baseServicePassesCallsToTheDao() {
        BaseService service = new BaseService(dao);
        User frank = new User();
        frank.setUserName("frank");
        frank.setAge(60);
        service.insert(frank);
        // select takes a where fragment plus its parameters and returns one bean.
        assertEquals(60, service.select(User.class, "user_name=?", "frank").getAge());
        // Page size 3, page 2, over four rows ordered by age: page 1 holds 30, 40 and 50, so page
        // 2 holds only frank at 60.
        Page<User> page = service.selectForPage(User.class, 3L, 2L, "select * from t_user order by user_age");
        assertEquals(4, page.totalRecord);
        assertEquals("frank", page.result.get(0).getUserName());
        // Two matching rows of one column arrive as a single inner list holding both names, in age
        // order.
        assertEquals(Arrays.asList(Arrays.asList("alice", "frank")),
                     service.selectForListListR2L("select user_name from t_user where user_age in(?,?) order by user_age", 30, 60));
    }

    /** The first sheet of an xlsx, a list of cell texts a row. */
    static List<List<String>> readXlsx(InputStream in) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                // DataFormatter gives each value as Excel would display it; the row's iterator
                // visits only cells that exist in the file.
                row.forEach(cell -> cells.add(new DataFormatter().formatCellValue(cell)));
                rows.add(cells);
            }
        }
        return rows;
    }

    @Test
    void excelServiceExportsQueryResults(@TempDir Path temp) throws Exception {
        String sql = "select id, user_name, remark from t_user order by id";
        ByteArrayOutputStream excel = new ByteArrayOutputStream();
        // The export runs inside a transaction, as the result-set read above did.
        transaction.execute(status -> {
            try {
                // The keys pick user_name and remark from each row and the titles form the header
                // line. The appended limit ? bound to 2 exports only alice and bob.
                new ExcelService(dao).exportForExcel(excel, new String[] { "user_name", "remark" },
                                                      new String[] { "Name", "Remark" }, sql + " limit ?", 2);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
        // Bob's NULL remark is written as an empty cell text.
        assertEquals(Arrays.asList(Arrays.asList("Name", "Remark"), Arrays.asList("alice", "a"), Arrays.asList("bob", "")),
                     readXlsx(new java.io.ByteArrayInputStream(excel.toByteArray())));

        try (Connection con = dataSource.getConnection()) {
            con.setAutoCommit(false);
            // The event exporter works through a BaseDaoCon on a connection with auto-commit off.
            ExcelService service = new ExcelService(new BaseDaoCon(con));
            File event = temp.resolve("event.xlsx").toFile();
            // The SQL aliases user_name as nm, and the key list asks for nm, then nosuch, which no
            // column has, then remark.
            service.exportForExcelEvent(new java.io.FileOutputStream(event), temp.toString(),
                                        sql.replace("user_name", "user_name as nm"), "nm,nosuch,remark",
                                        "Name,X,Remark");
            try (InputStream in = new FileInputStream(event)) {
                List<List<String>> rows = readXlsx(in);
                assertEquals(Arrays.asList("Name", "X", "Remark"), rows.get(0));
                // Row 2 is bob: his name, a blank for the unknown key and a blank for the NULL
                // remark. The header plus three rows make 4.
                assertEquals(Arrays.asList("bob", "", ""), rows.get(2));
                assertEquals(4, rows.size());
            }

            ByteArrayOutputStream csv = new ByteArrayOutputStream();
            service.exportForCsv(csv, sql, "id,remark", "Id,Remark", ";");
            String n = System.lineSeparator();
            // Lines end with the platform line separator, and bob's NULL remark leaves nothing
            // after the semicolon.
            assertEquals("Id;Remark" + n + "1;a" + n + "2;" + n + "3;c" + n, csv.toString());
            csv.reset();
            // A null title list writes no header line.
            service.exportForCsv(csv, sql, "user_name", null, ";");
            assertEquals("alice" + n + "bob" + n + "carol" + n, csv.toString());

            // Here merge_col holds only the name with no separator, so it cannot fill both name
            // and age, and ServiceException is expected.
            assertThrows(ServiceException.class, () -> service.exportForSqlMerge(temp.resolve("bad.xlsx").toFile(),
                    "select id, user_name as merge_col from t_user", "id,name,age", "name|age", "\\|"));
            File merged = temp.resolve("merged.xlsx").toFile();
            // concat joins name and age with a pipe, and the regex \| splits merge_col back into
            // the name and age columns that follow id.
            service.exportForSqlMerge(merged, "select id, concat(user_name, '|', user_age) as merge_col from t_user order by id",
                                      "id,name,age", "name|age", "\\|");
            try (InputStream in = new FileInputStream(merged)) {
                assertEquals(Arrays.asList(Arrays.asList("id", "name", "age"), Arrays.asList("1", "alice", "30"),
                                           Arrays.asList("2", "bob", "40"), Arrays.asList("3", "carol", "50")), readXlsx(in));
            }
            // Ends the transaction the exports ran in, before the connection is closed.
            con.rollback();
        }
    }
}
