package com.melnevo.index.resource.metrics.architecture;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.AnalysisStep;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;

/**
 * Keeps the architectures view in sync: the metric values of each file mapped to an architecture component are copied
 * to the paths of the {@link MetricsToArchitectureMetricsMappingIndex} in the "architecture-metrics" index.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ArchitectureMetricsIndexSynchronizer extends ChangeProcessorAnalysisStep {

	/** The changed mappings. */
	@DeltaSource(MetricsToArchitectureMetricsMappingIndex.class)
	private KeyDelta mappingDelta;

	/** The mappings of files to architecture paths. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetricsToArchitectureMetricsMappingIndex mappingIndex;

	/** The changed metric values of the files. */
	@DeltaSource.Named(index = MetricsIndex.class, name = "metrics")
	private KeyDelta metricsDelta;

	/** The metric values of the files. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "metrics")
	private MetricsIndex metricsIndex;

	/** The metric values of the architectures view. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "architecture-metrics")
	private MetricsIndex architectureMetricsIndex;

	/** The metric schema, which names the metric partitions. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "metric-schema")
	private MetricSchemaIndex metricSchemaIndex;

	@Override
	public void execute() throws StorageException {
		List<String> partitions = metricSchemaIndex.getMetricPartitions(getSchedulingCommit().getTimestamp());
		architectureMetricsIndex.removeEntries(mappingDelta.getDeletedKeysAsStrings(), partitions);

		// new mappings get all values of their files, the others the changed ones
		ListMap<String, String> mappingsByPartition = new ListMap<>();
		for (String mapping : mappingDelta.getAddedOrChangedKeysAsStrings()) {
			partitions.forEach(partition -> mappingsByPartition.add(partition, mapping));
		}
		ListMap<String, String> changedPathsByPartition = toPathsByPartition(metricsDelta.getAddedOrChangedKeys());
		ListMap<String, String> deletedPathsByPartition = toPathsByPartition(metricsDelta.getDeletedKeys());
		if (!changedPathsByPartition.isEmpty() || !deletedPathsByPartition.isEmpty()) {
			ListMap<String, String> mappingsByPath = new ListMap<>();
			for (String mapping : mappingIndex
					.getMappingsStartingWith(ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES)) {
				mappingsByPath.add(MetricsToArchitectureMetricsMappingIndex.splitMapping(mapping)[1], mapping);
			}
			for (String partition : deletedPathsByPartition.getKeys()) {
				List<String> mappings = new ArrayList<>();
				deletedPathsByPartition.getCollectionOrEmpty(partition)
						.forEach(path -> mappings.addAll(mappingsByPath.getCollectionOrEmpty(path)));
				architectureMetricsIndex.removeEntries(mappings, List.of(partition));
			}
			for (String partition : changedPathsByPartition.getKeys()) {
				changedPathsByPartition.getCollectionOrEmpty(partition).forEach(
						path -> mappingsByPartition.addAll(partition, mappingsByPath.getCollectionOrEmpty(path)));
			}
		}
		copyValues(mappingsByPartition);
	}

	/** Returns the paths of the raw keys of the metrics index by partition. */
	private ListMap<String, String> toPathsByPartition(List<StorageKey> keys) throws StorageException {
		return metricsIndex.rawIndexKeysToPartitionToUniformMap(CollectionUtils.map(keys, StorageKey::getBytes));
	}

	/** Copies the values of the files in each partition to their mappings. */
	private void copyValues(ListMap<String, String> mappingsByPartition) throws StorageException {
		List<PairList<String, Serializable>> allValues = new ArrayList<>();
		List<String> partitions = new ArrayList<>();
		for (String partition : mappingsByPartition.getKeys()) {
			List<String> mappings = new ArrayList<>(new HashSet<>(mappingsByPartition.getCollectionOrEmpty(partition)));
			List<Object> values = metricsIndex.getMetricValues(MetricsIndex.buildPartitionAndPathList(List.of(partition),
					CollectionUtils.map(mappings, mapping -> MetricsToArchitectureMetricsMappingIndex.splitMapping(mapping)[1])));
			PairList<String, Serializable> architectureValues = new PairList<>();
			for (int i = 0; i < mappings.size(); i++) {
				if (values.get(i) instanceof Serializable value) {
					architectureValues.add(mappings.get(i), value);
				}
			}
			allValues.add(architectureValues);
			partitions.add(partition);
		}
		architectureMetricsIndex.setMetricValues(allValues, partitions);
	}
}
