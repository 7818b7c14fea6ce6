package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CounterSet;
/**
 * An entry of a {@link MetricDirectory}.
 */
@ExportToTypeScript
public class MetricDirectoryEntry implements Serializable, Comparable<MetricDirectoryEntry> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/**
	 * Property names are shared between the field annotations and the JSON creator parameters, so
	 * renaming one keeps both in step.
	 */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String METRIC_VALUES_PROPERTY = "metricValues";

	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** Metric values corresponding to {@link MetricDirectory#getSchema()}. */
	@JsonProperty(METRIC_VALUES_PROPERTY)
	@JsonDeserialize(using = MetricArrayDeserializer.class)
	private Object[] metricValues;

	/**
	 * Map from file-name to metric values.
	 */
	@JsonProperty("childMetrics")
	@JsonDeserialize(contentUsing = MetricArrayDeserializer.class)
	@ExportAsType("Record<string, Array<Assessment | number>>")
	private final Map<String, Object[]> childMetrics = new HashMap<>();

	/** Creates an entry with the given number of empty metric values. */
	public MetricDirectoryEntry(String uniformPath, int size) {
		this.uniformPath = uniformPath;
		// All values start as null, so isIncomplete reports true and getValue asserts until every
		// offset is set.
		metricValues = new Object[size];
	}

	/** Simple constructor */
	public MetricDirectoryEntry(String uniformPath, MetricDirectorySchema schema) {
		// The array length follows the schema's entry count, so offsets line up with schema
		// positions.
		this(uniformPath, schema.getEntries().size());
	}

	/**
	 * Constructor that is directly used when deserializing JSON.
	 * 
	 * @param uniformPath
	 *            the uniform path of this file
	 * @param metricValues
	 *            the metrics for this file
	 */
	@JsonCreator
	public MetricDirectoryEntry(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(METRIC_VALUES_PROPERTY) Object[] metricValues) {
		this.uniformPath = uniformPath;
		// The array is stored as given, not copied, so later changes by the caller show through
		// this entry.
		this.metricValues = metricValues;
	}

	/**
	 * @return a map from file-names to their respective metric values. If the
	 *         entry does not have children, this map is empty.
	 */
	public UnmodifiableMap<String, Object[]> getChildMetricsMap() {
		// The wrapper guards against changes to the map, but the value arrays inside can still be
		// modified.
		return new UnmodifiableMap<>(childMetrics);
	}

	/**
	 * @return the uniform path of this entry.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Removes the child entry with the given uniform path.
	 */
	public void removeChild(String uniformPath) {
		childMetrics.remove(uniformPath);
	}

	/**
	 * Inserts the given entry as a child to this entry. If it already exists, it
	 * will be updated.
	 */
	public void insertOrUpdateChild(MetricDirectoryEntry entry) {
		// The values are cloned so that later setValue calls on the child entry do not change the
		// copy stored here.
		setChildMetrics(entry.getUniformPath(), entry.metricValues.clone());
	}

	/**
	 * Sets the child metrics for the given child. If the child already exists, it is
	 * overwritten.
	 * 
	 * @param uniformPath  The uniform path of the child.
	 * @param metricValues The metric values of the children.
	 */
	public void setChildMetrics(String uniformPath, Object[] metricValues) {
		// The array is stored without copying; a null path or array is kept as given.
		childMetrics.put(uniformPath, metricValues);
	}

	/**
	 * Sets the value at the given offset.
	 */
	public void setValue(int offset, Object newValue) {
		metricValues[offset] = newValue;
	}

	/**
	 * @return whether this entry has child entries. Otherwise it corresponds to a
	 *         file entry.
	 */
	public boolean hasChildren() {
		return !childMetrics.isEmpty();
	}

	/**
	 * Appends the non-null child values at the given offset to the given
	 * collection.
	 */
	public void appendChildValues(int offset, Collection<Object> target) {
		for (Object[] values : childMetrics.values()) {
			// Every child array must be at least offset+1 long, or this throws
			// ArrayIndexOutOfBoundsException.
			if (values[offset] != null) {
				target.add(values[offset]);
			}
		}
	}

	/** Gets the metric value at the given offset. */
	public Object getValue(int offset) {
		Object value = getValueWithoutNullAssert(offset);
		// A null value trips the assertion, which names the offset and path to help tracing.
		CCSMAssert.isNotNull(value, "Encountered null value for metric index " + offset + " at " + uniformPath);
		return value;
	}

	/** Gets the value of the metric of the given name (which the schema must contain) as the given type. */
	public <T> T getValue(MetricDirectorySchema schema, String metricName, Class<T> type) {
		int offset = schema.getValuePosition(metricName);
		CCSMAssert.isTrue(offset != MetricDirectorySchema.NOT_AVAILABLE_VALUE_POSITION,
				() -> "Metric " + metricName + " is not part of the schema");
		return type.cast(getValue(offset));
	}

	/**
	 * Like {@link #getValue(int)} but does not assert if the value is null.
	 */
	public Object getValueWithoutNullAssert(int offset) {
		return metricValues[offset];
	}

	/** Gets the metric at the given offset, or defaultValue if it is {@code null}. */
	public Object getValueOrDefault(int offset, Object defaultValue) {
		// Only null falls back to the default; any other value, including zero, is returned.
		if (metricValues[offset] == null) {
			return defaultValue;
		}
		return metricValues[offset];
	}

	/** Returns the metric array. */
	public Object[] getValues() {
		// The live array is returned, so writes to it change this entry.
		return metricValues;
	}

	@Override
	public String toString() {
		return getUniformPath() + " (" + Arrays.toString(metricValues) + ")";
	}

	@Override
	public int compareTo(MetricDirectoryEntry other) {
		// Ordering is by uniform path only, while equals also compares values and children, so two
		// entries can compare as 0 yet be unequal.
		return uniformPath.compareTo(other.uniformPath);
	}

	/**
	 * Same as {@link #getValue(int)}, but checks that the value is a double and
	 * returns it.
	 */
	public double getDoubleValue(int offset) {
		Object value = getValue(offset);
		// A metric stored as another numeric type, such as Integer, fails here instead of being
		// widened.
		CCSMAssert.isInstanceOf(value, Double.class);
		return (Double) value;
	}

	/** Returns whether at least one metric value is {@code null}. */
	public boolean isIncomplete() {
		for (Object value : metricValues) {
			if (value == null) {
				return true;
			}
		}
		return false;
	}

	/** Replaces the metric array. */
	public void setValues(Object[] newValues) {
		this.metricValues = newValues;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		MetricDirectoryEntry that = (MetricDirectoryEntry) o;
		// Arrays.equals compares element by element; the map comparison uses the arrays' identity
		// equality for its values.
		return Objects.equals(uniformPath, that.uniformPath) && Arrays.equals(metricValues, that.metricValues)
				&& Objects.equals(childMetrics, that.childMetrics);
	}

	@Override
	public int hashCode() {
		// Array contents are hashed separately so equal arrays give equal hashes, matching equals.
		int result = Objects.hash(uniformPath, childMetrics);
		result = 31 * result + Arrays.hashCode(metricValues);
		return result;
	}

	/** The form of a single metric value in the API description: a number, a string, an assessment or a counter set. */
	@Schema(oneOf = { Double.class, String.class, Assessment.class, CounterSet.class })
	public interface MetricValue {
		// describes the API only
	}

	/** The form of the values of an entry in the API description: one {@link MetricValue} per metric. */
	@Schema(type = "array", description = "One value per metric of the schema", oneOf = MetricValue.class)
	public interface MetricValues {
		// describes the API only
	}
}
