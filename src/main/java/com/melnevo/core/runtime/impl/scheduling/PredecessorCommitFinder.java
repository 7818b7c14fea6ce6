package com.melnevo.core.runtime.impl.scheduling;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.run.scheduling.AssignedJobs;
import org.solmerio.engine.index.run.scheduling.JobQueue;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.index.CommitDescriptorIndex;

/**
 * Finds the commits of queued jobs that may precede a commit in its history, i.e. whose jobs may have to run before
 * the jobs of the commit.
 */
public class PredecessorCommitFinder {

	/** The queued jobs. */
	private final JobQueue jobQueue;

	/** The commits of the project. */
	private final CommitDescriptorIndex commitDescriptorIndex;

	/** Constructor. The assigned jobs run already, so their commits are no predecessors to wait for. */
	public PredecessorCommitFinder(JobQueue jobQueue, AssignedJobs assignedJobs,
			CommitDescriptorIndex commitDescriptorIndex) {
		this.jobQueue = jobQueue;
		this.commitDescriptorIndex = commitDescriptorIndex;
	}

	/** Returns the commits of queued jobs that are known commits before the given one (none for no commit). */
	public List<CommitDescriptor> getPotentialPredecessorCommits(@Nullable CommitDescriptor commit)
			throws StorageException {
		List<CommitDescriptor> predecessors = new ArrayList<>();
		if (commit == null) {
			return predecessors;
		}
		for (ScheduledJob job : jobQueue.getAllJobs()) {
			CommitDescriptor candidate = job.getSchedulingCommit();
			if (candidate != null && candidate.isBefore(commit) && !predecessors.contains(candidate)
					&& commitDescriptorIndex.getCommit(candidate) != null) {
				predecessors.add(candidate);
			}
		}
		return predecessors;
	}
}
