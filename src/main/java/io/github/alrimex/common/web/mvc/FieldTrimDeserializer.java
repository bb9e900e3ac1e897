/*
 * Jackson deserializer that returns the current token's text with leading and trailing whitespace
 * removed, and logs the field name and raw text at debug level.
 */
package io.github.alrimex.common.web.mvc;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * String类型字段输入空格自动去除
 */
public class FieldTrimDeserializer extends StdDeserializer<String> {

	private static final Logger logger = LoggerFactory.getLogger(FieldTrimDeserializer.class);

	public FieldTrimDeserializer(Class<?> valueClass) {
		super(valueClass);
	}

	@Override
	public String deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
			throws IOException, JsonProcessingException {
		logger.debug("currentName={},text={}", jsonParser.getCurrentName(), jsonParser.getText());

		// Whitespace-only input becomes an empty string, not null. For example, "  abc " becomes
		// "abc".
		return jsonParser.getText() != null ? jsonParser.getText().trim() : null;
	}
}
