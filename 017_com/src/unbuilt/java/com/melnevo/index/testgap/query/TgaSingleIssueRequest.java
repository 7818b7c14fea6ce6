package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.SingleIssueDataRetriever;

import java.util.List;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;

/**
 * A test gap request limited to the changes of one issue, evaluated at the latest commit of the
 * chosen branch rather than at a fixed end commit.
 */
public class TgaSingleIssueRequest extends TgaRequestBase {

	/** Name of the HTTP GET parameter that provides the issue ID. */
	public static final String ISSUE_ID_PARAMETER_NAME = "issueId";

	/** Name of the parameter indicating whether to automatically select the branch for the query. */
	public static final String AUTO_SELECT_BRANCH_PARAMETER = "autoSelectBranch";

	/** The ID of the issue. */
	private final String issueId;

	/** The timestamp of the last commit belonging to this issue, or -1 if unknown. */
	private final long lastCommitToIssueTimestamp;

	/** Creates a test gap request for a single issue. */
	public TgaSingleIssueRequest(String issueId, String selectedBranch, long baseline, long lastCommitToIssueTimestamp,
			CoverageSourceOptionsBase coverageSourceOptions, String projectId, StorageLayer storageLayer) {
		// The end commit is always the branch head, so results move with new commits even when the
		// issue's own commits are older.
		super(coverageSourceOptions, baseline, CommitDescriptor.latestOnBranch(selectedBranch), projectId,
				storageLayer);
		this.issueId = issueId;
		this.lastCommitToIssueTimestamp = lastCommitToIssueTimestamp;
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
			CrossAnnotator crossAnnotator) throws StorageException {
		// Partitions are resolved against the method-last-tested index at retrieval time, so newly
		// uploaded coverage partitions are picked up per request.
		return new SingleIssueDataRetriever(issueId, coverageSourceOptions.getPartitions(
				dataRetrieverIndexes.getMethodLastTestedIndex()), dataRetrieverIndexes, crossAnnotator);
	}

	@Override
	protected CrossAnnotator createCrossAnnotator(List<ExecutedMethodIndex> crossAnnotationIndexes,
			SchemaAwareStorageSystem projectStorageSystem) {

		// The last issue commit timestamp is passed on so cross annotation can relate coverage to
		// the issue's last change; it is -1 when the issue has no known commits.
		return CrossAnnotator.createForIssueRequest(crossAnnotationIndexes, projectStorageSystem,
				lastCommitToIssueTimestamp);
	}

	/**
	 * Creates an instance of this class by analyzing the given HTTP query and current service state. If the query does
	 * not contain the required information, throws a ServiceException.
	 */
	public static TgaSingleIssueRequest createFromHttpQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo,
			RepositoryCommitIssueMappingIndexCache cache) throws StorageException, ServiceException {

		// Fails the request before any storage access if no issue ID is given.
		query.requireParameter(ISSUE_ID_PARAMETER_NAME);
		String issueId = query.getStringParameter(ISSUE_ID_PARAMETER_NAME);

		IssueCoverageSourceOptions issueCoverageSourceOptions = IssueCoverageSourceOptions.createFromHttpQuery(query,
				serviceInfo);
		return createFromIssueCoverageSourceOptions(issueId, issueCoverageSourceOptions, serviceInfo, cache);
	}

	/** Creates a request based on issue related coverage source options */
	public static TgaSingleIssueRequest createFromIssueCoverageSourceOptions(String issueId,
			IssueCoverageSourceOptions issueCoverageSourceOptions, ISolmeRioServiceInfo serviceInfo,
			RepositoryCommitIssueMappingIndexCache mappingIndexCache) throws StorageException {

		// A null mapping from the cache means no commits are known for the issue; the overload
		// below handles that case.
		return createFromIssueCoverageSourceOptions(issueId, issueCoverageSourceOptions,
				serviceInfo.getProjectId(), serviceInfo.getStorageLayer(),
				mappingIndexCache.getValue(issueId));
	}

	/** Creates a request based on coverage source options */
	public static TgaSingleIssueRequest createFromIssueCoverageSourceOptions(String issueId,
			IssueCoverageSourceOptions issueCoverageSourceOptions, String projectId, StorageLayer storageLayer,
			FirstLastCommit firstLastCommit) throws StorageException {

		String selectedBranch = determineIssueBranch(issueCoverageSourceOptions, firstLastCommit,
				IndexUtils.openProjectStorageSystem(storageLayer, projectId));

		// Without known commits the baseline stays 0, so every change since the start of history
		// counts.
		long baselineTimestamp = 0;
		long lastCommitToIssueTimestamp = -1;
		if (firstLastCommit != null) {
			// One millisecond before the first issue commit, so that commit itself falls inside
			// the baseline interval. Example: first commit at 1000 gives baseline 999.
			baselineTimestamp = firstLastCommit.firstCommit.getTimestamp() - 1;
			lastCommitToIssueTimestamp = firstLastCommit.lastCommit.getTimestamp();
		}

		return new TgaSingleIssueRequest(issueId, selectedBranch, baselineTimestamp, lastCommitToIssueTimestamp,
				issueCoverageSourceOptions, projectId, storageLayer);
	}

	/**
	 * Chooses the branch in priority order: explicit request parameter, then branch of the last
	 * issue commit, then the project default branch.
	 */
	private static String determineIssueBranch(IssueCoverageSourceOptions issueCoverageSourceOptions,
			FirstLastCommit firstLastCommit, CommitResolvingStorageSystem projectStorageSystem)
			throws StorageException {
		// If the caller directly specified a branch name, we return it.
		if (issueCoverageSourceOptions.isBranchExplicitlySpecified()) {
			return issueCoverageSourceOptions.getBranchName();
		}
		// Otherwise, we return the branch of the last commit related to that issue.
		if (firstLastCommit != null) {
			return firstLastCommit.lastCommit.getBranchName();
		}
		// Reached only when no branch was given and the issue has no commits.
		return getDefaultBranchName(projectStorageSystem);
	}

	@Override
	protected String getTgaRequestPrefix() {
		return "Test gap data for issue '" + issueId + "'";
	}

}
