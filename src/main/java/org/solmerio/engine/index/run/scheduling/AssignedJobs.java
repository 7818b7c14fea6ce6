package org.solmerio.engine.index.run.scheduling;

import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/** Manages the set of jobs assigned for execution. */
public class AssignedJobs extends JobStoreBase {

	/** Constructor. */
	public AssignedJobs(AnalysisProgressIndexBase progressIndex) throws StorageException {
		// The progress index names the durable set of assigned jobs, so services read the same set.
		super(progressIndex.createAssignedJobsSet());
	}

	/** Assigns the given job, making it persistent. */
	public void assignJob(ScheduledJob job) {
		insertJob(job);
	}

	/** Removes the given job, making the change persistent. */
	@Override
	public boolean removeJob(ScheduledJob scheduledJob) {
		return super.removeJob(scheduledJob);
	}
}
