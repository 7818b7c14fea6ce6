package com.melnevo.index.project;

import java.util.List;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Base class of the indexes holding the descriptions and other attributes of external metrics, by metric ID. */
public abstract class ExternalMetricsDescriptionIndexBase extends IndexBase implements IGlobalIndex {

	/** Constructor. */
	protected ExternalMetricsDescriptionIndexBase(IStore store) {
		super(store);
	}

	/** Get all the metrics descriptions. */
	public List<MetricSchemaChangeEntry> getAllMetrics() throws StorageException {
		ResultListCallback<MetricSchemaChangeEntry> callback = new ResultListCallback<>();
		// An empty prefix makes the scan cover every key in the index.
		store.scan(new byte[] {}, callback);
		return callback.getResultOrThrowException();
	}

	/** Get the given metric's description. */
	public MetricSchemaChangeEntry getMetric(String metricName) throws StorageException {
		// Keys are the metric IDs written by putMetrics, so lookups must pass the metric ID.
		return StorageUtils.<MetricSchemaChangeEntry> deserialize(store.getWithString(metricName));
	}

	/** Insert metrics descriptions into the index. */
	public void putMetrics(List<MetricSchemaChangeEntry> metrics) throws StorageException {
		// Entries are collected first so all metrics are written in a single batched store call.
		PairList<String, byte[]> keysValues = new PairList<>();
		for (MetricSchemaChangeEntry metric : metrics) {
			// The metric ID is the key, so two entries with the same ID leave only one stored
			// entry.
			keysValues.add(metric.getMetricId(), StorageUtils.serialize(metric));
		}
		store.putWithStrings(keysValues);
	}

	/** Remove a given metric from the index. */
	public void removeMetric(String metricName) throws StorageException {
		store.removeWithString(metricName);
	}
}
