package org.solmerio.engine.index.run.scheduling;

import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import org.solmerio.engine.index.configuration.ReanalyzeProjectTrigger;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * Helper class that contains constants or methods shared between the various parts of the scheduling infrastructure.
 */
public class SchedulingConstants {

	/** Project name identifier for maintenance jobs. */
	public static final String MAINTENANCE_PROJECT_NAME = "##maintenance##";

	/** Internal project id of the maintenance jobs (see {@link #MAINTENANCE_PROJECT_NAME}). */
	public static final InternalProjectId MAINTENANCE_PROJECT_INTERNAL_ID = new InternalProjectId(
			MAINTENANCE_PROJECT_NAME);

	/** Public project id of the maintenance jobs (see {@link #MAINTENANCE_PROJECT_NAME}). */
	public static final PublicProjectId MAINTENANCE_PROJECT_PUBLIC_ID = new PublicProjectId(MAINTENANCE_PROJECT_NAME);

	/** Prefix all ignored branch names start with */
	public static final String IGNORED_BRANCHES_PREFIX = "-ignored-";

	/** Check if the given commit is part of an ignored branch */
	public static boolean isOnIgnoredBranch(CommitDescriptor commit) {
		// A null branch name throws here, so callers must pass commits that carry a branch.
		return commit.getBranchName().startsWith(IGNORED_BRANCHES_PREFIX);
	}

	/** Returns true if {@link #MAINTENANCE_PROJECT_NAME} is used. */
	public static boolean isMaintenance(String projectId) {
		// The constant is the receiver, so a null project ID yields false instead of throwing.
		return MAINTENANCE_PROJECT_NAME.equals(projectId);
	}

	/** Returns true if the given id is the one of the maintenance jobs. */
	public static boolean isMaintenance(IProjectId projectId) {
		return isMaintenance(projectId.toString());
	}

	/**
	 * Returns true if the given job is either a project reanalysis or a deletion job.
	 */
	public static boolean isDeleteOrReanalyze(JobDescriptor job) {
		String triggerName = job.getTriggerName();
		// Compares fully qualified class names, so a subclass of either trigger does not match; a
		// null trigger name throws.
		return triggerName.equals(DeleteProjectTrigger.class.getName())
				|| triggerName.equals(ReanalyzeProjectTrigger.class.getName());
	}
}
