/*
 * Records which commit changed the blacklist entries of which findings. On each run, the IDs
 * added, changed and deleted in the blacklist index delta are merged into one set. That set is
 * stored with the scheduling commit, and nothing is written if the set is empty.
 */
package com.melnevo.index.blacklisting;

import java.util.Set;

import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.IndexDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;

/**
 * Records in the {@link FindingBlacklistCommitsIndex} which commit changed the blacklist info of which findings.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class FindingBlacklistCommitIndexSynchronizer extends ChangeProcessorAnalysisStep {

	@DeltaSource(FindingBlacklistIndex.class)
	private IndexDelta<String> blacklistIndexDelta;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingBlacklistCommitsIndex commitsIndex;

	@Override
	public void execute() throws Exception {
		// Deleted IDs are included so that lifting an exclusion is also attributed to the commit.
		Set<String> changedFindingIds = CollectionUtils.unionSet(blacklistIndexDelta.getAddedOrChangedKeys(),
				blacklistIndexDelta.getDeletedKeys());
		if (!changedFindingIds.isEmpty()) {
			// The scheduling commit is the one whose blacklist change produced this delta.
			commitsIndex.addCommit(changedFindingIds, getSchedulingCommit());
		}
	}
}
