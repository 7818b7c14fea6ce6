/*
 * Hands the SonarLint analysis of added and changed files to the independent analysis service, one
 * request per code scope, and records each opened session for the pull step. execute first removes
 * findings of deleted paths and of files whose language is unsupported. It then groups the
 * remaining files by code scope as path and content hash pairs. It resolves the service account
 * and the base URL that serves as return address, and for each scope with enabled rules opens a
 * session. The session is stored with its scope and files. Scopes without rules lose their
 * findings instead of being analyzed.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.shared.CodeScopeName;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.findings.outsourced_analysis.EOutsourcedAnalysisTool;
import com.melnevo.index.findings.outsourced_analysis.ExecutionServerAccountLookup;
import com.melnevo.index.findings.sonarlint.SonarLintFinding;
import com.melnevo.index.findings.sonarlint.analysis_step.SonarLintAnalysisStep;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

/**
 * Requests the SonarLint analysis of the added and changed files from the independent SonarLint analysis service and
 * stores the opened sessions in the {@link SonarLintIndependentAnalysisSessionsIndex}, where the
 * {@link SonarLintIndependentAnalysisPull} picks them up. The service reads the files from its own copy of the
 * project (identified by project and commit), so only their paths and content hashes are sent. Findings of deleted
 * files are removed directly.
 */
public class SonarLintIndependentAnalysisPush extends FindingsSynchronizingAnalyzingStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameter("checks")
	private CodeScopeAware<List<String>> checks = CodeScopeAware.empty();

	@StepParameter(value = "check-options", optional = true)
	private CodeScopeAware<List<String>> checkOptions = CodeScopeAware.empty();

	@StepParameter(value = "check-option-values", optional = true)
	private CodeScopeAware<List<String>> checkOptionValues = CodeScopeAware.empty();

	@StepParameter(value = "java-source-level", optional = true)
	private CodeScopeAware<String> javaSourceLevel = CodeScopeAware.empty();

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SonarLintIndependentAnalysisSessionsIndex sessionsIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAccountIndex credentialsProvider;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptions;

	@Override
	public void execute() throws Exception {
		// Deleted paths are cleared on every run, before the early return for runs without
		// changes.
		findingsIndex.removeFindings(SonarLintFinding.FINDING_CATEGORY, contentDelta.getDeletedKeysAsStrings());
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		if (changedPaths.isEmpty()) {
			return;
		}
		Map<CodeScopeName, List<SonarLintFileInfo>> filesByCodeScope = new LinkedHashMap<>();
		List<String> unsupportedPaths = new ArrayList<>();
		// Null elements are skipped without removing their findings.
		for (TokenElementInfo element : getContentIndexCache().getValues(changedPaths)) {
			if (element == null) {
				continue;
			}
			// Uses the same language set as the in-process step; paths outside it are collected
			// and lose their findings below.
			if (!SonarLintAnalysisStep.SUPPORTED_LANGUAGES.contains(element.getLanguage())) {
				unsupportedPaths.add(element.getUniformPath());
				continue;
			}
			filesByCodeScope.computeIfAbsent(CodeScopeDetail.getCodeScopeNameFromTokenElement(element),
					scope -> new ArrayList<>()).add(new SonarLintFileInfo(element.getUniformPath(),
							SonarLintIndependentAnalysisUtils.generateSonarLintFileHash(element.getUniformPath(),
									element.getText())));
		}
		// files that changed their language lose their SonarLint findings
		findingsIndex.removeFindings(SonarLintFinding.FINDING_CATEGORY, unsupportedPaths);
		// If no supported file remains, no account lookup or service call happens.
		if (filesByCodeScope.isEmpty()) {
			return;
		}

		// The same account lookup as in the pull step, so both talk to the same service.
		ExternalAccount account = ExecutionServerAccountLookup.getAccount(EOutsourcedAnalysisTool.SONAR_LINT,
				serverOptions, credentialsProvider);
		ISonarLintIndependentAnalysisServiceApi service = Retrofit.builder(account.uri)
				.withBasicNTLMAuthentication(account.username, account.password).withInteractionLogger(LOGGER)
				.create(ISonarLintIndependentAnalysisServiceApi.class);
		// Checked before any session is opened, so a missing base URL fails the step without
		// opening a session.
		String returnAddress = BaseUrlOption.getBaseUrl(serverOptions);
		if (returnAddress == null) {
			throw new SolmeRioException("The base URL of this Melnevo instance must be configured, so that the "
					+ "SonarLint analysis service can report the completion of analyses.");
		}

		for (Map.Entry<CodeScopeName, List<SonarLintFileInfo>> entry : filesByCodeScope.entrySet()) {
			CodeScopeName codeScopeName = entry.getKey();
			List<String> rules = Optional.ofNullable(checks.getValue(codeScopeName)).orElse(Collections.emptyList());
			// A scope whose rules were removed must not keep stale findings, so its changed files
			// lose theirs and no session is opened.
			if (rules.isEmpty()) {
				List<String> paths = new ArrayList<>();
				entry.getValue().forEach(fileInfo -> paths.add(fileInfo.uniformPath()));
				findingsIndex.removeFindings(SonarLintFinding.FINDING_CATEGORY, paths);
				continue;
			}
			// Missing options and values default to empty lists; the source level may be null.
			SonarLintIndependentAnalysisRequestParameters parameters = new SonarLintIndependentAnalysisRequestParameters(
					rules, Optional.ofNullable(checkOptions.getValue(codeScopeName)).orElse(List.of()),
					Optional.ofNullable(checkOptionValues.getValue(codeScopeName)).orElse(List.of()),
					javaSourceLevel.getValue(codeScopeName), entry.getValue());
			try {
				// Project id and scheduling commit let the service find its own copy of the files.
				String sessionKey = service.requestAnalysisAndOpenSession(getProjectId(), getSchedulingCommit(),
						returnAddress, parameters);
				LOGGER.debug("Opened SonarLint analysis session {} for {} file(s).", sessionKey,
						entry.getValue().size());
				// Storing the scope and the path and hash pairs lets the pull step attach the
				// scope and detect files that changed after the request.
				sessionsIndex.addSession(sessionKey,
						new SonarLintIndependentAnalysisSessionsIndex.Session(codeScopeName, entry.getValue()));
			} catch (ServiceCallException e) {
				// A failure on one scope aborts the remaining ones; sessions already opened in
				// this run stay stored.
				throw new SolmeRioException("Could not request the SonarLint analysis: " + e.getMessage(), e);
			}
		}
	}
}
