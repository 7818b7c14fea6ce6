/*
 * Collects uploaded metric values, regrouping each file's list of metric pairs into one list of
 * path-value pairs per metric ID, and writes each list to the metrics index under its ID. A
 * deletion carries only partition and path, so processDeleted reads the results stored before this
 * upload to learn which metric IDs each deleted path had, then removes those paths from every such
 * metric. The collected values stay in valuesByMetric from the extract calls through persist,
 * until reset clears them.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.external.ExternalAnalysisValueIndex;
import com.melnevo.index.external.result.ExternalAnalysisResultMetrics;
import com.melnevo.index.external.result.ExternalAnalysisResults;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores uploaded metric values in the metrics index, where each metric's values are kept under the metric's ID.
 */
public class ExternalAnalysisResultMetricsProcessor
		extends ExternalAnalysisResultProcessorBase<ExternalAnalysisResultMetrics> {

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "metrics")
	private MetricsIndex metricsIndex;

	/** The uploaded results before this upload, to find the metrics of deleted files. */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private ExternalAnalysisValueIndex previousValueIndex;

	/** The extracted values by metric ID. */
	private final Map<String, PairList<String, Serializable>> valuesByMetric = new LinkedHashMap<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		// Every path is accepted, so metrics of any kind of uniform path are collected.
		return true;
	}

	@Override
	public Class<ExternalAnalysisResultMetrics> getResultClass() {
		return ExternalAnalysisResultMetrics.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath, ExternalAnalysisResultMetrics analysisResult,
			CommitDescriptor resultsCommit, CommitDescriptor resultsForCommit, @Nullable BasicTokenElementInfo element) {
		PairList<String, Serializable> metrics = analysisResult.getData();
		// For example, file a with pairs (loc,10) and (com,3) adds (a,10) to loc and (a,3) to com;
		// the partition is not part of the key, so the same path from two partitions lands in one
		// list.
		for (int i = 0; i < metrics.size(); i++) {
			valuesByMetric.computeIfAbsent(metrics.getFirst(i), metricId -> new PairList<>())
					.add(uniformPath.toString(), metrics.getSecond(i));
		}
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		for (Map.Entry<String, PairList<String, Serializable>> entry : valuesByMetric.entrySet()) {
			// The metric ID goes in as the second argument, after the path-value pairs.
			metricsIndex.setMetricValues(entry.getValue(), entry.getKey());
		}
	}

	/** Removes the values of the metrics that were uploaded for the deleted files. */
	@Override
	public void processDeleted(List<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		ListMap<String, String> pathsByPartition = new ListMap<>();
		deletedPartitionAndPaths.forEach(partitionAndPath -> pathsByPartition.add(partitionAndPath.getPartition(),
				partitionAndPath.getUniformPath()));
		ListMap<String, String> pathsByMetric = new ListMap<>();
		for (String partition : pathsByPartition.getKeys()) {
			List<String> paths = pathsByPartition.getCollection(partition);
			// The returned list runs parallel to paths, so index i below refers to the same file
			// in both lists.
			List<ExternalAnalysisResults> previousResults = previousValueIndex.getExternalAnalysisResults(partition,
					paths);
			for (int i = 0; i < paths.size(); i++) {
				// A deleted path with no previous results had no metrics to remove.
				if (previousResults.get(i) == null) {
					continue;
				}
				for (ExternalAnalysisResultMetrics metrics : previousResults.get(i)
						.getByType(ExternalAnalysisResultMetrics.class)) {
					// The metric IDs are the first elements of the stored pairs.
					for (String metricId : metrics.getData().getFirstList()) {
						pathsByMetric.add(metricId, paths.get(i));
					}
				}
			}
		}
		for (String metricId : pathsByMetric.getKeys()) {
			// Issues one remove per metric ID, covering the deleted paths of all partitions
			// together.
			metricsIndex.removeEntries(new ArrayList<>(pathsByMetric.getCollection(metricId)), metricId);
		}
	}

	@Override
	public void reset() {
		// Drops the collected values so that the next batch does not persist them again.
		valuesByMetric.clear();
	}
}
