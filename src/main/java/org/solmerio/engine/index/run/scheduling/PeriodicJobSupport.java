package org.solmerio.engine.index.run.scheduling;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.scheduling.SchedulingHelper;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.option.ScheduleOptionUtils;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.persistence.index.collections.DurableCounterSet;
import org.solmerio.engine.persistence.index.collections.DurableDistributedList;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Class that implements the periodic scheduling of jobs. It is meant to deal with scheduling the jobs and keeping the
 * concurrent access state like which trigger should execute how many times and if a trigger is exhausted.
 */
public class PeriodicJobSupport {

	/** Name of the distributed list of externally scheduled triggers. These are discarded after reading. */
	/* package */ static final String EXTERNALLY_SCHEDULED_TRIGGERS_LIST = "externallyScheduledTriggers";

	/** Distributed list storing job descriptors for triggers which will be scheduled in addition to periodic ones. */
	public static final String EXTERNALLY_SCHEDULED_JOBS_LIST = "externallyScheduledJobs";

	private static final Logger LOGGER = LogManager.getLogger();

	/** The managed project */
	private final InternalProjectId project;

	/** Non-Scheduled triggers. */
	private final DurableSet<String> nonScheduledTriggers;

	/**
	 * Distributed list of externally scheduled triggers. These are discarded after reading. These jobs are executed
	 * additionally to other periodic triggers.
	 */
	private final DurableDistributedList<String> externallyScheduledTriggers;

	/**
	 * Distributed list of externally scheduled jobs. These are discarded after reading. These jobs are executed
	 * additionally to other periodic triggers.
	 */
	private final DurableDistributedList<JobDescriptor> externallyScheduledJobs;

	/** Periodic execution counts */
	private final DurableCounterSet<String> periodicExecutionCounts;

	/** {@link SchedulingHelper} instance. */
	private final SchedulingHelper schedulingHelper;

	/** The index layer containing the managed project. */
	private final IndexLayer indexLayer;

	/**
	 * Flag indicating that the manager has been invalidated and should not be used any more.
	 */
	private boolean invalid = false;

	/** Constructor */
	public PeriodicJobSupport(InternalProjectId project, AnalysisProgressIndexBase progressIndex,
			SchedulingHelper schedulingHelper, IndexLayer indexLayer) throws StorageException {
		this.project = project;
		// The lists are those the progress index names, so triggers and jobs scheduled "from the outside" (see
		// ISchedulerCommunicator) arrive here.
		this.nonScheduledTriggers = progressIndex.createExhaustedTriggersSet();
		this.externallyScheduledTriggers = progressIndex.createExternallyScheduledTriggersSet(project,
				indexLayer.getMessageBroker());
		this.externallyScheduledJobs = progressIndex.createExternallyScheduledJobsSet(project,
				indexLayer.getMessageBroker());
		this.periodicExecutionCounts = progressIndex.createPeriodicExecutionCountsSet();
		this.schedulingHelper = schedulingHelper;
		this.indexLayer = indexLayer;
	}

	/** Adds the periodic triggers' jobs to the job store. */
	public void schedulePeriodicJobs(long seconds, boolean force) throws StorageException {
		// External job requests are taken and cleared before the maintenance check, so they are
		// scheduled for maintenance projects too.
		externallyScheduledJobs.getAllAndClear().forEach(schedulingHelper::scheduleJob);

		if (SchedulingConstants.isMaintenance(project)) {
			schedulePeriodicMaintenanceTriggers(seconds);
			return;
		}

		// For the first iteration it is possible that we skipped the first period(s)/second(s),
		// therefore fake a second to ensure that all triggers below would be scheduled.
		if (periodicExecutionCounts.getTotal() == 0) {
			// With seconds at 0, every period divides it, so every non-exhausted periodic trigger
			// is due on the first run.
			seconds = 0;
		}

		// Reading clears the distributed list; names that match no periodic trigger are dropped.
		Set<String> externallyScheduledTriggers = new HashSet<>(this.externallyScheduledTriggers.getAllAndClear());
		for (AnalysisTrigger trigger : schedulingHelper.getTriggerCache().getPeriodicTriggers()) {
			// whether the trigger was requested externally
			boolean isExternallyScheduled = externallyScheduledTriggers.remove(trigger.getName());
			// schedule the trigger if forced, externally requested or due for its period
			if (shouldBeScheduledForPeriod(trigger, seconds, force, isExternallyScheduled)) {
				// The count is raised before scheduling; it is also passed to getPeriodSeconds, so
				// a trigger's period may change with the number of runs.
				periodicExecutionCounts.inc(trigger.getName(), 1);
				// A null commit makes this a commit-independent job, which is the form the
				// existence checks look up.
				schedulingHelper.scheduleJob(new JobDescriptor(project, ETriggerType.BLOCK, trigger.getName(), null,
						trigger.isRollbackRelevant(), "Scheduled as periodic job.", false));
			}
		}
	}

