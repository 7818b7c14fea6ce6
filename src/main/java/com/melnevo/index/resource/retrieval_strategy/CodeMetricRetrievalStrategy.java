/*
 * Serves code metrics from the project's metric directory and metric trend indices, taking all
 * index access from the base class. It strips out entries for the architecture, code-scopes and
 * "-architecture-files-" roots. A single-entry lookup removes those roots as children of the root
 * entry only, while a batch lookup drops every entry whose path starts with one of them. Trend
 * extraction rejects hidden-only instances before it opens the trend index.
 */
package com.melnevo.index.resource.retrieval_strategy;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.directory.TrendIndexBase;
import com.melnevo.core.metrics.schema.IMetricSchemaRetriever;
import com.melnevo.core.user.User;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.metrics.code_scopes.CodeScopesMetricsUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/** {@link IMetricRetrievalStrategy} for metrics of type {code} */
public class CodeMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {

	public CodeMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem,
			@Nullable User currentUser,
			IMetricSchemaRetriever schemaRetriever, boolean onlyHidden) {
		// The onlyHidden flag picks between the hidden and the public directory index and schema
		// for the life of this instance.
		super(projectStorageSystem, globalStorageSystem, currentUser, schemaRetriever, onlyHidden);
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end) throws StorageException {
		// Throws UnsupportedOperationException for a hidden-only instance, so no index is opened
		// in that case.
		verifyNotHiddenForTrend();
		// Opened with a null history option; extractTrend narrows the read to the commits it
		// resolves between start and end.
		MetricTrendIndex trendIndex = projectStorageSystem
				.openProjectIndex(MetricTrendIndex.class, "metric-trend", null);
		return extractTrend(trendIndex, uniformPath, start, end);
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The path is stripped only to recognise the root: "/" becomes the empty string, which
		// triggers the child removal below.
		String path = stripPath(uniformPath);

		MetricDirectoryEntry entry = super.getMetricDirectoryEntry(uniformPath, historyAccessOption);
		// The base class returns null when the history option is null or the index has no entry,
		// and a null entry is passed back as is.
		if (entry != null) {
			removeArtificialPaths(path, entry);
		}
		return entry;
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) throws StorageException {
		var metricDirectoryEntries = super.getMetricDirectoryEntries(uniformPathPrefixes, historyAccessOption);
		// Drops whole entries, including any nested below the artificial roots, because the test
		// is a prefix match.
		return metricDirectoryEntries.stream().filter(metricDirectoryEntry -> !isArtificialEntry(metricDirectoryEntry))
				.collect(Collectors.toList());
	}

	private static boolean isArtificialEntry(MetricDirectoryEntry metricDirectoryEntry) {
		// This is a prefix test on the raw uniform path, so a path such as
		// "-architecture-files-/x" also counts as artificial.
		return metricDirectoryEntry.getUniformPath().startsWith(ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES)
				|| metricDirectoryEntry.getUniformPath().startsWith(CodeScopesMetricsUtils.CODE_SCOPES_ROOT_PATH)
				|| metricDirectoryEntry.getUniformPath().startsWith("-architecture-files-");
	}

	private static void removeArtificialPaths(String uniformPath, MetricDirectoryEntry entry) {
		// Only the root entry (empty stripped path) has its artificial children removed; any other
		// entry is returned unchanged.
		if (uniformPath.isEmpty()) {
			entry.removeChild(ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES);
			entry.removeChild(CodeScopesMetricsUtils.CODE_SCOPES_ROOT_PATH);
			entry.removeChild("-architecture-files-");
		}
	}
}
