package com.melnevo.service.external.input;

import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionManager;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import jakarta.ws.rs.NotFoundException;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Base class of the services that change an existing review finding (e.g. resolve it or change its message). The
 * change is an upload to the review findings partition that removes the finding and possibly adds its replacement.
 *
 * @param <S> the query options of the service
 */
public abstract class ReviewFindingServiceBase<S extends ReviewFindingServiceQueryOptions>
		extends SessionBasedExternalAnalysisServiceBase<S> {

	/**
	 * Looks up the finding of the options at the upload commit and stores the import info that changes it.
	 *
	 * @throws NotFoundException if there is no finding with this ID at the commit
	 */
	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportSessionManager sessionManager,
			@Nullable List<IExternalUploadRequestPart> requestBodyParts, S parameters) throws StorageException {
		TrackedFindingsByIdIndex findingsIndex = openProjectIndex(TrackedFindingsByIdIndex.class,
				HistoryAccessOption.readCommit(resolve(parameters.getCommit())));
		TrackedFinding finding = findingsIndex.getFinding(parameters.getFindingId());
		if (finding == null) {
			throw new NotFoundException("Finding with given ID not found.");
		}
		sessionManager.storeNewImportInfosForSession(session,
				new ExternalAnalysisImportInfos(createAnalysisImportInfoFindings(finding, parameters)));
	}

	/** Creates the import info that changes the given review finding. */
	protected abstract ExternalAnalysisImportInfoFindings createAnalysisImportInfoFindings(
			TrackedFinding trackedFinding, S parameters);
}
