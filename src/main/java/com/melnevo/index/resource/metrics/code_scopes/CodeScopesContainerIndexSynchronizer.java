package com.melnevo.index.resource.metrics.code_scopes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.index.resource.ContainerSynchronizerBase;
import com.melnevo.index.resource.TokenElementIndex;

/**
 * Synchronizes the container index with the paths of the code scopes view, i.e. the paths with values in the
 * "code-scopes-metrics" index. The content hash of such a path is the one of the code file it stands for.
 */
public class CodeScopesContainerIndexSynchronizer extends ContainerSynchronizerBase {

	/** The changes of the metric values of the code scopes view. */
	@DeltaSource.Named(index = MetricsIndex.class, name = "code-scopes-metrics")
	private KeyDelta metricsDelta;

	/** The metric values of the code scopes view. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "code-scopes-metrics")
	private MetricsIndex metricsIndex;

	/** The code files. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex contentIndex;

	/** The metric schema, which names the metric partitions. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "metric-schema")
	private MetricSchemaIndex metricSchemaIndex;

	@Override
	protected List<String> getContentHashesForAddedOrChangedKeys(List<String> addedOrChangedKeys)
			throws StorageException {
		return getContentHashes(CollectionUtils.map(addedOrChangedKeys, CodeScopesMetricsUtils::getCodePath),
				contentIndex);
	}

	@Override
	protected List<String> getAddedOrChangedFiles() throws StorageException {
		return toUniformPaths(metricsDelta.getAddedOrChangedKeys());
	}

	@Override
	protected List<String> getDeletedKeys() throws StorageException {
		List<String> deletedPaths = toUniformPaths(metricsDelta.getDeletedKeys());
		// a path whose values were removed in one partition and set in another stays
		deletedPaths.removeAll(toUniformPaths(metricsDelta.getAddedOrChangedKeys()));
		// as does a path that still has values in another partition
		List<String> partitions = metricSchemaIndex.getMetricPartitions(getSchedulingCommit().getTimestamp());
		List<Object> values = metricsIndex
				.getMetricValues(MetricsIndex.buildPartitionAndPathList(partitions, deletedPaths));
		Set<String> pathsWithValues = new HashSet<>();
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) != null) {
				pathsWithValues.add(deletedPaths.get(i % deletedPaths.size()));
			}
		}
		deletedPaths.removeAll(pathsWithValues);
		return deletedPaths;
	}

	/** Returns the (distinct) uniform paths of the raw keys of the metrics index. */
	private List<String> toUniformPaths(List<StorageKey> keys) throws StorageException {
		return new ArrayList<>(metricsIndex.rawIndexKeysToUniformPaths(CollectionUtils.map(keys, StorageKey::getBytes)));
	}
}
