/*
 * Gathers the repository log entries of every commit in the history of the branch's latest commit
 * at or before the end timestamp. It resolves that end commit first, asks the commit descriptor
 * index for its history, then fetches the log aggregates of those commits in one call.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Collects the repository log entries of the commits of the branch up to the end timestamp. */
public class RepositoryActivityComparisonContributor extends ProjectComparisonContributorBase {

	/** The name of this contributor. */
	public static final String CONTRIBUTOR_NAME = "Repository Activity";

	/** Constructor. */
	public RepositoryActivityComparisonContributor(IComparisonContributorContext.ProjectContext context) {
		super(context);
	}

	@Override
	public RepositoryActivityComparisonContribution createComparisonInput() throws StorageException {
		List<RepositoryLogEntry> entries = new ArrayList<>();
		// Empty when the branch has no commit at or before the end timestamp; the contribution
		// then receives an empty list.
		Optional<CommitDescriptor> endCommit = getEndCommit();
		if (endCommit.isPresent()) {
			CommitResolvingStorageSystem projectStorageSystem = getProjectStorageSystem();
			List<CommitDescriptor> commits = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null)
					.getCommitHistory(endCommit.get(), 0);
			for (RepositoryLogEntryAggregate aggregate : projectStorageSystem
					.openProjectIndex(RepositoryLogIndex.class, null).getEntries(commits)) {
				// Null aggregates are skipped, so such a commit adds no entries.
				if (aggregate != null) {
					entries.addAll(aggregate.getAllEntries());
				}
			}
		}
		return new RepositoryActivityComparisonContribution(CONTRIBUTOR_NAME, getProject(), entries);
	}
}
