/*
 * Links findings to the issues of the commit being processed. It reads the commit's issue IDs from
 * the commit-to-issue mapping, then the commit's finding churn, and stores the IDs of the findings
 * listed as added or as lying in changed code against all those issues. Both lookups key on the
 * same scheduling commit, and an empty or missing input ends the step without writing.
 */
package com.melnevo.index.issues;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.repository.FindingIssuesMappingIndex;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * Assigns the findings a commit added or that lie in the code it changed to the issues of the commit (as mapped by
 * the commit-to-issue mapping), in the {@link FindingIssuesMappingIndex}.
 */
public class FindingIssueMappingSynchronizer extends ChangeProcessorAnalysisStep {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryCommitIssueMappingIndex commitIssueMappingIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingChurnListIndex findingChurnListIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingIssuesMappingIndex findingIssuesMappingIndex;

	@Override
	public void execute() throws Exception {
		List<MelnevoIssueId> issueIds = PathIssueSynchronizer
				.toIssueIds(commitIssueMappingIndex.getIssuesForCommit(getSchedulingCommit()));
		// A commit without mapped issues has nothing to link, so its churn is never loaded.
		if (issueIds.isEmpty()) {
			return;
		}
		FindingChurnList churn = findingChurnListIndex.getEntry(getSchedulingCommit());
		// Without a churn entry for the commit there are no findings to assign.
		if (churn == null) {
			return;
		}
		List<String> findingIds = new ArrayList<>();
		churn.getAddedFindings().stream().map(TrackedFinding::getId).forEach(findingIds::add);
		churn.getFindingsInChangedCode().stream().map(TrackedFinding::getId).forEach(findingIds::add);
		if (!findingIds.isEmpty()) {
			findingIssuesMappingIndex.storeFindingIssueMapping(findingIds, issueIds);
		}
	}
}
