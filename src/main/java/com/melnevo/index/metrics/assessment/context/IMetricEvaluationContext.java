package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;

/**
 * The context of assessing the metrics of an element by thresholds: the element, and the current and baseline points
 * in history its values are read at.
 */
public interface IMetricEvaluationContext {

	/** Sets the point in history the current values are read at. */
	void setCurrentHistoryAccessOption(HistoryAccessOption historyAccessOption);

	/** Sets the point in history the baseline values are read at. */
	void setBaselineHistoryAccessOption(HistoryAccessOption historyAccessOption);

	/** Returns whether the element has metrics at the current point in history. */
	boolean doesMetricDirectoryEntryExistAtCurrentAccessOption() throws StorageException;

	/** Returns the schema entry of the metric of the threshold, if the metric is known. */
	Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(EvaluatedMetricThreshold threshold)
			throws StorageException;

	/** Returns the value of the metric of the threshold at the current point in history. */
	Optional<Object> getMetricValueAtCurrentHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException;

	/** Returns the value of the metric of the threshold at the baseline (empty without baseline). */
	Optional<Object> getMetricValueAtBaselineHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException;

	/** Returns the path the metric of the threshold is read at for the element. */
	String getThresholdPath(EvaluatedMetricThreshold threshold);
}
