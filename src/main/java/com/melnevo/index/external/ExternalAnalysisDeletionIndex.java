package com.melnevo.index.external;

import com.melnevo.core.index.ICommitDescriptorSerializer;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * The external analysis upload commits that are marked for deletion, with the time they were marked. The deletion
 * job removes their data and then their entries.
 */
@Index(name = ExternalAnalysisDeletionIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK },
		valueClasses = Long.class)
public class ExternalAnalysisDeletionIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-analysis-deletions";

	/** The deletion time (ms since the epoch) by commit. */
	private final SimpleCrudIndex<CommitDescriptor, Long> deletionTimes;

	/** Constructor. */
	public ExternalAnalysisDeletionIndex(IStore store) {
		deletionTimes = new SimpleCrudIndex<>(store, ICommitDescriptorSerializer.BranchTimestamp.DEFAULT,
				ISerializer.forSerializable());
	}

	/** Marks the commit for deletion now. A commit that is already marked keeps its deletion time. */
	public void addCommit(CommitDescriptor commit) throws StorageException {
		deletionTimes.compute(commit, (key, time) -> time == null ? DateTimeUtils.millisNow() : time);
	}

	/** Returns all commits marked for deletion. */
	public Set<CommitDescriptor> getCommits() throws StorageException {
		return new HashSet<>(deletionTimes.getKeys());
	}

	/** Removes the marks of the given commits. */
	public void removeCommits(Collection<CommitDescriptor> commits) throws StorageException {
		deletionTimes.remove(commits);
	}

	/** Returns those of the given commits that are marked for deletion. */
	public Set<CommitDescriptor> findCommitsMarkedForDeletion(List<CommitDescriptor> commits)
			throws StorageException {
		Set<CommitDescriptor> marked = new HashSet<>();
		List<Long> times = deletionTimes.get(commits);
		for (int i = 0; i < commits.size(); i++) {
			if (times.get(i) != null) {
				marked.add(commits.get(i));
			}
		}
		return marked;
	}

	/** Returns whether the commit is marked for deletion. */
	public boolean isCommitMarkedForDeletion(CommitDescriptor commit) throws StorageException {
		return deletionTimes.has(commit);
	}

	/** Returns the time the commit was marked for deletion, or 0 if it is not marked. */
	public long getDeletionTimeForCommit(CommitDescriptor commit) throws StorageException {
		return deletionTimes.get(commit).orElse(0L);
	}
}
