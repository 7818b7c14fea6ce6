/*
 * Computes, for one uniform path, how each metric changed between the start and end commits of a
 * time range, returning one MetricDeltaValue per metric column. getMetricDelta resolves the range
 * and calculateMetricDelta reads the schema at the end commit. getMetricsAtCommit loads the entry
 * at each commit and realigns it to that schema, and determineDelta compares the two aligned
 * entries column by column according to each column's value type. Numeric columns yield a
 * difference plus current value, assessment columns an AssessmentDelta of per-color counts, and
 * timestamp columns the later of the two timestamps.
 */
package com.melnevo.service.metrics.history;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.TimeRange;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceBase;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceQueryOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.ReadCacheEnabled;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Service to provide delta in metric values for a given uniform path with the given parameters.
 */
@ReadCacheEnabled
@Path("api/projects/{project}/metrics/delta")
public class MetricDeltaService extends TimeRangeResourceServiceBase {

	/**
	 * Provides the metric delta for a given uniform path with the given parameters.
	 */
	@GET
	@Operation(summary = "Get metric delta", description = "Provides the metric delta (i.e., the changes in metric " +
			"values) for a given uniform path and time range.", tags = {"Metrics", "Delta"}, responses = {
			@ApiResponse(
					responseCode = "400",
					description = "Neither start timestamp nor time range provided."
			), @ApiResponse(
			responseCode = "400",
			description = "Provided end timestamp is smaller than start timestamp."
	)
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<MetricDeltaValue> getMetricDelta(@BeanParam TimeRangeResourceServiceQueryOptions parameters)
			throws StorageException {
		// createTimeRange turns the query options into concrete start and end commits; the
		// documented 400 responses cover a missing start and an end before the start.
		TimeRange range = createTimeRange(parameters);
		return calculateMetricDelta(parameters.getUniformPath(), range.start(), range.end());
	}

	private List<MetricDeltaValue> calculateMetricDelta(UniformPath uniformPath, CommitDescriptor start,
														CommitDescriptor end) throws StorageException {
		// The schema is taken at the end commit and both snapshots are aligned to it, so start and
		// end values share the same column layout.
		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath, end);
		MetricDirectoryEntry startMetrics = getMetricsAtCommit(uniformPath, start, schema);
		MetricDirectoryEntry endMetrics = getMetricsAtCommit(uniformPath, end, schema);
		// Arguments go end first, then start, matching determineDelta's parameter order; swapping
		// them would negate every numeric delta.
		return determineDelta(schema, endMetrics, startMetrics);
	}

	/**
	 * Returns the metrics of the path at the commit, laid out in the given schema rather than in
	 * the schema stored at that commit.
	 */
	private MetricDirectoryEntry getMetricsAtCommit(UniformPath uniformPath, CommitDescriptor commit,
													MetricDirectorySchema schema) throws StorageException {
		// A new retrieval strategy, chosen by the uniform path's type, is created on every call,
		// so one delta request builds three of them.
		IMetricRetrievalStrategy strategy =
				MetricRetrievalStrategyFactory.getStrategy(uniformPath.getType(),
						getProjectStorageSystem(),
						getGlobalStorageSystem(),
						getUser(),
						new MetricSchemaRetrieverFactory(getProjectStorageSystem())
				);
		HistoryAccessOption historyAccess = HistoryAccessOption.readCommit(commit);
		MetricDirectoryEntry metrics = strategy.getMetricDirectoryEntry(uniformPath, historyAccess);
		// When nothing is stored for the path at that commit, an entry on the target schema is
		// returned instead, so determineDelta still gets start and end arrays of the same layout.
		if (metrics == null) {
			metrics = new MetricDirectoryEntry(uniformPath.toString(), schema);
		} else {
			// The values follow the schema at the commit; each is moved to the position of its
			// metric in the given schema, and metrics unknown at the commit stay missing.
			MetricDirectorySchema commitSchema = strategy.getMetricDirectorySchema(historyAccess);
			MetricDirectoryEntry alignedMetrics = new MetricDirectoryEntry(uniformPath.toString(), schema);
			// Example: for schema [A, B, C] and commit schema [C, A], the commit's value 1 goes to
			// slot 0 and its value 0 to slot 2, while slot 1 is never written.
			for (int i = 0; i < schema.size(); i++) {
				int position = commitSchema.getValuePosition(schema.getEntry(i).getName());
				if (position != MetricDirectorySchema.NOT_AVAILABLE_VALUE_POSITION) {
					alignedMetrics.setValue(i, metrics.getValueWithoutNullAssert(position));
				}
			}
			metrics = alignedMetrics;
		}
		return metrics;
	}

	/**
	 * Builds one result per schema column, in column order, so callers can match each result to
	 * its metric by index.
	 */
	private static List<MetricDeltaValue> determineDelta(MetricDirectorySchema schema,
														 MetricDirectoryEntry endMetrics,
														 MetricDirectoryEntry startMetrics) {
		List<MetricDeltaValue> result = new ArrayList<>();
		Object[] startValues = startMetrics.getValues();
		Object[] endValues = endMetrics.getValues();
		// Both entries are built on the same schema by getMetricsAtCommit, so the start and end
		// arrays share one layout.
		for (int i = 0; i < startValues.length; i++) {
			Object value1 = startValues[i];
			Object value2 = endValues[i];
			switch (schema.getEntry(i).getValueType()) {
				case NUMERIC:
					processNumericDelta(value1, value2, result);
					break;
				case ASSESSMENT:
					processAssessmentDelta(value1, value2, result);
					break;
				// For timestamps the diff is the later of the two values and the current value is
				// the end value, with missing values read as 0. For example, start 100 and end 250
				// give diff 250 and current 250, while a missing end gives diff 100 and current 0.
				case TIMESTAMP:
				case DATE_ONLY:
					result.add(new MetricDeltaValue(
							Math.max(getValueNullSafe((Long) value2, 0L), getValueNullSafe((Long) value1, 0L)),
							getValueNullSafe((Long) value2, 0L)
					));
					break;
				// Any other value type yields an entry with neither diff nor current value,
				// keeping result positions aligned with the schema.
				default:
					result.add(new MetricDeltaValue(null));
			}
		}
		return result;
	}

	/**
	 * Values of numeric columns must be Number or null, or the casts throw ClassCastException.
	 * Missing values count as 0, so start 3 and end 7 give diff 4.0 and current 7.0, and a metric
	 * absent at the start gets a diff equal to its end value.
	 */
	private static void processNumericDelta(Object value1, Object value2, List<MetricDeltaValue> result) {
		Number number1 = (Number) value1;
		Number number2 = (Number) value2;
		Double diff = getValueNullSafe(number2, 0.0).doubleValue() - getValueNullSafe(number1, 0.0).doubleValue();
		result.add(new MetricDeltaValue(
				diff,
				getValueNullSafe(number2, 0.0).doubleValue()
		));
	}

	/**
	 * Missing assessments are replaced by new Assessment instances before counting. For each color
	 * the delta is the end count minus the start count and the current value is the end count, so
	 * 5 red at the start and 2 at the end give a red delta of -3.
	 */
	private static void processAssessmentDelta(Object value1, Object value2, List<MetricDeltaValue> result) {
		Assessment assessment1 = getValueNullSafe((Assessment) value1, new Assessment());
		Assessment assessment2 = getValueNullSafe((Assessment) value2, new Assessment());
		AssessmentDelta delta = new AssessmentDelta();
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			delta.setDelta(color, assessment2.getColorFrequency(color) - assessment1.getColorFrequency(color));
			delta.setCurrentValue(color, assessment2.getColorFrequency(color));
		}
		result.add(new MetricDeltaValue(delta));
	}

