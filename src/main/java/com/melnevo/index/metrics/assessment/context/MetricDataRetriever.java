package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;

/** Reads single metric values of elements through an {@link IMetricRetrievalStrategy}. */
public class MetricDataRetriever {

	/** The strategy reading the metric entries. */
	private final IMetricRetrievalStrategy metricRetrievalStrategy;

	/** Constructor. */
	public MetricDataRetriever(IMetricRetrievalStrategy metricRetrievalStrategy) {
		this.metricRetrievalStrategy = metricRetrievalStrategy;
	}

	/** Returns the strategy reading the metric entries. */
	public IMetricRetrievalStrategy getMetricRetrievalStrategy() {
		return metricRetrievalStrategy;
	}

	/** Returns whether there is a metric entry for the element. */
	public boolean hasMetricDirectoryEntry(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return metricRetrievalStrategy.hasMetricDirectoryEntry(UniformPathCompatibilityUtil.convert(uniformPath),
				historyAccessOption);
	}

	/** Returns the metric entry of the element, if it has one. */
	public Optional<MetricDirectoryEntry> getDirectoryEntry(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return Optional.ofNullable(metricRetrievalStrategy
				.getMetricDirectoryEntry(UniformPathCompatibilityUtil.convert(uniformPath), historyAccessOption));
	}

	/** Returns the value of the metric of the element, if the element and the metric have one. */
	public Optional<Object> getMetricValue(String metricName, String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		int position = metricRetrievalStrategy.getMetricDirectorySchema(historyAccessOption)
				.getValuePosition(metricName);
		if (position < 0) {
			return Optional.empty();
		}
		return getDirectoryEntry(uniformPath, historyAccessOption)
				.filter(entry -> position < entry.getValues().length)
				.map(entry -> entry.getValues()[position]);
	}
}
