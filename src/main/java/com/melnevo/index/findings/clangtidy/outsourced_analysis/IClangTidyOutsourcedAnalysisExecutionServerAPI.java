package com.melnevo.index.findings.clangtidy.outsourced_analysis;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.jspecify.annotations.NonNull;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Interface description for the ClangTidy execution server. Allows for
 * (external) execution of ClangTidy to potentially combine multiple input
 * indexes beforehand.
 */
public interface IClangTidyOutsourcedAnalysisExecutionServerAPI extends IRetrofitApi {

	/** endpoint registry-path for the execution server */
	String CLANG_TIDY_ANALYSIS_API_ENDPOINT = "api/analysis/clangtidy-execution";

	/**
	 * Status subpath of {@link #CLANG_TIDY_ANALYSIS_API_ENDPOINT} to add to the
	 * REST request to query the current {@link EClangTidyOutsourcedAnalysisStatus}
	 * of the execution server
	 */
	String CLANG_TIDY_ANALYSIS_API_STATUS_SUB_PATH = "status";

	/** Complete status endpoint for the execution server */
	String CLANG_TIDY_ANALYSIS_API_STATUS_ENDPOINT = CLANG_TIDY_ANALYSIS_API_ENDPOINT + '/'
			+ CLANG_TIDY_ANALYSIS_API_STATUS_SUB_PATH;

	/** Query parameter name for the targeted project */
	String PROJECT_ID_PARAMETER_NAME = "projectId";

	/** Query parameter name for the targeted Commit */
	String COMMIT_PARAMETER_NAME = "commitDescriptor";

	/** Query parameter name for the url to receive the outsourced results at */
	String RETURN_ADDRESS_PARAMETER_NAME = "returnAddress";

	/** query parameter for {@code sessionKey} parameter during results retrieval */
	String SESSION_KEY_PARAMETER_NAME = "sessionKey";

	/** Subpath of the ClangTidy Execution server API to trigger results cache deletions */
	String CLANGTIDY_CLEAR_RESULTS_CACHE_SUB_PATH = "clearResultsCache";


	/**
	 * Starts the ClangTidy Analysis on the previously specified index
	 * locations, analyzing all files that contain any selected check.
	 *
	 * @param projectId         The Project id for which the analysis runs, which is required in the result-hook to query
	 *                          the files changed for the commit
	 * @param commitDescriptor  The commit for which the changes are currently analyzed
	 * @param returnServer      {@link IClangTidyOutsourcedAnalysisCallbackServerAPI} is located, receiving the analysis
	 *                          results and notifying about completions.
	 * @param requestParameters The parameter data to be used for the ClangTidy runs
	 * @return the session key for this analysis request
	 * @throws ServiceCallException if the return server is currently busy and it might be best to retry in short
	 *                              timeframe.
	 */
	@Headers({"Content-Type: application/json", "Accept: application/json"})
	@POST(CLANG_TIDY_ANALYSIS_API_ENDPOINT)
	String requestAnalysisAndOpenSession(@Query(PROJECT_ID_PARAMETER_NAME) @NonNull IProjectId projectId,
			 @Query(COMMIT_PARAMETER_NAME) @NonNull CommitDescriptor commitDescriptor,
			 @Query(RETURN_ADDRESS_PARAMETER_NAME) @NonNull String returnServer,
			 @Body ClangTidyOutsourcedAnalysisRequestParameters requestParameters) throws ServiceCallException;

	/**
	 * Retrieves the analysis status for {@code sessionKey} session
	 */
	@Headers({"Content-Type: application/json", "Accept: application/json"})
	@GET(CLANG_TIDY_ANALYSIS_API_STATUS_ENDPOINT)
	EClangTidyOutsourcedAnalysisStatus getAnalysisStatus(@Query(SESSION_KEY_PARAMETER_NAME) String sessionKey)
			throws ServiceCallException;

	/**
	 * Retrieves the analysis results for {@code sessionKey} session
	 */
	@GET(CLANG_TIDY_ANALYSIS_API_ENDPOINT)
	List<ClangTidyResultsTransport> getAnalysisResultsByPath(@Query(SESSION_KEY_PARAMETER_NAME) String sessionKey)
			throws ServiceCallException;


	/**
	 * Sends a request to the clang tidy execution server API to delete the results
	 * cache.
	 */
	@DELETE(IClangTidyOutsourcedAnalysisExecutionServerAPI.CLANG_TIDY_ANALYSIS_API_ENDPOINT + '/' + CLANGTIDY_CLEAR_RESULTS_CACHE_SUB_PATH)
	Void clearResultsCache() throws ServiceCallException;


	/**
	 * @return An proxy-interface instance through which ClangTidy execution request can be sent to {@code
	 * executionServerCredentials}.
	 */
	static @NonNull IClangTidyOutsourcedAnalysisExecutionServerAPI generateServiceClient(
			ExternalAccount executionServerCredentials, Logger logger) {
		// The credentials object supplies the base URI as well as the NTLM user and password, so
		// one account describes the whole target server.
		return Retrofit.builder(executionServerCredentials.uri)
				.withBasicNTLMAuthentication(executionServerCredentials.username, executionServerCredentials.password)
				.withInteractionLogger(logger)
				.create(IClangTidyOutsourcedAnalysisExecutionServerAPI.class);
	}
}
