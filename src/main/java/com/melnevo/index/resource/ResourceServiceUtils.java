package com.melnevo.index.resource;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex.EMetricSchemaType;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;

/** Helpers of the services that read the content and the metrics of the elements of a project. */
public final class ResourceServiceUtils {

	private ResourceServiceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Opens the content index holding the element at the path. */
	public static TokenElementIndex openContentIndex(String uniformPath, @Nullable HistoryAccessOption historyAccessOption,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		return projectStorageSystem.openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);
	}

	/** Opens the content index holding the element at the uniform path. */
	public static TokenElementIndex openContentIndex(UniformPath uniformPath,
			@Nullable HistoryAccessOption historyAccessOption, ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		return openContentIndex(uniformPath.toString(), historyAccessOption, projectStorageSystem);
	}

	/** Opens the metric directory holding the metrics of the element at the path (by the type of the path). */
	public static MetricDirectoryIndex openMetricDirectoryIndex(String uniformPath,
			ProjectStorageSystem projectStorageSystem, @Nullable HistoryAccessOption historyAccessOption)
			throws StorageException {
		String indexName = switch (getSchemaType(uniformPath)) {
			case CODE -> "metric-directory";
			case PROCESS -> "process-metric-directory";
			case TEST_EXECUTION -> "test-execution-metric-directory";
			case WORK_ITEM -> "work-item-metrics-directory";
		};
		return projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, indexName, historyAccessOption);
	}

	/** Returns the latest schema of the public metrics of the element at the path. */
	public static MetricDirectorySchema getMetricDirectorySchema(String uniformPath,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		return getMetricDirectorySchema(uniformPath, projectStorageSystem, null);
	}

	/** Returns the schema of the public metrics of the element at the path, as seen with the access option. */
	public static MetricDirectorySchema getMetricDirectorySchema(String uniformPath,
			ProjectStorageSystem projectStorageSystem, @Nullable HistoryAccessOption historyAccessOption)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(MetricSchemaIndex.class,
				getSchemaType(uniformPath).getIndexName(), historyAccessOption).getPublicSchema();
	}

	/** Returns the type of metric schema of the element at the path (code metrics for unknown types). */
	private static EMetricSchemaType getSchemaType(String uniformPath) {
		EMetricSchemaType schemaType = EMetricSchemaType
				.forUniformPathType(UniformPathCompatibilityUtil.convert(uniformPath).getType());
		if (schemaType == null) {
			return EMetricSchemaType.CODE;
		}
		return schemaType;
	}

	/** Creates an artificial, empty entry for the path: without metrics and with a single child named "empty". */
	public static MetricDirectoryEntry createEmptyMetricDirectoryEntry(UniformPath uniformPath) {
		MetricDirectorySchema emptySchema = new MetricDirectorySchema();
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath.toString(), emptySchema);
		entry.insertOrUpdateChild(new MetricDirectoryEntry("empty", emptySchema));
		return entry;
	}

	/**
	 * Adapts the entry (and its children) in place to the schema: the metrics of the schema that the entry lacks are
	 * appended with their default values.
	 */
	public static MetricDirectoryEntry adjustSchemaEntries(MetricDirectorySchema schema, MetricDirectoryEntry entry) {
		Object[] values = entry.getValues();
		if (values.length >= schema.getEntries().size()) {
			return entry;
		}
		Object[] newValues = new Object[schema.getEntries().size() - values.length];
		for (int i = 0; i < newValues.length; i++) {
			newValues[i] = schema.getEntry(values.length + i).getValueType().getDefaultValue();
		}
		entry.setValues(CollectionUtils.concatenateArrays(values, newValues));
		for (Map.Entry<String, Object[]> child : entry.getChildMetricsMap().entrySet()) {
			entry.setChildMetrics(child.getKey(), CollectionUtils.concatenateArrays(child.getValue(), newValues));
		}
		return entry;
	}

	/**
	 * Returns the prefix of the index keys of the element at the path and below: for a container (directory), the
	 * path with a trailing separator, so that siblings sharing the name as prefix are not matched; otherwise the path.
	 */
	public static String getUniformPathPrefixContainerAware(ContainerIndex containerIndex, String uniformPath)
			throws StorageException {
		String path = StringUtils.stripSuffix(uniformPath, UniformPathUtils.SEPARATOR);
		if (path.isEmpty() || containerIndex.getContainer(path) == null) {
			return path;
		}
		return path + UniformPathUtils.SEPARATOR;
	}

	/**
	 * Resolves the path of an architecture element to the single file it stands for. Paths of other elements are
	 * returned as they are; architecture paths that stand for no or several files give an empty result.
	 */
	public static Optional<String> resolveUniqueArchitectureElementPath(String uniformPath,
			MetricsToArchitectureMetricsMappingIndex mappingIndex) throws StorageException {
		if (!ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return Optional.of(uniformPath);
		}
		Set<String> files = ArchitectureMetricsUtils.getLeafPaths(mappingIndex, uniformPath);
		if (files.size() != 1) {
			return Optional.empty();
		}
		return Optional.of(CollectionUtils.getAny(files));
	}
}
