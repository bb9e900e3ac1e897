/*
 * Maps annotated Java beans to database tables over plain JDBC. The class's Table annotation gives
 * the table name. Each bean property that has a same-named field is matched against the table's
 * live column list from selectColumnNames. Id, Column, CreateTimestamp and ModifyTimestamp
 * annotations decide how keys are generated and timestamps filled. Every public operation rebuilds
 * this mapping by reflection, builds SQL text with ? placeholders, binds values through JdbcUtil
 * and closes its own statement and result set. Wrapper-based calls first fold an example entity's
 * non-null properties into the wrapper, then hand off to the string-based forms. Failures are
 * logged and rethrown as DaoException carrying only the message.
 */
package io.github.alrimex.common.orm;

import io.github.alrimex.common.entity.Page;
import io.github.alrimex.common.exception.DaoException;
import io.github.alrimex.common.exception.WrongRecordCountException;
import io.github.alrimex.common.orm.annotation.Column;
import io.github.alrimex.common.orm.annotation.CreateTimestamp;
import io.github.alrimex.common.orm.annotation.Id;
import io.github.alrimex.common.orm.annotation.ModifyTimestamp;
import io.github.alrimex.common.orm.annotation.Table;
import io.github.alrimex.common.util.JdbcUtil;
import io.github.alrimex.common.util.PageUtil;
import io.github.alrimex.common.util.SnowflakeKeyGenerator;
import io.github.alrimex.common.util.Util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * 实现大部分通用的数据库操作；具体操作由子类实现。
 */
public abstract class BaseOrm implements IOrm {
    protected static final Logger                 logger           = LoggerFactory.getLogger(BaseOrm.class);
    /**
     * Used by setObjectId when the Id strategy is SNOW_FLAKE or unset; nothing in this class
     * assigns it, so it has to be set before such an insert runs.
     */
    protected              SnowflakeKeyGenerator  keyGenerator;
    /**
     * 查询表的列名
     */
    protected abstract Set<String> selectColumnNames(Connection con, String tableName) throws SQLException;

    /**
     * 返回列名加引号
     *
     * @return 返回列名加上数据库特定的引号
     */
    protected String getColumnNameQuote(String columnName) {
        // The default leaves the name bare; a subclass overrides this to add its database's
        // quotes. It is applied to insert column lists and update set clauses, but not to the id
        // column in generated where clauses or to the table name.
        return columnName;
    }

    /**
     * Resolves the table for an entity class and fails with DaoException when the class carries no
     * Table annotation, so every operation below stops here for an unmapped class.
     */
    private String getTableName(Class<?> c) {
        Annotation annotation = c.getAnnotation(Table.class);
        if (annotation == null) {
            String msg = "根据类(" + c.getName() + ")查询不到对应的表名，请在该类上使用 com.inspur.common.orm.annotation.Table 注解。";
            throw new DaoException(msg);
        }
        // The annotation is read again through Spring's AnnotationUtils, which returns a
        // synthesized view that honours any attribute aliases before tableName is read.
        Table table = AnnotationUtils.getAnnotation(c.getAnnotation(Table.class), Table.class);
        return table.tableName();
    }

