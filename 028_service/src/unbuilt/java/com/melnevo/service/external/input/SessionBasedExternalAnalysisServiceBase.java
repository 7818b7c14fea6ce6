package com.melnevo.service.external.input;

import com.google.common.base.Preconditions;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.external.DelayedExternalUploadIntegrationTrigger;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalStorageBackendResolvedCommitAndRevision;
import com.melnevo.index.external.LateExternalUploadScheduleOption;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionCreationUtils;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.external.input.UploadRejectedException;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.external.input.external_storage.StoreAnalysisResultsInExternalStorageTrigger;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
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

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for imports of external data. Initiates a session for an external analysis upload before processing. Either
 * uses an already existing session or auto-creates one.
 *
 * @param <S> type of query parameters. Must extend {@link SessionBasedExternalAnalysisServiceQueryOptions}.
 */
public abstract class SessionBasedExternalAnalysisServiceBase<S extends SessionBasedExternalAnalysisServiceQueryOptions>
	extends ExternalUploadServiceBase<S> {

	/** Query parameter name for the session ID. */
	public static final String SESSION_PARAMETER_NAME = "session";

	/** Query parameter value for auto-creating a session. */
	public static final String AUTO_CREATE_SESSION_PARAMETER = "auto-create";
	/** Message for HTTP 400 when session ID is not found. */
	public static final String SESSION_ID_NOT_FOUND_ERROR = "No session with provided id found.";
	/** Message for HTTP 400 when session has already been committed or deleted. */
	public static final String SESSION_DOES_NOT_EXIST_ERROR = "Session has been committed or deleted.";

	/** Message for HTTP 400 when upload message has been changed after session initiation. */
	public static final String MODIFIED_UPLOAD_MESSAGE_ERROR =
		"Provided upload message is different from the one used to create the session.";

	/** Message for HTTP 400 when no or different partition name has been provided. */
	public static final String MODIFIED_PARTITION_NAME_ERROR =
		"Provided partition name is different from the one used to create the session.";

	/** Message for HTTP 400 when no partition name has been provided but is required (auto-create). */
	public static final String NO_PARTITION_NAME_PROVIDED_ERROR = "Partition name not provided.";

	/** Exception message for HTTP 404 when session id could not be found */
	public static final String NO_SESSION_FOUND_EXCEPTION_MESSAGE_PREFIX = "No session with ID";

	/** Message telling Melnevo why the {@link IntegrateImportedAnalysisResultsTrigger} was scheduled. */
	private static final String DATA_UPLOADED_SCHEDULING_REASON = "External analysis data was uploaded.";

	/** Handles the logging into the processing logs for the current request processed. */
	protected ExternalAnalysisStatusLogManager logManager = new ExternalAnalysisStatusLogManager();

	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		return openStoreInProject("external-analysis-results", ExternalAnalysisResultIndex.class);
	}

	/**
	 * Process the current request. Handles the session ID parsing, session information retrieval, processing and
	 * logging.
	 *
	 * @param method the {@link EHttpMethod} which was used, e.g. POST, PUT...
	 * @param files  the {@link IExternalUploadRequestPart} contained in the request. These contain the uploaded data.
	 * @param query  the {@link SessionBasedExternalAnalysisServiceQueryOptions} contained in the request.
	 */
	final protected ExternalAnalysisSessionInfo process(EHttpMethod method, List<IExternalUploadRequestPart> files, S query,
														String sessionId) throws StorageException {
		// The literal auto-create value and a real session ID are both valid; null is rejected
		// before any logging happens.
		Preconditions.checkArgument(sessionId != null,
			"Session ID must be part of URL or set to " + AUTO_CREATE_SESSION_PARAMETER);

		logManager.logUploadStepInitiation(getClass(), getUser());
		logManager.logSessionId(sessionId);
		logManager.logParameters(method, query);
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisImportSessionIndex sessionIndex =
			openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);

		ExternalAnalysisSessionInfo session = getOrCreateSession(query, sessionId, sessionIndex);
		// Runs before the try block, so a mismatching message or partition is rejected without
		// deleting the session.
		checkParameters(session, query);

		try {
			processRequest(session, sessionIndex, files, query);

			// Only auto-created sessions are committed here; a session given by ID stays open so
			// more uploads can be added before a separate commit call.
			if (sessionId.equals(AUTO_CREATE_SESSION_PARAMETER)) {
				commitSession(session, sessionIndex);
			}

			logManager.logSuccess();
			storeStatus(statusIndex, session, true);
			return session;
		} catch (WebApplicationException | StorageException e) {
			logManager.logError(e);

			// The uploaded session is deleted on failure, including an existing session passed by
			// ID, so a failed upload discards everything collected in it so far.
			if (session != null) {
				deleteSession(session.getSessionId(), sessionIndex);
			}

			// The failed request is recorded as a processing step for the session's commit.
			storeStatus(statusIndex, session, false);
			throw e;

		}
	}

	/** Process the request itself. */
	protected abstract void processRequest(ExternalAnalysisSessionInfo session,
										   ExternalAnalysisImportSessionIndex sessionIndex, List<IExternalUploadRequestPart> files,
										   S query) throws StorageException;

	/**
	 * Returns session info either by creating a new session or retrieving an existing one. Whether to create a new
	 * session depends on the sessionId parameter
	 *
	 * @param parameters {@link SessionBasedExternalAnalysisServiceQueryOptions} to create or retrieve session from.
	 * @param sessionId  ID of the session to retrieve. If the {@value #AUTO_CREATE_SESSION_PARAMETER} value is provided,
	 *                   a new session based on the parameters is created.
	 * @return existing or new session info
	 * @throws StorageException      if there was an issue opening the {@link ExternalAnalysisImportSessionIndex}.
	 * @throws BadRequestException   if the session to retrieve is not open any longer or if no partition name was
	 *                               provided for a new session.
	 * @throws WebApplicationException if no session with the provided ID could be found.
	 */
	private ExternalAnalysisSessionInfo getOrCreateSession(S parameters, String sessionId,
														   ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, BadRequestException {
		if (sessionId.equals(AUTO_CREATE_SESSION_PARAMETER)) {
			requirePartition(parameters);
			return createNewSession(parameters);
		} else {
			return getOpenSession(sessionId, sessionIndex);
		}
	}

	/**
	 * Creates a new session based on the passed parameters.
	 *
	 * @param parameters describing the new session
	 * @return new session info
	 * @throws WebApplicationException if the upload is rejected
	 * @throws StorageException          if there was an issue opening the {@link ExternalAnalysisImportSessionIndex}.
	 */
	protected ExternalAnalysisSessionInfo createNewSession(S parameters)
		throws BadRequestException, StorageException {
		try {

			Optional<ExternalStorageBackend> targetStorage = ExternalStorageLookup.getStorageBackend(
				ProjectConfigurationUtils.getProjectConfiguration(serviceInfo.getInternalId(), getIndexLayer()),
				openGlobalIndex(ExternalStorageBackendIndex.class));

			ExternalAnalysisSessionInfo session = ExternalAnalysisSessionCreationUtils.createSession(
				convertSessionParameters(parameters, targetStorage), serviceInfo.getInternalId(),
				getIndexLayer(), getUser().getUsername(), commit -> shouldRejectUpload(commit),
				this::openExternalResultRawStore);
			LOGGER.trace("Logging session creation ...");
			logManager.logSessionCreation(session.getSessionId());
			return session;
		} catch (UploadRejectedException e) {
			// The rejection from session creation is turned into the service's own HTTP error for
			// the rejected commit.
			throw getUploadRejectedException(e.getRejectedCommit());
		}
	}

	/** Converts the query parameters to the parameters used by {@link ExternalAnalysisSessionCreationUtils}. */
	private ExternalAnalysisSessionCreationUtils.SessionParameters convertSessionParameters(S parameters,
													   Optional<ExternalStorageBackend> externalStorage) {
		if (externalStorage.isPresent()) {
			// With an external storage target the commit timestamp is rounded in the query options
			// themselves before they are converted, so the session is created with the rounded
			// commit.
			parameters.setCommit(roundTimestampToRelatedCodeCommit(parameters.getCommitAndRevision().commit()));
		}
		return new ExternalAnalysisSessionCreationUtils.SessionParameters(externalStorage, parameters.getPartition(),
			parameters.getCommitAndRevision(), parameters.getUploadMessage(), parameters.isMoveToLastCommit(),
			parameters.getRepositoryId());
	}

	/**
	 * Returns an open session based on the provided session ID.
	 *
	 * @param sessionId    ID of the session. Must not be {@value #AUTO_CREATE_SESSION_PARAMETER}.
	 * @param sessionIndex the {@link ExternalAnalysisImportSessionIndex} for session retrieval.
	 * @return the matching session
	 * @throws NotFoundException if no session with the provided ID could be found.
	 * @throws BadRequestException if session is not open any longer.
	 */
	private ExternalAnalysisSessionInfo getOpenSession(String sessionId, ExternalAnalysisImportSessionIndex sessionIndex)
		throws StorageException {
		ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId)
			.orElseThrow(() -> new NotFoundException(
				NO_SESSION_FOUND_EXCEPTION_MESSAGE_PREFIX + " " + sessionId + " found!"));
		logManager.logSessionFetch(session.getSessionId());

		// Existing but committed or deleted sessions answer 400, while unknown IDs answer 404.
		if (!session.isOpen()) {
			throw new BadRequestException(
				"Session " + sessionId + " has been committed or deleted!");
		}
		return session;
	}

	/**
	 * Tries to commit the session specified by the given ID.
	 * <p>
	 * If a late upload schedule option is configured, it will be checked whether the commit time is too old.
	 *
	 * @param sessionId    ID of the session to be committed
	 * @param sessionIndex the {@link ExternalAnalysisImportSessionIndex} for session retrieval.
	 * @return committed session info if available.
	 * @throws NotFoundException if no session with the provided ID could be found.
	 * @throws BadRequestException if session is not open any longer.
	 */
	protected ExternalAnalysisSessionInfo commitSession(String sessionId,
														ExternalAnalysisImportSessionIndex sessionIndex) throws NotFoundException, StorageException {
		ExternalAnalysisSessionInfo session = getOpenSession(sessionId, sessionIndex);
		commitSession(session, sessionIndex);
		return session;
	}

	/**
	 * @param session      the session to commit
	 * @param sessionIndex the {@link ExternalAnalysisImportSessionIndex} for storing the session.
	 */
	private void commitSession(ExternalAnalysisSessionInfo session,
							   ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException {
		logManager.logSessionCommit(session.getSessionId());
		// For external storage the session is replaced by a copy carrying the resolved revision
		// and repository, so the reassignment matters: the copy, not the original, is what gets
		// committed and stored.
		session = updateSessionForExternalStorage(session);

		// The committed state must be written to the index before scheduling so the job triggered
		// below sees this session as committed.
		session.setCommitted();
		sessionIndex.setSessionInfo(session.getSessionId(), session);
		// A late upload is stored as committed but gets no job here, and it is not marked as
		// scheduled. The age check is skipped entirely when no late upload schedule is configured.
		if (isLateUploadScheduleOptionConfigured() && isLateUpload(session)) {
			LOGGER.warn("Delaying late external upload: {}", session);
		} else if (sessionIndex.markSessionAsScheduled(session)) {
			scheduleJob(session); // If we want to schedule it, but another session is already scheduled,
			// the other session will take care of this session too as it still needs an integration
		}
	}

	/**
	 * Deletes the session.
	 *
	 * @throws NotFoundException if no session with the provided ID could be found.
	 */
	protected static ExternalAnalysisSessionInfo deleteSession(String sessionId,
															   ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, NotFoundException {
		// Returns the info read before deletion so callers can still report on the removed
		// session.
		ExternalAnalysisSessionInfo sessionInfo =
			sessionIndex.getSessionInfo(sessionId).orElseThrow(
				() -> new NotFoundException("Session with ID '" + sessionId + "' does not exist."));
		sessionIndex.deleteSession(sessionId);
		return sessionInfo;
	}

	/**
	 * Checks whether the given session is a late upload by comparing the session's commit timestamp with the timestamp
	 * of the newest commit in all repositories.
	 *
	 * @return whether this session is older than the set threshold
	 * @throws StorageException if there was an issue opening the {@link RepositoryLogIndex} or
	 *                            {@link ServerOptionIndex}.
	 */
	private boolean isLateUpload(ExternalAnalysisSessionInfo session) throws StorageException {
		long timestamp = session.getCommit().getTimestamp();
		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		long latestCommitTimestamp = repositoryLogIndex.getNewestTimestamp();
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		int ageThresholdMinutes = LateExternalUploadScheduleOption.getAgeThreshold(serverOptionIndex);

		// The threshold is measured back from the newest commit in the repository log, not from
		// the current time. Example: newest commit at 10:00 and a threshold of 60 minutes makes
		// any session committed before 09:00 late; exactly 09:00 is not late.
		boolean isLateUpload =
			timestamp < latestCommitTimestamp - Duration.ofMinutes(ageThresholdMinutes).toMillis();

		if (isLateUpload) {
			LOGGER.warn("Marking upload as late: {}. Session timestamp is {} ({}), while newest processed commit " +
					"timestamp is {} ({}), which exceeds the threshold of {} minute(s).", session.getRevision(), timestamp,
				DateTimeUtils.getUiFormattedDateString(timestamp), latestCommitTimestamp,
				DateTimeUtils.getUiFormattedDateString(latestCommitTimestamp), ageThresholdMinutes);
			// A future newest commit timestamp moves the cutoff forward too, so every upload older
			// than that future point minus the threshold counts as late until later uploads come
			// within the threshold again.
			if (latestCommitTimestamp > Instant.now().toEpochMilli()) {
				LOGGER.error("It seems that the latest commit timestamp is in the future. This can happen when " +
					"integrating external data with future timestamps. Melnevo will hold off processing further " +
					"uploads until they are within the \"late external upload\" age threshold of this upload again. " +
					"Please check if this was intentional, or remove the future upload otherwise.");
			}
		}
		return isLateUpload;
	}

	/**
	 * Checks whether the given server option is configured.
	 *
	 * @return whether the serverOption is configured with a non-empty value
	 * @throws StorageException if there was an issue opening the {@link ServerOptionIndex}.
	 */
	private boolean isLateUploadScheduleOptionConfigured() throws StorageException {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		String uploadSchedule = LateExternalUploadScheduleOption.getUploadSchedule(serverOptionIndex);
		return !StringUtils.isEmpty(uploadSchedule);
	}

	/**
	 * Schedules the job that processes the given session. If the session targets an external storage, a
	 * {@link StoreAnalysisResultsInExternalStorageTrigger} is scheduled. Otherwise an
	 * {@link IntegrateImportedAnalysisResultsTrigger} is scheduled for the session's commit, unless one is already
	 * scheduled.
	 *
	 * @param session the session that should be considered by the job
	 */
	private void scheduleJob(ExternalAnalysisSessionInfo session) throws StorageException {
		// External storage sessions schedule the store trigger without the commit and without the
		// duplicate check done for integration triggers.
		if (session.getTargetStorage() != null) {
			StoreAnalysisResultsInExternalStorageTrigger.schedule(serviceInfo.getInternalId(),
				getIndexLayer(), DATA_UPLOADED_SCHEDULING_REASON);
		} else {
			// The lock is per trigger class name, so the check for an already scheduled integrate
			// trigger and the scheduling happen atomically across concurrent commits and no second
			// trigger is queued for the same commit.
			Lock lock = serviceInfo.getLockProvider().obtainLock(IntegrateImportedAnalysisResultsTrigger.class.getName());
			lock.lock();
			try {
				if (!DelayedExternalUploadIntegrationTrigger.isIntegrateTriggerAlreadyScheduled(session.getCommit(), serviceInfo.getIndexLayer(), serviceInfo.getInternalId())) {
					JobDescriptor job = new JobDescriptor(serviceInfo.getInternalId(), IntegrateImportedAnalysisResultsTrigger.class, session.getCommit(), DATA_UPLOADED_SCHEDULING_REASON);
					ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), job);
				}
			} finally {
				// Releasing in finally keeps the lock from being held when the scheduler throws.
				lock.unlock();
			}
		}
	}

	/**
	 * @return a session with the code commit and repository identifier set for the passed session, if an external
	 * storage is used, otherwise the original session.
	 */
	private ExternalAnalysisSessionInfo updateSessionForExternalStorage(ExternalAnalysisSessionInfo session)
		throws StorageException {
		if (session.getTargetStorage() == null) {
			return session;
		}

		Optional<RepositoryRevisionIndex.RevisionAndRepository> revisionAndRepository =
			guessRevisionAndRepository(session.getCommit());
		if (revisionAndRepository.isEmpty()) {
			return session;
		}

		return new ExternalAnalysisSessionInfo(session.getSessionId(), session.getTargetStorage(),
			new ExternalStorageBackendResolvedCommitAndRevision(session.getCommit(), revisionAndRepository.get().revision(),
				revisionAndRepository.get().repositoryIdentifier()), session.getUsername(), session.getMessage(),
			session.getPartition(), session.shouldMoveUploadToLastCommit(), session.getUploadTimestamp());
	}

	private Optional<RepositoryRevisionIndex.RevisionAndRepository> guessRevisionAndRepository(CommitDescriptor sessionCommit) throws StorageException {
		// The first known repository revision whose commit equals the session commit is used; with
		// several matches any of them may be picked.
		Optional<RepositoryRevisionIndex.RevisionAndRepository> result =
			openProjectIndex(RepositoryRevisionIndex.class, null).getAllKnownRepositoryRevisions().stream()
				.filter(commitAndRevisionAndRepository -> sessionCommit.equals(commitAndRevisionAndRepository.getFirst()))
				.map(ImmutablePair::getSecond)
				.findAny();

		if (result.isEmpty()) {
			// The same commit is logged twice because no separate code commit is guessed; a
			// missing match keeps the session unchanged.
			LOGGER.debug("Did not find a matching revision for session commit {} with guessed code commit {}", () -> sessionCommit, () -> sessionCommit);
		}

		return result;
	}

	private static UnresolvedCommitDescriptor roundTimestampToRelatedCodeCommit(UnresolvedCommitDescriptor commit) {
		return new UnresolvedCommitDescriptor(commit.getBranchName(),
			roundTimestampToRelatedCodeCommit(commit.getTimestamp()));
	}

	/**
	 * This method rounds a given timestamp to the corresponding code commit for external analysis artifacts. The goal
	 * is to map an external analysis result to a commit. Analysis tools often do not include milliseconds or round the
	 * time. Therefore, a timestamp whose millisecond part is at most 500 is truncated to the full second, e.g.,
	 * 2020-05-05T21:42:00.321Z is matched to the code commit of 2020-05-05T21:42:00.000Z. Timestamps with a higher
	 * millisecond part are used as-is.
	 */
	private static long roundTimestampToRelatedCodeCommit(long timestamp) {
		// remainder of timestamp after dropping all seconds.
		long timestampOffset = timestamp % 1_000;
		// A millisecond remainder of 0 to 500 is truncated, anything above 500 is kept. Example:
		// 1000321 becomes 1000000, 1000500 becomes 1000000, 1000501 stays 1000501. Negative
		// timestamps give a non-positive remainder in Java and are truncated toward zero the same
		// way.
		if (timestampOffset == 0L) {
			// if there is no offset, we can just definitely use it as-is
			return timestamp;
		} else if (timestampOffset > 500) {
			// if we have a very high offset, it is more likely that the external analysis
			// was actually rounded to this second, which means that we can match it exactly
			return timestamp;
		} else {
			// if we have a very low offset, we most probably reached a different second
			// by rounding down (e.g., a time like 12:42:01.300 rounded to 12:42:01:000.
			// In this case, we need to subtract the offset to match the code commit's time
			return timestamp - timestampOffset;
		}
	}

	/**
	 * Writes the status for the passed session to the passed {@link ExternalAnalysisStatusIndex}. Does keep all
	 * information, but adds a processing step.
	 */
	protected void storeStatus(ExternalAnalysisStatusIndex statusIndex, ExternalAnalysisSessionInfo session, boolean success)
		throws StorageException {
		// A session without a commit cannot be keyed in the status index, so it is skipped like a
		// missing session.
		if (session == null || session.getCommit() == null) {
			LOGGER.error("Failed to store status as no session was created before the first error!");
			return;
		}
		statusIndex.runWithLock(lockedIndexAccess -> storeStatus(lockedIndexAccess, session, success,
			session.getCommit()));
	}

	private void storeStatus(ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess,
							 ExternalAnalysisSessionInfo session, boolean success, CommitDescriptor sessionCommit)
		throws StorageException {
		ExternalAnalysisStatusInfo oldStatus = lockedIndexAccess.getStatus(sessionCommit);

		// An existing status for the commit is kept and extended; only when none exists is a new
		// one created, with this session's partition.
		ExternalAnalysisStatusInfo status = ExternalAnalysisStatusInfo.copy(oldStatus,
			() -> {
				ExternalAnalysisStatusInfo newStatus =
					new ExternalAnalysisStatusInfo(sessionCommit,
						true, session.getUploadTimestamp(), session.getTargetStorage() != null);
				newStatus.addPartition(session.getPartition());
				return newStatus;
			});
		// The message is overwritten on every upload, so the status shows the message of the most
		// recent session for that commit.
		status.setMessage(session.getMessage());

		ExternalAnalysisProcessingStepInfo step =
			new ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus.UPLOADED, success);
		step.addMessages(logManager.getProcessingMessages());
		status.addProcessingStep(step);

		// Passing the old status lets the index apply the update against the value read under the
		// same lock.
		lockedIndexAccess.updateStatusWithKnownOldStatus(oldStatus, status);
	}

	private static void checkParameters(ExternalAnalysisSessionInfo sessionInfo,
										SessionBasedExternalAnalysisServiceQueryOptions parameters) {
		String uploadMessage = parameters.getUploadMessage();
		// The default upload message counts as not given, so clients sending it are not rejected
		// for differing from the session message.
		if (uploadMessage != null &&
			!uploadMessage.equals("External analysis data upload") &&
			!parameters.getUploadMessage().equals(sessionInfo.getMessage())) {
			throw new BadRequestException("Provided upload message is different from the one used to create the " +
				"session! Either provide the same upload message or skip it.");
		}

		String partition = parameters.getPartition();
		// A missing partition is accepted; only a different one is rejected.
		if (partition != null && !partition.equals(sessionInfo.getPartition())) {
			throw new BadRequestException(
				"Provided partition name is different from the one used to create the session! Either provide the " +
					"same partition name or skip it." +
					String.format("\'%s\' vs  \'%s\'", partition, sessionInfo.getPartition()));
		}
	}

	/**
	 * Checks if the given query options have a partition name. If no partition name is set, this method throws a
	 * {@link BadRequestException}.
	 *
	 * @throws BadRequestException if there is no partition name.
	 */
	protected void requirePartition(S parameters) throws BadRequestException {
		// Auto-created sessions take their partition from the query, so it must be present before
		// a session is created.
		if (parameters.getPartition() == null) {
			throw new BadRequestException("Partition name must be provided.");
		}
	}
}
