/*
 * Unchecked exception subtype whose message-only constructor passes code 10; the other constructor
 * forwards both values.
 */
package io.github.alrimex.common.exception;

/**
 * 错误码从10开始
 *
 */
public class EntityException extends BaseException {
    public EntityException(int code, String message) {
        super(code, message);
    }

    public EntityException(String message) {
        super(10, message);
    }
}
