/*
 * Closes streams quietly so callers can use it in finally blocks.
 */
package io.github.alrimex.common.util;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件工具类
 */
public class FileUtil {
    private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);

    // 工具类不提供公共构造函数
    private FileUtil() {}

    /**
     * 关闭流，null时忽略，异常只记录日志
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // The exception is not rethrown, so code after the close still runs.
            logger.error("关闭失败:{}", e.getMessage());
        }
    }
}