    /**
     * Builds the mapping, inserts one row, and writes the resulting key back into the object: a
     * generated key for non-auto-increment ids before the insert, or the database's generated key
     * after it for AUTO_INCREMENT.
     */
    @Override
    public void insert(Connection con, Object o) throws DaoException {
        PreparedStatement pst = null;
        ResultSet         rs  = null;
        String            sql = "";
        try {
            // Introspection stops at Object so getClass is not treated as a property.
            PropertyDescriptor[]       propertyDescriptors = Introspector.getBeanInfo(o.getClass(), Object.class)
                                                                         .getPropertyDescriptors();
            Map<String, Field>         fields              = getFields(o.getClass());
            String                     tableName           = getTableName(o.getClass());
            // Matching below compares lowercased property or annotation names with these entries,
            // so only entries held in lower case can match exactly.
            Set<String>                columns             = selectColumnNames(con, tableName);
            // Gives a second lookup that ignores underscores, e.g. column "create_time" is
            // reachable under the key "createtime" for a property named createTime.
            Map<String, String>         columnNamesNoUnderline = disposeKeyUnderline(columns);
            IdInfo                     idInfo              = getIdInfo(o.getClass(), propertyDescriptors, fields,
                    columns,columnNamesNoUnderline);
            List<ColumnInfo>           columnInfos         = getColumnInfos(o.getClass(), propertyDescriptors, fields,
                    columns,columnNamesNoUnderline);
            sql = getInsertSql(tableName, idInfo, columnInfos);
            // Generated keys are requested so the AUTO_INCREMENT branch after executeUpdate can
            // read the new key.
            pst = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            int index = 1;
            // The id is bound first, at index 1, because getInsertSql puts the id column first
            // under exactly this condition; the two conditions must stay identical or placeholders
            // and values shift.
            if (idInfo != null && StringUtils.isNotBlank(idInfo.getColumnName())
                && idInfo.getIdGenerateStrategy() != IdGenerateStrategy.AUTO_INCREMENT) {
                // Fills the id only when the property is still null; a caller-supplied id is
                // inserted as given.
                setObjectId(con, o, idInfo);
                Method readMethod = idInfo.getPropertyDescriptor().getReadMethod();
                Object readValue  = readMethod.invoke(o);
                JdbcUtil.setPreparedStatment(pst, index++, readValue);
            }
            // One instant is taken for the whole row, so create and modify timestamps of the same
            // insert are equal.
            LocalDateTime now = LocalDateTime.now();
            for (ColumnInfo columnInfo : columnInfos) {
                if (columnInfo.isCreateTimestamp() || columnInfo.isModifyTimestamp()) {
                    setCreateModifyTimestamp(o, columnInfo, now);
                }
                // Values are bound in the same order getColumnInfos listed the columns, which is
                // also the order getInsertSql wrote the placeholders.
                Method readMethod = columnInfo.getPropertyDescriptor().getReadMethod();
                Object readValue  = readMethod.invoke(o);
                JdbcUtil.setPreparedStatment(pst, index++, readValue);
            }
            pst.executeUpdate();
            // For AUTO_INCREMENT the id column is left out of the insert, and the database's key
            // is copied into the object afterwards.
            if (idInfo != null && idInfo.getIdGenerateStrategy() == IdGenerateStrategy.AUTO_INCREMENT
                && StringUtils.isNotBlank(idInfo.getColumnName())) {
                rs = pst.getGeneratedKeys();
                if (rs.next()) {
                    ResultSetMetaData rsmd = rs.getMetaData();
                    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                        // Logs every generated column for diagnosis; only column 1 is used below.
                        logger.debug("columnLabel={},value={}", rsmd.getColumnLabel(i).toLowerCase(), rs.getString(i));
                    }
                    // The first generated value is read as a long and stored as decimal text for a
                    // String id (key 42 becomes "42") or as a long otherwise.
                    if (idInfo.getPropertyDescriptor().getPropertyType() == String.class) {
                        idInfo.getPropertyDescriptor().getWriteMethod().invoke(o, rs.getLong(1) + "");
                    } else {
                        idInfo.getPropertyDescriptor().getWriteMethod().invoke(o, rs.getLong(1));
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including a DaoException raised by the mapping steps, ends up here
            // and is rethrown with only its message.
            logger.error("sql={},o={}", sql, o);
            e.printStackTrace();
            throw new DaoException(e.getMessage());
        } finally {
            JdbcUtil.close(rs);
            JdbcUtil.close(pst);
        }
    }

    /**
     * Inserts all elements in one JDBC batch with a single statement built from the first
     * element's class, so every element must be of that same mapped class.
     */
    @Override
    public <T> void insert(Connection con, List<T> os) throws DaoException {
        PreparedStatement pst = null;
        String            sql = "";
        // The first element is read outside the try, so an empty list fails with
        // IndexOutOfBoundsException instead of DaoException.
        Object            o   = os.get(0);
        try {
            String                     tableName           = getTableName(o.getClass());
            Set<String>                columns             = selectColumnNames(con, tableName);
            Map<String, String>         columnNamesNoUnderline = disposeKeyUnderline(columns);
            Map<String, Field>         fields              = getFields(o.getClass());
            PropertyDescriptor[]       propertyDescriptors = Introspector.getBeanInfo(o.getClass(), Object.class)
                                                                         .getPropertyDescriptors();
            IdInfo              idInfo      = getIdInfo(o.getClass(), propertyDescriptors, fields, columns,
                    columnNamesNoUnderline);
            List<ColumnInfo>    columnInfos = getColumnInfos(o.getClass(), propertyDescriptors, fields, columns,
                    columnNamesNoUnderline);
            // All rows of the batch share one timestamp value.
            LocalDateTime       now         = LocalDateTime.now();
            sql = getInsertSql(tableName, idInfo, columnInfos);
            // No generated keys are requested, so AUTO_INCREMENT ids are not written back to the
            // objects in a batch insert.
            pst = con.prepareStatement(sql);
            for (Object o2 : os) {
                o = o2;
                int index = 1;
                // Same id rule as the single insert: generated or caller ids are bound first,
                // auto-increment ids are left out.
                if (idInfo != null && StringUtils.isNotBlank(idInfo.getColumnName())
                    && idInfo.getIdGenerateStrategy() != IdGenerateStrategy.AUTO_INCREMENT) {
                    setObjectId(con, o, idInfo);
                    Method readMethod = idInfo.getPropertyDescriptor().getReadMethod();
                    Object readValue  = readMethod.invoke(o);
                    JdbcUtil.setPreparedStatment(pst, index++, readValue);
                }
                for (ColumnInfo columnInfo : columnInfos) {
                    if (columnInfo.isCreateTimestamp() || columnInfo.isModifyTimestamp()) {
                        setCreateModifyTimestamp(o, columnInfo, now);
                    }
                    Method readMethod = columnInfo.getPropertyDescriptor().getReadMethod();
                    Object readValue  = readMethod.invoke(o);
                    JdbcUtil.setPreparedStatment(pst, index++, readValue);
                }
                // Each element's parameters are added to the batch; executeBatch then sends all
                // rows at once.
                pst.addBatch();
            }
            pst.executeBatch();
        } catch (Exception e) {
            logger.error("insertSql:" + sql);
            e.printStackTrace();
            throw new DaoException(e.getMessage());
        } finally {
            JdbcUtil.close(pst);
        }
    }

    /**
     * Finds the single Id-annotated property and resolves its column: the annotation's columnName
     * if given, else the lowercased property name, tried first as an exact column and then through
     * the underscore-free map. For property userId and table column user_id, "userid" misses the
     * set but hits the map and yields "user_id". With no match only a warning is logged and the
     * column name stays unset, which callers treat as having no id column. Returns null when no
     * property carries Id.
     */
    private IdInfo getIdInfo(Class<?> c, final PropertyDescriptor[] propertyDescriptors, Map<String, Field> fields,
                             Set<String> columnNames,Map<String, String> columnNamesNoUnderline) {
        IdInfo idInfo = null;
        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            String name  = propertyDescriptor.getName();
            // Annotations are read from the field of the same name in the class or a superclass;
            // a property without such a field (a computed getter) is not mapped.
            Field  field = fields.get(name);
            if (field == null) {
                continue;
            }
            Id     id    = field.getAnnotation(Id.class);
            if (id != null) {
                Id idSpring = AnnotationUtils.getAnnotation(id, Id.class);
                // A second Id annotation in the class or its superclasses is rejected.
                if (idInfo != null) {
                    String msg = "类(" + c.getName() + ")中存在多个 com.inspur.common.orm.annotation.Id 注解；"
                                 + "一个类中最多只能存在一个。";
                    throw new DaoException(msg);
                }
                idInfo = new IdInfo();
                idInfo.setPropertyDescriptor(propertyDescriptor);
                idInfo.setIdGenerateStrategy(id.generateStrategy());
                idInfo.setSequence(id.sequence());
                String columnName = propertyDescriptor.getName().toLowerCase();
                if (StringUtils.isNotBlank(id.columnName())) {
                    // The blank test reads the raw annotation while the value comes from the
                    // synthesized one, so an aliased columnName is honoured.
                    columnName = idSpring.columnName().toLowerCase();
                }
                if (columnNames.contains(columnName)) {
                    idInfo.setColumnName(columnName);
                } else if (columnNamesNoUnderline.containsKey(columnName)) {
                    idInfo.setColumnName(columnNamesNoUnderline.get(columnName));
                } else {
                    logger.warn("类(" + c.getName() + ")中主键属性(" + propertyDescriptor.getName() + ")不存在对应的表字段");
                }
            }
        }
        // Only String, Long and long ids are allowed, because setObjectId and the generated-key
        // write-back handle just these types.
        if (idInfo != null && idInfo.getPropertyDescriptor().getPropertyType() != String.class
            && idInfo.getPropertyDescriptor().getPropertyType() != Long.class
            && idInfo.getPropertyDescriptor().getPropertyType() != long.class) {
            throw new DaoException("类(" + c + ")主键属性(" + idInfo.getPropertyDescriptor().getName() + ")只能为 Long 或 String 类型");
        }
        return idInfo;
    }

    /**
     * Convenience form that introspects the class and queries the table's columns itself; each
     * call costs a selectColumnNames round trip.
     */
    private IdInfo getIdInfo(Connection con, Class<?> c) throws IntrospectionException, SQLException {
        PropertyDescriptor[]       propertyDescriptors = Introspector.getBeanInfo(c, Object.class).getPropertyDescriptors();
        Map<String, Field>         fields              = getFields(c);
        String                     tableName           = getTableName(c);
        Set<String>                columns             = selectColumnNames(con, tableName);
        Map<String, String>         columnNamesNoUnderline = disposeKeyUnderline(columns);
        return getIdInfo(c, propertyDescriptors, fields, columns,columnNamesNoUnderline);
    }

    /**
     * Lists the non-id properties that map to a table column, in property-descriptor order, which
     * fixes both the column order and the parameter order of inserts and updates. A property with
     * Column must match exactly under its explicit name, or under its lowercased name when
     * columnName is blank, without the underscore fallback. A property without Column is tried
     * exactly and then underscore-free. Unmatched properties are skipped with a log line instead
     * of failing.
     */
    private List<ColumnInfo> getColumnInfos(Class<?> c, final PropertyDescriptor[] propertyDescriptors,
                                            Map<String, Field> fields, Set<String> columnNames,Map<String, String> columnNamesNoUnderline) {
        List<ColumnInfo> result = new ArrayList<>();
        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            String name  = propertyDescriptor.getName();
            Field  field = fields.get(name);
            if (field == null) {
                continue;
            }
            String columnName = name.toLowerCase();
            Id     idAnnotation  = field.getAnnotation(Id.class);
            // Id fields are excluded here because getIdInfo handles them separately.
            if (idAnnotation == null) {
                ColumnInfo columnInfo   = new ColumnInfo();
                columnInfo.setPropertyDescriptor(propertyDescriptor);
                Column     column       = field.getAnnotation(Column.class);
                if (column != null) {
                    Column columnSpring = AnnotationUtils.getAnnotation(column, Column.class);
                    if (StringUtils.isNotBlank(columnSpring.columnName())) {
                        columnName = columnSpring.columnName().toLowerCase();
                    }
                    // Column-annotated properties get no underscore-free fallback; a missing
                    // column is skipped with a warning.
                    if (!columnNames.contains(columnName)) {
                        logger.warn("类(" + c.getName() + ")中属性(" + propertyDescriptor.getName() + ")不存在对应的表字段");
                        continue;
                    }
                    columnInfo.setColumnName(columnName);
                } else if (columnNames.contains(columnName)) {
                    columnInfo.setColumnName(columnName);
                } else if (columnNamesNoUnderline.containsKey(columnName)) {
                    columnInfo.setColumnName(columnNamesNoUnderline.get(columnName));
                } else {
                    logger.info("类(" + c.getName() + ")中属性(" + propertyDescriptor.getName() + ")不存在对应的表字段");
                    continue;
                }
                CreateTimestamp createTimestamp = field.getAnnotation(CreateTimestamp.class);
                if (createTimestamp != null) {
                    columnInfo.setCreateTimestamp(true);
                }
                ModifyTimestamp modifyTimestamp = field.getAnnotation(ModifyTimestamp.class);
                if (modifyTimestamp != null) {
                    columnInfo.setModifyTimestamp(true);
                }
                // Timestamp columns must be exactly LocalDateTime or java.util.Date, the two types
                // setCreateModifyTimestamp can fill; any other type, including a Date subclass, is
                // rejected.
                if ((columnInfo.isCreateTimestamp() || columnInfo.isModifyTimestamp())
                    && columnInfo.getPropertyDescriptor().getPropertyType() != LocalDateTime.class
                    && columnInfo.getPropertyDescriptor().getPropertyType() != Date.class) {
                    throw new DaoException("类(" + c + ")属性(" + columnInfo.getPropertyDescriptor().getName()
                                           + ")使用了 com.inspur.common.orm.annotation.CreateTimestamp "
                                           + "或 com.inspur.common.orm.annotation.ModifyTimestamp，"
                                           + "它的类型只能为:java.time.LocalDateTime 或 java.util.Date");
                }
                result.add(columnInfo);
            }
        }
        return result;
    }

