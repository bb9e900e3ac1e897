/*
 * Unchecked exception subtype whose message-only constructor passes code -100 to the base class.
 */
package io.github.alrimex.common.exception;

/**
 * 错误码从-100开始
 */
public class DaoException extends BaseException {
    public DaoException(int code, String message) {
        super(code, message);
    }

    public DaoException(String message) {
        super(-100, message);
    }
}
