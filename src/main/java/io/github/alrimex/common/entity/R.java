package io.github.alrimex.common.entity;

/**
 * 封装返回结果的类。
 */
public class R<T> {
    public R() {
    }

    /**
     * 操作结果编码。<br>
     * ==0表示操作成功；<br>
     * <0表示操作失败；<br>
     * >0一般表示有某些提示。
     */
    private int returnCode = 0;

    /**
     * 错误提示信息
     */
    private String description = "OK";

    /**
     * 提供给调用者的实际数据
     */
    private T result;

    public int getReturnCode() {
        return returnCode;
    }

    public String getDescription() {
        return description;
    }

    public T getResult() {
        return result;
    }

    public static R ok() {
        return new R<>();
    }

    public static <T> R<T> ok(T result) {
        R<T> r = new R<>();
        r.result = result;
        return r;
    }

    public static <T> R<T> error() {
        R<T> r = new R<>();
        r.returnCode = -1;
        r.description = "未知异常，请联系管理员";
        return r;
    }

    public static <T> R<T> error(String description) {
        R<T> r = new R<>();
        r.returnCode = -1;
        r.description = description;
        return r;
    }

    public static <T> R<T> error(int returnCode, String description) {
        R<T> r = new R<>();
        r.returnCode = returnCode;
        r.description = description;
        return r;
    }

    public static <T> R<T> error(int returnCode, String description, T result) {
        R<T> r = new R<>();
        r.returnCode = returnCode;
        r.description = description;
        r.result = result;
        return r;
    }

    @Override
    public String toString() {
        return "R{" +
                "returnCode=" + returnCode +
                ", description='" + description + '\'' +
                ", result=" + result +
                '}';
    }
}
