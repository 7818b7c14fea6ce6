package com.melnevo.index.findings.outsourced_analysis;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.melnevo_server.ClangTidyExecutionServerCredentialsNameOption;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisCredentialsNameOption;

/**
 * Analysis tools that can be outsourced
 */
public enum EOutsourcedAnalysisTool {
	/**
	 * The readable name is taken from EAnalysisTool, so findings and error messages use the same
	 * tool name as the rest of the analysis configuration.
	 */
	CLANG_TIDY(EAnalysisTool.CLANG_TIDY.getReadableName(), "External-account name for the ClangTidy analysis execution server",
			"clang-tidy-execution-server-account-name", ClangTidyExecutionServerCredentialsNameOption.class),
	/**
	 * The option id is the key looked up under the "server" scope. Renaming it breaks existing
	 * server config files that already set it.
	 */
	SONAR_LINT(EAnalysisTool.SONAR_LINT.getReadableName(), "Account name for the SonarLint analysis service",
			"sonar-lint-independent-analysis-credentials",
			SonarLintIndependentAnalysisCredentialsNameOption.class);

	private final String readableName;
	private final String executionServerAccountOptionName;
	private final String executionServerAccountOptionId;
	/**
	 * It must be an IExecutionServerAccountOption subtype, because ExecutionServerAccountLookup
	 * reads it through that interface to get the account name.
	 */
	private final Class<? extends IExecutionServerAccountOption> executionServerAccountOptionClass;

	EOutsourcedAnalysisTool(String readableName, String executionServerAccountOptionName,
							String executionServerAccountOptionId,
							Class<? extends IExecutionServerAccountOption> executionServerAccountOptionClass) {
		this.readableName = readableName;
		this.executionServerAccountOptionName = executionServerAccountOptionName;
		this.executionServerAccountOptionId = executionServerAccountOptionId;
		this.executionServerAccountOptionClass = executionServerAccountOptionClass;
	}

	/**
	 * Returns the name of the tool as presented by users, e.g., in the generated findings.
	 */
	String getReadableName() {
		return readableName;
	}

	/**
	 * The label used in the option for naming the account used to outsource analyses with this tool.
	 */
	String getExecutionServerAccountOptionName() {
		return executionServerAccountOptionName;
	}

	/**
	 * The class of the option used to read the credentials for analyses outsourced with this tool.
	 */
	Class<? extends IExecutionServerAccountOption> getExecutionServerAccountOptionClass() {
		return executionServerAccountOptionClass;
	}

	/**
	 * The identifier used in the server config file
	 */
	String getExecutionServerAccountOptionId() {
		return executionServerAccountOptionId;
	}
}
