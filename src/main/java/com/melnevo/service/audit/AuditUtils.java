/*
 * Helpers for the audit services. getSubUniformPaths lists the files of the content index at or
 * below a path. getFileMetricValueAsNumber reads one metric for a file or directory, falling back
 * to the child values stored with the parent directory.
 */
package com.melnevo.service.audit;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.service.framework.IMelnevoServiceInfo;

/** Utilities for the audit services. */
public final class AuditUtils {

	/**
	 * The empty private constructor keeps the class from being instantiated.
	 */
	private AuditUtils() {
	}

	/**
	 * Returns the uniform paths of the files (in the content index) at or below the uniform path.
	 */
	public static List<UniformPath> getSubUniformPaths(IMelnevoServiceInfo serviceInfo,
			@Nullable HistoryAccessOption historyAccessOption, UniformPath uniformPath) throws StorageException {
		TokenElementIndex contentIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(TokenElementIndex.class,
				"content", historyAccessOption);
		String path = uniformPath.toString();
		// An empty path stands for the whole project; any other path is first narrowed with a
		// prefix query.
		List<String> candidates = path.isEmpty() ? contentIndex.getAllUniformPaths()
				: contentIndex.getUniformPathsStartingWith(path);
		List<UniformPath> result = new ArrayList<>();
		for (String candidate : candidates) {
			// A prefix query for "src/a" also returns "src/ab/x", so only the path itself or paths
			// below "src/a/" are kept; a path that already ends with "/" is not given a second
			// separator.
			if (path.isEmpty() || candidate.equals(path) || candidate.startsWith(path.endsWith("/") ? path : path + "/")) {
				result.add(UniformPath.parse(candidate));
			}
		}
		return result;
	}

	/**
	 * Returns the value of the metric for the file (or directory), if the metric and the value exist. File metrics are
	 * stored with the entry of their directory.
	 */
	public static Optional<Number> getFileMetricValueAsNumber(String uniformPath,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema schema, String metricName)
			throws StorageException {
		// An unknown metric returns empty before the index is read at all.
		int position = schema.getValuePosition(metricName);
		if (position == MetricDirectorySchema.NOT_AVAILABLE_VALUE_POSITION) {
			return Optional.empty();
		}
		MetricDirectoryEntry entry = metricDirectoryIndex.getMetricDirectoryEntry(uniformPath);
		if (entry != null) {
			// When the path has its own entry, that entry is used and the parent is not consulted.
			return asNumber(entry.getValueOrDefault(position, null));
		}
		MetricDirectoryEntry parentEntry = metricDirectoryIndex
				.getMetricDirectoryEntry(UniformPathUtils.getParentPath(uniformPath));
		if (parentEntry == null) {
			return Optional.empty();
		}
		Object[] values = parentEntry.getChildMetricsMap().get(uniformPath);
		// A file whose value array is shorter than the metric's position has no value for it.
		if (values == null || position >= values.length) {
			return Optional.empty();
		}
		return asNumber(values[position]);
	}

	/**
	 * Null and non-numeric values both map to empty.
	 */
	private static Optional<Number> asNumber(@Nullable Object value) {
		if (value instanceof Number number) {
			return Optional.of(number);
		}
		return Optional.empty();
	}
}
