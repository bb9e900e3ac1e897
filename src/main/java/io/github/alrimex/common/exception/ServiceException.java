/*
 * Unchecked exception subtype; the message-only constructor assigns code -10, and the other
 * forwards a code the caller chooses.
 */
package io.github.alrimex.common.exception;

/**
 * 错误码从-10开始
 *
 */
public class ServiceException extends BaseException {
    public ServiceException(int code, String message) {
        super(code, message);
    }

    public ServiceException(String message) {
        super(-10, message);
    }
}
