package org.solmerio.engine.service.issue;

import com.melnevo.core.user.User;
import com.melnevo.index.issues.WorkItemHistoryIndexAggregation;
import com.melnevo.index.query.QueryableEntityUtils.QueryContext;
import com.melnevo.index.query.StoredQueryIndex.EStoredQueryType;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.ApiBase;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Runs issue queries at the current time, on the head of the project's default branch. This is the
 * older entry point of the services that do not pass a branch or a {@link QueryContext}; newer code
 * calls {@link com.melnevo.index.query.QueryableEntityUtils#runIssueQuery} directly.
 */
public final class IssueMetricQueryUtils {

	private IssueMetricQueryUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Runs the given issue query on the given issue index, now, on the default branch, and returns
	 * the internal IDs of the matching issues. Named queries and user-relative terms resolve for the
	 * given user.
	 */
	public static List<String> runIssueQueryNow(IKeyedObjectIndex<?> issueIndex, String query,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem,
			@Nullable User user) throws StorageException, QueryParsingException, QueryCompilationException {
		String branch = ApiBase.getDefaultBranchName(projectStorageSystem);
		QueryContext context = QueryContext.ofTimestamp(projectStorageSystem, globalStorageSystem, user,
				EStoredQueryType.ISSUE, System.currentTimeMillis(), branch);
		return QueryEngine.selectIds(issueIndex, query, context);
	}

	/**
	 * Runs the given issue query on the issue history of the head of the default branch, now, and
	 * returns the internal IDs of the matching issues.
	 */
	public static List<String> runIssueQueryNow(String query, ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, @Nullable User user)
			throws StorageException, QueryParsingException, QueryCompilationException {
		String branch = ApiBase.getDefaultBranchName(projectStorageSystem);
		IKeyedObjectIndex<?> issueIndex = WorkItemHistoryIndexAggregation.forIssues(projectStorageSystem,
				HistoryAccessOption.readHead(branch), Long.MAX_VALUE);
		return runIssueQueryNow(issueIndex, query, projectStorageSystem, globalStorageSystem, user);
	}

	/**
	 * Returns the metrics of the stored issue or spec item query at the given uniform path, as on the default branch
	 * at the given time, or null if there are none.
	 */
	public static @Nullable MetricDirectoryEntry getIssueMetricEntry(String uniformPath, long timestamp,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, @Nullable User user)
			throws StorageException {
		UniformPath path = UniformPath.parse(uniformPath);
		return MetricRetrievalStrategyFactory.getStrategy(path, projectStorageSystem, globalStorageSystem, user)
				.getMetricDirectoryEntry(path, HistoryAccessOption.readTimestamp(
						ApiBase.getDefaultBranchName(projectStorageSystem), timestamp));
	}
}
