/*
 * Runs the same ORM checks against each database through a subclass that supplies the data source,
 * the DDL and the expected ORM class. Before each test the tables are dropped and created again
 * and a new BaseDao is built from the factory; after each test they are dropped. Each test
 * therefore starts from empty tables. The tests call insert, select, update, delete, count and
 * paging on the beans from Entities. They check stored values, generated keys, blank-condition
 * refusals and error messages.
 */
package io.github.alrimex.common.dao;

import static io.github.alrimex.common.dao.Entities.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.alrimex.common.Databases;
import io.github.alrimex.common.dao.Entities.AutoRow;
import io.github.alrimex.common.dao.Entities.NoTable;
import io.github.alrimex.common.dao.Entities.SeqNoName;
import io.github.alrimex.common.dao.Entities.SeqRow;
import io.github.alrimex.common.dao.Entities.StrSnow;
import io.github.alrimex.common.dao.Entities.StrUuid;
import io.github.alrimex.common.dao.Entities.TwoIds;
import io.github.alrimex.common.dao.Entities.User;
import io.github.alrimex.common.dao.Entities.UuidLong;
import io.github.alrimex.common.entity.Page;
import io.github.alrimex.common.exception.DaoException;
import io.github.alrimex.common.exception.WrongRecordCountException;
import io.github.alrimex.common.orm.QueryWrapper;
import io.github.alrimex.common.orm.UpdateWrapper;

import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The ORM jobs through DaoFactory and BaseDao, run against each database by a subclass.
 */
abstract class OrmCases {
    /**
     * Kept in a field so dropTables uses the same source that setup created.
     */
    protected DataSource dataSource;
    protected BaseDao dao;

    protected abstract DataSource dataSource();

    /**
     * Expected to return DDL such as Entities.createTables with this database's timestamp and
     * auto-id column types.
     */
    protected abstract String[] createTables();

    /**
     * The class the factory should have chosen for dao.orm with this database.
     */
    protected abstract Class<?> ormClass();

    @BeforeEach
    void createTablesAndDao() {
        dataSource = dataSource();
        // The drop runs first so tables left by an earlier run don't make create table fail.
        Databases.execute(dataSource, Entities.DROP_TABLES);
        Databases.execute(dataSource, createTables());
        dao = DaoFactory.createBaseDao(dataSource);
    }

    @AfterEach
    void dropTables() {
        Databases.execute(dataSource, Entities.DROP_TABLES);
    }

    /** Inserts alice 30 "a", bob 40 "b" and carol 50 without remark. */
    protected List<User> insertThreeUsers() {
        List<User> users = Arrays.asList(user("alice", 30, "a"), user("bob", 40, "b"), user("carol", 50, null));
        // Insert writes generated ids back into these same objects, which the tests later read
        // through users.get(n).getId().
        users.forEach(dao::insert);
        return users;
    }

    private static List<String> names(List<User> users) {
        return users.stream().map(User::getUserName).collect(Collectors.toList());
    }

    @Test
    void daoFactoryPicksTheOrmOfTheProduct() {
        // The class name is the failure message, so a wrong pick shows what was chosen.
        assertTrue(ormClass().isInstance(dao.orm), dao.orm.getClass().getName());
    }

    @Test
    void insertGeneratesIdsTimestampsAndMapsColumns() {
        User alice = user("alice", 30, "a");
        dao.insert(alice);
        // Insert fills the id and both timestamps into the bean it was given.
        assertNotNull(alice.getId());
        assertNotNull(alice.getCreateTime());
        assertNotNull(alice.getModifyTime());
        User stored = dao.selectById(User.class, alice.getId());
        assertEquals("alice", stored.getUserName());
        assertEquals(30, stored.getAge());
        // Only whole seconds are compared, since a database column may keep less precision than
        // Java.
        assertEquals(alice.getCreateTime().truncatedTo(ChronoUnit.SECONDS),
                     stored.getCreateTime().truncatedTo(ChronoUnit.SECONDS));
        // getTime() / 1000 compares Date values by whole seconds, in the same way.
        assertEquals(alice.getModifyTime().getTime() / 1000, stored.getModifyTime().getTime() / 1000);

        StrSnow snow = new StrSnow();
        dao.insert(snow);
        // A snowflake long written in decimal, 10 to 19 digits, stored in a varchar key.
        assertTrue(snow.getId().matches("\\d{10,19}"), snow.getId());
        StrUuid uuid = new StrUuid();
        dao.insert(uuid);
        // A UUID key is expected as 32 lowercase hex digits with no dashes.
        assertTrue(uuid.getId().matches("[0-9a-f]{32}"), uuid.getId());
        // StrSnow and StrUuid share t_str, so the empty where counts both rows.
        assertEquals(2, dao.count(StrSnow.class, ""));

        SeqRow first = new SeqRow();
        SeqRow second = new SeqRow();
        dao.insert(first);
        dao.insert(second);
        // Two inserts in a row take consecutive seq_orm values.
        assertEquals(first.getId() + 1, second.getId());

        AutoRow auto = new AutoRow();
        auto.setName("auto");
        dao.insert(auto);
        assertNotNull(auto.getId());
        // The auto-increment key read back after insert must find the row.
        assertEquals("auto", dao.selectById(AutoRow.class, auto.getId()).getName());
    }

