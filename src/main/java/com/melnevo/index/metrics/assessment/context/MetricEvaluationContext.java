package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

import com.melnevo.core.analysis.configuration.index.model.EMetricSchemaSource;
import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;

/**
 * {@link IMetricEvaluationContext} of an element, reading the metrics of a threshold from the kind of elements its
 * metric schema belongs to.
 */
public class MetricEvaluationContext implements IMetricEvaluationContext {

	/** The path of the element. */
	private final String uniformPath;

	/** The retrievers per metric schema. */
	private final MetricDataRetrieverFactory metricDataRetrieverFactory;

	/** The point in history the current values are read at. */
	private @Nullable HistoryAccessOption currentHistoryAccessOption;

	/** The point in history the baseline values are read at. */
	private @Nullable HistoryAccessOption baselineHistoryAccessOption;

	/** Constructor. */
	public MetricEvaluationContext(String uniformPath, MetricDataRetrieverFactory metricDataRetrieverFactory) {
		this.uniformPath = uniformPath;
		this.metricDataRetrieverFactory = metricDataRetrieverFactory;
	}

	@Override
	public void setCurrentHistoryAccessOption(HistoryAccessOption historyAccessOption) {
		currentHistoryAccessOption = historyAccessOption;
	}

	@Override
	public void setBaselineHistoryAccessOption(HistoryAccessOption historyAccessOption) {
		baselineHistoryAccessOption = historyAccessOption;
	}

	/** Returns the point in history the current values are read at (the head of the default branch if unset). */
	private HistoryAccessOption getCurrentHistoryAccessOption() {
		if (currentHistoryAccessOption == null) {
			return HistoryAccessOption.readHeadUnbranched();
		}
		return currentHistoryAccessOption;
	}

	@Override
	public boolean doesMetricDirectoryEntryExistAtCurrentAccessOption() throws StorageException {
		UniformPath path = UniformPathCompatibilityUtil.convert(uniformPath);
		for (EMetricSchemaSource source : EMetricSchemaSource.values()) {
			if (source.getPathType() == path.getType()) {
				return metricDataRetrieverFactory.get(source).hasMetricDirectoryEntry(uniformPath,
						getCurrentHistoryAccessOption());
			}
		}
		return false;
	}

	@Override
	public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(EvaluatedMetricThreshold threshold)
			throws StorageException {
		return Optional.ofNullable(metricDataRetrieverFactory.get(threshold.getMetricSchemaSource())
				.getMetricRetrievalStrategy().getMetricDirectorySchemaEntry(threshold.getMetricName()));
	}

	@Override
	public Optional<Object> getMetricValueAtCurrentHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException {
		return getMetricValue(threshold, getCurrentHistoryAccessOption());
	}

	@Override
	public Optional<Object> getMetricValueAtBaselineHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException {
		if (baselineHistoryAccessOption == null) {
			return Optional.empty();
		}
		return getMetricValue(threshold, baselineHistoryAccessOption);
	}

	/** Returns the value of the metric of the threshold at the point in history. */
	private Optional<Object> getMetricValue(EvaluatedMetricThreshold threshold,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return metricDataRetrieverFactory.get(threshold.getMetricSchemaSource()).getMetricValue(
				threshold.getMetricName(), getThresholdPath(threshold), historyAccessOption);
	}

	/**
	 * Returns the path the metric of the threshold is read at: the sub path of the threshold if it has one, the
	 * element if it belongs to the kind of elements of the threshold's schema, else the root of that kind.
	 */
	@Override
	public String getThresholdPath(EvaluatedMetricThreshold threshold) {
		if (threshold.getSubPath() != null) {
			return threshold.getSubPath();
		}
		UniformPath.EType type = threshold.getMetricSchemaSource().getPathType();
		if (UniformPathCompatibilityUtil.convert(uniformPath).getType() == type) {
			return uniformPath;
		}
		return type.root().toString();
	}
}
