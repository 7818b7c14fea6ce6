/*
 * Chooses which committed upload sessions to keep. Sessions are walked in upload-timestamp order
 * and grouped by partition and commit. A replacing session moves all earlier retained sessions of
 * its group into the superseded list. Example for one group: A(t1, add), B(t2, add), C(t3,
 * replace), D(t4, add) gives selected C, D and superseded A, B. Warnings are logged when a group
 * has repeated timestamps or older non-replacing sessions are dropped.
 */
package com.melnevo.index.external.input.external_storage;

import com.melnevo.index.external.input.upload_sessions.EExistingUploadHandling;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for selecting uploads from a list of uploads.
 */
final class SessionSelectionUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Determines which of the committed uploads to store.
	 * <p>
	 * Uploads are processed in order of their upload timestamp. An upload with
	 * {@link ExternalAnalysisSessionInfo#getExistingUploadHandling()} set to replace supersedes all older uploads for
	 * the same partition and commit; all other uploads are stored in addition to the older ones.
	 */
	public static SessionSelectionResult selectSessionsToStore(
			List<ExternalAnalysisSessionInfo> committedSessions
	) {
		SetMap<ReplacementScope, ExternalAnalysisSessionInfo> retainedSessionsByScope = new SetMap<>();
		// Used only to detect ties: a false result from add means the group already had a session
		// with this timestamp.
		SetMap<ReplacementScope, Long> seenTimestampsByScope = new SetMap<>();
		List<ExternalAnalysisSessionInfo> supersededSessions = new ArrayList<>();
		// Sorting is what makes "older" mean "seen earlier" below; sessions with equal timestamps
		// keep no defined order, so which one replaces the other is arbitrary.
		CollectionUtils.sort(committedSessions, ExternalAnalysisSessionInfo.compareByUploadTimestamp())
				.forEach(session -> {
					ReplacementScope scope = ReplacementScope.from(session);
					if (!seenTimestampsByScope.add(scope, session.getUploadTimestamp())) {
						logWarningForSharedUploadTimestamp(session);
					}

					// A replacing session that is first in its group supersedes nothing and is
					// simply retained.
					if (session.getExistingUploadHandling() == EExistingUploadHandling.REPLACE
							&& retainedSessionsByScope.containsCollection(scope
					)) {
						Set<ExternalAnalysisSessionInfo> olderSessionsInScope = retainedSessionsByScope.getCollectionOrEmpty(
								scope
						);
						// Runs before the removal because it inspects the sessions about to be
						// dropped.
						logWarningForMixedReplaceFlags(olderSessionsInScope);
						supersededSessions.addAll(olderSessionsInScope);
						retainedSessionsByScope.removeCollection(scope);
					}

					// Reached in both cases, so the replacing session becomes the new start of its
					// group.
					retainedSessionsByScope.add(scope, session);
				});

		return new SessionSelectionResult(
				CollectionUtils.sort(retainedSessionsByScope.getValues(), ExternalAnalysisSessionInfo.compareByUploadTimestamp()),
				supersededSessions
		);
	}

	private SessionSelectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * The data an upload replaces consists of all uploads sharing this scope and older than the upload.
	 */
	private record ReplacementScope(String partition, ICommitIdentifier commit) {

		private static ReplacementScope from(ExternalAnalysisSessionInfo session) {
			return new ReplacementScope(session.getPartition(), ICommitIdentifier.from(session));
		}
	}

	private static void logWarningForSharedUploadTimestamp(ExternalAnalysisSessionInfo session) {
		LOGGER.warn(
				"Upload session '{}' shares its upload timestamp {} with another upload for commit '{}' partition '{}'. "
						+ "Uploads with the same timestamp have no defined order among each other, "
						+ "so a replacing upload among them may keep data it was meant to replace, or drop data it was meant to keep. "
						+ "Upload the reports for one commit and partition one after another instead of concurrently to get a defined order.",
				session.getSessionId(),
				session.getUploadTimestamp(),
				session.getCommit(),
				session.getPartition()
		);
	}

	private static void logWarningForMixedReplaceFlags(Collection<ExternalAnalysisSessionInfo> sessionsInScope) {
		sessionsInScope.stream()
				.filter(session -> session.getExistingUploadHandling() != EExistingUploadHandling.REPLACE)
				.findAny()
				.ifPresent(session -> LOGGER.warn(
						"Some but not all uploads for commit '{}' partition '{}' request replacing existing uploads. "
								+ "Every upload older than a replacing one is dropped, including non-replacing ones. "
								+ "Set the replace flag consistently to avoid losing uploads unintentionally.",
						session.getCommit(),
						session.getPartition()
				));
	}

	/**
	 * Result of calling {@link SessionSelectionUtils#selectSessionsToStore}.
	 */
	public record SessionSelectionResult(List<ExternalAnalysisSessionInfo> selectedSessions,
										 Collection<ExternalAnalysisSessionInfo> supersededSessions) {
	}
}
