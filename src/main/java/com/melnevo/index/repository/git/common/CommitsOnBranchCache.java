package com.melnevo.index.repository.git.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.index.CommitDescriptorIndex;

/** Caches the latest commit of each branch as read from the {@link CommitDescriptorIndex} during one trigger run. */
public class CommitsOnBranchCache {

	private final CommitDescriptorIndex commitDescriptorIndex;

	private final Map<String, Optional<CommitDescriptor>> latestCommitByBranch = new HashMap<>();

	/** Constructor. */
	public CommitsOnBranchCache(CommitDescriptorIndex commitDescriptorIndex) {
		this.commitDescriptorIndex = commitDescriptorIndex;
	}

	/** Returns the latest commit on the branch, reading it from the index on the first request only. */
	public Optional<CommitDescriptor> getLatestCommitOnBranchFromCache(String branchName) throws StorageException {
		Optional<CommitDescriptor> latestCommit = latestCommitByBranch.get(branchName);
		if (latestCommit == null) {
			latestCommit = commitDescriptorIndex.getLatestCommitForBranch(branchName).map(CommitDescriptor::new);
			latestCommitByBranch.put(branchName, latestCommit);
		}
		return latestCommit;
	}
}
