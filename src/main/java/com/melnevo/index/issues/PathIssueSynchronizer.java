package com.melnevo.index.issues;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.wia.MelnevoIssueId;

import java.util.List;

import org.jspecify.annotations.Nullable;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;

/**
 * Records, in the {@link PathIssueIndex}, the issues of each commit (as mapped by the commit-to-issue mapping) for
 * the code files the commit changed, and drops the entries of deleted files.
 */
public class PathIssueSynchronizer extends ChangeProcessorAnalysisStep {

	/** The files changed by the commit. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryCommitIssueMappingIndex commitIssueMappingIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PathIssueIndex pathIssueIndex;

	@Override
	public void execute() throws Exception {
		pathIssueIndex.removePaths(contentDelta.getDeletedKeysAsStrings());
		List<MelnevoIssueId> issueIds = toIssueIds(commitIssueMappingIndex.getIssuesForCommit(getSchedulingCommit()));
		if (!issueIds.isEmpty()) {
			pathIssueIndex.addIssues(contentDelta.getAddedOrChangedKeysAsStrings(), issueIds);
		}
	}

	/** Converts the internal IDs of the commit-to-issue mapping (null for a commit without entry), dropping malformed ones. */
	/* package */ static List<MelnevoIssueId> toIssueIds(@Nullable List<String> internalIds) {
		if (internalIds == null) {
			return List.of();
		}
		return internalIds.stream().filter(id -> MelnevoIssueId.isValidInternalId(id)
				&& !id.startsWith(MelnevoIssueId.SEPARATOR) && !id.endsWith(MelnevoIssueId.SEPARATOR))
				.map(MelnevoIssueId::fromInternalId).toList();
	}
}
