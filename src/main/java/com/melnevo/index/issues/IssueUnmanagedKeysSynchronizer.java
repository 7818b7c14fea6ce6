/*
 * For the commit being processed, looks up its issues in the commit-to-issue mapping and merges
 * the commit's file keys into each issue's set in the history index. Malformed internal IDs are
 * dropped by PathIssueSynchronizer.toIssueIds.
 */
package com.melnevo.index.issues;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.wia.MelnevoIssueId;

import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Adds the files a commit changed to the affected files of the commit's issues (as mapped by the commit-to-issue
 * mapping), in the {@link IssueUnmanagedKeysHistoryIndex}.
 */
public class IssueUnmanagedKeysSynchronizer extends ChangeProcessorAnalysisStep {

	/** The files changed by the commit. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryCommitIssueMappingIndex commitIssueMappingIndex;

	/**
	 * Written through a merge, so a later commit adds to an issue's files instead of replacing
	 * them.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueUnmanagedKeysHistoryIndex unmanagedKeysIndex;

	@Override
	public void execute() throws Exception {
		List<MelnevoIssueId> issueIds = PathIssueSynchronizer
				.toIssueIds(commitIssueMappingIndex.getIssuesForCommit(getSchedulingCommit()));
		// Nothing to record without issues or files, so no write is made.
		if (issueIds.isEmpty() || contentDelta.getAllKeysAsStrings().isEmpty()) {
			return;
		}
		// Example: an issue holding {a, b} and a commit touching {b, c} ends with {a, b, c}, count
		// 3.
		unmanagedKeysIndex.addAffectedFiles(CollectionUtils.map(issueIds, MelnevoIssueId::getInternalId),
				new HashSet<>(contentDelta.getAllKeysAsStrings()));
	}
}
