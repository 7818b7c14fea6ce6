package com.melnevo.index.resource.metrics.code_scopes;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.AnalysisStep;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.index.resource.CodeScopesMappingIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

/**
 * Keeps the code scopes view in sync: the metric values of each code file are copied to the path of the file below its
 * code scope ({@link CodeScopesMetricsUtils#getCodeScopesPath(CodeScopeName, String)}) in the "code-scopes-metrics"
 * index, and the code scope of each file is recorded in the {@link CodeScopesMappingIndex}.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CodeScopesMetricsIndexSynchronizer extends ChangeProcessorAnalysisStep {

	/** The changed files. */
	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta contentDelta;

	/** The files. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex contentIndex;

	/** The changed metric values of the files. */
	@DeltaSource.Named(index = MetricsIndex.class, name = "metrics")
	private KeyDelta metricsDelta;

	/** The metric values of the files. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "metrics")
	private MetricsIndex metricsIndex;

	/** The metric values of the code scopes view. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "code-scopes-metrics")
	private MetricsIndex codeScopesMetricsIndex;

	/** The metric schema, which names the metric partitions. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "metric-schema")
	private MetricSchemaIndex metricSchemaIndex;

	/** The code scope of each file. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CodeScopesMappingIndex codeScopesMappingIndex;

	@Override
	public void execute() throws StorageException {
		List<String> partitions = metricSchemaIndex.getMetricPartitions(getSchedulingCommit().getTimestamp());

		// files removed from or moved to another code scope lose their old code scopes path
		Map<String, CodeScopeName> oldScopes = getCodeScopes(contentDelta.getAllKeysAsStrings());
		Map<String, CodeScopeName> newScopes = new HashMap<>();
		List<String> changedFiles = contentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> elements = contentIndex.getTokenElements(changedFiles);
		for (int i = 0; i < changedFiles.size(); i++) {
			if (elements.get(i) != null) {
				newScopes.put(changedFiles.get(i), CodeScopeDetail.getCodeScopeNameFromTokenElement(elements.get(i)));
			}
		}
		Set<String> pathsToRemove = new HashSet<>();
		oldScopes.forEach((path, scope) -> {
			if (!scope.equals(newScopes.get(path))) {
				pathsToRemove.add(CodeScopesMetricsUtils.getCodeScopesPath(scope, path));
			}
		});
		codeScopesMetricsIndex.removeEntries(pathsToRemove, partitions);
		codeScopesMappingIndex.removeMappings(contentDelta.getDeletedKeysAsStrings());
		codeScopesMappingIndex.setMappings(newScopes);

		// files new in their code scope get all their values, the others the changed ones
		ListMap<String, String> pathsByPartition = new ListMap<>();
		for (String path : newScopes.keySet()) {
			if (!newScopes.get(path).equals(oldScopes.get(path))) {
				partitions.forEach(partition -> pathsByPartition.add(partition, path));
			}
		}
		ListMap<String, String> deletedPathsByPartition = metricsIndex
				.rawIndexKeysToPartitionToUniformMap(CollectionUtils.map(metricsDelta.getDeletedKeys(), StorageKey::getBytes));
		pathsByPartition.addAll(metricsIndex.rawIndexKeysToPartitionToUniformMap(
				CollectionUtils.map(metricsDelta.getAddedOrChangedKeys(), StorageKey::getBytes)));

		Set<String> metricPaths = new HashSet<>(pathsByPartition.getValues());
		metricPaths.addAll(deletedPathsByPartition.getValues());
		Map<String, CodeScopeName> scopes = getCodeScopes(metricPaths);
		scopes.putAll(newScopes);
		for (String partition : deletedPathsByPartition.getKeys()) {
			codeScopesMetricsIndex.removeEntries(toCodeScopesPaths(deletedPathsByPartition.getCollection(partition),
					scopes), List.of(partition));
		}
		copyValues(pathsByPartition, scopes);
	}

	/** Copies the values of the files in each partition to the paths of the files in their code scopes. */
	private void copyValues(ListMap<String, String> pathsByPartition, Map<String, CodeScopeName> scopes)
			throws StorageException {
		List<PairList<String, Serializable>> allValues = new ArrayList<>();
		List<String> partitions = new ArrayList<>();
		for (String partition : pathsByPartition.getKeys()) {
			List<String> paths = CollectionUtils.filter(new ArrayList<>(new HashSet<>(
					pathsByPartition.getCollection(partition))), scopes::containsKey);
			List<Object> values = metricsIndex
					.getMetricValues(MetricsIndex.buildPartitionAndPathList(List.of(partition), paths));
			PairList<String, Serializable> codeScopesValues = new PairList<>();
			for (int i = 0; i < paths.size(); i++) {
				if (values.get(i) instanceof Serializable value) {
					codeScopesValues.add(CodeScopesMetricsUtils.getCodeScopesPath(scopes.get(paths.get(i)), paths.get(i)),
							value);
				}
			}
			allValues.add(codeScopesValues);
			partitions.add(partition);
		}
		codeScopesMetricsIndex.setMetricValues(allValues, partitions);
	}

	/** Returns the recorded code scopes of the files (files without one are left out). */
	private Map<String, CodeScopeName> getCodeScopes(Collection<String> paths) throws StorageException {
		Map<String, CodeScopeName> scopes = new HashMap<>();
		codeScopesMappingIndex.getMappings(CollectionUtils.map(paths, path -> UniformPathCompatibilityUtil.convert(path)))
				.forEach((path, scope) -> scopes.put(path.toString(), scope));
		return scopes;
	}

	/** Returns the code scopes paths of the files that have a code scope. */
	private static List<String> toCodeScopesPaths(Collection<String> paths, Map<String, CodeScopeName> scopes) {
		return paths.stream().filter(path -> scopes.get(path) != null)
				.map(path -> CodeScopesMetricsUtils.getCodeScopesPath(Objects.requireNonNull(scopes.get(path)), path))
				.toList();
	}
}
