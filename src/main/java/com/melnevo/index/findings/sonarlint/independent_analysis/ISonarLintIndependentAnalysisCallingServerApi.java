package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;

import retrofit2.http.POST;
import retrofit2.http.Query;

/** Api that Melnevo exposes for the triggered analysis service to report analysis completion. */
public interface ISonarLintIndependentAnalysisCallingServerApi extends IRetrofitApi {

	/** The subpath used when calling back with the status of a running analysis. */
	String COMPLETION_HOOK_SUB_PATH = "completion-hook";

	/**
	 * Relative api path of the triggered analysis completed hook. Must start with api to match with security rules!
	 */
	String SONAR_LINT_ANALYSIS_COMPLETED_HOOK =
			ISonarLintIndependentAnalysisServiceApi.SONAR_LINT_ANALYSIS_API_ENDPOINT + "/" + COMPLETION_HOOK_SUB_PATH;

	/**
	 * @param sessionKey The session key by which to identify which session to close (transported as query parameter).
	 * @param projectId
	 *            The project to which the analysis is linked.
	 * @param commitDescriptor
	 *            The commit at which the analysis was started.
	 * @return Void.
	 */
	@POST(SONAR_LINT_ANALYSIS_COMPLETED_HOOK)
	Void notifyAnalysisCompletion(@Query("sessionKey") String sessionKey,
								  @Query(ISonarLintIndependentAnalysisServiceApi.PROJECT_ID_PARAMETER_NAME) IProjectId projectId,
								  @Query(ISonarLintIndependentAnalysisServiceApi.COMMIT_PARAMETER_NAME) CommitDescriptor commitDescriptor)
			throws ServiceCallException;
}
