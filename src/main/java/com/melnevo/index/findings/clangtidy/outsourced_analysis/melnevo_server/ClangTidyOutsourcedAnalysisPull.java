/*
 * Imports ClangTidy findings that a remote execution server computed into the findings index. For
 * each analysis session added or changed in the sessions index, execute builds a service client
 * from the configured external account. It then polls the status of every session first and stops
 * the whole run with a reschedule request if any session is unfinished. Only after that does it
 * fetch per-file results for each session. Parse-log entries go to the local parse log, and failed
 * files are logged and skipped. The remaining findings are merged by uniform path and passed to
 * storeFindings together with the analyzed paths per code scope and the paths deleted from the
 * token element index.
 */
package com.melnevo.index.findings.clangtidy.outsourced_analysis.melnevo_server;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.findings.clangtidy.ClangTidyRunner;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyResultsTransport;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.IClangTidyOutsourcedAnalysisExecutionServerAPI;
import com.melnevo.index.findings.cross_file_analysis.CrossFileFindingsAnalysisBase;
import com.melnevo.index.findings.outsourced_analysis.EOutsourcedAnalysisTool;
import com.melnevo.index.findings.outsourced_analysis.ExecutionServerAccountLookup;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;

import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NonNull;

/**
 * Analysis step for pulling ClangTidy analysis results from an external server, importing ClangTidy findings into the
 * findings index.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ClangTidyOutsourcedAnalysisPull extends CrossFileFindingsAnalysisBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * A session that is still scheduled or running moves the step to now plus ten minutes.
	 */
	private static final Duration RETRY_INTERVAL = Duration.ofMinutes(10);

	/**
	 * Keys of sessions the sessions index gained or changed; if it is empty, no push created a
	 * session and the step does nothing.
	 */
	@DeltaSource(ClangTidyOutsourcedAnalysisSessionsIndex.class)
	private KeyDelta changedAnalysisSessions;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ClangTidyOutsourcedAnalysisSessionsIndex sessionsIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAccountIndex credentialsProvider;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptions;

	/**
	 * Set anew at the start of each execute run; fetchAnalysisResults and isAnalysisDone depend on
	 * execute having assigned it first.
	 */
	private IClangTidyOutsourcedAnalysisExecutionServerAPI service;

	/**
	 * Only its deleted keys are used, so storeFindings can drop findings of files that no longer
	 * exist.
	 */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta basicTokenElementIndexDelta;

	@Override
	public void execute() throws Exception {
		// Returning here happens before the account lookup, so a run with no sessions never
		// contacts the server.
		if (changedAnalysisSessions.isEmpty()) {
			LOGGER.debug("Received no session. Maybe the push job failed, hence no analysis session was created.");
			return;
		}

		ExternalAccount executionServerCredentials = ExecutionServerAccountLookup.getAccount(
				EOutsourcedAnalysisTool.CLANG_TIDY, serverOptions, credentialsProvider);
		service = IClangTidyOutsourcedAnalysisExecutionServerAPI.generateServiceClient(executionServerCredentials,
				LOGGER);

		List<String> addedSessionKeys = changedAnalysisSessions.getAddedOrChangedKeysAsStrings();
		Map<String, CodeScopeName> codeScopesBySession = sessionsIndex.getCodeScopesBySession(addedSessionKeys);

		// Every status is checked before any results are fetched, so one unfinished session
		// reschedules the whole step and nothing is stored from the others.
		for (String sessionKey : codeScopesBySession.keySet()) {
			checkStatusesAndRequestRescheduleIfRequired(sessionKey);
		}

		Map<String, List<IndexFinding>> findingsByAnalysisPath = new HashMap<>();
		PairList<CodeScopeName, Set<String>> analyzedPaths = new PairList<>();
		for (Map.Entry<String, CodeScopeName> codeScopeBySession : codeScopesBySession.entrySet()) {
			String sessionKey = codeScopeBySession.getKey();
			CodeScopeName codeScopeName = codeScopeBySession.getValue();
			List<ClangTidyResultsTransport> analysisResults = fetchAnalysisResults(sessionKey);

			importParseLogEntries(analysisResults);

			// Every returned path counts as analyzed, including results that carry an error, even
			// though those add no findings.
			Set<String> analyzedPathsInCodeScope = new HashSet<>();
			analysisResults.forEach(analysisResult -> analyzedPathsInCodeScope.add(analysisResult.uniformPath()));

			Map<String, List<IndexFinding>> findingsByAnalysisPathInCodeScope = extractFindingsByAnalysisPath(
					analysisResults);

			// If two sessions report the same path, putAll keeps only the list of whichever
			// session is iterated last.
			findingsByAnalysisPath.putAll(findingsByAnalysisPathInCodeScope);
			analyzedPaths.add(codeScopeName, analyzedPathsInCodeScope);
		}

		// The analyzed paths are grouped per code scope, while the findings map is flat across all
		// sessions.
		storeFindings(findingsByAnalysisPath, CodeScopeAware.fromPairList(analyzedPaths),
				basicTokenElementIndexDelta.getDeletedKeysAsStrings(), "clang-tidy");
	}

	private static Map<String, List<IndexFinding>> extractFindingsByAnalysisPath(
			List<ClangTidyResultsTransport> analysisResults) {
		Map<String, List<IndexFinding>> findingsByAnalysisPathInCodeScope = new HashMap<>();
		for (ClangTidyResultsTransport analysisResult : analysisResults) {
			// An error in one file is logged and skips only that file; the other results are still
			// imported.
			if (analysisResult.hasError()) {
				LOGGER.error("Error when calling clang-tidy for file {}: {}", analysisResult.uniformPath(),
						analysisResult.errorMessage());
				continue;
			}

			for (ClangTidyResultsTransport.ClangTidyFindingTransport resultFinding : analysisResult.findings()) {
				// Entries are created on the first finding, so a file with no findings gets no map
				// entry at all.
				findingsByAnalysisPathInCodeScope.computeIfAbsent(analysisResult.uniformPath(),
								s -> new ArrayList<>())
						.add(resultFinding.asIndexFinding());
			}
		}
		return findingsByAnalysisPathInCodeScope;
	}

	private static void importParseLogEntries(List<ClangTidyResultsTransport> analysisResults) {
		for (ClangTidyResultsTransport analysisResult : analysisResults) {
			for (ParseLogMessage parseLogMessage : analysisResult.parseLogEntries()) {
				ClangTidyRunner.logParseLogMessageToParseLog(parseLogMessage);
			}
		}
	}

	private @NonNull List<ClangTidyResultsTransport> fetchAnalysisResults(String sessionKey)
			throws ServiceCallException {
		return service.getAnalysisResultsByPath(sessionKey);
	}

	private void checkStatusesAndRequestRescheduleIfRequired(String sessionKey)
			throws ServiceCallException, RescheduleRequestedException {
		LOGGER.debug("Fetching analysis status for session {}.", sessionKey);
		// With two sessions where the second is RUNNING, the first passes, and the exception from
		// the second aborts execute before any fetch.
		if (!isAnalysisDone(sessionKey)) {
			throw new RescheduleRequestedException("Waiting for outsourced analysis to finish.",
					Instant.now().plus(RETRY_INTERVAL));
		}
		LOGGER.debug("Session {} finished analysis. Fetching results.", sessionKey);
	}

	private boolean isAnalysisDone(String sessionKey) throws ServiceCallException {
		// The switch covers the four status constants without a default case, so the compiler
		// insists on every case being handled.
		return switch (service.getAnalysisStatus(sessionKey)) {
			case SCHEDULED, RUNNING -> {
				LOGGER.debug("Session {} is still in progress.", sessionKey);
				yield false;
			}
			case DONE -> {
				LOGGER.debug("Session {} successfully finished analysis.", sessionKey);
				yield true;
			}
			// ERROR counts as finished, so the step goes on and imports whatever results the
			// server returns for that session instead of retrying.
			case ERROR -> {
				LOGGER.debug("Session {} finished with an error.", sessionKey);
				yield true;
			}
		};
	}

}
