package com.melnevo.core.runtime.api.scheduling;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.runtime.impl.scheduling.ISchedulerCommand;

/**
 * Schedules jobs "from the outside" (e.g. from services) and sends commands to the scheduler. Jobs are not started
 * right away: they are stored in the project's progress index, where the scheduler picks them up.
 */
public interface ISchedulerCommunicator {

	/** The message channel of the scheduler commands. */
	String COMMAND_CHANNEL = "scheduler-commands";

	/** Returns the communicator. */
	static ISchedulerCommunicator getInstance() {
		return Holder.INSTANCE;
	}

	/** Schedules the given job. */
	default void scheduleExternalJob(IndexLayer indexLayer, JobDescriptor job) throws StorageException {
		AnalysisProgressIndexBase progressIndex = indexLayer.openProgressIndex(job.getInternalProjectId());
		progressIndex.createExternallyScheduledJobsSet(job.getInternalProjectId(), indexLayer.getMessageBroker())
				.add(job);
	}

	/** Schedules the given maintenance trigger without parameter. */
	default void scheduleMaintenanceTrigger(TriggerId<? extends PrivilegedTriggerBase> triggerId,
			SchedulingReason reason, IndexLayer indexLayer) throws StorageException {
		scheduleExternalJob(indexLayer, new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
				triggerId.getStepClass(), null, reason.toString()));
	}

	/** Schedules the given maintenance trigger with the given (JSON) parameter. */
	default void scheduleMaintenanceTrigger(TriggerId<? extends PrivilegedTriggerBase> triggerId, String parameter,
			SchedulingReason reason, IndexLayer indexLayer) throws StorageException {
		scheduleExternalJob(indexLayer, JobDescriptor.createMaintenanceTriggerWithParameter(triggerId.getStepClass(),
				parameter, reason.toString()));
	}

	/** Schedules the given change synchronizer of the given project. */
	default void scheduleChangeSynchronizer(IndexLayer indexLayer, InternalProjectId projectId,
			TriggerId<? extends ChangeSynchronizerAnalysisStep> triggerId, SchedulingReason reason)
			throws StorageException {
		scheduleExternalJob(indexLayer, new JobDescriptor(projectId, ETriggerType.BLOCK, triggerId.getFullName(), null,
				false, reason.toString(), false));
	}

	/** Schedules the triggers of the given project that wait for a build to be complete. */
	default void schedulePostBuildCompletenessAnalysisTriggers(IndexLayer indexLayer, InternalProjectId projectId,
			SchedulingReason reason) throws StorageException {
		TriggerIndex triggerIndex = indexLayer.openNonHistorizedProjectIndex(TriggerIndex.class, projectId);
		for (TriggerId<? extends ChangeSynchronizerAnalysisStep> triggerId : triggerIndex
				.getPostBuildCompletenessAnalysisTriggers()) {
			scheduleChangeSynchronizer(indexLayer, projectId, triggerId, reason);
		}
	}

	/** Schedules the trigger of the given project with the given name. */
	default void scheduleExternallyStartedTrigger(IndexLayer indexLayer, InternalProjectId projectId,
			String triggerName) throws StorageException {
		indexLayer.openProgressIndex(projectId)
				.createExternallyScheduledTriggersSet(projectId, indexLayer.getMessageBroker()).add(triggerName);
	}

	/** Schedules the given periodic trigger of the given project now, independent of its period. */
	default void scheduleExternallyStartedPeriodicTrigger(IndexLayer indexLayer, InternalProjectId projectId,
			TriggerId<?> triggerId, SchedulingReason reason) throws StorageException {
		scheduleExternallyStartedTrigger(indexLayer, projectId, triggerId.getFullName());
	}

	/** Makes the scheduler reload the configuration of the given project (of all projects if null). */
	default void sendReloadCommand(IMessageBroker messageBroker, @Nullable InternalProjectId projectId) {
		messageBroker.sendMessage(COMMAND_CHANNEL, new ISchedulerCommand.Reload(projectId).serialize());
	}

	/** Tells the scheduler that the given job, which waited for an external event, can run now. */
	default void sendSetJobReadyCommand(IMessageBroker messageBroker, InternalProjectId projectId,
			@Nullable CommitDescriptor commit, TriggerId<?> triggerId) {
		messageBroker.sendMessage(COMMAND_CHANNEL,
				new ISchedulerCommand.JobReady(projectId, triggerId, commit).serialize());
	}

	/** Holds the instance. */
	final class Holder {

		/** The instance. */
		private static final ISchedulerCommunicator INSTANCE = new ISchedulerCommunicator() {
			// uses the default implementations
		};

		private Holder() {
			// holder
		}
	}
}
