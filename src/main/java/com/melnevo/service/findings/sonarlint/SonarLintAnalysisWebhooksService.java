/*
 * Receives the completion callback of a SonarLint analysis session and marks the project's
 * SonarLint pull change processor ready for the given commit. The callback needs no login. It
 * first looks the session key up in the project's sessions index and answers 404 for a null or
 * unknown key. Only after that check does it send a set-job-ready command over the index layer's
 * message broker, using the project ID resolved to its internal form.
 */
package com.melnevo.service.findings.sonarlint;

import com.melnevo.core.analysis.configuration.TriggerId;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisPull;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisSessionsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Receives webhooks for SonarLint analysis requests. */
@Path("api/analysis/sonarlint")
public class SonarLintAnalysisWebhooksService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * No login is required here, so the session lookup below is the only check before a job is set
	 * ready.
	 */
	@POST
	@RequiresNoLogin
	@Operation(summary = "Get SonarLint analysis results",
			   description = "Gets the SonarLint analysis results. Results may be incomplete if the session is not in the completed status.",
			   tags = "External Analysis",
			   responses = @ApiResponse(responseCode = "404", description = "No session found with the given key."))
	@Path("completion-hook")
	public void receiveSonarLintAnalysisCompletedConfirmation(
			@QueryParam("sessionKey") String sessionKey,
			@QueryParam("projectId") IProjectId projectId,
			@QueryParam("commitDescriptor") CommitDescriptor commit
	) throws StorageException {
		LOGGER.debug("Received completion confirmation for session '{}'. Setting pull trigger to ready now.", sessionKey);
		// only sessions this instance opened for the project may set its pull trigger ready
		if (sessionKey == null || getProjectStorageSystem(projectId).openProjectIndex(
				SonarLintIndependentAnalysisSessionsIndex.class, null).getSessions(List.of(sessionKey)).isEmpty()) {
			throw new NotFoundException("No session found with key '" + sessionKey + "'.");
		}
		IndexLayer indexLayer = getIndexLayer();
		// The ready command targets the change processor of the pull class for this project and
		// commit, not the maintenance trigger that ran the analysis.
		ISchedulerCommunicator.getInstance().sendSetJobReadyCommand(
				indexLayer.getMessageBroker(),
				indexLayer.resolveToInternalProjectId(projectId),
				commit,
				TriggerId.ofChangeProcessor(SonarLintIndependentAnalysisPull.class)
		);
	}
}
