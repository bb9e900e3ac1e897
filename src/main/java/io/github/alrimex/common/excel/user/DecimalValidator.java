package io.github.alrimex.common.excel.user;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class DecimalValidator extends BaseValidator {
	/**
	 * Accepts plain decimals like "-1.5", ".5" or "3." and exponent forms like "1.2E-5" or
	 * "-1.0E-5". The first branch also accepts "-" or "." on their own.
	 */
	private static final Pattern decimalPattern = Pattern.compile("-?\\d*\\.?\\d*|-?\\d+\\.\\d+E-?\\d+");
	private static DecimalValidator decimalValidator;

	@Override
	public String validate(String value) {
		if (StringUtils.isNotBlank(value)) {
			if (!decimalPattern.matcher(value).matches()) {
				return "需为数字";
			}
		}
		return "";
	}

	private DecimalValidator() {
	}

	/**
	 * Lazily created shared instance. Blank input passes, so combine it with NotBlankValidator
	 * when a value is required.
	 */
	public static DecimalValidator instance() {
		if (decimalValidator == null) {
			decimalValidator = new DecimalValidator();
		}
		return decimalValidator;
	}
}
