package com.melnevo.index.external.input.upload_sessions;

import com.melnevo.index.external.input.UploadRejectedException;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;

import jakarta.ws.rs.BadRequestException;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Manages {@link ExternalAnalysisSessionInfo}s that describe a set of {@link ExternalAnalysisImportInfos} that is
 * stored together under a specific commit, user, etc.
 */
@NullMarked
public interface IExternalAnalysisImportSessionManager {

	/** The parameters for {@link #createSession} */
	record SessionCreationParameters(@Nullable IExternalStorageConfiguration targetStorage, String partition,
									 String uploadMessage, @Nullable String userGivenConnectorId, String username,
									 UnresolvedCommitDescriptor commit, @Nullable String userGivenRevision,
									 @Nullable String userGivenGitTag,
									 EExistingUploadHandling existingUploadHandling) {
	}

	/**
	 * Creates and stores a {@link ExternalAnalysisSessionInfo}.
	 */
	ExternalAnalysisSessionInfo createSession(SessionCreationParameters parameters)
			throws BadRequestException, StorageException, UploadRejectedException;

	/**
	 * Saves {@link ExternalAnalysisImportInfos} as part of the given session.
	 */
	void storeImportInfosForSession(ExternalAnalysisSessionInfo session, ExternalAnalysisImportInfos data)
			throws StorageException;

	/**
	 * Commits all data from the given {@code sessionId}.
	 */
	void commitSession(String sessionId) throws StorageException;

	/**
	 * Marks the session as scheduled for commit.
	 *
	 * @param sessionId ID of the session to mark as scheduled.
	 * @return whether the session was marked as scheduled.
	 */
	boolean markSessionAsScheduled(String sessionId) throws StorageException;
}
