package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import org.solmerio.engine.index.core.LogIndexBase.EIndexLogLevel;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;

/** Collects the errors the triggers of the project logged up to the end timestamp, counted by trigger. */
public class WorkerLogErrorsComparisonContributor extends ProjectComparisonContributorBase {

	/** The name of this contributor, which is also the key of its accepted deviation. */
	public static final String CONTRIBUTOR_NAME = "Worker Log Errors";

	/** Constructor. */
	public WorkerLogErrorsComparisonContributor(IComparisonContributorContext.ProjectContext context) {
		super(context);
	}

	@Override
	public LogErrorsComparisonContribution createComparisonInput() throws StorageException {
		CounterSet<String> frequencies = new CounterSet<>();
		WorkerLogErrorsComparisonDetailContribution detail = null;
		if (context.detailed()) {
			detail = new WorkerLogErrorsComparisonDetailContribution();
		}
		for (ShortWorkerLog log : getProjectStorageSystem().openProjectIndex(ProjectWorkerLogIndex.class, null)
				.getEntries(EIndexLogLevel.ERROR, 0, context.endTimestamp() + 1)) {
			frequencies.inc(log.getTriggerId().getName());
			if (detail != null) {
				detail.addLogEntry(log);
			}
		}
		return new LogErrorsComparisonContribution(CONTRIBUTOR_NAME, getProject(), frequencies, detail);
	}
}
