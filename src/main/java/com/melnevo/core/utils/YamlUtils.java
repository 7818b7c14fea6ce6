package com.melnevo.core.utils;

import java.io.InputStream;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.dataformat.yaml.YAMLMapper;

/** Reads and writes YAML. Reading an empty document gives {@code null}. */
public final class YamlUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The mapper; unknown properties are ignored. */
	private static final YAMLMapper MAPPER = YAMLMapper.builder()
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();

	/** The type of generic YAML mappings. */
	private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {
	};

	private YamlUtils() {
		// static only
	}

	/** Reads the YAML into the given type. */
	public static <T> @Nullable T read(String yaml, TypeReference<T> type) throws JacksonException {
		return MAPPER.readValue(yaml, type);
	}

	/** Reads the YAML into the given type. */
	public static <T> @Nullable T read(InputStream yaml, TypeReference<T> type) throws JacksonException {
		return MAPPER.readValue(yaml, type);
	}

	/** Reads the YAML into the given class. */
	public static <T> @Nullable T read(String yaml, Class<T> type) throws JacksonException {
		return MAPPER.readValue(yaml, type);
	}

	/** Reads a YAML mapping. */
	public static @Nullable Map<String, Object> readMap(String yaml) throws JacksonException {
		return MAPPER.readValue(yaml, MAP_TYPE);
	}

	/** Reads a YAML mapping. */
	public static @Nullable Map<String, Object> readMap(InputStream yaml) throws JacksonException {
		return MAPPER.readValue(yaml, MAP_TYPE);
	}

	/** Reads the content of a file into the given class, or returns null (with a logged warning) if that fails. */
	public static <T> @Nullable T readFileContent(String uniformPath, String content, Class<T> type) {
		try {
			return MAPPER.readValue(content, type);
		} catch (JacksonException e) {
			LOGGER.warn("Cannot read the YAML file {}: {}", uniformPath, e.getOriginalMessage());
			return null;
		}
	}

	/** Writes the object as YAML. */
	public static String write(Object object) throws JacksonException {
		return MAPPER.writeValueAsString(object);
	}
}
