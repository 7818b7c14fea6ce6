package com.melnevo.index.merge_request;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.BiFunctionWithException;

import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;

/**
 * Skips the (expensive) calculation of the merge request annotation early if the branch of the analyzed commit is the
 * source branch of no known merge request.
 */
public class SkipMergeRequestCalculationEarlyChecker {

	private SkipMergeRequestCalculationEarlyChecker() {
		// static utility
	}

	/**
	 * Throws {@link VotingException.Skipped} if no merge request has the branch of the given commit as source branch.
	 * Branches renamed for the analysis are compared under their original names in the repositories of the commit.
	 *
	 * @param originalBranchName returns the original name of a (renamed) branch for a repository identifier and a
	 *                           branch name
	 */
	public static void skipCalculationEarlyIfPossible(ProjectStorageSystem projectStorageSystem,
			CommitDescriptor commit,
			BiFunctionWithException<String, String, String, StorageException> originalBranchName)
			throws StorageException, VotingException {
		MergeRequestIndex mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
		String branchName = commit.getBranchName();
		if (mergeRequestIndex.isKnownSourceBranch(branchName)) {
			return;
		}
		RepositoryLogEntryAggregate logEntry = projectStorageSystem
				.openProjectIndex(RepositoryLogIndex.class, null).getEntry(commit);
		if (logEntry != null) {
			for (RepositoryLogEntry entry : logEntry.getAllEntries()) {
				if (mergeRequestIndex.isKnownSourceBranch(
						originalBranchName.apply(entry.getConnectorIdentifier(), branchName))) {
					return;
				}
			}
		}
		throw VotingException.Skipped.noMergeRequestExists(commit);
	}
}
