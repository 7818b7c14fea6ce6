/*
 * After a revision is analyzed, looks up the repository log entry for the commit that scheduled
 * this step and records that entry's revision as eligible, together with the commit, in the
 * eligible base revisions index.
 */
package com.melnevo.index.precommit;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.trigger.PostRevisionAnalysisStep;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.jspecify.annotations.NullMarked;

/**
 * Post analysis handler that inserts eligible SCM revisions triggered by commit to the index
 * for eligible base revisions for pre-commit analysis.
 */
@NullMarked
public class EligibleBaseRevisionPostAnalysisTrigger extends PostRevisionAnalysisStep {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private EligibleBaseRevisionsIndex eligibleBaseRevisionsIndex;

	@Override
	public void execute() throws Exception {

		CommitDescriptor schedulingCommit = getSchedulingCommit();
		RepositoryLogEntryAggregate repositoryLogEntry = repositoryLogIndex.getEntry(schedulingCommit);
		// A commit with no repository log entry has no revision to record, so the step ends
		// without writing anything.
		if (repositoryLogEntry == null) {
			return;
		}
		String revision = repositoryLogEntry.getRevision();

		// This is the only write; the repository log index is only read.
		eligibleBaseRevisionsIndex.markEligible(revision, schedulingCommit);
	}
}
