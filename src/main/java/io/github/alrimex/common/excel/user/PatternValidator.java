/*
 * Validator that passes blank text or text matching the whole regex, and otherwise returns a
 * message naming the regex.
 */
package io.github.alrimex.common.excel.user;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class PatternValidator extends BaseValidator {
	private final String regex;
	private final Pattern pattern;

	@Override
	public String validate(String value) {
		if (StringUtils.isNotBlank(value)) {
			if (!pattern.matcher(value).matches()) {
				return "格式不对，应满足正则表达式：" + regex;
			}
		}
		return "";
	}

	public PatternValidator(String regex) {
		this.regex = regex;
		// Compiling here makes a bad regex fail at construction rather than at the first
		// validation.
		this.pattern = Pattern.compile(regex);
	}
}
