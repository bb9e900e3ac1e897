package io.github.alrimex.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 封装分页查询结果
 */
public final class Page<T> {

    /**
     * 总记录数
     */
    public long totalRecord = 0L;
    /**
     * 页面大小（每页记录数）
     */
    public long pageSize = 10L;
    /**
     * 总页数
     */
    public long pageCount = 1L;
    /**
     * 当前页（从1开始）
     */
    public long currentPage = 1L;

    /**
     * 分页查询结果
     */
    public List<T> result = new ArrayList<>();
}
