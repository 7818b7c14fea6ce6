package org.solmerio.engine.index.run.scheduling;

import java.util.Optional;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.service.admin.SchedulerControlService.ESchedulerCommand;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Utility class for interactions with the scheduler. It hands everything to the {@link ISchedulerCommunicator}, so
 * that the scheduler finds the jobs and commands where it reads them.
 */
public class SchedulerCommunicator {

	private static final String SEPARATOR = ":";

	/** Message channel for scheduler commands. */
	static final String COMMAND_CHANNEL = "scheduler-commands";

	/** Sends the given command for the project with the given internal id (all projects if null). */
	public static void sendSchedulerCommand(IMessageBroker messageBroker, ESchedulerCommand command, String projectId) {
		// RELOAD is the only command.
		ISchedulerCommunicator.getInstance().sendReloadCommand(messageBroker,
				projectId == null ? null : new InternalProjectId(projectId));
	}

	static Pair<ESchedulerCommand, Optional<String>> parseSchedulerCommand(String rawMessage) {
		// The split limit of 2 keeps any further colons inside the project name.
		String[] parts = rawMessage.split(SEPARATOR, 2);

		// The first part must name an ESchedulerCommand; what happens for an unknown name depends
		// on EnumUtils.
		ESchedulerCommand command = EnumUtils.valueOf(ESchedulerCommand.class, parts[0]);
		if (parts.length == 2) {
			return Pair.createPair(command, Optional.of(parts[1]));
		}
		return Pair.createPair(command, Optional.empty());
	}

	/**
	 * Schedules a job "from the outside" (not from within the engine).
	 * <p>
	 * The job is <b>not</b> scheduled immediately. It is merely persisted in a list
	 * and will be scheduled when the scheduler checks for external jobs.
	 */
	public static void scheduleExternalJob(IndexLayer indexLayer, JobDescriptor job) throws StorageException {
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, job);
	}

	/**
	 * Schedules a job "from the outside" (not from within the engine).
	 * <p>
	 * The job is <b>not</b> scheduled immediately. It is merely persisted in a list
	 * and will be scheduled when the scheduler checks for external jobs.
	 */
	public static void scheduleExternalJob(AnalysisProgressIndexBase progressIndex,
			IMessageBroker messageBroker, JobDescriptor job) throws StorageException {
		// The list must be the one the scheduler reads external jobs from.
		progressIndex.createExternallyScheduledJobsSet(job.getInternalProjectId(), messageBroker).add(job);
	}

	/**
	 * Schedules a job "from the outside" (not from within the engine) for a trigger
	 * class with the given name.
	 * <p>
	 * The trigger is <b>not</b> scheduled immediately. It is merely persisted in a
	 * list and will be scheduled when the scheduler checks for external jobs.
	 */
	public static void scheduleExternallyStartedTrigger(IndexLayer indexLayer, String projectId,
			String triggerName) throws StorageException {
		ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(indexLayer,
				new InternalProjectId(projectId), triggerName);
	}

	/** Schedules a maintenance job for the given maintenance trigger class. */
	@SuppressWarnings("javadoc")
	public static void scheduleMaintenanceTrigger(Class<? extends MaintenanceTriggerBase> triggerClass,
			String schedulingReason, IndexLayer indexLayer) throws StorageException {
		scheduleMaintenanceTrigger(triggerClass, null, schedulingReason, indexLayer);
	}

	/** Schedules a maintenance job for the given maintenance trigger class. */
	@SuppressWarnings("javadoc")
	public static void scheduleMaintenanceTrigger(Class<? extends MaintenanceTriggerBase> triggerClass, String parameter,
			String schedulingReason, IndexLayer indexLayer) throws StorageException {
		// Maintenance jobs are filed under the maintenance project and have no scheduling commit.
		ISchedulerCommunicator.getInstance().scheduleMaintenanceTrigger(TriggerId.ofPrivilegedTrigger(triggerClass),
				parameter, SchedulingReason.of(schedulingReason), indexLayer);
	}

}