    /**
     * Convenience form used by update and entity-based queries; like the id variant it queries the
     * table's columns on every call.
     */
    private List<ColumnInfo> getColumnInfos(Connection con, Class<?> c) throws IntrospectionException, SQLException {
        PropertyDescriptor[]       propertyDescriptors = Introspector.getBeanInfo(c, Object.class).getPropertyDescriptors();
        Map<String, Field>         fields              = getFields(c);
        String                     tableName           = getTableName(c);
        Set<String>                columns             = selectColumnNames(con, tableName);
        Map<String, String>         columnNamesNoUnderline = disposeKeyUnderline(columns);
        return getColumnInfos(c, propertyDescriptors, fields, columns,columnNamesNoUnderline);
    }

    /**
     * Generates a key only when the id property currently reads as null; a primitive long property
     * always reads as a boxed value (0 when unset), so generation effectively applies to Long and
     * String ids. AUTO_INCREMENT never reaches this method because both insert paths exclude it
     * first.
     */
    private void setObjectId(Connection con, Object o, IdInfo idInfo) throws InvocationTargetException,
                                                                             IllegalAccessException, SQLException {
        PropertyDescriptor propertyDescriptor = idInfo.getPropertyDescriptor();
        if (propertyDescriptor.getReadMethod().invoke(o) != null) {
            return;
        }
        if (propertyDescriptor.getPropertyType() == String.class) {
            // An unset strategy counts as SNOW_FLAKE; the generated number is stored as its
            // decimal text.
            if (idInfo.getIdGenerateStrategy() == null || idInfo.getIdGenerateStrategy() == IdGenerateStrategy.SNOW_FLAKE) {
                propertyDescriptor.getWriteMethod().invoke(o, keyGenerator.generateKey() + "");
            } else if (idInfo.getIdGenerateStrategy() == IdGenerateStrategy.SEQUENCE) {
                // SEQUENCE needs the sequence name from the Id annotation, otherwise the insert
                // fails with DaoException.
                if (StringUtils.isBlank(idInfo.getSequence())) {
                    throw new DaoException("类(" + o.getClass().getName() + ")主键字段(" + propertyDescriptor.getName()
                                           + ")设置主键生成方式为 SEQUENCE，但没设置具体的 SEQUENCE。");
                }
                propertyDescriptor.getWriteMethod().invoke(o, JdbcUtil.nextId(idInfo.getSequence(), con) + "");
            } else if (idInfo.getIdGenerateStrategy() == IdGenerateStrategy.UUID) {
                // A random UUID without its four dashes, i.e. 32 hex characters.
                propertyDescriptor.getWriteMethod().invoke(o, UUID.randomUUID().toString().replaceAll("-", ""));
            } else {
                // An unrecognised strategy leaves the id null and the insert proceeds with that
                // null.
                logger.warn("无效的主键生成方式：{}", idInfo.getIdGenerateStrategy());
            }

        } else if (propertyDescriptor.getPropertyType() == Long.class ||
                propertyDescriptor.getPropertyType()== long.class) {
            if (idInfo.getIdGenerateStrategy() == null || idInfo.getIdGenerateStrategy() == IdGenerateStrategy.SNOW_FLAKE) {
                propertyDescriptor.getWriteMethod().invoke(o, keyGenerator.generateKey());
            } else if (idInfo.getIdGenerateStrategy() == IdGenerateStrategy.SEQUENCE) {
                if (StringUtils.isBlank(idInfo.getSequence())) {
                    throw new DaoException("类(" + o.getClass().getName() + ")主键字段(" + propertyDescriptor.getName()
                                           + ")设置主键生成方式为 SEQUENCE，但没设置具体的 SEQUENCE。");
                }
                propertyDescriptor.getWriteMethod().invoke(o, JdbcUtil.nextId(idInfo.getSequence(), con));
            } else if (idInfo.getIdGenerateStrategy() == IdGenerateStrategy.UUID) {
                // A numeric id cannot hold a UUID, so this combination fails the insert.
                throw new DaoException("类(" + o.getClass().getName() + ")主键字段(" + propertyDescriptor.getName()
                                       + ")类型为long类型，生成方式不能设置为 UUID 方式。");
            } else {
                logger.warn("无效的主键生成方式：{}", idInfo.getIdGenerateStrategy());
            }
        }
    }

