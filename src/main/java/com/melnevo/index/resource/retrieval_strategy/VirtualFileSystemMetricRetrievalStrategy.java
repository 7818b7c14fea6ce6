package com.melnevo.index.resource.retrieval_strategy;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.directory.TrendIndexBase;
import com.melnevo.core.metrics.schema.IMetricSchemaRetriever;
import com.melnevo.core.user.User;

/**
 * {@link IMetricRetrievalStrategy} for the virtual views on the code, i.e. the architectures and the code scopes, whose
 * metrics are kept in the code metric directory below their own roots.
 */
public class VirtualFileSystemMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {

	/** Constructor. */
	public VirtualFileSystemMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, @Nullable User currentUser, IMetricSchemaRetriever schemaRetriever,
			boolean onlyHidden) {
		super(projectStorageSystem, globalStorageSystem, currentUser, schemaRetriever, onlyHidden);
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath,
			CommitDescriptor start, CommitDescriptor end) throws StorageException {
		verifyNotHiddenForTrend();
		return extractTrend(projectStorageSystem.openProjectIndex(MetricTrendIndex.class, "metric-trend", null),
				uniformPath, start, end);
	}
}
