/*
 * Turns the keys changed in the repository log into commits, looks up their log entries and
 * records each entry's author with its branch and commit in the two per-user indexes. Only the
 * repository log is read; both user indexes are written for every non-null entry.
 */
package com.melnevo.index.user;

import java.util.List;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;

/**
 * Registers the new commits of the repository log with their authors: each commit in the
 * {@link UserRecentlyCommittedCommitsIndex} and its branch in the {@link UserRecentlyInteractedBranchesIndex}, so users
 * find the branches and commits they recently worked on.
 */
public class UserRecentlyCommittedBranchesSynchronizer extends ChangeProcessorAnalysisStep {

	@DeltaSource(RepositoryLogIndex.class)
	private KeyDelta delta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private UserRecentlyInteractedBranchesIndex branchesIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private UserRecentlyCommittedCommitsIndex commitsIndex;

	@Override
	public void execute() throws StorageException {
		List<CommitDescriptor> commits = CommitAssociationIndexBase.deltaToCommits(delta);
		// With no changed commits there is nothing to register, so the step returns before reading
		// the log.
		if (commits.isEmpty()) {
			return;
		}
		List<RepositoryLogEntryAggregate> entries = repositoryLogIndex.getEntries(commits);
		for (RepositoryLogEntryAggregate entry : entries) {
			// A null entry carries no author or commit to register, so it is skipped.
			if (entry == null) {
				continue;
			}
			CommitDescriptor commit = entry.getCommit();
			// The branch is stamped with the commit's own time, not the time of processing, so
			// recency follows when the author committed.
			branchesIndex.registerInteractedBranch(entry.getAuthor(), commit.getBranchName(), commit.getTimestamp());
			commitsIndex.registerCommit(entry.getAuthor(), commit);
		}
	}
}