    /**
     * Only fills a property that is null, so a value set by the caller is kept on insert; update
     * clears the modify timestamp first, so it always records the update time. Date values go
     * through the system default zone, the same zone setObject uses when reading back.
     */
    private void setCreateModifyTimestamp(Object o, ColumnInfo columnInfo,
                                          LocalDateTime now) throws InvocationTargetException,
                                                                    IllegalAccessException {
        PropertyDescriptor propertyDescriptor = columnInfo.getPropertyDescriptor();
        if (propertyDescriptor.getReadMethod().invoke(o) != null) {
            return;
        }
        if (propertyDescriptor.getPropertyType() == LocalDateTime.class) {
            propertyDescriptor.getWriteMethod().invoke(o, now);
        } else if (propertyDescriptor.getPropertyType() == Date.class) {
            propertyDescriptor.getWriteMethod().invoke(o, Date.from(now.atZone(ZoneId.systemDefault()).toInstant()));
        }
    }

    /**
     * Maps each column name with all underscores removed to the original name, e.g. "user_name"
     * under "username". When two columns collapse to the same key, the later one in the set's
     * iteration wins; callers always try the exact name first.
     */
    private Map<String,String> disposeKeyUnderline(Set<String> set){
        Map<String, String> map = new HashMap<String, String>();
        for (String s : set) {
            map.put(s.replaceAll("_",""),s);
        }
        return map;
    }

    /**
     * Collects declared fields of the class and every superclass up to Object, keyed by name. The
     * subclass map is put over the superclass map, so a field redeclared in a subclass shadows the
     * parent's field, and its annotations are the ones used.
     */
    private Map<String, Field> getFields(Class<?> c) {
        if (c == Object.class) {
            return new HashMap<>();
        }
        Map<String, Field> map    = new HashMap<>();
        Field[]            fields = c.getDeclaredFields();
        for (Field field : fields) {
            map.put(field.getName(), field);
        }
        Class<?>           superclass = c.getSuperclass();
        Map<String, Field> superMap   = getFields(superclass);
        superMap.putAll(map);
        return superMap;
    }

    /**
     * Produces e.g. "insert into t(id,name,age) values(?,?,?)" for table t, a non-auto-increment
     * id column id and columns name, age; the id is omitted for AUTO_INCREMENT or when it has no
     * column.
     */
    private String getInsertSql(String tableName, IdInfo idInfo, List<ColumnInfo> columnInfos) {
        StringBuilder insert = new StringBuilder();
        StringBuilder values = new StringBuilder();
        insert.append("insert into ").append(tableName).append("(");
        values.append("values(");
        if (idInfo != null && StringUtils.isNotBlank(idInfo.getColumnName())
            && idInfo.getIdGenerateStrategy() != IdGenerateStrategy.AUTO_INCREMENT) {
            insert.append(getColumnNameQuote(idInfo.getColumnName())).append(",");
            values.append("?,");
        }
        for (ColumnInfo columnInfo : columnInfos) {
            insert.append(getColumnNameQuote(columnInfo.getColumnName())).append(",");
            values.append("?,");
        }
        // Drops the trailing comma left by the loops before closing each list.
        insert.delete(insert.length() - 1, insert.length());
        insert.append(")");
        values.delete(values.length() - 1, values.length());
        values.append(")");
        insert.append(" ").append(values);
        logger.debug(insert.toString());
        return insert.toString();
    }

    /**
     * Deletes by a caller-written condition appended verbatim after "where"; parameters bind to
     * its placeholders in order. A blank condition is refused, so this method never deletes a
     * whole table. Returns the affected row count.
     */
    @Override
    public int delete(Connection con, Class<?> c, String whereSql, Object... whereParameters) throws DaoException {
        if (StringUtils.isBlank(whereSql)) {
            throw new DaoException("请设置删除的条件");
        }
        PreparedStatement pst = null;
        String            sql = "";
        try {
            String tableName = getTableName(c);
            sql = "delete from " + tableName + " where " + whereSql;
            logger.debug(sql);
            pst = con.prepareStatement(sql);
            JdbcUtil.setPreparedStatment(pst, whereParameters);
            return pst.executeUpdate();
        } catch (Exception e) {
            logger.error("sql={}", sql);
            e.printStackTrace();
            throw new DaoException(e.getMessage());
        } finally {
            JdbcUtil.close(pst);
        }
    }

    /**
     * When the wrapper carries an entity, its non-null mapped properties are added as equality
     * conditions before delegating; a resulting blank where text is refused by the string form.
     */
    @Override
    public <T> int delete(Connection con, Class<T> c, QueryWrapper<T> queryWrapper) throws DaoException {
        if(queryWrapper.getEntity()!=null){
            QueryWrapper<T> queryWrapperEntity = getQueryWrapper(con, queryWrapper.getEntity());
            queryWrapper.and(queryWrapperEntity);
        }
        // Order-by text in the wrapper is left out, as a delete takes none on every database.
        return delete(con, c, queryWrapper.getWhereSql(), queryWrapper.getWhereParameters().toArray());
    }