	/**
	 * Unlike getMetricsAtCommit, this looks the schema up by the commit's timestamp instead of
	 * through a history access option.
	 */
	private MetricDirectorySchema getMetricDirectorySchema(UniformPath uniformPath, CommitDescriptor commit)
			throws StorageException {
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory
				.getStrategy(
						uniformPath.getType(),
						getProjectStorageSystem(),
						getGlobalStorageSystem(),
						getUser(),
						new MetricSchemaRetrieverFactory(getProjectStorageSystem()));
		return metricRetrievalStrategy.getMetricDirectorySchema(commit.getTimestamp());
	}

	/**
	 * Returns value unless it is null, and valueIfNull otherwise. Java evaluates the fallback
	 * argument before the call, so each new Assessment in processAssessmentDelta is created even
	 * when it goes unused.
	 */
	private static <T> T getValueNullSafe(T value, T valueIfNull) {
		if (value != null) {
			return value;
		}
		return valueIfNull;
	}

	/**
	 * Bean to hold the metric delta value. This can either be a simple double value (if the metric value is numeric)
	 * or an assessment delta (if the metric value is an assessment).
	 */
	public static class MetricDeltaValue implements Serializable {

		/**
		 * Shared by the field and the creator parameter, so the JSON key is the same when writing
		 * and when reading.
		 */
		private static final String CURRENT_VALUE_PROPERTY = "currentvalue";

		private static final long serialVersionUID = 1L;

		/**
		 * Holds a Number for numeric and timestamp columns, an AssessmentDelta for assessment
		 * columns, and null for other types.
		 */
		@JsonProperty
		@Schema(oneOf = {AssessmentDelta.class, Number.class})
		@Nullable
		private final Object diff;

		/**
		 * Null when the one-argument constructor is used, as for assessment and unsupported
		 * columns.
		 */
		@JsonProperty(CURRENT_VALUE_PROPERTY)
		@Schema(implementation = Number.class)
		@Nullable
		private final Object currentValue;

		/**
		 * Jackson calls this constructor when reading JSON, binding the diff and currentvalue
		 * properties.
		 */
		@JsonCreator
		public MetricDeltaValue(@JsonProperty Object diff, @JsonProperty(CURRENT_VALUE_PROPERTY) Object currentValue) {
			super();
			this.diff = diff;
			this.currentValue = currentValue;
		}

		public MetricDeltaValue(Object diff) {
			this(diff, null);
		}

		public Object getCurrentValue() {
			return currentValue;
		}

		public Object getDiff() {
			return diff;
		}

		@Override
		public String toString() {
			// Only the diff appears in the string form; the current value is left out.
			return "diff: " + diff;
		}
	}

	/**
	 * The delta we show in case of an assessment is the number of assessments in each color.
	 */
	public static class AssessmentDelta implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Indexed by ETrafficLightColor ordinal with one slot per color, and serialized as a JSON
		 * array in that order.
		 */
		@JsonProperty
		private final int[] deltas;

		@JsonProperty("currentvalues")
		private final int[] currentValues;

		/**
		 * Both arrays are sized from the enum and start at zero, so every color's ordinal is a
		 * valid index.
		 */
		public AssessmentDelta() {
			this.deltas = new int[ETrafficLightColor.values().length];
			this.currentValues = new int[ETrafficLightColor.values().length];
		}

		public void setDelta(ETrafficLightColor color, int delta) {
			// Overwrites the slot rather than adding to it, so calling this twice for one color
			// keeps only the last delta.
			deltas[color.ordinal()] = delta;
		}

		public void setCurrentValue(ETrafficLightColor color, int currentValue) {
			currentValues[color.ordinal()] = currentValue;
		}
	}
}
