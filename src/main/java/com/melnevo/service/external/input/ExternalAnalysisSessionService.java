package com.melnevo.service.external.input;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionManager;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

/**
 * Opens and commits the upload sessions of a project: the upload services add their data to an open session by its
 * ID, and its commit schedules the integration of all of it at once.
 */
@Path("api/projects/{project}/external-analysis/session")
public class ExternalAnalysisSessionService
		extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	/** Opens a new session for the commit and partition of the parameters and returns its ID. */
	@POST
	@Operation(summary = "Create session", description = "Opens a new upload session and returns its ID.", tags = "External Analysis")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public String createSession(@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters)
			throws StorageException {
		requirePartition(parameters);
		return createNewSession(parameters, createSessionManager()).getSessionId();
	}

	/** Commits the open session with the given ID, which schedules the integration of its data. */
	@POST
	@Path("{sessionId}")
	@Operation(summary = "Commit session", description = "Commits the session and schedules the processing of its data.", tags = "External Analysis")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void commitSession(@PathParam("sessionId") String sessionId) throws StorageException {
		commitSession(sessionId, createSessionManager());
	}

	/** This service receives no data of its own: the upload services store theirs in the session. */
	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportSessionManager sessionManager, List<IExternalUploadRequestPart> requestBodyParts,
			SessionBasedExternalAnalysisServiceQueryOptions parameters) {
		throw new IllegalStateException("Sessions are filled by the upload services.");
	}

	private ExternalAnalysisImportSessionManager createSessionManager() throws StorageException {
		return new ExternalAnalysisImportSessionManager(getIndexLayer(), serviceInfo.getInternalId(),
				this::shouldRejectUpload);
	}
}
