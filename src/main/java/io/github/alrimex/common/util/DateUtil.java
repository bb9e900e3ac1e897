/*
 * Formats Dates and parses LocalDateTimes with caller-given patterns.
 */
package io.github.alrimex.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {
    // 工具类不提供公共构造函数
    private DateUtil() {}

    /**
     * 按格式将日期转换为字符串
     */
    public static String getDateString(Date date, String pattern) {
        // A new formatter on each call means no SimpleDateFormat instance is shared between
        // threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按格式返回当前时间字符串
     */
    public static String getCurrentDateString(String pattern) {
        return getDateString(new Date(), pattern);
    }

    /**
     * 按格式将字符串解析为LocalDateTime
     */
    public static LocalDateTime getLocalDateTime(String text, String pattern) {
        // LocalDateTime needs both date and time, so the pattern must contain time fields as well
        // as date fields.
        return LocalDateTime.parse(text, DateTimeFormatter.ofPattern(pattern));
    }
}
