/*
 * Records the result of processing external analysis upload sessions as processing steps in the
 * per-commit status entries of the status index. Subclasses add text to the messages list during a
 * run, and each stored step carries all of it. Both storing paths copy the stored status, or
 * create one when none exists, then append the session's partition metadata and a step, and write
 * back under the index's lock with the old status passed alongside. The single-session path can
 * move a status to another commit and add result types. The batch path groups outcomes by commit
 * so each commit's status is read once and written once.
 */
package com.melnevo.index.external.input;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base class for triggers that handle {@link ExternalAnalysisSessionInfo}s and store the {@link
 * ExternalAnalysisProcessingStepInfo} within the {@link ExternalAnalysisStatusInfo}.
 */
public abstract class SessionBasedExternalAnalysisResultsTriggerBase extends PrivilegedTriggerBase {

	/** Messages that should be saved as status of all operations in the current trigger execution */
	protected final List<String> messages = new ArrayList<>();

	/**
	 * Stores this processing step in the {@link ExternalAnalysisStatusInfo} for given {@link ExternalAnalysisSessionInfo}
	 * and commit.
	 */
	protected void storeProcessingStatus(boolean isSuccessful, ExternalAnalysisSessionInfo session,
										 CommitDescriptor actualCommit, ExternalAnalysisStatusIndex statusIndex, Set<EExternalAnalysisResultType> types) throws StorageException {
		// The read, copy and write-back all run inside runWithLock, so the old status handed to
		// the update is the one read under the same lock.
		statusIndex.runWithLock(lockedIndex -> storeProcessingStatus(lockedIndex, isSuccessful, session, actualCommit, types, messages));
	}

	@VisibleForTesting
	static void storeProcessingStatus(ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndex, boolean isSuccessful,
									  ExternalAnalysisSessionInfo session, CommitDescriptor actualCommit,
									  Set<EExternalAnalysisResultType> types, List<String> messages) throws StorageException {
		// Looked up under the session's commit, not actualCommit, because that is where an earlier
		// status would be stored.
		ExternalAnalysisStatusInfo oldStatus = lockedIndex.getStatus(session.getCommit());
		ExternalAnalysisStatusInfo status = ExternalAnalysisStatusInfo.copy(oldStatus,
				() -> createStatus(session, actualCommit));
		// When the commits differ, the copy is removed from its old key and retagged before the
		// step is applied, so the step lands on the actual commit.
		if (!session.getCommit().equals(actualCommit)) {
			// move the status to the actual commit
			lockedIndex.removeStatus(status);
			status.setCommit(actualCommit);
		}
		applyProcessingStep(status, isSuccessful, session, messages);
		// Result types are added only on this single-session path; the batch path adds none.
		types.forEach(status::addType);
		lockedIndex.updateStatusWithKnownOldStatus(oldStatus, status);
	}

	/**
	 * Stores this processing step in the {@link ExternalAnalysisStatusInfo} for given {@link
	 * ExternalAnalysisSessionInfo}s and commits.
	 */
	protected void storeProcessingStatuses(ExternalAnalysisStatusIndex statusIndex,
										   List<SessionProcessingOutcome> outcomes) throws StorageException {
		if (outcomes.isEmpty()) {
			return;
		}
		statusIndex.runWithLock(lockedIndex -> storeProcessingStatuses(lockedIndex, outcomes, messages));
	}

