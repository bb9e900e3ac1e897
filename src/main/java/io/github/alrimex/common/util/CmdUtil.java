package io.github.alrimex.common.util;

/**
 * 命令行工具类
 */
public class CmdUtil {
    // 工具类不提供公共构造函数
    private CmdUtil() {}
}
