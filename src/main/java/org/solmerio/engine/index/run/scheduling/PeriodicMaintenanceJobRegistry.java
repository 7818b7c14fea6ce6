package org.solmerio.engine.index.run.scheduling;

import it.sauronsoftware.cron4j.SchedulingPattern;

import java.util.ArrayList;
import java.util.List;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A registry containing all triggers that should run periodically. The triggers are executed as
 * maintenance jobs. (Currently, only maintenance jobs are considered.)
 */
public class PeriodicMaintenanceJobRegistry {

	/** Schedule of jobs that run once a day (at night, 2:00). */
	public static final String DAILY_CRON_EXPRESSION = "0 2 * * *";

	/** {@link PeriodicMaintenanceJobRegistry} instance. */
	private static PeriodicMaintenanceJobRegistry instance;

	/**
	 * All triggers in this list will be scheduled periodically. The Scheduling pattern determines
	 * on which timestamp the job is scheduled.
	 */
	private final PairList<SchedulingPattern, Class<? extends PrivilegedTriggerBase>> scheduledTriggers = new PairList<>();

	/** A private constructor according to the singleton pattern. */
	private PeriodicMaintenanceJobRegistry() {
		// nothing to do.
	}

	/** Returns the instance of this singleton class. */
	public static synchronized PeriodicMaintenanceJobRegistry getInstance() {
		if (instance == null) {
			instance = new PeriodicMaintenanceJobRegistry();
		}

		return instance;
	}

	/**
	 * Adds an entry to the scheduledTriggers list with the given pattern and the given trigger.
	 * 
	 * @param cronExpression
	 *            a cron-like scheduling pattern.
	 */
	public synchronized void addScheduledTrigger(String cronExpression,
			Class<? extends PrivilegedTriggerBase> triggerClass) {
		// The cron expression is parsed here, so an invalid pattern fails on registration rather
		// than at match time.
		scheduledTriggers.add(new SchedulingPattern(cronExpression), triggerClass);
	}

	/** remove entry from scheduledTriggers list which contains the given trigger class. */
	public synchronized void removeFirstScheduledTriggerByClass(Class<? extends PrivilegedTriggerBase> triggerClass) {
		// Only the first entry for the class is removed; if the class was registered several
		// times, the others stay.
		int index = scheduledTriggers.extractSecondList().indexOf(triggerClass);
		if (index != -1) {
			scheduledTriggers.remove(index);
		}
	}

	/**
	 * @return all triggers that should be scheduled regularly as maintenance jobs at the given
	 *         timestamp. The timestamp is expressed as the number of milliseconds that have elapsed
	 *         since midnight, January 1, 1970 (like System.currentTimeMillis()).
	 */
	public synchronized List<JobDescriptor> getScheduledJobs(long timeMillis) {
		List<JobDescriptor> jobs = new ArrayList<>();
		for (int i = 0; i < scheduledTriggers.size(); i++) {
			// Every matching pattern adds a job, so one class registered under overlapping
			// patterns can produce several jobs in one minute.
			if (scheduledTriggers.getFirst(i).match(timeMillis)) {
				// All registry jobs are assigned to the fixed maintenance project name, whatever
				// project calls this method.
				jobs.add(new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
						scheduledTriggers.getSecond(i), null, "Scheduled as regular maintenance job."));
			}
		}
		return jobs;
	}
}
