/*
 * Declares object-mapping operations that each run on a java.sql.Connection passed in by the
 * caller. Several operations come in two forms: a raw where string with varargs values, or a
 * QueryWrapper or UpdateWrapper that carries the clause and its values together.
 */
package io.github.alrimex.common.orm;

import io.github.alrimex.common.entity.Page;
import io.github.alrimex.common.exception.DaoException;
import io.github.alrimex.common.exception.WrongRecordCountException;

import java.sql.Connection;
import java.util.List;

/**
 * Only select and selectById declare WrongRecordCountException; selectFirst, selects,
 * selectForPage and count do not.
 */
public interface IOrm {
    /**
     * Takes a single entity; the List overload below takes many.
     */
    void insert(Connection connection, Object object) throws DaoException;

    <T> void insert(Connection connection, List<T> objects) throws DaoException;

    int delete(Connection connection, Class<?> clazz, String where, Object... param) throws DaoException;

    <T> int delete(Connection connection, Class<T> clazz, QueryWrapper<T> queryWrapper) throws DaoException;

    /**
     * Key overloads take either a String or a Long id.
     */
    int deleteById(Connection connection, Class<?> clazz, String id) throws DaoException;

    int deleteById(Connection connection, Class<?> clazz, Long id) throws DaoException;

    /**
     * The set clause is passed as raw text beside the where text, with one varargs list for all
     * values.
     */
    int update(Connection connection, Class<?> clazz, String set, String where, Object... param) throws DaoException;

    <T> int update(Connection connection, Class<T> clazz, UpdateWrapper<T> updateWrapper) throws DaoException;

    /**
     * Takes the entity itself plus the effectNullValue flag, unlike the clause-based update forms.
     */
    int update(Connection connection, Object obj, boolean effectNullValue) throws DaoException;

    <T> void update(Connection connection, List<T> objs) throws DaoException;

    <T> T select(Connection connection, Class<T> clazz, String where, Object... param) throws DaoException, WrongRecordCountException;

    <T> T select(Connection connection, Class<T> clazz, QueryWrapper<T> queryWrapper) throws DaoException, WrongRecordCountException;

    <T> T selectById(Connection connection, Class<T> clazz, String id) throws DaoException, WrongRecordCountException;

    <T> T selectById(Connection connection, Class<T> clazz, Long id) throws DaoException, WrongRecordCountException;

    <T> T selectFirst(Connection connection, Class<T> clazz, String where, Object... param) throws DaoException;

    <T> T selectFirst(Connection connection, Class<T> clazz, QueryWrapper<T> queryWrapper) throws DaoException;

    <T> List<T> selects(Connection connection, Class<T> clazz, String where, Object... param) throws DaoException;

    <T> List<T> selects(Connection connection, Class<T> clazz, QueryWrapper<T> queryWrapper) throws DaoException;

    <T> Page<T> selectForPage(Connection connection, Class<T> clazz, Long pageSize, Long currentPage, String where, Object... param) throws DaoException;

    <T> long count(Connection connection, Class<T> clazz, String where, Object... param) throws DaoException;

    <T> long count(Connection connection, Class<T> clazz, QueryWrapper<T> queryWrapper) throws DaoException;
}
