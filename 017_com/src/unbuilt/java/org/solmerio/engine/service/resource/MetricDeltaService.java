package org.solmerio.engine.service.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.ReadCacheEnabled;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Implements the metrics delta endpoint providing metric changes between two points in time for a given uniform
 * path prefix.
 */
@ReadCacheEnabled
@Path("api/projects/{project}/metrics/delta")
public class MetricDeltaService extends TimeRangeResourceServiceBase {

    /**
     * Calculates the metric delta for the given parameters and returns a list of {@link MetricDeltaValue} objects.
     * Each index of the returned list corresponds to the delta of the column at the index of the metric schema
     * belonging to the given t2 commit.
     */
    @GET
    @Operation(
            summary = "Get metric delta",
            description = "Provides the metric delta (i.e., the changes in metric values) for a given uniform path and time range.",
            tags = { "Metrics", "Delta" },
            responses = {
                    @ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
                    @ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.")
            })
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public List<MetricDeltaValue> getMetricDelta(
            @BeanParam TimeRangeResourceServiceQueryOptions parameters)
            throws StorageException {
        // createTimeRange resolves either t1/t2 or a start with a duration and rejects requests
        // with neither or with an end before the start, which yields the documented 400 responses.
        TimeRange range = createTimeRange(parameters);
        return calculateMetricDelta(parameters.getUniformPath(), range.getStart(), range.getEnd());
    }


