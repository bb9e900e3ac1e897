package io.github.alrimex.common.service;

import io.github.alrimex.common.dao.BaseDao;
import io.github.alrimex.common.entity.Page;
import io.github.alrimex.common.exception.DaoException;
import io.github.alrimex.common.exception.WrongRecordCountException;
import io.github.alrimex.common.orm.QueryWrapper;
import io.github.alrimex.common.util.Util;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 常规的数据库操作，返回实体对象，或者实体对象列表，或者Map，或者Map列表，或者Page实体对象
 */
public class BaseService {
    /**
     * The logger is static and named after BaseService, so subclasses using it log under this
     * class name.
     */
    protected static final Logger logger = LoggerFactory.getLogger(BaseService.class);

    /**
     * Every method here passes its arguments straight to this DAO. update(List) is the only one
     * that adds a check of its own.
     */
    protected BaseDao baseDao;

    /**
     * The DAO is stored unchecked, so a null one fails only on the first call.
     */
    public BaseService(BaseDao baseDao) {
        this.baseDao = baseDao;
    }

    /**
     * 参考{@link BaseDao#insert(Object)}
     *
     * @param o
     */
    public void insert(Object o) {
        baseDao.insert(o);
    }

    /**
     * 参考{@link BaseDao#insert(List)}
     *
     * @param os
     * @param <T>
     */
    public <T> void insert(List<T> os) {
        baseDao.insert(os);
    }

    /**
     * 参考{@link BaseDao#delete(Class, String, Object...)}
     *
     * @param c
     * @param whereSql
     * @param whereParameters
     * @param <T>
     * @return
     */
    public <T> int delete(Class<T> c, String whereSql, Object... whereParameters) {
        // whereSql and its parameters go through unchanged. The count returned is whatever the DAO
        // reports.
        return baseDao.delete(c, whereSql, whereParameters);
    }

    /**
     * 参考{@link BaseDao#delete(Class, String, List)}
     *
     * @param c
     * @param whereSql
     * @param whereParameters
     * @param <T>
     * @return
     */
    public <T> int delete(Class<T> c, String whereSql, List<?> whereParameters) {
        return baseDao.delete(c, whereSql, whereParameters);
    }

    /**
     * 参考{@link BaseDao#delete(Class, QueryWrapper)}
     *
     * @param c
     * @param queryWrapper
     * @param <T>
     * @return
     */
    public <T> int delete(Class<T> c, QueryWrapper<T> queryWrapper) {
        return baseDao.delete(c, queryWrapper);
    }

    /**
     * String and Long keys have separate overloads. Only deleteById declares DaoException, and it
     * is passed on untouched.
     */
    public <T> int deleteById(Class<T> c, String id) throws DaoException {
        return baseDao.deleteById(c, id);
    }

    public <T> int deleteById(Class<T> c, Long id) throws DaoException {
        return baseDao.deleteById(c, id);
    }

    /**
     * 参考{@link BaseDao#update(Object, boolean)}
     *
     * @param o
     * @param updateBlank
     */
    public void update(Object o, boolean updateBlank) {
        baseDao.update(o, updateBlank);
    }

    /**
     * 参考{@link BaseDao#update(List)}
     *
     * @param os
     * @param <T>
     */
    public <T> void update(List<T> os) {
        // Lists that Util.isNull accepts return without reaching the DAO. The other bulk methods,
        // insert(List) included, have no such check.
        if (Util.isNull(os)) {
            return;
        }
        baseDao.update(os);
    }

    /**
     * 参考{@link BaseDao#update(String, Object...)}
     *
     * @param sql
     * @param parameters
     */
    public void update(String sql, Object... parameters) {
        baseDao.update(sql, parameters);
    }

    /**
     * 参考{@link BaseDao#select(Class, String, Object...)}
     *
     * @param c
     * @param whereAndOrderBySql
     * @param whereParameters
     * @param <T>
     * @return 返回符合条件的唯一对象实体，注意只允许返回一条记录，否则抛异常
     * @throws WrongRecordCountException
     */
    public <T> T select(Class<T> c, String whereAndOrderBySql, Object... whereParameters) throws WrongRecordCountException {
        // The DAO's WrongRecordCountException propagates to the caller. Use selectFirst when zero
        // or several rows may match.
        return baseDao.select(c, whereAndOrderBySql, whereParameters);
    }