    /**
     * Deletes the row whose id column equals the given text, e.g. "user_id=?" bound to the id;
     * fails when the class has no usable id column.
     */
    @Override
    public int deleteById(Connection con, Class<?> c, String id) throws DaoException {
        IdInfo idInfo;
        try {
            idInfo = getIdInfo(con, c);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DaoException(e.getMessage());
        }
        // Called outside the try, so its DaoException reaches the caller with its own message
        // unchanged.
        validateIdInfo(c, idInfo);
        return delete(con, c, idInfo.getColumnName() + "=?", id);
    }

    @Override
    public int deleteById(Connection con, Class<?> c, Long id) throws DaoException {
        IdInfo idInfo;
        try {
            idInfo = getIdInfo(con, c);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DaoException(e.getMessage());
        }
        validateIdInfo(c, idInfo);
        return delete(con, c, idInfo.getColumnName() + "=?", id);
    }

    /**
     * Rejects two cases: no Id annotation at all (null) and an Id property that found no table
     * column (blank column name).
     */
    private void validateIdInfo(Class<?> c, IdInfo idInfo) {
        if (idInfo == null) {
            throw new DaoException("类(" + c.getName() + ")没有设置主键属性。");
        }
        if (StringUtils.isBlank(idInfo.getColumnName())) {
            throw new DaoException("类(" + c.getName() + ")主键属性没有对应的主键字段");
        }
    }

    /**
     * Runs "update table set <set> where <where>" with parameters bound across both parts in
     * order, so set placeholders come first. E.g. set "name=?", where "id=?", parameters ("a", 5).
     * Both parts must be non-blank; the where check keeps this method from updating every row.
     */
    @Override
    public int update(Connection con, Class<?> c, String set, String where, Object... parameters)
                                                                                                  throws DaoException {
        if (StringUtils.isBlank(set)) {
            throw new DaoException("请设置需更新的字段。");
        }
        if (StringUtils.isBlank(where)) {
            throw new DaoException("请设置更新的查询条件。");
        }
        PreparedStatement pst = null;
        String            sql = "";
        try {
            String tableName = getTableName(c);
            sql = "update " + tableName + " set " + set + " where " + where;
            logger.debug(sql);
            pst = con.prepareStatement(sql);
            JdbcUtil.setPreparedStatment(pst, parameters);
            return pst.executeUpdate();
        } catch (Exception e) {
            logger.error(logsql(sql));
            e.printStackTrace();
            throw new DaoException(e.getMessage());
        } finally {
            JdbcUtil.close(pst);
        }
    }

    /**
     * Updates one row by id from the object's mapped columns; with updateBlank false, properties
     * that Util.isNull accepts are left out of the set clause. The modify timestamp is rewritten
     * in the object as a side effect of getSetPart. Any failure, including the DaoExceptions
     * raised inside, is rewrapped with the same message.
     */
    @Override
    public int update(Connection con, Object o, boolean updateBlank) throws DaoException {
        try {
            Class<?>  c      = o.getClass();
            IdInfo    idInfo = getIdInfo(con, c);
            validateIdInfo(c, idInfo);
            Object    idValue = idInfo.getPropertyDescriptor().getReadMethod().invoke(o);
            if (idValue == null) {
                throw new DaoException("对象(" + o.getClass() + ")的主键属性值不能为空。");
            }
            // If every column is skipped the set text is empty, and the string update rejects it
            // as having nothing to update.
            SetPart   setPart = getSetPart(con, o, LocalDateTime.now(), updateBlank);
            // The id value is appended last so it binds to the single placeholder of the where
            // clause after all set placeholders.
            setPart.getSetParameter().add(idValue);
            return update(con, o.getClass(), setPart.getSetSql(), idInfo.getColumnName() + "=?",
                          setPart.getSetParameter().toArray());
        } catch (Exception e) {
            e.printStackTrace();
            throw new DaoException(e.getMessage());
        }
    }

    /**
     * Updates every element by id in one JDBC batch. The set clause comes from the first element
     * with updateBlank true, so every non-create-timestamp column is always included and each
     * element yields the same column list, letting one statement serve all. An empty list fails at
     * get(0) and is rewrapped as DaoException.
     */
    @Override
    public <T> void update(Connection con, List<T> os) throws DaoException {
        PreparedStatement pst = null;
        String            sql = "";
        try {
            Class<?>  c       = os.get(0).getClass();
            IdInfo    idInfo  = getIdInfo(con, c);
            validateIdInfo(c, idInfo);
            String    tableName = getTableName(c);
            LocalDateTime   now = LocalDateTime.now();
            SetPart   setPart = getSetPart(con, os.get(0), now, true);
            sql = "update " + tableName + " set " + setPart.getSetSql() + " where " + idInfo.getColumnName() + "=?";
            logger.debug(sql);
            pst = con.prepareStatement(sql);
            for (int i = 0; i < os.size(); i++) {
                Object              o        = os.get(i);
                if (i > 0) {
                    // The first element's set part is reused; the others are rebuilt to get their
                    // own values and a fresh modify timestamp from the shared now. Each rebuild
                    // queries the table's columns again.
                    setPart = getSetPart(con, o, now, true);
                }
                JdbcUtil.setPreparedStatment(pst, setPart.getSetParameter().toArray());
                // The id takes the placeholder after the set parameters; with three set columns it
                // is bound at index 4.
                JdbcUtil.setPreparedStatment(pst, setPart.getSetParameter().size() + 1,
                                             idInfo.getPropertyDescriptor().getReadMethod().invoke(o));
                pst.addBatch();
            }
            pst.executeBatch();
        } catch (Exception e) {
            logger.error(logsql(sql));
            e.printStackTrace();
            throw new DaoException(e.getMessage());
        } finally {
            JdbcUtil.close(pst);
        }
    }

