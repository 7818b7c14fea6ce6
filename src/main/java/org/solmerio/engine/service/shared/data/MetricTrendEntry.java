package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Arrays;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;

/**
 * This class represents a data point on the trend. It stores the {@link #timestamp} and the
 * corresponding metric {@link #value}.
 */
public class MetricTrendEntry {

	/** Property name for fetching the timestamp. */
	private static final String TIMESTAMP_PROPERTY = "timestamp";

	/** Property name for fetching the value. */
	private static final String VALUE_PROPERTY = "value";

	/** Timestamp relative to epoch for the trend entry. */
	@JsonProperty(TIMESTAMP_PROPERTY)
	private final long timestamp;

	/**
	 * Value of the metric present at the given timestamp. The entry can be a single
	 * number for flat metrics, or an array of numbers, a map from names to values,
	 * or an array of maps for nested metrics.
	 */
	@JsonProperty(VALUE_PROPERTY)
	@Schema(implementation = MetricDirectoryEntry.MetricValues.class)
	private final Object[] value;

	/** Creates a new {@link MetricTrendEntry} from the given values parameters */
	@JsonCreator
	public MetricTrendEntry(@JsonProperty(TIMESTAMP_PROPERTY) long timestamp,
			@JsonProperty(VALUE_PROPERTY) Object[] value) {
		// The timestamp is stored as given, in milliseconds relative to the epoch as the field
		// documents.
		this.timestamp = timestamp;
		// The array is kept by reference, so a caller that later changes it also changes this
		// entry.
		this.value = value;
	}

	/** Gets timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	/** Gets value */
	public Object[] getValue() {
		// Returns the internal array itself, so changes by the caller are visible in this entry.
		return value;
	}

	@Override
	public String toString() {
		// Arrays.toString prints the elements rather than the array identity and gives "null" for
		// a null array.
		return "MetricTrendEntry [timestamp=" + timestamp + ", value=" + Arrays.toString(value) + "]";
	}
}
