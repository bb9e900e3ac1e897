/*
 * Shared, lazily created validator that passes blank text and text made only of digits, and
 * otherwise returns an error message.
 */
package io.github.alrimex.common.excel.user;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class IntegerValidator extends BaseValidator {
	/**
	 * Whole-string match of ASCII digits: "007" passes, while "-5", "+5" and "1.0" fail.
	 */
	private static final Pattern integerPattern = Pattern.compile("\\d+");
	private static IntegerValidator integerValidator;

	@Override
	public String validate(String value) {
		if (StringUtils.isNotBlank(value)) {
			if (!integerPattern.matcher(value).matches()) {
				return "需为整数";
			}
		}
		return "";
	}

	private IntegerValidator() {
	}

	public static IntegerValidator instance() {
		if (integerValidator == null) {
			integerValidator = new IntegerValidator();
		}
		return integerValidator;
	}
}