    /**
     * Builds "col=?" pairs and their values in column order. Create-timestamp columns are skipped
     * so an update never changes them. For columns name, updated_at (modify) and created_at
     * (create), with name "x" this gives "name=?,updated_at=?" and ["x", now].
     */
    private SetPart getSetPart(Connection con, Object o, LocalDateTime now, boolean updateBlank) throws DaoException {
        try {
            StringBuilder set          = new StringBuilder();
            List<Object>  setParameter = new ArrayList<>();
            List<ColumnInfo> columnInfos = getColumnInfos(con, o.getClass());
            for (ColumnInfo columnInfo : columnInfos) {
                if (columnInfo.isCreateTimestamp()) {
                    continue;
                } else if (columnInfo.isModifyTimestamp()) {
                    // 更新时总是记录本次更新时间
                    columnInfo.getPropertyDescriptor().getWriteMethod().invoke(o, (Object) null);
                    setCreateModifyTimestamp(o, columnInfo, now);
                }
                Method m     = columnInfo.getPropertyDescriptor().getReadMethod();
                Object value = m.invoke(o);
                // Only this check depends on updateBlank; it runs after the modify timestamp was
                // filled, so that column is never skipped.
                if (updateBlank == false && Util.isNull(value)) {
                    continue;
                }
                if (set.length() > 0) {
                    set.append(",");
                }
                set.append(getColumnNameQuote(columnInfo.getColumnName())).append("=?");
                setParameter.add(value);
            }
            return new SetPart(set.toString(), setParameter);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DaoException(e.getMessage());
        }
    }

    /**
     * Entity conditions are merged first; set parameters are placed before where parameters to
     * match the placeholder order of "set ... where ...".
     */
    @Override
    public <T> int update(Connection con, Class<T> c, UpdateWrapper<T> updateWrapper) throws DaoException {
        if(updateWrapper.getEntity()!=null){
            QueryWrapper<T> queryWrapperEntity = getQueryWrapper(con, updateWrapper.getEntity());
            updateWrapper.and(queryWrapperEntity);
        }
        List<Object> parameters = updateWrapper.getSetParameter();
        parameters.addAll(updateWrapper.getWhereParameters());
        return update(con, c, updateWrapper.getSetSql(), updateWrapper.getWhereSql(), parameters.toArray());
    }

    /**
     * Shared body of select and selectFirst: maps the first row of the result, or returns null
     * when there is none. With throwMoreThanOne a second row raises WrongRecordCountException;
     * without it, further rows are ignored.
     */
    private <T> T select(boolean throwMoreThanOne, Connection con, Class<T> c, String whereAndOrderBySql,
                         Object... whereParameters) throws DaoException, WrongRecordCountException {
        if (StringUtils.isBlank(whereAndOrderBySql)) {
            throw new DaoException("请设置查询条件。");
        }
        PreparedStatement pst   = null;
        ResultSet         rs    = null;
        String            sql   = "";
        T                 o;
        try {
            String tableName = getTableName(c);
            // The "where 1=1" base lets the condition be appended with " and " or, for a pure
            // ordering, directly.
            sql = "select * from " + tableName + " where 1=1 ";
            if (StringUtils.isNotBlank(whereAndOrderBySql)) {
                // After trimming and collapsing whitespace, only a lower-case "order by" prefix
                // counts as pure ordering: "order by id" gives "select * from t where 1=1 order by
                // id", and "name=? order by id" gives "... where 1=1  and name=? order by id".
                if (whereAndOrderBySql.trim().replaceAll("\\s+", " ").startsWith("order by")) {
                    sql += whereAndOrderBySql;
                } else {
                    sql += " and " + whereAndOrderBySql;
                }
            }
            logger.debug(sql);
            pst = con.prepareStatement(sql);
            JdbcUtil.setPreparedStatment(pst, whereParameters);
            rs = pst.executeQuery();
            // No matching row returns null before any reflection work is done.
            if (!rs.next()) {
                logger.debug("查询不到数据." + logsql(sql, whereParameters));
                return null;
            }
            // The entity class needs an accessible no-argument constructor.
            o = c.newInstance();
            PropertyDescriptor[] propertyDescriptors = Introspector.getBeanInfo(c, Object.class).getPropertyDescriptors();
            Map<String, Field>  fields            = getFields(c);
            Set<String>         columns           = selectColumnNames(con, tableName);
            Map<String, String> columnNamesNoUnderline = disposeKeyUnderline(columns);
            IdInfo              idInfo            = getIdInfo(c, propertyDescriptors, fields, columns,columnNamesNoUnderline);
            List<ColumnInfo> columnInfos           = getColumnInfos(c, propertyDescriptors, fields, columns,columnNamesNoUnderline);
            // The id column is copied only when getIdInfo resolved one; otherwise only ordinary
            // columns are filled.
            if (idInfo != null && StringUtils.isNotBlank(idInfo.getColumnName())) {
                setObject(idInfo.getPropertyDescriptor(), rs, idInfo.getColumnName(), o);
            }
            for (ColumnInfo columnInfo : columnInfos) {
                setObject(columnInfo.getPropertyDescriptor(), rs, columnInfo.getColumnName(), o);
            }
            // The second row is checked only after the first was mapped; in selectFirst mode the
            // query itself is not limited, so the database may still produce every matching row.
            if (rs.next() && throwMoreThanOne) {
                logger.warn("查询到超过一条记录：" + sql);
                throw new WrongRecordCountException("查询到超过一条记录");
            }
        } catch (WrongRecordCountException e) {
            throw e;
        } catch (Exception e) {
            logger.error(logsql(sql, whereParameters));
            e.printStackTrace();
            throw new DaoException(e.getMessage());
        } finally {
            JdbcUtil.close(rs, pst);
        }
        return o;

    }

    /**
     * Uses the wrapper's combined where and order-by text, so its ordering decides which row comes
     * first.
     */
    private <T> T select(boolean throwMoreThanOne, Connection con, Class<T> c, QueryWrapper<T> queryWrapper)
                                                                                                                 throws DaoException {
        if(queryWrapper.getEntity()!=null){
            QueryWrapper<T> queryWrapperEntity = getQueryWrapper(con, queryWrapper.getEntity());
            queryWrapper.and(queryWrapperEntity);
        }
        return select(throwMoreThanOne, con, c, queryWrapper.getWhereAndOrderBy(),
                      queryWrapper.getWhereParameters().toArray());
    }

    /**
     * Expects at most one matching row: null for none, WrongRecordCountException for more.
     */
    @Override
    public <T> T select(Connection con, Class<T> c, String whereAndOrderBySql, Object... whereParameters)
                                                                                                             throws DaoException, WrongRecordCountException {
        return select(true, con, c, whereAndOrderBySql, whereParameters);
    }

    @Override
    public <T> T select(Connection con, Class<T> c, QueryWrapper<T> queryWrapper)
                                                                                                   throws DaoException, WrongRecordCountException {
        return select(true, con, c, queryWrapper);
    }

    /**
     * A blank id returns null without querying; failures inside the try, including the id
     * validation, are rewrapped as DaoException with the same message.
     */
    @Override
    public <T> T selectById(Connection con, Class<T> c, String id) throws DaoException, WrongRecordCountException {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        try {
            IdInfo idInfo = getIdInfo(con, c);
            validateIdInfo(c, idInfo);
            return select(con, c, idInfo.getColumnName() + "=?", id);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DaoException(e.getMessage());
        }
    }

