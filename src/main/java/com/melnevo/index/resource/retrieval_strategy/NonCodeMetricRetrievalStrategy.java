/*
 * Reads process-artifact metrics from two project indexes: "process-metric-directory" for entries
 * and "process-metric-trend" for history. Entry lookup, schema handling and trend extraction are
 * inherited from the base class. This subclass only decides which index each of those reads uses
 * and how it is opened.
 */
package com.melnevo.index.resource.retrieval_strategy;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexBase;
import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.directory.TrendIndexBase;
import com.melnevo.core.metrics.schema.IMetricSchemaRetriever;
import com.melnevo.core.user.User;

/** {@link IMetricRetrievalStrategy} for the metrics of non-code elements (process artifacts). */
public class NonCodeMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {

	/** Constructor. */
	public NonCodeMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, @Nullable User currentUser,
			IMetricSchemaRetriever schemaRetriever) {
		// The final false fills the constructor slot that VirtualFileSystemMetricRetrievalStrategy
		// fills from its onlyHidden argument.
		super(projectStorageSystem, globalStorageSystem, currentUser, schemaRetriever, false);
	}

	@Override
	protected MetricDirectoryIndexBase openMetricDirectoryIndex(HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The access option chooses the state of the index that is opened, so the inherited
		// lookups read entries as of that commit or time.
		return projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, "process-metric-directory",
				historyAccessOption);
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath,
			CommitDescriptor start, CommitDescriptor end) throws StorageException {
		// Unlike the directory index, the trend index is opened without an access option. The
		// commit range from start to end is handed to extractTrend instead.
		return extractTrend(
				projectStorageSystem.openProjectIndex(MetricTrendIndex.class, "process-metric-trend", null),
				uniformPath, start, end);
	}
}
