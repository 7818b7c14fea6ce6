package org.solmerio.engine.index.run.scheduling;

import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.service.admin.SchedulerControlService.ESchedulerCommand;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Utility class for interactions with the scheduler. */
public class SchedulerCommunicator {

	private static final String SEPARATOR = ":";

	/** Message channel for scheduler commands. */
	static final String COMMAND_CHANNEL = "scheduler-commands";

	/** Format is {@code <COMMAND>:<PROJECT_NAME>} for commands targeted at specific projects. */
	public static void sendSchedulerCommand(IMessageBroker messageBroker, ESchedulerCommand command, String projectId) {
		// A null project yields a bare command name with no separator.
		String message = command.name();
		if (projectId != null) {
			message += SEPARATOR + projectId;
		}

		messageBroker.sendMessage(COMMAND_CHANNEL, message);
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
		AnalysisProgressIndexBase progressIndex = indexLayer.openProgressIndex(job.getProjectName());
		scheduleExternalJob(progressIndex, indexLayer.getMessageBroker(), job);
	}

	/**
	 * Schedules a job "from the outside" (not from within the engine).
	 * <p>
	 * The job is <b>not</b> scheduled immediately. It is merely persisted in a list
	 * and will be scheduled when the scheduler checks for external jobs.
	 */
	public static void scheduleExternalJob(AnalysisProgressIndexBase progressIndex,
			IMessageBroker messageBroker, JobDescriptor job) throws StorageException {
		// The list name must match the name the scheduler reads external jobs from.
		progressIndex.createDistributedDurableList("externallyScheduledJobs",
				messageBroker).add(job);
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
		AnalysisProgressIndexBase progressIndex = indexLayer.openProgressIndex(projectId);
		scheduleExternallyStartedTrigger(progressIndex, indexLayer.getMessageBroker(), triggerName);
	}

	/**
	 * Schedules a job "from the outside" (not from within the engine) for a trigger
	 * class with the given name.
	 * <p>
	 * The trigger is <b>not</b> scheduled immediately. It is merely persisted in a
	 * list and will be scheduled when the scheduler checks for external jobs.
	 */
	private static void scheduleExternallyStartedTrigger(AnalysisProgressIndexBase progressIndex,
			IMessageBroker messageBroker, String triggerName) throws StorageException {
		// Trigger names use a separate list from full job descriptors.
		progressIndex.createDistributedDurableList("externallyScheduledTriggers",
				messageBroker).add(triggerName);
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
		JobDescriptor job = new JobDescriptor("##maintenance##", triggerClass, null, parameter,
				schedulingReason);
		scheduleExternalJob(indexLayer, job);
	}

}