    /**
     * 参考{@link BaseDao#select(Class, QueryWrapper)}
     *
     * @param c
     * @param queryWrapper
     * @param <T>
     * @return 返回符合条件的唯一对象实体，注意只允许返回一条记录，否则抛异常
     * @throws WrongRecordCountException
     */
    public <T> T select(Class<T> c, QueryWrapper<T> queryWrapper) throws WrongRecordCountException {
        return baseDao.select(c, queryWrapper);
    }

    /**
     * 参考{@link BaseDao#selectFirst(Class, String, Object...)}
     *
     * @param c
     * @param whereAndOrderBySql
     * @param whereParameters
     * @param <T>
     * @return 返回符合条件的记录中第一条记录，如果不存在返回null
     */
    public <T> T selectFirst(Class<T> c, String whereAndOrderBySql, Object... whereParameters) {
        return baseDao.selectFirst(c, whereAndOrderBySql, whereParameters);
    }

    /**
     * Unlike select, no record-count exception is declared here.
     */
    public <T> T selectById(Class<T> c, String id) {
        return baseDao.selectById(c, id);
    }

    public <T> T selectById(Class<T> c, Long id) {
        return baseDao.selectById(c, id);
    }

    /**
     * 参考{@link BaseDao#selects(Class, String, Object...)}
     *
     * @param c
     * @param whereAndOrderBySql
     * @param whereParameters
     * @param <T>
     * @return 返回符合条件的多条记录
     */
    public <T> List<T> selects(Class<T> c, String whereAndOrderBySql, Object... whereParameters) {
        return baseDao.selects(c, whereAndOrderBySql, whereParameters);
    }

    public <T> List<T> selects(Class<T> c, QueryWrapper<T> queryWrapper) {
        return baseDao.selects(c, queryWrapper);
    }

    /**
     * 参考{@link BaseDao#selectForPageEntity(Class, Long, Long, String, Object...)}
     *
     * @param c
     * @param pageSize
     * @param currentPage
     * @param whereAndOrderBySql
     * @param whereParameters
     * @param <T>
     * @return
     */
    public <T> Page<T> selectForPageEntity(Class<T> c, Long pageSize, Long currentPage, String whereAndOrderBySql, Object... whereParameters) {
        // pageSize comes before currentPage and both are Long, so swapping them still compiles.
        return baseDao.selectForPageEntity(c, pageSize, currentPage, whereAndOrderBySql, whereParameters);
    }

    /**
     * 参考{@link BaseDao#selectForList(boolean, String, Object...)}
     *
     * @param camel
     * @param sql
     * @param parameters
     * @return
     */
    public List<Map<String, String>> selectForList(boolean camel, String sql, Object... parameters) {
        return baseDao.selectForList(camel, sql, parameters);
    }

    /**
     * 参考{@link BaseDao#selectForList(boolean, String, List)}
     *
     * @param camel
     * @param sql
     * @param parameters
     * @return
     */
    public List<Map<String, String>> selectForList(boolean camel, String sql, List<?> parameters) {
        return baseDao.selectForList(camel, sql, parameters);
    }

    /**
     * 参考{@link BaseDao#selectForList(boolean, String, Object...)}
     *
     * @param sql
     * @param parameters
     * @return
     */
    public List<Map<String, String>> selectForList(String sql, Object... parameters) {
        // Passes camel as false. The List overload below does the same.
        return baseDao.selectForList(false, sql, parameters);
    }

    /**
     * 参考{@link BaseDao#selectForList(boolean, String, List)}
     *
     * @param sql
     * @param parameters
     * @return
     */
    public List<Map<String, String>> selectForList(String sql, List<?> parameters) {
        return baseDao.selectForList(false, sql, parameters);
    }

    /**
     * 参考{@link BaseDao#selectForList(Class, String, Object...)}
     *
     * @param c
     * @param sql
     * @param parameters
     * @param <T>
     * @return
     */
    public <T> List<T> selectForList(Class<T> c, String sql, Object... parameters) {
        return baseDao.selectForList(c, sql, parameters);
    }

    /**
     * 参考{@link BaseDao#selectForList(Class, String, List)}
     *
     * @param c
     * @param sql
     * @param parameters
     * @param <T>
     * @return
     */
    public <T> List<T> selectForList(Class<T> c, String sql, List<?> parameters) {
        return baseDao.selectForList(c, sql, parameters);
    }

    /**
     * 参考{@link BaseDao#selectForListList(String, Object...)}
     *
     * @param sql
     * @param parameters
     * @return
     */
    public List<List<String>> selectForListList(String sql, Object... parameters) {
        return baseDao.selectForListList(sql, parameters);
    }

