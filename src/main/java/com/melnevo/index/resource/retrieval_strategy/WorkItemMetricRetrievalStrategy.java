/*
 * Reads work item metrics through the base class, which calls the two overrides here:
 * openMetricDirectoryIndex picks the directory index for a history access option, and
 * extractMetricHistory reads the trend of a path between two commits. The two index names given to
 * the constructor choose which named directory and trend indexes are opened. The onlyHidden flag,
 * kept by the base, switches the directory to the hidden-metric index and is checked by
 * verifyNotHiddenForTrend before any trend is read.
 */
package com.melnevo.index.resource.retrieval_strategy;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.configuration.analyses.MetricNames;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.metrics.directory.HiddenMetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexBase;
import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.directory.TrendIndexBase;
import com.melnevo.core.metrics.schema.IMetricSchemaRetriever;
import com.melnevo.core.user.User;

/**
 * {@link IMetricRetrievalStrategy} for the metrics of work items (spec items and issues), read from the given metric
 * directory and trend.
 */
public class WorkItemMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {

	/** The code metrics that are shown for work items by default (those of the code linked to them). */
	public static final Set<String> INCLUDED_DEFAULT_METRICS = Set.of(MetricNames.FILES, MetricNames.LINES_OF_CODE,
			MetricNames.SOURCE_LINES_OF_CODE, MetricNames.LINE_COVERAGE, MetricNames.BRANCH_COVERAGE,
			MetricNames.METHOD_COVERAGE);

	/** The name of the metric directory. */
	private final String metricDirectoryIndexName;

	/** The name of the metric trend. */
	private final String metricTrendIndexName;

	/** Constructor. */
	public WorkItemMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, @Nullable User currentUser, String metricDirectoryIndexName,
			String metricTrendIndexName, IMetricSchemaRetriever schemaRetriever, boolean onlyHidden) {
		// The base keeps the storages, user, schema retriever and onlyHidden flag; only the two
		// index names are kept here, for the overrides below.
		super(projectStorageSystem, globalStorageSystem, currentUser, schemaRetriever, onlyHidden);
		this.metricDirectoryIndexName = metricDirectoryIndexName;
		this.metricTrendIndexName = metricTrendIndexName;
	}

	@Override
	protected MetricDirectoryIndexBase openMetricDirectoryIndex(HistoryAccessOption historyAccessOption)
			throws StorageException {
		// With onlyHidden set, metricDirectoryIndexName is ignored and the unnamed
		// HiddenMetricDirectoryIndex is opened for the same access option.
		if (onlyHidden) {
			return projectStorageSystem.openProjectIndex(HiddenMetricDirectoryIndex.class, historyAccessOption);
		}
		return projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, metricDirectoryIndexName,
				historyAccessOption);
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath,
			CommitDescriptor start, CommitDescriptor end) throws StorageException {
		// Runs before the trend index is opened, so its check comes first.
		verifyNotHiddenForTrend();
		// The trend index is opened with null instead of a history access option; the range read
		// is set by start and end, passed on to the base's extractTrend.
		return extractTrend(
				projectStorageSystem.openProjectIndex(MetricTrendIndex.class, metricTrendIndexName, null),
				uniformPath, start, end);
	}
}
