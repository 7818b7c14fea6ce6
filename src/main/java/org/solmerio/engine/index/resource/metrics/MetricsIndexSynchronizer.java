package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.metrics.MetricsIndex;

/**
 * Collects the metric values an analysis computed for the added or changed elements of a content delta, partition by
 * partition, and writes them to the {@link MetricsIndex} in one step. The deleted elements of the delta lose their
 * values in all collected partitions.
 */
public class MetricsIndexSynchronizer {

	/** The index written. */
	private final MetricsIndex metricsIndex;

	/** The content delta the values were computed for. */
	private final KeyDelta contentDelta;

	/** The names of the collected partitions. */
	private final List<String> partitions = new ArrayList<>();

	/** The values of the collected partitions, aligned with {@link #partitions}. */
	private final List<PairList<String, Serializable>> partitionValues = new ArrayList<>();

	/** Constructor. */
	public MetricsIndexSynchronizer(MetricsIndex metricsIndex, KeyDelta contentDelta) {
		this.metricsIndex = metricsIndex;
		this.contentDelta = contentDelta;
	}

	/**
	 * Adds the values (by uniform path) of a partition. The list is kept as given, so values added to it before
	 * {@link #synchronize()} are written as well.
	 */
	public void addPartition(String partition, PairList<String, Serializable> values) {
		partitions.add(partition);
		partitionValues.add(values);
	}

	/** Writes the values of all added partitions and removes the deleted elements from these partitions. */
	public void synchronize() throws StorageException {
		if (partitions.isEmpty()) {
			return;
		}
		metricsIndex.setMetricValues(partitionValues, partitions);
		List<String> deletedPaths = contentDelta.getDeletedKeysAsStrings();
		if (!deletedPaths.isEmpty()) {
			metricsIndex.removeEntries(deletedPaths, partitions);
		}
	}
}
