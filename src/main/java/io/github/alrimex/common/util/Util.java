/*
 * Holds a shared emptiness test used across the utilities.
 */
package io.github.alrimex.common.util;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * 通用工具类
 */
public class Util {
    // 工具类不提供公共构造函数
    private Util() {}

    /**
     * null、空白字符串、空集合均视为空
     *
     * @param o 对象
     * @return 为空时返回true
     */
    public static boolean isNull(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof String) {
            // A whitespace-only string such as " " counts as empty.
            return StringUtils.isBlank((String) o);
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        // Types other than String and Collection, including maps and arrays, are never empty here.
        return false;
    }
}
