package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.lib.commons.collections.ListMap;
import org.jspecify.annotations.NonNull;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

/** API of the Triggered Analysis service. */
public interface ISonarLintIndependentAnalysisServiceApi extends IRetrofitApi {

	/**
	 * Relative api path of the SonarLint analysis endpoint. Must start with api to match with security rules!
	 */
	String SONAR_LINT_ANALYSIS_API_ENDPOINT = "api/analysis/sonarlint";

	/** The subpath used when requesting the status of a running analysis. */
	String SONAR_LINT_ANALYSIS_API_STATUS_SUB_PATH = "status";

	/**
	 * Relative api path of the SonarLint status endpoint. Must start with api to match with security rules!
	 */
	String SONAR_LINT_ANALYSIS_API_STATUS_ENDPOINT =
			SONAR_LINT_ANALYSIS_API_ENDPOINT + "/" + SONAR_LINT_ANALYSIS_API_STATUS_SUB_PATH;

	/** Query parameter key in which the id of the project is transported. */
	String PROJECT_ID_PARAMETER_NAME = "projectId";

	/** Query parameter key in which the commit of the request is transported. */
	String COMMIT_PARAMETER_NAME = "commitDescriptor";

	/**
	 * Query parameter key in which the return address to which this service should make calls is transported.
	 */
	String RETURN_ADDRESS_PARAMETER_NAME = "returnAddress";

	/** Query parameter key in which the session key used to log back into the Melnevo instance is transported. */
	String SESSION_KEY_PARAMETER_NAME = "sessionKey";

	/** Requests analysis and returns the session key. */
	@POST(SONAR_LINT_ANALYSIS_API_ENDPOINT)
	@Headers({ "Content-Type: application/json", "Accept: application/json" })
	String requestAnalysisAndOpenSession(@NonNull @Query(PROJECT_ID_PARAMETER_NAME) IProjectId projectId,
										 @NonNull @Query(COMMIT_PARAMETER_NAME) CommitDescriptor commitDescriptor,
										 @NonNull @Query(RETURN_ADDRESS_PARAMETER_NAME) String returnAddress,
										 @Body SonarLintIndependentAnalysisRequestParameters parameters) throws ServiceCallException;

	/**
	 * @param sessionKey The session key by which to identify which session to poll (transported as query parameter).
	 * @return The current SonarLint analysis status.
	 */
	@GET(SONAR_LINT_ANALYSIS_API_STATUS_ENDPOINT)
	@Headers({ "Content-Type: application/json", "Accept: application/json" })
	ESonarLintIndependentAnalysisStatus getAnalysisStatus(@Query(SESSION_KEY_PARAMETER_NAME) String sessionKey)
			throws ServiceCallException;

	/** @return A {@link ListMap} mapping the file paths to their findings. */
	@GET(SONAR_LINT_ANALYSIS_API_ENDPOINT)
	ListMap<String, SonarLintFindingTransport> getAnalysisResultsByPath(
			@Query(SESSION_KEY_PARAMETER_NAME) String sessionKey) throws ServiceCallException;
}
