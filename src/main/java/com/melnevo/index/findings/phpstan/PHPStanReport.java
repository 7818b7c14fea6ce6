/*
 * Models PHPStan's JSON error report as totals, per-file errors keyed by path, and general error
 * messages. `fromJson` maps empty input to `EMPTY` and otherwise deserializes with Jackson. The
 * `files` property goes through a converter that also accepts an empty JSON array, since PHP
 * encodes an empty associative array as `[]`. `relativize` rewrites only the file keys against a
 * root directory.
 */
package com.melnevo.index.findings.phpstan;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JavaType;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.type.TypeFactory;
import tools.jackson.databind.util.Converter;

/**
 * PHPStan error report structured on par with its JSON format.
 */
record PHPStanReport(
		@JsonProperty Totals totals,
		@JsonProperty("files") @JsonDeserialize(converter = PossibleArrayTypeConverter.class)
		UnmodifiableMap<Path, FileErrors> fileErrors,
		@JsonProperty UnmodifiableList<String> errors
) {

	/**
	 * Zero totals and no entries, returned for empty JSON and for runs without input files.
	 */
	public static final PHPStanReport EMPTY = new PHPStanReport(new Totals(0, 0), CollectionUtils.emptyMap(),
			CollectionUtils.emptyList());

	/**
	 * `Path.relativize` throws `IllegalArgumentException` if the root and the keys differ in being
	 * absolute or relative, and `toMap` throws if two keys collapse to the same relative path.
	 */
	public PHPStanReport relativize(Path root) {
		return new PHPStanReport(totals, CollectionUtils.asUnmodifiable(fileErrors.entrySet().stream()
				.collect(Collectors.toMap(entry -> root.relativize(entry.getKey()), Map.Entry::getValue))), errors);
	}

	public static PHPStanReport fromJson(@Language("JSON") String json) throws JsonSerializationException {
		if (StringUtils.isEmpty(json)) {
			return EMPTY;
		}

		return JsonUtils.deserializeFromJson(json, PHPStanReport.class);
	}

	record Totals(
			@JsonProperty int errors,
			@JsonProperty("file_errors") int fileErrors
	) {

	}

	/**
	 * In JSON, `errors` holds the count and `messages` the list, so the Java names are swapped
	 * relative to the properties.
	 */
	record FileErrors(
			@JsonProperty("errors") int errorCount,
			@JsonProperty("messages") UnmodifiableList<FileError> errors
	) {

		record FileError(
				@JsonProperty String message,
				@JsonProperty int line,
				@JsonProperty boolean ignorable,
				@JsonProperty @Nullable String tip,
				@JsonProperty String identifier
		) {

			/**
			 * PHPStan may omit the tip, so it is exposed as an `Optional` rather than null.
			 */
			public Optional<String> getTip() {
				return Optional.ofNullable(tip);
			}
		}
	}

	private static class PossibleArrayTypeConverter implements Converter<JsonNode, UnmodifiableMap<Path, FileErrors>> {

		@Override
		public UnmodifiableMap<Path, FileErrors> convert(DeserializationContext context, JsonNode value) {
			// Only an empty array is read as an empty map; a non-empty array has no keys to map
			// from and is rejected.
			if (value.isArray()) {
				if (value instanceof ArrayNode arrayNode && arrayNode.isEmpty()) {
					return CollectionUtils.emptyMap();
				}
				throw new IllegalArgumentException("Cannot deserialize map out of non-empty array");
			}
			try {
				// An object node is converted with the shared mapper into the typed map, and
				// Jackson failures are rethrown as `IllegalArgumentException`.
				return JsonUtils.getJsonMapper().treeToValue(value,
						new TypeReference<UnmodifiableMap<Path, FileErrors>>() {
						});
			} catch (JacksonException e) {
				throw new IllegalArgumentException("Failed to deserialize map", e);
			}

		}

		@Override
		public UnmodifiableMap<Path, FileErrors> convert(SerializationContext context, JsonNode value) {
			// The converter is used only for reading reports, never for writing them.
			throw new UnsupportedOperationException("PossibleArrayTypeConverter does not support serialization");
		}

		@Override
		public JavaType getInputType(TypeFactory typeFactory) {
			return typeFactory.constructType(JsonNode.class);
		}

		/**
		 * Tells Jackson the target type that `convert` produces for the `files` property.
		 */
		@Override
		public JavaType getOutputType(TypeFactory typeFactory) {
			return typeFactory.constructParametricType(UnmodifiableMap.class, Path.class, FileErrors.class);
		}
	}

}
