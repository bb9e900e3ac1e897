/*
 * Unchecked exception subtype that falls back to code -100, the same default DaoException uses,
 * when given only a message.
 */
package io.github.alrimex.common.exception;

/**
 * 结果集的条目不正确异常
 */
public class WrongRecordCountException extends BaseException {
    public WrongRecordCountException(int code, String message) {
        super(code, message);
    }

    public WrongRecordCountException(String message) {
        super(-100, message);
    }
}
