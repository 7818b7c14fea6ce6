package org.solmerio.engine.index.run.scheduling;

import org.solmerio.engine.index.run.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/** Manages the set of jobs assigned for execution. */
public class AssignedJobs extends JobStoreBase {

	/** Constructor. */
	public AssignedJobs(AnalysisProgressIndexBase progressIndex) throws StorageException {
		// The simple class name names the durable set, so renaming the class orphans assignments
		// stored earlier.
		super(progressIndex.createLocalDurableSet(AssignedJobs.class.getSimpleName()));
	}

	/** Assigns the given job, making it persistent. */
	public void assignJob(ScheduledJob job) {
		insertJob(job);
	}

	/** Removes the given job, making the change persistent. */
	@Override
	public void removeJob(ScheduledJob scheduledJob) {
		super.removeJob(scheduledJob);
	}
}
