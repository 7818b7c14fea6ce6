/*
 * Holds one file's entry of a non-code metrics upload and folds the legacy top-level fields count,
 * assessment and time into the single metrics map under fixed keys. The JSON creator first rejects
 * any legacy value whose key also appears in the supplied map, then stores the legacy values and
 * finally copies the map. The nested OpenApiSchema types exist only to describe the metric values
 * in the API schema.
 */
package com.melnevo.index.report.generic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.core.rest.IExternalUploadRequestPart;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Represents non-code metrics for a single file, transmitted as part of a
 * non-code metrics upload request.
 */
public class NonCodeMetricsEntry implements IExternalUploadRequestPart {

	/**
	 * Keys under which the legacy arguments are stored in metrics; a custom metric with one of
	 * these names conflicts with the matching argument.
	 */
	private static final String COUNT_PROPERTY = "count";
	private static final String ASSESSMENT_PROPERTY = "assessment";
	private static final String TIME_PROPERTY = "time";

	/** Path of the file. */
	@JsonProperty
	private final String path;

	/**
	 * May be null; getContent turns null into an empty string.
	 */
	@JsonProperty
	private final @Nullable String content;

	/**
	 * Non-code metric values, indexed by their corresponding metric IDs.
	 */
	@JsonProperty
	@Schema(implementation = OpenApiSchema.NonCodeMetrics.class)
	private final Map<String, Object> metrics = new HashMap<>();

	/**
	 * Passes no legacy values, so no conflict check can fail and the given metrics are copied as
	 * they are.
	 */
	public NonCodeMetricsEntry(String path, @Nullable String content,
			@Nullable Map<String, Object> metrics) {
		this(path, content, null, null, null, metrics);
	}

	@JsonCreator
	public NonCodeMetricsEntry(@JsonProperty String path, @JsonProperty @Nullable String content,
			@Schema(hidden = true) @JsonProperty @Nullable Integer count,
			@Schema(hidden = true) @JsonProperty @Nullable Map<ETrafficLightColor, Integer> assessment,
			@Schema(hidden = true) @JsonProperty @Nullable Double time,
			@JsonProperty @Nullable Map<String, Object> metrics) {
		this.path = Objects.requireNonNull(path);
		this.content = content;
		// All checks run before any put, so a conflict throws IllegalArgumentException before the
		// map is filled. For example, count 3 with metrics {"count": 4} fails, while count 3 with
		// {"lines": 4} gives {count=3, lines=4}.
		checkForConflictingMetrics(COUNT_PROPERTY, count, metrics);
		checkForConflictingMetrics(ASSESSMENT_PROPERTY, assessment, metrics);
		checkForConflictingMetrics(TIME_PROPERTY, time, metrics);
		putIfNotNull(this.metrics, COUNT_PROPERTY, count);
		// Assessment keys are stored as their toString form, so the map keeps only string keys.
		putIfNotNull(this.metrics, ASSESSMENT_PROPERTY, toStringKeys(assessment));
		putIfNotNull(this.metrics, TIME_PROPERTY, time);

		if (metrics != null) {
			this.metrics.putAll(metrics);
		}
	}

	private static void checkForConflictingMetrics(String metricName, @Nullable Object hardCodedMetricValue,
			@Nullable Map<String, Object> customMetricValues) {
		// Passes when the legacy value is null, the map is null, or the map lacks that key.
		Preconditions.checkArgument(hardCodedMetricValue == null || customMetricValues == null || !customMetricValues
						.containsKey(metricName),
				"Conflicting metric: %s",
				metricName);
	}

	private <K, V> void putIfNotNull(Map<K, V> map, K key, V value) {
		if (value != null) {
			map.put(key, value);
		}
	}

	private <K> @Nullable Map<String, ?> toStringKeys(@Nullable Map<K, ?> assessment) {
		if (assessment == null) {
			return null;
		}

		return CollectionUtils.map(assessment, Object::toString, Function.identity());
	}

	/**
	 * Path of the file, in the string format of a non-code {@link UniformPath}.
	 */
	public String getUniformPath() {
		// Parses the stored path again on every call rather than caching it.
		return UniformPath.parse(UniformPath.EType.NON_CODE, path).toStringAsMigrationFrontier();
	}

	public String getContent() {
		return StringUtils.emptyIfNull(content);
	}

	public Map<String, Object> getMetrics() {
		return metrics;
	}

	/**
	 * Documents a metric value as a number, an object mapping colors to counts, or an array of
	 * exactly three integers.
	 */
	private static class OpenApiSchema {
		private interface NonCodeMetrics extends Map<String, NonCodeMetricValueSchema> {
		}

		@Schema(implementation = NonCodeMetricValue.class)
		private interface NonCodeMetricValueSchema {
		}

		@Schema(oneOf = { Number.class, ObjectEncodedAssessment.class, ArrayEncodedAssessment.class })
		private interface NonCodeMetricValue {
		}

		private interface ObjectEncodedAssessment extends Map<ETrafficLightColor, Integer> {
		}

		@ArraySchema(minItems = 3, maxItems = 3)
		private interface ArrayEncodedAssessment extends List<Integer> {
		}
	}
}
