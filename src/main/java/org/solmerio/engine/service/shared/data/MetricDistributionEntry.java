package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.math.Range;

/**
 * An object describing the value distribution of a single directory element.
 * <p>
 * This class is used for JAX-RS conversion.
 *
 */
@ExportToTypeScript
public class MetricDistributionEntry {

	/** Property name for fetching the range value */
	private static final String RANGE_PROPERTY = "range";

	/** The range in which the values of this object lie. */
	@JsonProperty(RANGE_PROPERTY)
	private final Range range;

	/**
	 * The value count per discretized position in {@link #range}. This means the
	 * first array entry is the value count for the posittion 0 in the range, the
	 * second array entry the value count for position 1 and so on.
	 */
	@JsonProperty("values")
	private final ArrayList<Double> values;

	/** Creates a new {@link MetricDistributionEntry} with the given range. */
	@JsonCreator
	public MetricDistributionEntry(@JsonProperty(RANGE_PROPERTY) Range range) {
		// Values start empty and are filled only through addValue, so Jackson sets the list from
		// the "values" property rather than through this constructor.
		this.range = range;
		values = new ArrayList<>();
	}

	/** The range of values for this entry. */
	public Range getRange() {
		return range;
	}

	/**
	 * An unmodifiable copy of the values. The entry in index 0 is the value count
	 * for the value 0 for this metric, the entry in index 1 for the value 1 and so on.
	 */
	public UnmodifiableList<Double> getValues() {
		// Callers get a read-only view and cannot change the counts directly.
		return CollectionUtils.asUnmodifiable(values);
	}

	/**
	 * Adds a value to the value distribution
	 *
	 * @param value
	 *            The value to add. Must be greater or equal to 0
	 */
	public void addValue(Double value) {
		// The value is appended at the next index, so calls must follow position order for index i
		// to count value i.
		values.add(value);
	}

	@Override
	public String toString() {
		// Prints the range followed by the counts list, for example a range and "[1.0, 2.0]".
		return range.toString() + " -> " + values.toString();
	}

}
