package com.melnevo.index.findings.clangtidy.outsourced_analysis;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.jspecify.annotations.NonNull;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * API interface making available services Melnevo hosts for external
 * applications to retrieve ClangTidy analysis results remotely
 */
public interface IClangTidyOutsourcedAnalysisMelnevoServerAPI extends IRetrofitApi {

	/** endpoint registry-path for this api */
	String CLANG_TIDY_ANALYSIS_API_ENDPOINT = "api/analysis/clangtidy";

	/**
	 * The hook subpath for Melnevo to receive clang-tidy completion confirmations
	 * and subsequently issue {@link #receiveAnalysisCompletedConfirmation(String,
	 * IProjectId, CommitDescriptor)}.
	 */
	String COMPLETION_HOOK_SUB_PATH = "completion-hook";

	/** Request type for the restful registry to receive confirmations for a completed analysis on the given melnevo server */
	String CLANG_TIDY_ANALYSIS_COMPLETED_HOOK = CLANG_TIDY_ANALYSIS_API_ENDPOINT + '/' + COMPLETION_HOOK_SUB_PATH;

	/**
	 * Confirmation of finished analysis results. Only once confirmation has been
	 * received will the logic to import the results be started, otherwise those
	 * will wait until all expected confirmations have been received.
	 *
	 * @param sessionKey      session key of the completed analysis
	 * @param projectId       project targeted by the analysis
	 * @param commit          commit for which the analysis has been conducted
	 */
	@POST(CLANG_TIDY_ANALYSIS_COMPLETED_HOOK)
	Call<Void> receiveAnalysisCompletedConfirmation(@Query(IClangTidyOutsourcedAnalysisExecutionServerAPI.SESSION_KEY_PARAMETER_NAME) String sessionKey,
									  @Query(IClangTidyOutsourcedAnalysisExecutionServerAPI.PROJECT_ID_PARAMETER_NAME) IProjectId projectId,
									  @Query(IClangTidyOutsourcedAnalysisExecutionServerAPI.COMMIT_PARAMETER_NAME) CommitDescriptor commit);


	/**
	 * @return An interface instance through which analysis completion confirmations can be sent to {@code
	 * targetAddress}.
	 */
	static @NonNull IClangTidyOutsourcedAnalysisMelnevoServerAPI generateMelnevoServerInterface(
			String targetAddress,
			ExternalAccount melnevoServerCredentials, Logger logger) {
		// Unlike the execution-server client, the base address comes from the caller, for example
		// the return address passed when the analysis was requested, while the credentials supply
		// only the user and password.
		return Retrofit.builder(targetAddress)
				.withBasicNTLMAuthentication(melnevoServerCredentials.username, melnevoServerCredentials.password)
				.withInteractionLogger(logger)
				.create(IClangTidyOutsourcedAnalysisMelnevoServerAPI.class);
	}
}