    /**
     * Same as the String form; a null id returns null without querying.
     */
    @Override
    public <T> T selectById(Connection con, Class<T> c, Long id) throws DaoException, WrongRecordCountException {
        if (id == null) {
            return null;
        }
        try {
            IdInfo idInfo = getIdInfo(con, c);
            validateIdInfo(c, idInfo);
            return select(con, c, idInfo.getColumnName() + "=?", id);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DaoException(e.getMessage());
        }
    }

    /**
     * Returns the first row in the condition's order, or null, never failing on several matches.
     */
    @Override
    public <T> T selectFirst(Connection con, Class<T> c, String whereAndOrderBySql, Object... whereParameters) throws DaoException {
        return select(false, con, c, whereAndOrderBySql, whereParameters);
    }

    @Override
    public <T> T selectFirst(Connection con, Class<T> c, QueryWrapper<T> queryWrapper) throws DaoException {
        return select(false, con, c, queryWrapper);
    }

    /**
     * Returns all matching rows mapped into new objects, or an empty list when none match. Unlike
     * select, a blank condition is accepted and reads the whole table. The mapping is built once
     * before the query and reused for every row.
     */
    @Override
    public <T> List<T> selects(Connection con, Class<T> c, String whereAndOrderBySql, Object... parameters)
                                                                                                            throws DaoException {
        PreparedStatement pst   = null;
        ResultSet         rs    = null;
        List<T>           list  = new ArrayList<>();
        String            sql   = "";
        try {
            String tableName = getTableName(c);
            PropertyDescriptor[] propertyDescriptors = Introspector.getBeanInfo(c, Object.class).getPropertyDescriptors();
            Map<String, Field>  fields            = getFields(c);
            Set<String>         columns           = selectColumnNames(con, tableName);
            Map<String, String> columnNamesNoUnderline = disposeKeyUnderline(columns);
            IdInfo              idInfo            = getIdInfo(c, propertyDescriptors, fields, columns,columnNamesNoUnderline);
            List<ColumnInfo> columnInfos           = getColumnInfos(c, propertyDescriptors, fields, columns,columnNamesNoUnderline);
            sql = "select * from " + tableName;
            if (StringUtils.isNotBlank(whereAndOrderBySql)) {
                // Here the "order by" test ignores case after trimming; any other text is treated
                // as a where condition.
                if (whereAndOrderBySql.trim().toLowerCase().startsWith("order by")) {
                    sql += " " + whereAndOrderBySql;
                } else {
                    sql += " where " + whereAndOrderBySql;

                }
            }
            logger.debug(sql);
            pst = con.prepareStatement(sql);
            JdbcUtil.setPreparedStatment(pst, parameters);
            rs = pst.executeQuery();
            while (rs.next()) {
                T o = c.newInstance();
                if (idInfo != null && StringUtils.isNotBlank(idInfo.getColumnName())) {
                    setObject(idInfo.getPropertyDescriptor(), rs, idInfo.getColumnName(), o);
                }
                for (ColumnInfo columnInfo : columnInfos) {
                    setObject(columnInfo.getPropertyDescriptor(), rs, columnInfo.getColumnName(), o);

                }
                list.add(o);
            }
        } catch (Exception e) {
            logger.error(logsql(sql, parameters));
            e.printStackTrace();
            throw new DaoException(e.getMessage());
        } finally {
            JdbcUtil.close(rs, pst);
        }
        return list;
    }

    /**
     * A blank combined condition is refused here, although the string form would return the whole
     * table.
     */
    @Override
    public <T> List<T> selects(Connection con, Class<T> c, QueryWrapper<T> queryWrapper) throws DaoException {
        if(queryWrapper.getEntity()!=null){
            QueryWrapper<T> queryWrapperEntity = getQueryWrapper(con, queryWrapper.getEntity());
            queryWrapper.and(queryWrapperEntity);
        }
        if(StringUtils.isBlank(queryWrapper.getWhereAndOrderBy())){
            throw new DaoException("查询条件为空,请设置查询条件再查询数据！");
        }
        return selects(con, c, queryWrapper.getWhereAndOrderBy(), queryWrapper.getWhereParameters().toArray());
    }

