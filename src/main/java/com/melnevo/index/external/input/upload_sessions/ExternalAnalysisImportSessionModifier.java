package com.melnevo.index.external.input.upload_sessions;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/** Changes the data and the scheduling state of sessions in an {@link ExternalAnalysisImportSessionIndex}. */
public class ExternalAnalysisImportSessionModifier {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The index holding the sessions. */
	private final ExternalAnalysisImportSessionIndex sessionIndex;

	/** Constructor. */
	public ExternalAnalysisImportSessionModifier(ExternalAnalysisImportSessionIndex sessionIndex) {
		this.sessionIndex = sessionIndex;
	}

	/**
	 * Stores the import infos in the session. The infos of a path replace the infos the session held for this path
	 * before.
	 */
	public void storeImportInfosForSession(ExternalAnalysisSessionInfo session, ExternalAnalysisImportInfos importInfos)
			throws StorageException {
		sessionIndex.insertImportInfos(session, importInfos);
	}

	/** Adds the import infos to those the session already holds for their paths. */
	public void storeNewImportInfosForSession(ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportInfos additionalImportInfos) throws StorageException {
		sessionIndex.insertAndMergeImportInfos(session, List.of(additionalImportInfos));
	}

	/**
	 * Marks the session as scheduled. Returns whether it was marked, i.e. whether it existed and was not scheduled
	 * before.
	 */
	public boolean markSessionAsScheduled(String sessionId) throws StorageException {
		Optional<ExternalAnalysisSessionInfo> session = sessionIndex.getSessionInfo(sessionId);
		if (session.isEmpty()) {
			LOGGER.warn("Cannot mark unknown session {} as scheduled.", sessionId);
			return false;
		}
		return sessionIndex.markSessionAsScheduled(session.get());
	}
}
