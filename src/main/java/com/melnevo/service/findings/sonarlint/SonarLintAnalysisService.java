/*
 * Lets callers request a SonarLint analysis, poll its status and read its findings. The POST
 * endpoint checks that project ID, commit and return address come together or not at all, derives
 * a session key by hashing, and schedules the work. Scheduling records a SCHEDULED status, stores
 * the session context in a global index and hands a privileged maintenance trigger to the
 * scheduler. Reading results looks up that stored context, reads the findings cache by the file
 * hashes kept in it and turns each finding into a transport object under the same key. A key whose
 * status is anything but UNKNOWN is never scheduled twice.
 */
package com.melnevo.service.findings.sonarlint;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.TriggerId;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.findings.sonarlint.SonarLintFinding;
import com.melnevo.index.findings.sonarlint.independent_analysis.ESonarLintIndependentAnalysisStatus;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintFileInfo;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintFindingTransport;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisContext;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisContextIndex;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisFindingsCache;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisRequestParameters;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisRunner;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisStatusIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.jpountz.xxhash.StreamingXXHash64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.jspecify.annotations.Nullable;

/** Exposes endpoints to request the calculation of SonarLint findings. */
@Path("api/analysis/sonarlint")
public class SonarLintAnalysisService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@Operation(summary = "Request a SonarLint analysis",
			   description = "Opens and schedules a new SonarLint analysis session, returning the session key.",
			   tags = "External Analysis")
	public String requestSonarLintAnalysisAndOpenSession(
			@QueryParam("projectId") @Nullable IProjectId projectId,
			@QueryParam("commitDescriptor") @Nullable CommitDescriptor commit,
			@QueryParam("returnAddress") @Nullable String returnAddress,
			@RequestBody(
					required = true) SonarLintIndependentAnalysisRequestParameters parameters)
			throws StorageException, IOException, ServiceCallException {

		// The size is passed as a supplier, so it is only computed when debug logging is enabled.
		LOGGER.debug("Received request for SonarLint analysis on {} file(s).",
				() -> parameters.fileInfos().size());
		boolean anyProvided = projectId != null || commit != null || returnAddress != null;
		boolean allProvided = projectId != null && commit != null && returnAddress != null;
		// Example: project ID and commit given but no return address makes anyProvided true and
		// allProvided false, so the request fails. Giving none of the three passes and yields a
		// session without a project.
		if (anyProvided && !allProvided) {
			throw new ServiceCallException(
					String.format(
							"If one of project ID, commit or return address is provided, all of them are required. Provided project ID '%s', commit '%s' and return address '%s'.",
							projectId, commit, returnAddress)
			);
		}

		// With project and commit given, the key depends only on them and on the parameters'
		// hashCode, so repeating a request returns the existing session's key. Without them a
		// random UUID makes each key new.
		String sessionKey = generateSessionKey(projectId, commit, parameters);
		scheduleAnalysisTrigger(projectId, commit, returnAddress, parameters, sessionKey);
		return sessionKey;
	}


	@GET
	@Path("status")
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@Operation(summary = "Get the status of a SonarLint Analysis session",
			   description = "Gets the status of the given session. May return the 'unknown' status, if no session was found for the given key.",
			   tags = "External Analysis")
	public ESonarLintIndependentAnalysisStatus getSonarLintAnalysisStatus(
			@QueryParam("sessionKey") String sessionKey) throws StorageException {
		// The status is read from a global index, not a project index, so any session key can be
		// queried without naming a project.
		ESonarLintIndependentAnalysisStatus analysisStatus = getIndexLayer().openGlobalIndex(
				SonarLintIndependentAnalysisStatusIndex.class).getStatus(sessionKey);
		LOGGER.debug("Received request to read status of session '{}'; current status is {}.", sessionKey,
				analysisStatus.name());
		return analysisStatus;
	}

	@GET
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@Operation(summary = "Get SonarLint analysis results",
			   description = "Gets the SonarLint analysis results. Results may be incomplete if the session is not in the completed status.",
			   tags = "External Analysis",
			   responses = @ApiResponse(responseCode = "404", description = "No session found with the given key."))
	public ListMap<String, SonarLintFindingTransport> getSonarLintAnalysisResultsByPath(
			@QueryParam("sessionKey") String sessionKey
	) throws StorageException {
		LOGGER.debug("Received request to read SonarLint findings for session '{}'.", sessionKey);
		IndexLayer indexLayer = getIndexLayer();
		// A missing context yields 404, unlike the status endpoint, which answers with a status
		// instead.
		SonarLintIndependentAnalysisContext session = indexLayer.
				openGlobalIndex(SonarLintIndependentAnalysisContextIndex.class)
				.getContext(sessionKey)
				.orElseThrow(() -> new NotFoundException("No session found with key '" + sessionKey + "'."));

		// The cache is queried with the content hashes of the files stored in the session context,
		// not with the paths sent by the caller.
		ListMap<String, SonarLintFinding> cacheContent = indexLayer
				.openGlobalIndex(SonarLintIndependentAnalysisFindingsCache.class)
				.readCache(CollectionUtils.map(session.fileInfos(), SonarLintFileInfo::hash));

		// Keys of the cache result are kept as they are; only the values are converted, list by
		// list.
		ListMap<String, SonarLintFindingTransport> findingTransport = new ListMap<>();
		for (Map.Entry<String, List<SonarLintFinding>> resultEntry : cacheContent.entrySet()) {
			findingTransport.addAll(resultEntry.getKey(),
					CollectionUtils.map(resultEntry.getValue(), SonarLintFindingTransport::fromFinding));
		}

		return findingTransport;
	}

	private String generateSessionKey(@Nullable IProjectId projectId, @Nullable CommitDescriptor commit,
									  SonarLintIndependentAnalysisRequestParameters requestParameters) {
		StreamingXXHash64 hash = XXHashUtils.streamingHash64();
		// Project and commit are checked together because the endpoint allows only all or none of
		// them. The commit adds its branch and its timestamp, as eight bytes, to the hash.
		if (projectId != null && commit != null) {
			XXHashUtils.updateHash(hash, projectId.toString());
			XXHashUtils.updateHash(hash, commit.getBranchName());
			XXHashUtils.updateHash(hash, ByteArrayUtils.longToByteArray(commit.getTimestamp()));
		} else {
			// A fresh UUID keeps sessions without a project from colliding when their parameters
			// hash alike.
			XXHashUtils.updateHash(hash, UUID.randomUUID().toString());
		}

		// The parameters' hashCode enters as a decimal string, so two requests collide only if
		// those hash codes match.
		XXHashUtils.updateHash(hash, requestParameters.hashCode() + "");
		// The 64-bit hash value is returned in decimal and may be negative, for example "-42".
		return hash.getValue() + "";
	}

	private void scheduleAnalysisTrigger(@Nullable IProjectId projectId, @Nullable CommitDescriptor commit,
										 @Nullable String returnAddress,
										 SonarLintIndependentAnalysisRequestParameters requestParameters,
										 String sessionKey) throws StorageException {
		SonarLintIndependentAnalysisStatusIndex statusIndex = openGlobalIndex(
				SonarLintIndependentAnalysisStatusIndex.class);
		// Duplicate requests stop here, and the caller still gets the same key from the endpoint.
		ESonarLintIndependentAnalysisStatus analysisStatus = statusIndex.getStatus(sessionKey);
		if (analysisStatus != ESonarLintIndependentAnalysisStatus.UNKNOWN) {
			// a session with this key already exists
			return;
		}

		try {
			// The status is set before the context is stored and the trigger scheduled, so a
			// repeat request for this key returns early at the check above.
			statusIndex.setStatus(sessionKey, ESonarLintIndependentAnalysisStatus.SCHEDULED);
			SonarLintIndependentAnalysisContext context = new SonarLintIndependentAnalysisContext(
					returnAddress,
					projectId,
					commit,
					requestParameters.selectedChecks(),
					requestParameters.selectedOptions(),
					requestParameters.checkOptionValues(),
					requestParameters.javaSourceLevel(),
					requestParameters.fileInfos()
			);
			openGlobalIndex(
					SonarLintIndependentAnalysisContextIndex.class).storeContext(
					sessionKey,
					context);
			// The trigger names the runner class and carries the session key as its argument; the
			// runner reads the stored context by that key.
			ISchedulerCommunicator.getInstance().scheduleMaintenanceTrigger(
					TriggerId.ofPrivilegedTrigger(SonarLintIndependentAnalysisRunner.class),
					sessionKey,
					SchedulingReason.of("Scheduled due to external SonarLint analysis request."),
					getIndexLayer());
		} catch (Throwable t) {
			statusIndex.setStatus(sessionKey, ESonarLintIndependentAnalysisStatus.UNKNOWN);
			// Rethrowing a Throwable compiles because the try block can throw only
			// StorageException or unchecked exceptions, which the method may pass on.
			throw t;
		}
	}
}
