package com.melnevo.index.external;

import com.melnevo.core.analysis.configuration.TriggerId;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.external.input.external_storage.StoreAnalysisResultsInExternalStorageTrigger;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionManager;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Trigger that checks if there are already-saved external upload sessions that need to be integrated into the
 * repository data but have not been scheduled yet. This way sessions can still be integrated in case the {@link
 * IntegrateImportedAnalysisResultsTrigger} has not been invoked in the corresponding new
 * commits.
 *
 * This trigger needs to be invoked for the UI to be updated after an external upload for a specific commit is finished
 * and the Melnevo instance runs without any new version control commits.
 */
public class DelayedExternalUploadIntegrationTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		// Projects are handled one after another, each under its own hold of the lock.
		for (InternalProjectId project : indexLayer.openProjectIndex().getAllInternalProjectIds()) {
			Collection<String> allSessionIds = indexLayer
					.openProjectIndex(project, ExternalAnalysisImportSessionIndex.class, null)
					.getAllUnscheduledSessionIds();

			if (allSessionIds.isEmpty()) {
				LOGGER.debug("No unscheduled sessions found for project {}", project);
				continue;
			}

			LOGGER.info("Processing sessions {} for project {}", allSessionIds, project);

			// Uses the same lock name as IntegrateImportedAnalysisResultsTrigger, so reading the
			// job queue and scheduling cannot interleave with that trigger.
			Lock lock = lockProvider.obtainLock(IntegrateImportedAnalysisResultsTrigger.class.getName());
			lock.lock();

			try {
				DurableSet<ScheduledJob> jobQueue = getScheduledJobs(indexLayer, project);

				ExternalAnalysisImportSessionManager sessionManager = new ExternalAnalysisImportSessionManager(
						indexLayer, project);

				for (String sessionId : allSessionIds) {
					// A failure on one session throws and skips the remaining sessions of this
					// project and all later projects; the lock is still released.
					scheduleIntegrationJob(project, sessionManager, sessionId, jobQueue);
				}
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Schedules an integration job for the given session, if the session is not yet scheduled and is not open anymore.
	 */
	private void scheduleIntegrationJob(InternalProjectId internalProjectId,
										ExternalAnalysisImportSessionManager sessionIndex, String sessionId,
										DurableSet<ScheduledJob> jobQueue) throws StorageException {
		Optional<ExternalAnalysisSessionInfo> session = sessionIndex.getSessionInfo(sessionId);

		if (session.isEmpty()) {
			LOGGER.warn("Session with ID {} not found in session index", sessionId);
			return;
		}

		// Open sessions stay unscheduled and are checked again on every run until they are
		// committed.
		if (session.get().isOpen()) {
			LOGGER.error("Integration of open external upload session in project {} with ID {} skipped. "
					+ "Please commit session to enable integration of uploaded data.",
					indexLayer.resolveToPrimaryPublicProjectId(internalProjectId), sessionId);
			return;
		}

		LOGGER.info("Scheduling integration job for delayed external upload: {}", session);

		// Scheduling happens only if this call marks the session; otherwise another run already
		// did.
		if (sessionIndex.markSessionAsScheduled(session.get().getSessionId())) {
			// In case we expect a commit in the session for external integration, schedule an
			// IntegrateImportedAnalysisResultsTrigger with the commit descriptor as an argument
			if (session.get().getTargetStorage().isPresent()) {
				// store in external storage does not require a commit
				StoreAnalysisResultsInExternalStorageTrigger.schedule(internalProjectId, indexLayer,
						"External analysis results were uploaded.");
				return;
			}
			CommitDescriptor schedulingCommit = getSchedulingCommit(session.get());

			// The session is already marked as scheduled, so if a matching job exists it is not
			// queued again.
			if (isIntegrateTriggerAlreadyScheduled(schedulingCommit, jobQueue)) {
				return;
			}

			JobDescriptor integrationJob = JobDescriptor.forProject(internalProjectId)
					.withPrivilegedTrigger(IntegrateImportedAnalysisResultsTrigger.class)
					.withSchedulingReason("Scheduled to integrate external data for session " + session.get())
					.withCommit(ISchedulingCommit.plain(schedulingCommit))
					.build();

			// The job is scheduled for the commit of the session, so its data is integrated at
			// that commit.
			ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, integrationJob);
		}
	}

	/**
	 * Returns all jobs scheduled for the given project.
	 */
	private static DurableSet<ScheduledJob> getScheduledJobs(IndexLayer indexLayer,
															 InternalProjectId project) throws StorageException {
		ProjectAnalysisProgressIndex projectProgressIndex = indexLayer.openNonHistorizedProjectIndex(
				ProjectAnalysisProgressIndex.class, indexLayer.resolveProject(project));
		return projectProgressIndex.createJobQueueSet();
	}

	/**
	 * Checks if an integration job is already scheduled for the given commit.
	 */
	public static boolean isIntegrateTriggerAlreadyScheduled(CommitDescriptor schedulingCommit, IndexLayer indexLayer,
															 InternalProjectId project) throws StorageException {
		// Reads the current job queue from the project's progress index on every call.
		return getScheduledJobs(indexLayer, project).stream()
				.anyMatch(job -> isIntegrateTriggerWithCommit(job, schedulingCommit));
	}

	/**
	 * Checks if an integration job is already scheduled for the given commit.
	 */
	private static boolean isIntegrateTriggerAlreadyScheduled(CommitDescriptor schedulingCommit,
															  DurableSet<ScheduledJob> jobQueue) {
		return jobQueue.stream()
				.anyMatch(job -> isIntegrateTriggerWithCommit(job, schedulingCommit));
	}

	private static boolean isIntegrateTriggerWithCommit(ScheduledJob job, CommitDescriptor schedulingCommit) {
		// A job matches only if it is the integrate trigger and its scheduling commit equals the
		// given one; two null commits also count as equal.
		return TriggerId.ofPrivilegedTrigger(IntegrateImportedAnalysisResultsTrigger.class).equals(job.getTriggerId())
				&& Objects.equals(job.getSchedulingCommitDescriptor(), schedulingCommit);
	}

	/**
	 * Extracts the commit descriptor from the session for which the data was uploaded.
	 */
	private static CommitDescriptor getSchedulingCommit(ExternalAnalysisSessionInfo session) {
		return session.getCommit();
	}

}