	/**
	 * The schema is taken from the end commit only, and both entries are aligned to it, so the
	 * result indices line up with the end commit's columns even if columns were added or removed
	 * in between.
	 */
	private List<MetricDeltaValue> calculateMetricDelta(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end)
			throws StorageException {
		// Loaded before the entries because it is needed as the fallback schema when a path has no
		// metrics at a commit.
		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath, end);
		MetricDirectoryEntry startMetrics = getMetricsAtCommit(uniformPath, start, schema);
		MetricDirectoryEntry endMetrics = getMetricsAtCommit(uniformPath, end, schema);
		return determineDelta(schema, endMetrics, startMetrics);
	}

	private MetricDirectoryEntry getMetricsAtCommit(UniformPath uniformPath, CommitDescriptor commit,
			MetricDirectorySchema schema)
			throws StorageException {
		IMetricRetrievalStrategy strategy = MetricRetrievalStrategyFactory.getStrategy(uniformPath.getType(),
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
				new MetricSchemaRetrieverFactory(getProjectStorageSystem()));
		HistoryAccessOption historyAccess = IndexUtils.createReadHistoryAccessOption(commit);
		MetricDirectoryEntry metrics = strategy.getMetricDirectoryEntry(uniformPath, historyAccess);
		// A path that does not exist at a commit, for example a file added after the start, yields
		// an empty entry so the delta treats all its values as missing rather than failing.
		if (metrics == null) {
			metrics = new MetricDirectoryEntry(uniformPath.toString(), schema);
		} else {
			// The values follow the schema at the commit; each is moved to the position of its
			// metric in the given schema, and metrics unknown at the commit stay missing.
			MetricDirectorySchema commitSchema = strategy.getMetricDirectorySchema(historyAccess);
			MetricDirectoryEntry alignedMetrics = new MetricDirectoryEntry(uniformPath.toString(), schema);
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
	 * Iterates over all columns and computes the difference between the metrics at the first commit and the second commit.
	 */
	private static List<MetricDeltaValue> determineDelta(MetricDirectorySchema schema, MetricDirectoryEntry endMetrics,
			MetricDirectoryEntry startMetrics) {
		List<MetricDeltaValue> result = new ArrayList<>();
		Object[] startValues = startMetrics.getValues();
		Object[] endValues = endMetrics.getValues();
		// Iterates over the start values; both arrays are expected to have the schema's column
		// count, otherwise endValues[i] can go out of range.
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
			case TIMESTAMP:
				// For timestamps the diff field carries the later of both values, missing ones
				// counting as 0, and the current value is the end timestamp. Example: start 100,
				// end null gives diff 100 and current 0.
				result.add(new MetricDeltaValue(Long.valueOf(
						Math.max(getValueNullSafe((Long) value2, 0L), getValueNullSafe((Long) value1, 0L))),
						getValueNullSafe((Long) value2, 0L)));
				break;
			default:
				// Columns of other value types have no meaningful delta, but an entry is still
				// added to keep list positions aligned with schema columns.
				result.add(new MetricDeltaValue(null));
				break;
			}
		}
		return result;
	}

	/**
	 * Computes the diff in the metric values and produce a {@link MetricDeltaValue}.
	 */
	private static void processNumericDelta(Object value1, Object value2,
		    List<MetricDeltaValue> result) {
		Number number1 = (Number) value1;
		Number number2 = (Number) value2;
		// Missing values count as 0. Example: start null and end 7 give diff 7.0 and current value
		// 7.0; start 5 and end null give diff -5.0.
		Double diff = getValueNullSafe(number2, 0.0).doubleValue() - getValueNullSafe(number1, 0.0).doubleValue();
		result.add(new MetricDeltaValue(diff, getValueNullSafe(number2, 0d).doubleValue()));
	}

	/**
	 * Finds the delta values for all traffic light colors in the assessment metric. Then, produces the result
	 * in an {@link AssessmentDelta}.
	 */
	private static void processAssessmentDelta(Object value1, Object value2, List<MetricDeltaValue> result) {
		// A missing assessment counts as an empty one, so every color frequency difference is
		// taken against 0.
		Assessment assessment1 = getValueNullSafe((Assessment) value1, new Assessment());
		Assessment assessment2 = getValueNullSafe((Assessment) value2, new Assessment());

		AssessmentDelta delta = new AssessmentDelta();
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			// Each color gets end frequency minus start frequency. Example: 3 red at start and 1
			// at end give -2, with current value 1.
			delta.setDelta(color, assessment2.getColorFrequency(color) - assessment1.getColorFrequency(color));
			delta.setCurrentValue(color, assessment2.getColorFrequency(color));
		}

		result.add(new MetricDeltaValue(delta));
	}

    /** Fetches the metric directory schema at the given commit via the metric retrieval strategy. */
    private MetricDirectorySchema getMetricDirectorySchema(UniformPath uniformPath,
            CommitDescriptor commit) throws StorageException {
        IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory
                .getStrategy(uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(),
                        getUser(), new MetricSchemaRetrieverFactory(getProjectStorageSystem()));
        // The schema is read unbranched at the commit's timestamp only, ignoring the branch of the
        // descriptor.
        return metricRetrievalStrategy
                .getMetricDirectorySchema(HistoryAccessOption.readTimestampUnbranched(commit.getTimestamp()));
    }

	/**
	 * Returns the value of the given object if it is non-null, the given default value is returned otherwise.
	 */
	private static <T> T getValueNullSafe(T value, T valueIfNull) {
		if (value != null) {
			return value;
		}
		return valueIfNull;
	}

	/**
	 * Container object for the delta between the metric values at one point in time and the metric values at another point
	 * in time.
	 */
	@ExportToTypeScript
	public static class MetricDeltaValue implements Serializable {

        /** Serial version UID for serialization */
		private static final long serialVersionUID = 1L;

		/** Property name for deserialization. */
		private static final String DIFF_PROPERTY = "diff";

		/** Property name for deserialization. */
		private static final String CURRENT_VALUE_PROPERTY = "currentvalue";

		/**
		 * Number or {@link AssessmentDelta} containing the assessment metric delta if metric type is numeric or
		 * assessment.
		 */
		@JsonProperty(DIFF_PROPERTY)
		private final @ExportAsType(value = "AssessmentDelta | number | null") @Nullable Object diff;

		/** The current value of the metric */
		@JsonProperty(CURRENT_VALUE_PROPERTY)
		private final @ExportAsType(value = "number") @Nullable Object currentValue;

		/** Constructor for deserialization. */
		@JsonCreator
		public MetricDeltaValue(@JsonProperty(DIFF_PROPERTY) Object diff,
				@JsonProperty(CURRENT_VALUE_PROPERTY) Object currentValue) {
			this.diff = diff;
			this.currentValue = currentValue;
		}

		/** Constructor for serialization */
		public MetricDeltaValue(Object diff) {
			// Leaves the current value null, as used for column types without a delta.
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
			return "diff: " + diff;
		}
	}

	/**
	 * Container for the assessment delta.
	 */
	@ExportToTypeScript
	public static class AssessmentDelta implements Serializable {
		/** Serial version UID for serialization */
		private static final long serialVersionUID = 1L;

		/** Per color delta values. */
		@JsonProperty("deltas")
		private final int[] deltas = new int[ETrafficLightColor.values().length];

		/** Per color current values at the end commit. */
		@JsonProperty("currentvalues")
		private final int[] currentValues = new int[ETrafficLightColor.values().length];

		/** {@link #deltas} */
		public void setDelta(ETrafficLightColor color, int delta) {
			// Indexed by ordinal, so the array order follows the enum's declaration order and
			// changes if colors are reordered.
			deltas[color.ordinal()] = delta;
		}

		/** {@link #currentValues} */
		public void setCurrentValue(ETrafficLightColor color, int currentValue) {
			currentValues[color.ordinal()] = currentValue;
		}
	}
}