    @Test
    void insertListAsOneBatch() {
        dao.insert(Arrays.asList(user("a", 1, null), user("b", 2, null), user("c", 3, null)));
        List<User> users = dao.selects(User.class, "order by user_age");
        assertEquals(Arrays.asList("a", "b", "c"), names(users));
        // Three distinct ids show each row of the batch got its own key.
        assertEquals(3, users.stream().map(User::getId).distinct().count());
    }

    @Test
    void selectsByWhereStringWrapperAndEntity() {
        List<User> users = insertThreeUsers();
        assertEquals(40, dao.select(User.class, "user_name=?", "bob").getAge());
        // selectFirst accepts several matching rows: ages 40 and 50 match, and bob comes first by
        // age.
        assertEquals("bob", dao.selectFirst(User.class, "user_age>? order by user_age", 30).getUserName());
        assertEquals("carol", dao.selectById(User.class, users.get(2).getId()).getUserName());
        StrSnow snow = new StrSnow();
        snow.setName("snow");
        dao.insert(snow);
        assertEquals("snow", dao.selectById(StrSnow.class, snow.getId()).getName());
        assertEquals(Arrays.asList("bob", "carol"), names(dao.selects(User.class, "user_age>=? order by user_age", 40)));

        // like "o" matches bob and carol but not alice.
        assertEquals(Arrays.asList("bob", "carol"),
                     names(dao.selects(User.class, new QueryWrapper<User>().like("user_name", "o").orderBy("user_age"))));
        // Ages 30 and 50 match, and descending order puts carol before alice.
        assertEquals(Arrays.asList("carol", "alice"),
                     names(dao.selects(User.class, new QueryWrapper<User>().in("user_age", 30, 50).orderByDesc("user_age"))));
        assertEquals("bob", dao.select(User.class, new QueryWrapper<User>().between("user_age", 35, 45)).getUserName());
        // alice matches by name and carol by age 50, so the or joins two conditions.
        assertEquals(Arrays.asList("alice", "carol"), names(dao.selects(User.class, new QueryWrapper<User>()
                .eq("user_name", "alice").or(new QueryWrapper<User>().eq("user_age", 50)).orderBy("user_age"))));
        // The nested wrapper groups the or, so only bob and carol pass the age >= 30 condition.
        assertEquals(Arrays.asList("bob", "carol"), names(dao.selects(User.class, new QueryWrapper<User>()
                .ge("user_age", 30).and(new QueryWrapper<User>().eq("user_name", "carol").or().eq("user_name", "bob"))
                .orderBy("user_age"))));
        // like "" matches every name, so all three rows come back in descending age order.
        assertEquals(Arrays.asList("carol", "bob", "alice"), names(dao.selects(User.class,
                new QueryWrapper<User>().like("user_name", "").orderByDesc("user_age").orderByAsc("user_name"))));

        // The probe has a null age and a blank remark; the test expects neither to become a
        // condition, so only bob matches.
        User probe = user("bob", null, " ");
        assertEquals(40, dao.select(User.class, new QueryWrapper<>(probe)).getAge());
        assertEquals("bob", dao.selectFirst(User.class, new QueryWrapper<>(probe)).getUserName());
        assertEquals(1, dao.selects(User.class, new QueryWrapper<>(probe)).size());

        // Two rows have age above 30, so select, which wants at most one row, throws with this
        // message.
        WrongRecordCountException twoRows = assertThrows(WrongRecordCountException.class,
                                                         () -> dao.select(User.class, "user_age>?", 30));
        assertEquals("查询到超过一条记录", twoRows.getMessage());
        assertEquals("bob", dao.selectFirst(User.class, "user_age>? order by user_age", 30).getUserName());
        // No matching row yields null rather than an exception.
        assertNull(dao.select(User.class, "user_name=?", "nobody"));
        // A blank where is refused, and so is a wrapper with no conditions at all.
        assertThrows(DaoException.class, () -> dao.select(User.class, " "));
        assertThrows(DaoException.class, () -> dao.selects(User.class, new QueryWrapper<User>()));
    }