    /**
     * Builds the unpaged query, lets PageUtil build the Page from it and the same parameters, and
     * runs the paged query only when totalRecord is non-zero. getTableName runs outside the try,
     * so its DaoException reaches the caller directly.
     */
    @Override
    public <T> Page<T> selectForPage(Connection con, Class<T> c, Long pageSize, Long currentPage,
                                     String whereAndOrderBySql, Object... whereParameters) throws DaoException {
        String tableName = getTableName(c);
        String sql       = "select * from " + tableName;
        if (StringUtils.isNotBlank(whereAndOrderBySql)) {
            if (whereAndOrderBySql.trim().toLowerCase().startsWith("order by")) {
                sql += " " + whereAndOrderBySql;
            } else {
                sql += " where " + whereAndOrderBySql;

            }
        }
        PreparedStatement pst  = null;
        ResultSet         rs   = null;
        Page<T>           page = null;
        try {
            page = PageUtil.createPage(con, pageSize, currentPage, sql, whereParameters);
            if (page.totalRecord == 0) {
                // With zero records the page is returned as PageUtil built it, without the data
                // query or the mapping work.
                return page;
            }
            PropertyDescriptor[] propertyDescriptors = Introspector.getBeanInfo(c, Object.class)
                                                                   .getPropertyDescriptors();
            Map<String, Field>  fields            = getFields(c);
            Set<String>         columns           = selectColumnNames(con, tableName);
            Map<String, String> columnNamesNoUnderline = disposeKeyUnderline(columns);
            IdInfo              idInfo            = getIdInfo(c, propertyDescriptors, fields, columns,columnNamesNoUnderline);
            List<ColumnInfo> columnInfos           = getColumnInfos(c, propertyDescriptors, fields, columns,columnNamesNoUnderline);
            // The paged SQL is bound with the same parameters as the unpaged one, so getPageSql
            // must keep the original placeholders in place.
            sql = PageUtil.getPageSql(con, page, sql);
            List<T> data = new ArrayList<>();
            pst = con.prepareStatement(sql);
            JdbcUtil.setPreparedStatment(pst, whereParameters);
            rs = pst.executeQuery();
            while (rs.next()) {
                T o = c.newInstance();
                if (idInfo != null && StringUtils.isNotBlank(idInfo.getColumnName())) {
                    setObject(idInfo.getPropertyDescriptor(), rs, idInfo.getColumnName(), o);
                }
                for (ColumnInfo columnInfo : columnInfos) {
                    setObject(columnInfo.getPropertyDescriptor(), rs, columnInfo.getColumnName(), o);
                }
                data.add(o);
            }
            page.result = data;
        } catch (SQLException e) {
            logger.error(logsql(sql, whereParameters));
            e.printStackTrace();
            throw new DaoException(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            throw new DaoException(e.getMessage());
        } finally {
            JdbcUtil.close(rs, pst);
        }

        return page;
    }

    /**
     * Counts rows matching the condition, or the whole table when it is blank. Stays -1 only if
     * the count query returns no row at all.
     */
    @Override
    public <T> long count(Connection con, Class<T> c, String whereSql, Object... whereParameters)
                                                                                                 throws DaoException {
        PreparedStatement pst    = null;
        ResultSet         rs     = null;
        String            sql    = "";
        long              result = -1;
        try {
            String tableName = getTableName(c);
            sql = "select count(*) from " + tableName;
            if (StringUtils.isNotBlank(whereSql)) {
                sql += " where " + whereSql;
            }
            logger.debug(sql);
            pst = con.prepareStatement(sql);
            JdbcUtil.setPreparedStatment(pst, whereParameters);
            rs = pst.executeQuery();
            if (rs.next()) {
                result = rs.getLong(1);
            }
        } catch (Exception e) {
            logger.error("sql={}", sql);
            e.printStackTrace();
            throw new DaoException(e.getMessage());
        }finally {
            JdbcUtil.close(rs, pst);
        }
        return result;
    }

    /**
     * Uses only the where text, since a count takes no ordering.
     */
    @Override
    public <T> long count(Connection con, Class<T> c, QueryWrapper<T> queryWrapper) throws DaoException {
        if(queryWrapper.getEntity()!=null){
            QueryWrapper<T> queryWrapperEntity = getQueryWrapper(con, queryWrapper.getEntity());
            queryWrapper.and(queryWrapperEntity);
        }
        return count(con, c, queryWrapper.getWhereSql(), queryWrapper.getWhereParameters().toArray());
    }

    /**
     * Turns an example entity into equality conditions, one per mapped non-id column whose value
     * Util.isNull rejects. E.g. name "a" and age null gives just eq("name", "a"). The id property
     * never contributes because getColumnInfos excludes it.
     */
    private <T> QueryWrapper<T> getQueryWrapper(Connection con, T o) throws DaoException {
        try {
            QueryWrapper<T>     queryWrapper = new QueryWrapper<>();
            List<ColumnInfo>    columnInfos  = getColumnInfos(con, o.getClass());
            for (ColumnInfo columnInfo : columnInfos) {
                Method readMethod = columnInfo.getPropertyDescriptor().getReadMethod();
                Object readValue  = readMethod.invoke(o);
                if(Util.isNull(readValue)){
                    continue;
                }
                queryWrapper.eq(columnInfo.getColumnName(), readValue);
            }
            return queryWrapper;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DaoException(e.getMessage());
        }
    }

    /**
     * Copies one column, by label, into the property with the matching typed getter. SQL NULL is
     * written as null. A property type not listed below is left untouched, keeping the
     * constructor's value.
     */
    private void setObject(PropertyDescriptor propertyDescriptor, ResultSet rs, String columnName, Object o)
                                                                                                            throws Exception {
        Class<?> type        = propertyDescriptor.getPropertyType();
        Method   writeMethod = propertyDescriptor.getWriteMethod();
        // The column is read once as an object to detect NULL, then again with the typed getter.
        if (rs.getObject(columnName) == null) {
            writeMethod.invoke(o, new Object[] { null });
            return;
        }
        if (type.equals(byte.class) || type.equals(Byte.class)) {
            writeMethod.invoke(o, rs.getByte(columnName));
        } else if (type.equals(short.class) || type.equals(Short.class)) {
            writeMethod.invoke(o, rs.getShort(columnName));
        } else if (type.equals(int.class) || type.equals(Integer.class)) {
            writeMethod.invoke(o, rs.getInt(columnName));
        } else if (type.equals(long.class) || type.equals(Long.class)) {
            writeMethod.invoke(o, rs.getLong(columnName));
        } else if (type.equals(float.class) || type.equals(Float.class)) {
            writeMethod.invoke(o, rs.getFloat(columnName));
        } else if (type.equals(double.class) || type.equals(Double.class)) {
            writeMethod.invoke(o, rs.getDouble(columnName));
        } else if (type.equals(String.class)) {
            writeMethod.invoke(o, rs.getString(columnName));
        } else if (type.equals(java.sql.Date.class)) {
            writeMethod.invoke(o, rs.getDate(columnName));
        } else if (type.equals(Time.class)) {
            writeMethod.invoke(o, rs.getTime(columnName));
        } else if (type.equals(Timestamp.class)) {
            writeMethod.invoke(o, rs.getTimestamp(columnName));
        } else if (type.equals(Date.class)) {
            // java.util.Date is built from the timestamp's milliseconds, keeping the time of day
            // that getDate would drop.
            writeMethod.invoke(o, new Date(rs.getTimestamp(columnName).getTime()));
        } else if (type.equals(LocalDateTime.class)) {
            // Converted through the system default zone, the same zone setCreateModifyTimestamp
            // uses for Date values.
            writeMethod.invoke(o, LocalDateTime.ofInstant(rs.getTimestamp(columnName).toInstant(),
                                                       ZoneId.systemDefault()));
        }
    }

    /**
     * Formats SQL and parameters for the log, e.g. ("select 1", 5, "a") gives "sql=select
     * 1,parameters=[5,a]"; with no parameters it ends in "parameters=[]".
     */
    private String logsql(String sql, Object... parameters) {
        StringBuilder sb = new StringBuilder();
        sb.append("sql=").append(sql).append(",parameters=[");
        for (int i = 0; i < parameters.length; i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append(parameters[i]);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Pairs a set clause with its values in placeholder order; update(Connection, Object, boolean)
     * appends the id to this list, so the list must stay mutable.
     */
    static class SetPart {
        private String       setSql;
        private List<Object> setParameter;

        public SetPart(String setSql, List<Object> setParameter) {
            this.setSql = setSql;
            this.setParameter = setParameter;
        }

        public String getSetSql() {
            return setSql;
        }

        public void setSetSql(String setSql) {
            this.setSql = setSql;
        }

        public List<Object> getSetParameter() {
            return setParameter;
        }

        public void setSetParameter(List<Object> setParameter) {
            this.setParameter = setParameter;
        }

    }
}
