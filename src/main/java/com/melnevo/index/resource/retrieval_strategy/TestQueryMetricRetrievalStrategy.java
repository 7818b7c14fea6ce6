/*
 * Counts the tests that a stored test query matches. getIssueIds evaluates the query behind the
 * path against the test history index, read with the given access option, and the base helper
 * builds the entry from the resulting ids. getHistoryIndex supplies that same index per commit for
 * the inherited history code.
 */
package com.melnevo.index.resource.retrieval_strategy;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.StoredQueryMetricRetrievalStrategyBase;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.user.User;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.tests.TestHistoryIndex;

/** {@link StoredQueryMetricRetrievalStrategyBase} implementation for test queries: the number of matching tests. */
public class TestQueryMetricRetrievalStrategy extends StoredQueryMetricRetrievalStrategyBase {

	/** Constructor. */
	public TestQueryMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, @Nullable User currentUser) {
		// Passes the TEST query type to the base class, so this strategy serves test-type stored
		// queries.
		super(projectStorageSystem, globalStorageSystem, currentUser, StoredQueryIndex.EStoredQueryType.TEST);
	}

	@Override
	public @Nullable MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		List<String> testIds = getIssueIds(uniformPath,
				projectStorageSystem.openProjectIndex(TestHistoryIndex.class, historyAccessOption), historyAccessOption);
		// A null from getIssueIds yields no entry at all, while an empty list still reaches the
		// entry builder.
		if (testIds == null) {
			return null;
		}
		return getMetricDirectoryEntry(testIds, uniformPath, 1);
	}

	@Override
	protected String getBasicMetricName() {
		return "Tests";
	}

	@Override
	protected IKeyedObjectIndex<?> getHistoryIndex(CommitDescriptor commit) throws StorageException {
		// readCommit opens the index as of the given commit, just as getMetricDirectoryEntry opens
		// it through an access option.
		return projectStorageSystem.openProjectIndex(TestHistoryIndex.class, HistoryAccessOption.readCommit(commit));
	}
}