	/**
	 * Schedules the maintenance jobs due at the given time, i.e. jobs scheduled via options and jobs from the
	 * {@link PeriodicMaintenanceJobRegistry}. This is only evaluated on full minutes.
	 */
	private void schedulePeriodicMaintenanceTriggers(long seconds) throws StorageException {
		// Runs only on positive whole minutes; for example 120 is evaluated, but 90 and 0 are not.
		if (seconds <= 0 || seconds % 60 != 0) {
			return;
		}
		// Seconds are converted to milliseconds for the option and cron matchers.
		ScheduleOptionUtils.getOptionScheduledJobs(seconds * 1000, indexLayer).forEach(schedulingHelper::scheduleJob);
		PeriodicMaintenanceJobRegistry.getInstance().getScheduledJobs(seconds * 1000)
				.forEach(schedulingHelper::scheduleJob);
	}

	/**
	 * Checks whether the given trigger should be scheduled for the given actual seconds based on the trigger's period
	 * and its execution count.
	 */
	private boolean shouldBeScheduledForPeriod(AnalysisTrigger trigger, long seconds, boolean force,
			boolean isExternallyScheduled) {
		// exhausted triggers are not scheduled
		if (trigger.isPeriodic() && !nonScheduledTriggers.contains(trigger.getName())) {
			if (force) {
				return true;
			}

			// A trigger is due when seconds is a multiple of its current period; for example, with
			// period 300 it is due at 600 but not at 450.
			boolean isRegularlyScheduled = seconds
					% trigger.getPeriodSeconds(periodicExecutionCounts.getValue(trigger.getName())) == 0;
			if (!isExternallyScheduled && !isRegularlyScheduled) {
				return false;
			}

			// do not schedule if a job for this trigger already exists
			if (schedulingHelper.existsJob(trigger.getId(), null, !isExternallyScheduled)) {
				return false;
			}

			// Triggers relevant to rollback are scheduled even if a job for them is already
			// running; the others wait until no such job exists.
			if (trigger.isRollbackRelevant()) {
				return true;
			}

			// return true iff the trigger is currently not active.
			return !schedulingHelper.existsJob(trigger.getId(), null, true);
		}

		return false;
	}

	/** Adds the given trigger to the list of exhausted triggers */
	public void markTriggerAsExhausted(String triggerName) {
		LOGGER.info("Marking trigger " + triggerName + " as exhausted");
		nonScheduledTriggers.add(triggerName);
	}

	/** Remove all triggers from the list of exhausted triggers */
	public void clearExhaustedTriggers() {
		// Once invalidated, this instance no longer clears the persisted state, so it cannot
		// overwrite a successor's state.
		if (!invalid) {
			this.nonScheduledTriggers.clear();
		}
	}

	/** Reset execution counts for repeating triggers so that they run at the right time again if asked to. */
	public void resetExecutionCounts() {
		if (!invalid) {
			periodicExecutionCounts.clear();
		}
	}

	/** Getter */
	public InternalProjectId getProject() {
		return project;
	}

	/** Getter */
	public SchedulingHelper getSchedulingHelper() {
		return schedulingHelper;
	}

	/** Getter */
	public boolean isInvalid() {
		return invalid;
	}

	/** 
	 * Marks this instance as invalid. Afterwards, exhausted triggers and execution counts are no longer cleared.
	 */
	public void markInvalid() {
		invalid = true;
	}

}