    @Test
    void updatesLeaveOrWriteBlankValues() {
        List<User> users = insertThreeUsers();
        User alice = users.get(0);
        alice.setRemark(null);
        alice.setAge(31);
        // 86400000 ms is one day, so the stored modify time must be refreshed past it.
        Date loaded = new Date(System.currentTimeMillis() - 86400000L);
        alice.setModifyTime(loaded);
        // With false the null remark is skipped, so "a" stays while age 31 is written.
        dao.update(alice, false);
        User stored = dao.selectById(User.class, alice.getId());
        assertEquals("a", stored.getRemark());
        assertEquals(31, stored.getAge());
        assertTrue(stored.getModifyTime().after(loaded), stored.getModifyTime().toString());
        // With true nulls are written too, which clears the remark.
        dao.update(alice, true);
        assertNull(dao.selectById(User.class, alice.getId()).getRemark());

        users.get(1).setUserName("bobby");
        users.get(2).setUserName("caroline");
        dao.update(users.subList(1, 3));
        assertEquals(Arrays.asList("alice", "bobby", "caroline"), names(dao.selects(User.class, "order by user_age")));

        // The parameters fill the set clause and then the where clause in order: "x" goes to
        // remark and "bobby" to user_name.
        assertEquals(1, dao.update(User.class, "remark=?", "user_name=?", "x", "bobby"));
        UpdateWrapper<User> wrapper = new UpdateWrapper<>();
        wrapper.set("remark", "y").set("user_age", 51);
        wrapper.eq("user_name", "caroline");
        assertEquals(1, dao.update(User.class, wrapper));
        assertEquals("x", dao.select(User.class, "user_name=?", "bobby").getRemark());
        User caroline = dao.select(User.class, "user_name=?", "caroline");
        assertEquals("y", caroline.getRemark());
        assertEquals(51, caroline.getAge());
        // A blank where is refused for updates, not taken to mean every row.
        assertThrows(DaoException.class, () -> dao.update(User.class, "remark=?", " ", "z"));

        dao.insert(Arrays.asList(user("ann", 1, "new"), user("ann", 2, "new"), user("ann", 3, "old"), user("bob", 4, "new")));
        UpdateWrapper<User> annNew = new UpdateWrapper<>(user("ann", null, null));
        annNew.set("remark", "done");
        annNew.eq("remark", "new");
        // The entity supplies user_name = ann and eq adds remark = new, so ann 1 and ann 2 change
        // while ann 3 and bob don't.
        assertEquals(2, dao.update(User.class, annNew));
        assertEquals(Arrays.asList(1, 2), dao.selects(User.class, "remark=? order by user_age", "done").stream()
                .map(User::getAge).collect(Collectors.toList()));
    }

    @Test
    void deletesByWhereWrapperAndId() {
        List<User> users = insertThreeUsers();
        // A blank where for delete is refused, so a table can't be emptied this way.
        assertThrows(DaoException.class, () -> dao.delete(User.class, " "));
        assertEquals(1, dao.delete(User.class, "user_name=?", "alice"));
        // An order by in the wrapper is tolerated and still deletes the one row named bob.
        assertEquals(1, dao.delete(User.class, new QueryWrapper<User>().eq("user_name", "bob").orderByAsc("id")));
        assertEquals(1, dao.deleteById(User.class, users.get(2).getId()));
        assertEquals(0, dao.count(User.class, ""));

        StrSnow snow = new StrSnow();
        dao.insert(snow);
        // deleteById works with a String key as well as a Long one.
        assertEquals(1, dao.deleteById(StrSnow.class, snow.getId()));
        assertEquals(0, dao.count(StrSnow.class, ""));
    }

    @Test
    void countsByWhereAndWrapper() {
        insertThreeUsers();
        // Ages 40 and 50 are above 35.
        assertEquals(2, dao.count(User.class, "user_age>?", 35));
        assertEquals(3, dao.count(User.class, new QueryWrapper<User>().like("user_name", "")));
        // The entity supplies name carol and age 50; its null remark adds no condition.
        assertEquals(1, dao.count(User.class, new QueryWrapper<>(user("carol", 50, null))));
        assertEquals(2, dao.count(User.class, new QueryWrapper<User>().gt("user_age", 35).orderByDesc("user_age")));
        // A wrapper with only an order by still counts every row, unlike selects.
        assertEquals(3, dao.count(User.class, new QueryWrapper<User>().orderByAsc("user_name")));
    }

    @Test
    void selectForPageEntityGivesThePageRows() {
        for (int age = 1; age <= 5; age++) {
            dao.insert(user("u" + age, age, null));
        }
        // pageSize 2 and currentPage 2 over five rows give pageCount (5 + 1) / 2 = 3 and offset 2,
        // so ages 3 and 4 are returned.
        Page<User> page = dao.selectForPageEntity(User.class, 2L, 2L, "user_age>? order by user_age", 0);
        assertEquals(5, page.totalRecord);
        assertEquals(3, page.pageCount);
        assertEquals(2, page.currentPage);
        assertEquals(Arrays.asList("u3", "u4"), names(page.result));
        // Page 3 of size 2 starts at offset 4, leaving only u5; a where string may start with
        // order by.
        assertEquals(Arrays.asList("u5"), names(dao.selectForPageEntity(User.class, 2L, 3L, "order by user_age").result));
    }

    @Test
    void mappingErrorsAreRefused() {
        // Each bean refused here comes from Entities, and each message must name its cause.
        assertTrue(assertThrows(DaoException.class, () -> dao.insert(new NoTable())).getMessage().contains("Table"));
        assertTrue(assertThrows(DaoException.class, () -> dao.insert(new TwoIds())).getMessage().contains("多个"));
        assertTrue(assertThrows(DaoException.class, () -> dao.insert(new UuidLong())).getMessage().contains("UUID"));
        assertTrue(assertThrows(DaoException.class, () -> dao.insert(new SeqNoName())).getMessage().contains("SEQUENCE"));
    }
}