	@VisibleForTesting
	static void storeProcessingStatuses(ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndex,
										List<SessionProcessingOutcome> outcomes, List<String> messages)
			throws StorageException {
		// Commits are made distinct and read in one call; zipAsMap pairs them by position, so
		// getStatus must return one entry per commit in the same order.
		List<CommitDescriptor> commits = CollectionUtils.mapDistinct(outcomes, outcome -> outcome.session().getCommit());
		Map<CommitDescriptor, ExternalAnalysisStatusInfo> storedStatusByCommit = CollectionUtils.zipAsMap(commits,
				lockedIndex.getStatus(commits));
		PairList<@Nullable ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatuses = new PairList<>();
		Map<CommitDescriptor, ExternalAnalysisStatusInfo> updatedStatusByCommit = HashMap.newHashMap(commits.size());
		for (SessionProcessingOutcome outcome : outcomes) {
			ExternalAnalysisSessionInfo session = outcome.session();
			CommitDescriptor commit = session.getCommit();

			// Example: three outcomes, two on commit A and one on B, copy A's status once and give
			// it two steps, B's gets one, and two old/new pairs are written.
			ExternalAnalysisStatusInfo status = updatedStatusByCommit.get(commit);
			if (status == null) {
				ExternalAnalysisStatusInfo storedStatus = storedStatusByCommit.get(commit);
				status = ExternalAnalysisStatusInfo.copy(storedStatus, () -> createStatus(session, commit));
				updatedStatusByCommit.put(commit, status);
				oldAndNewStatuses.add(storedStatus, status);
			}
			applyProcessingStep(status, outcome.isSuccessful(), session, messages);
		}
		lockedIndex.updateStatuses(oldAndNewStatuses);
	}

	private static ExternalAnalysisStatusInfo createStatus(ExternalAnalysisSessionInfo session,
														   CommitDescriptor commit) {
		// A new status takes the upload timestamp and records whether the session has a target
		// storage.
		return new ExternalAnalysisStatusInfo(commit, true, session.getUploadTimestamp(),
				session.getTargetStorage().isPresent());
	}

	private static void applyProcessingStep(ExternalAnalysisStatusInfo status, boolean isSuccessful,
											ExternalAnalysisSessionInfo session, List<String> messages) {
		status.putPartitionMetadata(session.getPartition(), session.getUploadTimestamp(), session.getMessage());
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				getStatus(session, isSuccessful),
				isSuccessful);
		step.addMessages(messages);
		status.addProcessingStep(step);
	}

	/**
	 * Check order decides the result: without target storage it is STORED even on failure, a
	 * migration is MIGRATED regardless of success, and only then does failure give FAILED.
	 */
	private static @NonNull
	EExternalAnalysisProcessingStatus getStatus(ExternalAnalysisSessionInfo session, boolean isSuccessful) {
		if (session.getTargetStorage().isEmpty()) {
			return EExternalAnalysisProcessingStatus.STORED;
		}
		if (session.isMigration()) {
			return EExternalAnalysisProcessingStatus.MIGRATED;
		}
		if (!isSuccessful) {
			return EExternalAnalysisProcessingStatus.FAILED;
		}
		return EExternalAnalysisProcessingStatus.STORED;
	}

	/** Returns the {@link ExternalAnalysisSessionInfo} for the given {@link CommitDescriptor}. */
	protected static @NonNull
	ExternalAnalysisSessionInfo getSession(
			ExternalAnalysisImportSessionIndex sessionIndex, CommitDescriptor commit)
			throws StorageException, AssertionError {
		// A commit with no session id fails with an AssertionError instead of returning null.
		String sessionId =
				sessionIndex
						.getSessionIdByCommit(commit)
						.orElseThrow(
								() ->
										new AssertionError(
												"Could not find session ID for commit '%s'.".formatted(commit)));
		return getSession(sessionIndex, sessionId);
	}

	private static @NonNull
	ExternalAnalysisSessionInfo getSession(
			ExternalAnalysisImportSessionIndex sessionIndex,
			String sessionId) throws StorageException, AssertionError {
		ExternalAnalysisSessionInfo session =
				sessionIndex
						.getSessionInfo(sessionId)
						.orElseThrow(
								() ->
										new AssertionError(
												"Could not find session for id '%s'.".formatted(sessionId)));
		// Open sessions are rejected, so callers only ever get committed sessions.
		CCSMAssert.isTrue(
				!session.isOpen(), () -> "Session '%s' is not committed!".formatted(sessionId));
		return session;
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	@Override
	public boolean canCauseSchedulingConflicts() {
		return false;
	}

	/**
	 * One entry of the batch input: a session together with whether processing it succeeded.
	 */
	public record SessionProcessingOutcome(ExternalAnalysisSessionInfo session, boolean isSuccessful) {
	}
}
