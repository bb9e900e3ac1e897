/*
 * Unchecked exception that carries an integer code, which stays -1 unless the two-argument
 * constructor sets one, and keeps the message in its own field.
 */
package io.github.alrimex.common.exception;

public class BaseException extends RuntimeException {
    private int code = -1;
    private final String msg;

    public BaseException(int code, String message) {
        super(message);
        this.code = code;
        this.msg = message;
    }

    public BaseException(String message) {
        super(message);
        this.msg = message;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
