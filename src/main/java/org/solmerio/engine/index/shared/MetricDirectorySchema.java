package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Schema of the meta data in a {@link MetricDirectory}.
 */
@ExportToTypeScript
public class MetricDirectorySchema implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/**
	 * Constant which is returned from {@link #getValuePosition(String)} if the
	 * queried metric is not part of the schema.
	 */
	public static final int NOT_AVAILABLE_VALUE_POSITION = -1;

	/** Metric schemas for values. */
	@JsonProperty("entries")
	private final List<MetricDirectorySchemaEntry> entries = new ArrayList<>();

	/**
	 * Map from a metric name to the corresponding value position. Initialized
	 * lazily.
	 */
	private transient Map<String, Integer> metricNameToIndex;

	/** A schema without entries. */
	public static final MetricDirectorySchema EMPTY = new MetricDirectorySchema();

	/** Creates an empty schema. */
	public MetricDirectorySchema() {
		// entries are added with addEntry
	}

	/** Creates a schema of the given entries (in this order). */
	public MetricDirectorySchema(List<MetricDirectorySchemaEntry> entries) {
		this.entries.addAll(entries);
	}

	/** Adds an entry to schema. */
	public void addEntry(MetricDirectorySchemaEntry entry) {
		// Position in this list is the offset into every entry's metric value array, so order
		// matters.
		entries.add(entry);

		// invalidate map, will be rebuilt when needed
		metricNameToIndex = null;
	}

	/** Returns the entry at the given index. */
	public MetricDirectorySchemaEntry getEntry(int index) {
		return entries.get(index);
	}

	/** Returns the entries of the schema. */
	public UnmodifiableList<MetricDirectorySchemaEntry> getEntries() {
		return CollectionUtils.asUnmodifiable(entries);
	}

	/** Returns the entries of the schema. */
	public UnmodifiableList<MetricDirectorySchemaEntry> getAllEntries() {
		return getEntries();
	}

	/** Returns the schema of the entries that are not hidden. */
	public MetricDirectorySchema extractPublicSchema() {
		return new MetricDirectorySchema(CollectionUtils.filter(entries, entry -> !entry.isHidden()));
	}

	/** Returns the number of entries */
	public int size() {
		return entries.size();
	}

	/**
	 * Returns the position of the given value in the metric value array, or
	 * {@link #NOT_AVAILABLE_VALUE_POSITION} if this value is not available in this
	 * schema.
	 */
	public int getValuePosition(String name) {
		// The index is built on first lookup and dropped by addEntry; being transient, it is
		// rebuilt after deserialization too.
		if (metricNameToIndex == null) {
			metricNameToIndex = new HashMap<>();
			for (int i = 0; i < entries.size(); ++i) {
				// With duplicate names the later position wins.
				metricNameToIndex.put(entries.get(i).getName(), i);
			}
		}

		Integer result = metricNameToIndex.get(name);
		if (result == null) {
			// A missing name yields -1, which must be checked before use as an array offset.
			return NOT_AVAILABLE_VALUE_POSITION;
		}
		return result;
	}

	@Override
	public String toString() {
		return entries.toString();
	}
}
