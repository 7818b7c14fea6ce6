/*
 * Handles multi-request uploads of external analysis data that are grouped into sessions. process
 * either looks up an open session by ID or, for the auto-create value, creates one. It checks the
 * request options against that session, hands the body to the subclass, and records an UPLOADED
 * step in the status index under the session's commit; on failure it deletes the session and
 * rethrows. Committing closes the session, then either holds back a late upload or schedules one
 * job: a store-to-external-storage trigger, or an integration job guarded by a named lock.
 */
package com.melnevo.service.external.input;

import com.google.common.base.Preconditions;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.external.DelayedExternalUploadIntegrationTrigger;
import com.melnevo.index.external.LateExternalUploadScheduleOption;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.external.input.UploadRejectedException;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.StoreAnalysisResultsInExternalStorageTrigger;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionManager;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.upload_sessions.IExternalAnalysisImportSessionManager.SessionCreationParameters;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.service.external.status.ExternalAnalysisStatusLogManager;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.WebApplicationException;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for all endpoints that use a multi-phase "session" based approach. Subclasses must implement the
 * {@link #processRequest(ExternalAnalysisSessionInfo, ExternalAnalysisImportSessionManager, List, SessionBasedExternalAnalysisServiceQueryOptions)}
 * method which processes the given request body.
 *
 * <p>
 * In the case of a successful upload, the {@link #process(EHttpMethod, List, SessionBasedExternalAnalysisServiceQueryOptions, String)}
 * method will return the uploaded {@link ExternalAnalysisSessionInfo}.
 */
public abstract class SessionBasedExternalAnalysisServiceBase<S extends SessionBasedExternalAnalysisServiceQueryOptions> extends ExternalUploadServiceBase<S> {

	/** Name of the parameter used to pass the session ID to the endpoint. */
	public static final String SESSION_PARAMETER_NAME = "session";

	/** Parameter to create a session automatically. */
	public static final String AUTO_CREATE_SESSION_PARAMETER = "auto-create";

	/**
	 * Error message which is returned to the user when trying to store data to a non-existing session.
	 */
	public static final String SESSION_ID_NOT_FOUND_ERROR = "No session with provided id found.";

	/**
	 * Error message which is returned to the user when trying to store data in a committed or deleted session.
	 */
	public static final String SESSION_DOES_NOT_EXIST_ERROR = "Session has been committed or deleted.";

	/**
	 * Error message which is returned to the user when trying to provide upload message different from the one used
	 * during session creation.
	 */
	public static final String MODIFIED_UPLOAD_MESSAGE_ERROR = "Provided upload message is different from the one used to create the session.";

	/**
	 * Error message which is returned to the user when trying to provide partition name different from the one used
	 * during session creation.
	 */
	public static final String MODIFIED_PARTITION_NAME_ERROR = "Provided partition name is different from the one used to create the session.";

	/**
	 * Message which is returned when no partition is provided
	 */
	public static final String NO_PARTITION_NAME_PROVIDED_ERROR = "Partition name not provided.";

	/**
	 * Exception message prefix when no session was found
	 */
	public static final String NO_SESSION_FOUND_EXCEPTION_MESSAGE_PREFIX = "No session with ID";

	/**
	 * Scheduling reason passed to both the external-storage trigger and the integration job in
	 * scheduleJob.
	 */
	private static final String DATA_UPLOADED_SCHEDULING_REASON = "External analysis data was uploaded.";

	/**
	 * Shared by every step of a request: the processing messages it collects are read back in
	 * storeStatus and attached to the recorded UPLOADED step, so only messages logged before
	 * storeStatus appear there.
	 */
	protected ExternalAnalysisStatusLogManager logManager = new ExternalAnalysisStatusLogManager();

	/**
	 * Processes the given request parts and options, within the given HTTP request context. The session is either
	 * fetched based on the session ID, or if {@link #AUTO_CREATE_SESSION_PARAMETER} is set, then it's auto-created.
	 */
	protected final ExternalAnalysisSessionInfo process(EHttpMethod method,
														List<IExternalUploadRequestPart> requestBodyParts,
														S parameters, String sessionId)
			throws StorageException {
		// A literal value equal to AUTO_CREATE_SESSION_PARAMETER selects session creation instead
		// of lookup; any other value is treated as an existing session ID.
		Preconditions.checkArgument(sessionId != null, "Session ID must be part of URL or set to " + AUTO_CREATE_SESSION_PARAMETER);

		logManager.logUploadStepInitiation(this.getClass(), getUser());
		logManager.logSessionId(sessionId);
		logManager.logParameters(method, parameters);

		// Opened before the session is resolved so that both the success and the failure branch
		// can record a status entry.
		ExternalAnalysisStatusIndex statusIndex = this.openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		// Built per request; shouldRejectUpload is the rejection check whose
		// UploadRejectedException createNewSession turns into an HTTP error.
		ExternalAnalysisImportSessionManager sessionManager = new ExternalAnalysisImportSessionManager(
				getIndexLayer(), serviceInfo.getInternalId(), this::shouldRejectUpload);

		// Called outside the try block, so an unknown ID, a closed session, a missing partition or
		// a rejected commit throws straight to the caller without deleting anything or storing a
		// status.
		ExternalAnalysisSessionInfo session = getOrCreateSession(parameters, sessionId, sessionManager);
		// Also outside the try block: a mismatching message or partition fails the request but
		// leaves the session open.
		checkParameters(session, parameters);
		try {
			processRequest(session, sessionManager, requestBodyParts, parameters);
			// Only an auto-created session is committed in the same request; with an explicit ID
			// the client commits later through commitSession(String, ...).
			if (sessionId.equals(AUTO_CREATE_SESSION_PARAMETER)) {
				session = commitSession(session, sessionManager);
			}
			logManager.logSuccess();
			// Runs after the commit, so the status is built from the re-read committed session
			// info.
			storeStatus(statusIndex, session, true);
			return session;
		} catch (WebApplicationException | StorageException e) {
			logManager.logError(e);
			// The session is deleted on failure even when it was passed by ID and held data from
			// earlier requests.
			if (session != null) {
				deleteSession(session.getSessionId(), sessionManager);
			}
			storeStatus(statusIndex, session, false);
			// Rethrown after cleanup so the caller still gets the original HTTP or storage error;
			// other runtime exceptions skip both deletion and status storage.
			throw e;
		}
	}

	/**
	 * Processes the given request parts and options, within the given HTTP request context.
	 */
	protected abstract void processRequest(ExternalAnalysisSessionInfo session,
										   ExternalAnalysisImportSessionManager sessionManager,
										   List<IExternalUploadRequestPart> requestBodyParts,
										   S parameters)
			throws StorageException;

	private ExternalAnalysisSessionInfo getOrCreateSession(S parameters, String sessionId,
														   ExternalAnalysisImportSessionManager sessionManager)
			throws StorageException, BadRequestException {
		// A partition is required only when creating; for existing sessions checkParameters
		// compares it instead.
		if (sessionId.equals(AUTO_CREATE_SESSION_PARAMETER)) {
			requirePartition(parameters);
			return createNewSession(parameters, sessionManager);
		}

		return getOpenSession(sessionId, sessionManager);
	}

	/**
	 * Creates a new session with the given {@link SessionBasedExternalAnalysisServiceQueryOptions}. The session
	 * targets the project's external storage, if it has one.
	 *
	 * @throws BadRequestException      if the commit or revision is rejected.
	 */
	protected ExternalAnalysisSessionInfo createNewSession(S parameters,
			ExternalAnalysisImportSessionManager sessionManager) throws BadRequestException, StorageException {
		try {
			// Resolves the storage backend from the project configuration and the global backend
			// index; an empty result means the session has no target storage and null is passed
			// on.
			Optional<IExternalStorageConfiguration> targetStorage = ExternalStorageLookup.getInstance()
					.getStorageBackend(ProjectConfigurationUtils.getProjectConfiguration(serviceInfo.getInternalId(),
							getIndexLayer()), this.openGlobalIndex(ExternalStorageBackendIndex.class));

			ExternalAnalysisSessionInfo session = sessionManager.createSession(
					convertSessionParameters(parameters, targetStorage.orElse(null)));
			LOGGER.trace("Logging session creation ...");

			logManager.logSessionCreation(session.getSessionId());
			return session;
		} catch (UploadRejectedException e) {
			// Converts the rejected commit into the HTTP exception produced by
			// getUploadRejectedException.
			throw getUploadRejectedException(e.getRejectedCommit());
		}
	}

	/**
	 * Adds the current user's name to the query options; targetStorage may be null when the
	 * project has no external storage.
	 */
	private SessionCreationParameters convertSessionParameters(S parameters,
			@Nullable IExternalStorageConfiguration targetStorage) {
		return new SessionCreationParameters(targetStorage, parameters.getPartition(),
				parameters.getUploadMessage(), parameters.getRepository(), getUser().getUsername(),
				parameters.getCommit(), parameters.getRevision(), parameters.getGitTag(),
				parameters.getExistingUploadHandling());
	}

	private ExternalAnalysisSessionInfo getOpenSession(String sessionId,
													   ExternalAnalysisImportSessionManager sessionManager)
			throws StorageException {
		// An unknown ID yields a 404 whose message is built from the prefix, e.g. "No session with
		// ID abc found!".
		ExternalAnalysisSessionInfo session = sessionManager.getSessionInfo(sessionId)
				.orElseThrow(() -> new NotFoundException(NO_SESSION_FOUND_EXCEPTION_MESSAGE_PREFIX + " " + sessionId +
																 " found!"));

		logManager.logSessionFetch(session.getSessionId());

		// A session that was committed or deleted gets a 400 so no more data can be added to it.
		if (!session.isOpen()) {
			throw new BadRequestException("Session " + sessionId + " has been committed or deleted!");
		}

		return session;
	}

	/**
	 * Commits the given session by marking it as 'committed' in the session index and scheduling the integration
	 * of its data, unless it is a late upload that has to be delayed.
	 */
	protected ExternalAnalysisSessionInfo commitSession(String sessionId,
														ExternalAnalysisImportSessionManager sessionManager)
			throws NotFoundException, StorageException {
		// Resolves the session through getOpenSession first, so an unknown or closed session fails
		// before any state changes.
		return commitSession(getOpenSession(sessionId, sessionManager), sessionManager);
	}

	private ExternalAnalysisSessionInfo commitSession(ExternalAnalysisSessionInfo session,
							   ExternalAnalysisImportSessionManager sessionManager) throws StorageException {
		logManager.logSessionCommit(session.getSessionId());

		// Re-reads the session after committing to get its committed state, falling back to the
		// in-memory copy if the lookup is empty.
		sessionManager.commitSession(session.getSessionId());
		ExternalAnalysisSessionInfo committedSession = sessionManager.getSessionInfo(session.getSessionId())
				.orElse(session);

		// The late check runs only when a late-upload schedule is configured; a late session is
		// committed but not marked scheduled and no job is started here.
		if (isLateUploadScheduleOptionConfigured() && isLateUpload(committedSession)) {
			LOGGER.warn("Delaying late external upload: {}", committedSession);
		} else if (sessionManager.markSessionAsScheduled(committedSession.getSessionId())) {
			scheduleJob(committedSession);
		}
		return committedSession;
	}

	/**
	 * Removes the session with the given session ID from the session index.
	 */
	protected static ExternalAnalysisSessionInfo deleteSession(String sessionId,
															   ExternalAnalysisImportSessionManager sessionManager)
			throws StorageException, NotFoundException {
		// Reads the session before deleting it so the removed info can be returned; an unknown ID
		// gives a 404.
		ExternalAnalysisSessionInfo sessionInfo = sessionManager.getSessionInfo(sessionId).orElseThrow(
				() -> new NotFoundException("Session with ID '" + sessionId + "' does not exist.")
		);
		sessionManager.deleteSession(sessionId);
		return sessionInfo;
	}

	private boolean isLateUpload(ExternalAnalysisSessionInfo session) throws StorageException {
		// An upload is late when its commit is older than the newest repository log timestamp
		// minus the threshold. Example: threshold 60 minutes, newest commit at 10:00, cutoff
		// 09:00; a session commit at 08:30 is late, 09:30 is not, and exactly 09:00 is not because
		// the comparison is strict.
		long timestamp = session.getCommit().getTimestamp();
		RepositoryLogIndex repositoryLogIndex = this.openProjectIndex(RepositoryLogIndex.class, null);
		long latestCommitTimestamp = repositoryLogIndex.getNewestTimestamp();
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		int ageThresholdMinutes = LateExternalUploadScheduleOption.getAgeThreshold(serverOptionIndex);
		boolean isLateUpload =
				timestamp < latestCommitTimestamp - Duration.ofMinutes(ageThresholdMinutes).toMillis();

		if (isLateUpload) {
			LOGGER.warn(
					"Marking upload as late: {}. Session timestamp is {} ({}), while newest processed commit " +
							"timestamp is {} ({}), which exceeds the threshold of {} minute(s).",
					session.getRevision(),
					timestamp,
					DateTimeUtils.getUiFormattedDateString(timestamp),
					latestCommitTimestamp,
					DateTimeUtils.getUiFormattedDateString(latestCommitTimestamp),
					ageThresholdMinutes);

			// A newest timestamp in the future moves the cutoff ahead, so every later upload keeps
			// counting as late until it falls within the threshold; the extra error log reports
			// this case.
			if (latestCommitTimestamp > Instant.now().toEpochMilli()) {
				LOGGER.error(
						"It seems that the latest commit timestamp is in the future." +
								" This can happen when integrating external data with future timestamps." +
								" Melnevo will hold off processing further uploads until they are within the " +
								"\"late external upload\" age threshold of this upload again." +
								" Please check if this was intentional, or remove the future upload otherwise.");
			}
		}
		return isLateUpload;
	}

	private boolean isLateUploadScheduleOptionConfigured() throws StorageException {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		String uploadSchedule = LateExternalUploadScheduleOption.getUploadSchedule(serverOptionIndex);
		// An empty schedule string means the late-upload option is off and every commit goes to
		// scheduling.
		return !StringUtils.isEmpty(uploadSchedule);
	}

	private void scheduleJob(ExternalAnalysisSessionInfo session) throws StorageException {

		// Sessions with a target storage only schedule the store trigger and return before taking
		// the integration lock.
		if (session.getTargetStorage().isPresent()) {
			StoreAnalysisResultsInExternalStorageTrigger.schedule(serviceInfo.getInternalId(), getIndexLayer(),
																  DATA_UPLOADED_SCHEDULING_REASON);
			return;
		}

		// The lock is named after the integration trigger class, so the already-scheduled check
		// and the scheduling below happen as one step among holders of the same lock, preventing
		// two requests from both scheduling for the same commit.
		Lock lock = serviceInfo.getLockProvider().obtainLock(IntegrateImportedAnalysisResultsTrigger.class.getName());
		lock.lock();
		try {
			// Skips scheduling when an integration trigger is already scheduled for this session's
			// commit.
			if (DelayedExternalUploadIntegrationTrigger.isIntegrateTriggerAlreadyScheduled(session.getCommit(),
																						   serviceInfo.getIndexLayer(),
																						   serviceInfo.getInternalId())) {
				return;
			}
			// Builds a project job that runs the privileged integration trigger for the session's
			// commit.
			JobDescriptor job = JobDescriptor.forProject(serviceInfo.getInternalId())
					.withPrivilegedTrigger(IntegrateImportedAnalysisResultsTrigger.class)
					.withSchedulingReason(DATA_UPLOADED_SCHEDULING_REASON)
					.withCommit(ISchedulingCommit.plain(session.getCommit()))
					.build();
			ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), job);
		} finally {
			// Released in finally so a failing check or scheduling call does not leave the lock
			// held.
			lock.unlock();
		}

	}

	/**
	 * Stores the new status of the given session based on the success parameter in the
	 * {@link ExternalAnalysisStatusIndex} while holding the index lock.
	 */
	protected void storeStatus(ExternalAnalysisStatusIndex statusIndex, ExternalAnalysisSessionInfo session,
							   boolean success)
			throws StorageException {
		// Without a session or commit there is no status key, so only an error is logged and
		// nothing is written.
		if (session == null || session.getCommit() == null) {
			LOGGER.error("Failed to store status as no session was created before the first error!");
			return;
		}

		// Runs the read-modify-write under the index lock so concurrent uploads for the same
		// commit do not overwrite each other's steps.
		statusIndex.runWithLock(
				lockedIndexAccess -> storeStatus(lockedIndexAccess, session, success, session.getCommit()));
	}

	private void storeStatus(ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess,
							 ExternalAnalysisSessionInfo session,
							 boolean success,
							 CommitDescriptor sessionCommit) throws StorageException {
		ExternalAnalysisStatusInfo oldStatus = lockedIndexAccess.getStatus(sessionCommit);

		// Copies the previous status; the supplier builds a fresh status from the session,
		// including its partition, for copy to fall back on.
		ExternalAnalysisStatusInfo status =
				ExternalAnalysisStatusInfo.copy(oldStatus, () -> {
					ExternalAnalysisStatusInfo created =
							new ExternalAnalysisStatusInfo(sessionCommit, true, session.getUploadTimestamp(),
														   session.getTargetStorage().isPresent());
					created.addPartition(session.getPartition());
					return created;
				});
		// The message is replaced by the current session's message on each store.
		status.setMessage(session.getMessage());
		ExternalAnalysisProcessingStepInfo step =
				new ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus.UPLOADED, success);
		// Attaches everything logManager collected during this request to the step.
		step.addMessages(logManager.getProcessingMessages());

		status.addProcessingStep(step);
		// Passes the old status read under the lock together with the new one.
		lockedIndexAccess.updateStatusWithKnownOldStatus(oldStatus, status);
	}

	private static void checkParameters(ExternalAnalysisSessionInfo sessionInfo,
										SessionBasedExternalAnalysisServiceQueryOptions parameters) {
		String uploadMessage = parameters.getUploadMessage();
		// The default message "External analysis data upload" counts as not provided; any other
		// non-null message must equal the session's, e.g. "nightly run" against a session created
		// with "weekly run" is rejected.
		if (uploadMessage != null
				&& !uploadMessage.equals("External analysis data upload")) {
			if (!parameters.getUploadMessage().equals(sessionInfo.getMessage())) {
				throw new BadRequestException(
						"Provided upload message is different from the one used to create the session!" +
								" Either provide the same upload message or skip it.");
			}
		}
		String partition = parameters.getPartition();
		// A null partition skips the check; otherwise it must match exactly, and the error shows
		// both values.
		if (partition != null && !partition.equals(sessionInfo.getPartition())) {
			throw new BadRequestException(
					"Provided partition name is different from the one used to create the session!" +
							" Either provide the same partition name or skip it." +
							String.format("'%s' vs  '%s'", partition, sessionInfo.getPartition()));
		}
	}


	/**
	 * Called only when auto-creating, because a new session needs a partition; a null partition
	 * gives a 400.
	 */
	protected void requirePartition(S parameters) throws BadRequestException {
		if (parameters.getPartition() == null) {
			throw new BadRequestException("Partition name must be provided.");
		}
	}

}
