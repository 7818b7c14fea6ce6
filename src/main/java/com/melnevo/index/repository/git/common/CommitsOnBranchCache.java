package com.melnevo.index.repository.git.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.core.index.CommitDescriptorIndex;

/** Caches the latest commit and the commits of each branch as read from the {@link CommitDescriptorIndex} during one trigger run. */
public class CommitsOnBranchCache {

	private final CommitDescriptorIndex commitDescriptorIndex;

	private final Map<String, Optional<CommitDescriptor>> latestCommitByBranch = new HashMap<>();

	private final Map<String, List<CommitDescriptor>> commitsByBranch = new HashMap<>();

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

	/** Returns the commits on the branch in chronological order, reading them from the index on the first request. */
	public List<CommitDescriptor> getCommitsOnBranchFromCache(String branchName) throws StorageException {
		List<CommitDescriptor> commits = commitsByBranch.get(branchName);
		if (commits == null) {
			commits = CollectionUtils.map(commitDescriptorIndex.getCommitsForBranch(branchName), CommitDescriptor::new);
			commitsByBranch.put(branchName, commits);
		}
		return commits;
	}
}
