/*
 * Defines the DDL of the test tables and the annotated beans the ORM tests store in them. It also
 * defines beans whose mapping the tests expect the ORM to refuse. Several bean classes share one
 * table, so each id strategy can be tried on the same columns. Each class that stores a name
 * inherits it from Named.
 */
package io.github.alrimex.common.dao;

import io.github.alrimex.common.orm.IdGenerateStrategy;
import io.github.alrimex.common.orm.annotation.Column;
import io.github.alrimex.common.orm.annotation.CreateTimestamp;
import io.github.alrimex.common.orm.annotation.Id;
import io.github.alrimex.common.orm.annotation.ModifyTimestamp;
import io.github.alrimex.common.orm.annotation.Table;

import java.time.LocalDateTime;
import java.util.Date;

/**
 * The beans the DAO tests store, and the tables they map to.
 */
public final class Entities {
    private Entities() {}

    /** DDL of the tables, for a timestamp type and an auto-increment id column of the database. */
    public static String[] createTables(String timestamp, String autoId) {
        // timestamp is a column type and autoId a whole column definition placed first in t_auto;
        // the sequence seq_orm feeds SeqRow.
        return new String[] {
                "create table t_user(id bigint primary key, user_name varchar(50), user_age int, remark varchar(50),"
                + " create_time " + timestamp + ", modify_time " + timestamp + ")",
                "create table t_str(id varchar(40) primary key, name varchar(50))",
                "create table t_seq(id bigint primary key, name varchar(50))",
                "create table t_auto(" + autoId + ", name varchar(50))",
                "create sequence seq_orm" };
    }

    /**
     * Each drop uses "if exists", so setup can run on a fresh database or after a run that stopped
     * without cleaning up.
     */
    public static final String[] DROP_TABLES = { "drop table if exists t_user", "drop table if exists t_str",
            "drop table if exists t_seq", "drop table if exists t_auto", "drop sequence if exists seq_orm" };

    /**
     * Leaves id and both timestamps null so insert has them to fill.
     */
    public static User user(String userName, Integer age, String remark) {
        User user = new User();
        user.setUserName(userName);
        user.setAge(age);
        user.setRemark(remark);
        return user;
    }

    public static class Named {
        private String name;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    @Table("t_user")
    public static class User {
        /**
         * No strategy is given, so the Id annotation's default SNOW_FLAKE applies.
         */
        @Id
        private Long id;
        private String userName;
        @Column(columnName = "user_age")
        private Integer age;
        private String remark;
        /**
         * Create and modify times use different Java types, LocalDateTime and Date, so both
         * temporal mappings get exercised.
         */
        @CreateTimestamp
        private LocalDateTime createTime;
        @ModifyTimestamp
        private Date modifyTime;
        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public String getUserName() { return userName; }
        public void setUserName(String userName) { this.userName = userName; }
        public Integer getAge() { return age; }
        public void setAge(Integer age) { this.age = age; }
        public String getRemark() { return remark; }
        public void setRemark(String remark) { this.remark = remark; }
        public LocalDateTime getCreateTime() { return createTime; }
        public void setCreateTime(LocalDateTime createTime) { this.createTime = createTime; }
        public Date getModifyTime() { return modifyTime; }
        public void setModifyTime(Date modifyTime) { this.modifyTime = modifyTime; }
    }

    /**
     * Uses the tableName attribute where the other beans use the value form; StrSnow and StrUuid
     * both store into t_str.
     */
    @Table(tableName = "t_str")
    public static class StrSnow extends Named {
        @Id
        private String id;
        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
    }

    @Table("t_str")
    public static class StrUuid extends Named {
        @Id(generateStrategy = IdGenerateStrategy.UUID)
        private String id;
        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
    }

    @Table("t_seq")
    public static class SeqRow extends Named {
        @Id(generateStrategy = IdGenerateStrategy.SEQUENCE, sequence = "seq_orm")
        private Long id;
        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
    }

    @Table("t_auto")
    public static class AutoRow extends Named {
        @Id(generateStrategy = IdGenerateStrategy.AUTO_INCREMENT)
        private Long id;
        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        /** A computed property with no field behind it. */
        public String getLabel() { return id + ":" + getName(); }
    }

    public static class NoTable extends Named {
    }

    @Table("t_str")
    public static class TwoIds {
        @Id
        private String id;
        @Id
        private String name;
        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    /**
     * Asks for a UUID key on a Long field, which insert is expected to refuse.
     */
    @Table("t_seq")
    public static class UuidLong extends Named {
        @Id(generateStrategy = IdGenerateStrategy.UUID)
        private Long id;
        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
    }

    /**
     * Uses SEQUENCE with the sequence name left at its default, which insert is expected to
     * refuse.
     */
    @Table("t_seq")
    public static class SeqNoName extends Named {
        @Id(generateStrategy = IdGenerateStrategy.SEQUENCE)
        private Long id;
        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
    }
}
