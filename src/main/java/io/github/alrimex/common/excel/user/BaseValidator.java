/*
 * validate returns an error message, or "" on success; lineObject holds an object set through
 * setLineObject for subclasses to consult.
 */
package io.github.alrimex.common.excel.user;

/**
 * 单元格数值的校验器，比如非空、格式、数字
 */
public abstract class BaseValidator<T> {
	protected T lineObject;

	public void setLineObject(T lineObject) {
		this.lineObject = lineObject;
	}

	public abstract String validate(String value);
}