    /**
     * 参考{@link BaseDao#selectForListListR2C(String, Object...)}
     *
     * @param sql
     * @param parameters
     * @return
     */
    public List<List<String>> selectForListListR2L(String sql, Object... parameters) {
        // Delegates to BaseDao#selectForListListR2C. The DAO method is exposed here under the R2L
        // name.
        return baseDao.selectForListListR2C(sql, parameters);
    }

    /**
     * 参考{@link BaseDao#selectForMap(boolean, String, Object...)}
     *
     * @param camel
     * @param sql
     * @param parameters
     * @return
     */
    public Map<String, String> selectForMap(boolean camel, String sql, Object... parameters) {
        return baseDao.selectForMap(camel, sql, parameters);
    }

    /**
     * 参考{@link BaseDao#selectForMap(boolean, String, Object...)}
     *
     * @param sql
     * @param parameters
     * @return
     */
    public Map<String, String> selectForMap(String sql, Object... parameters) {
        // Passes camel as false.
        return baseDao.selectForMap(false, sql, parameters);
    }

    /**
     * 参考{@link BaseDao#selectForPage(boolean, Long, Long, String, Object...)}
     *
     * @param camel
     * @param pageSize
     * @param currentPage
     * @param sql
     * @param parameters
     * @return
     */
    public Page<Map<String, String>> selectForPage(boolean camel, Long pageSize, Long currentPage, String sql, Object... parameters) {
        return baseDao.selectForPage(camel, pageSize, currentPage, sql, parameters);
    }

    /**
     * 参考{@link BaseDao#selectForPage(boolean, Long, Long, String, List)}
     *
     * @param camel
     * @param pageSize
     * @param currentPage
     * @param sql
     * @param parameters
     * @return
     */
    public Page<Map<String, String>> selectForPage(boolean camel, Long pageSize, Long currentPage, String sql, List<?> parameters) {
        return baseDao.selectForPage(camel, pageSize, currentPage, sql, parameters);
    }

    /**
     * 参考{@link BaseDao#selectForPage(Long, Long, String, Object...)}
     *
     * @param pageSize
     * @param currentPage
     * @param sql
     * @param parameters
     * @return
     */
    public Page<Map<String, String>> selectForPage(Long pageSize, Long currentPage, String sql, Object... parameters) {
        // This overload has no camel flag and calls the DAO's own flagless overload. It does not
        // pass false the way selectForList and selectForMap do.
        return baseDao.selectForPage(pageSize, currentPage, sql, parameters);
    }

    /**
     * 参考{@link BaseDao#selectForPage(Class, Long, Long, String, Object...)}
     *
     * @param c
     * @param pageSize
     * @param currentPage
     * @param sql
     * @param parameters
     * @param <T>
     * @return
     */
    public <T> Page<T> selectForPage(Class<T> c, Long pageSize, Long currentPage, String sql, Object... parameters) {
        return baseDao.selectForPage(c, pageSize, currentPage, sql, parameters);
    }

    /**
     * 参考{@link BaseDao#selectForPage(Class, Long, Long, String, List)}
     *
     * @param c
     * @param pageSize
     * @param currentPage
     * @param sql
     * @param parameters
     * @param <T>
     * @return
     */
    public <T> Page<T> selectForPage(Class<T> c, Long pageSize, Long currentPage, String sql, List<?> parameters) {
        return baseDao.selectForPage(c, pageSize, currentPage, sql, parameters);
    }

    /**
     * 参考{@link BaseDao#selectOneData(Class, String, Object...)}
     *
     * @param c
     * @param sql
     * @param parameters
     * @param <T>
     * @return 查询唯一的数据，例如Count(1)类型的数据
     */
    public <T> T selectOneData(Class<T> c, String sql, Object... parameters) {
        return baseDao.selectOneData(c, sql, parameters);
    }

    /**
     * 参考{@link BaseDao#selectFirstColumn(String, String, Object...)}
     *
     * @param delimiter
     * @param sql
     * @param parameters
     * @return
     */
    public String selectFirstColumn(String delimiter, String sql, Object... parameters) {
        // The delimiter comes first and the SQL second, both Strings, so swapped arguments are not
        // caught at compile time.
        return baseDao.selectFirstColumn(delimiter, sql, parameters);
    }

    /**
     * 参考{@link BaseDao#selectFirstColumn(String, String, List)}
     *
     * @param delimiter
     * @param sql
     * @param parameters
     * @return
     */
    public String selectFirstColumn(String delimiter, String sql, List<?> parameters) {
        return baseDao.selectFirstColumn(delimiter, sql, parameters);
    }
}
