package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.IComparisonContributorContext;

import org.solmerio.engine.index.core.LogIndexBase.EIndexLogLevel;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.persistence.store.StorageException;

/** Collects the errors the maintenance triggers logged up to the time of the snapshot. */
public class MaintenanceLogErrorsComparisonContributor extends GlobalComparisonContributorBase {

	/** The name of this contributor, which is also the key of its accepted deviation. */
	public static final String CONTRIBUTOR_NAME = "Maintenance Worker Log Errors";

	/** Constructor. */
	public MaintenanceLogErrorsComparisonContributor(IComparisonContributorContext.GlobalContext context) {
		super(context);
	}

	@Override
	public MaintenanceLogErrorsComparisonContribution createComparisonInput() throws StorageException {
		ProjectWorkerLogIndex logIndex = context.indexLayer().openProjectIndex(
				SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID, ProjectWorkerLogIndex.class, null);
		return new MaintenanceLogErrorsComparisonContribution(CONTRIBUTOR_NAME,
				logIndex.getEntries(EIndexLogLevel.ERROR, 0, context.endTimestamp() + 1), context.detailed());
	}
}
