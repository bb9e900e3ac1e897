/*
 * Shared, lazily created validator that fails blank text; the importers count its message even on
 * empty cells, where other validators' messages are ignored.
 */
package io.github.alrimex.common.excel.user;

import org.apache.commons.lang3.StringUtils;

public class NotBlankValidator extends BaseValidator {
	private static NotBlankValidator notBlankValidator;

	@Override
	public String validate(String value) {
		if (StringUtils.isBlank(value)) {
			return "不能为空";
		}
		return "";
	}

	private NotBlankValidator() {
	}

	public static NotBlankValidator instance() {
		if (notBlankValidator == null) {
			notBlankValidator = new NotBlankValidator();
		}
		return notBlankValidator;
	}
}
