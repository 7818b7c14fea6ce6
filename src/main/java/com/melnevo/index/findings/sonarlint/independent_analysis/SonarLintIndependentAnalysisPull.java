/*
 * Imports the findings of the service's analysis sessions once all of them are finished. execute
 * reads the sessions for the changed session keys and builds a client from the configured
 * execution server account. It checks every session's status and reschedules the whole step while
 * any session is scheduled or running, and only then fetches each session's results. importResults
 * pairs each file of a session with its current content element, keeps only files whose content
 * hash still matches, and writes their converted findings with setFindings.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.findings.FindingsDeletionFilterUtils;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.findings.outsourced_analysis.EOutsourcedAnalysisTool;
import com.melnevo.index.findings.outsourced_analysis.ExecutionServerAccountLookup;
import com.melnevo.index.findings.sonarlint.SonarLintFinding;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

/**
 * Imports the findings of the sessions the {@link SonarLintIndependentAnalysisPush} opened at the independent
 * SonarLint analysis service into the findings index. Waits (reschedules) while a session is not finished; the
 * service's completion webhook sets this step ready earlier.
 */
public class SonarLintIndependentAnalysisPull extends AnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The time after which the status of unfinished sessions is checked again. */
	private static final Duration RETRY_INTERVAL = Duration.ofMinutes(10);

	/**
	 * Only sessions added or changed since the last run are processed; older sessions are not
	 * revisited.
	 */
	@DeltaSource(SonarLintIndependentAnalysisSessionsIndex.class)
	private KeyDelta changedSessions;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SonarLintIndependentAnalysisSessionsIndex sessionsIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAccountIndex credentialsProvider;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptions;

	@Override
	public void execute() throws Exception {
		List<String> sessionKeys = changedSessions.getAddedOrChangedKeysAsStrings();
		if (sessionKeys.isEmpty()) {
			return;
		}
		// May hold fewer sessions than keys; with none left, the account lookup and all service
		// calls are skipped.
		Map<String, SonarLintIndependentAnalysisSessionsIndex.Session> sessions = sessionsIndex.getSessions(sessionKeys);
		if (sessions.isEmpty()) {
			return;
		}
		// The account's URI, user name and password configure the REST client, which uses NTLM
		// authentication.
		ExternalAccount account = ExecutionServerAccountLookup.getAccount(EOutsourcedAnalysisTool.SONAR_LINT,
				serverOptions, credentialsProvider);
		ISonarLintIndependentAnalysisServiceApi service = Retrofit.builder(account.uri)
				.withBasicNTLMAuthentication(account.username, account.password).withInteractionLogger(LOGGER)
				.create(ISonarLintIndependentAnalysisServiceApi.class);

		// all sessions must be finished before any is imported
		for (String sessionKey : sessions.keySet()) {
			// Statuses are checked for every session before any results are fetched.
			ESonarLintIndependentAnalysisStatus status = service.getAnalysisStatus(sessionKey);
			if (status == ESonarLintIndependentAnalysisStatus.SCHEDULED
					|| status == ESonarLintIndependentAnalysisStatus.RUNNING) {
				// Thrown before any import, so a run never imports only some of the sessions; a
				// check made now is retried ten minutes later unless the step is made ready
				// earlier.
				throw new RescheduleRequestedException("Waiting for the SonarLint analysis service to finish.",
						Instant.now().plus(RETRY_INTERVAL));
			}
			// UNKNOWN and FAILED are not waited for: they are logged and their available results
			// imported.
			if (status != ESonarLintIndependentAnalysisStatus.COMPLETED) {
				LOGGER.warn("SonarLint analysis session {} ended with status {}; importing the available results.",
						sessionKey, status);
			}
		}

		for (Map.Entry<String, SonarLintIndependentAnalysisSessionsIndex.Session> entry : sessions.entrySet()) {
			// Despite the method name, the results are keyed by file hash, matching the hashes
			// stored in the session.
			ListMap<String, SonarLintFindingTransport> resultsByHash = service.getAnalysisResultsByPath(entry.getKey());
			importResults(entry.getValue(), resultsByHash);
		}
	}

	/** Stores the findings of the files of the session whose content is still the analyzed one. */
	private void importResults(SonarLintIndependentAnalysisSessionsIndex.Session session,
			ListMap<String, SonarLintFindingTransport> resultsByHash) throws Exception {
		// Paths follow the session's file order, and the returned elements are indexed in parallel
		// by i.
		List<String> paths = new ArrayList<>();
		session.fileInfos().forEach(fileInfo -> paths.add(fileInfo.uniformPath()));
		List<TokenElementInfo> elements = contentIndex.getTokenElements(paths);
		PairList<String, ArrayList<IndexFinding>> values = new PairList<>();
		for (int i = 0; i < paths.size(); i++) {
			SonarLintFileInfo fileInfo = session.fileInfos().get(i);
			TokenElementInfo element = elements.get(i);
			// A file is skipped if its element is gone, the service returned no entry for its
			// hash, or its current path and text hash differs from the analyzed one; skipped files
			// keep their existing findings.
			if (element == null || !resultsByHash.containsCollection(fileInfo.hash()) || !fileInfo.hash().equals(
					SonarLintIndependentAnalysisUtils.generateSonarLintFileHash(element.getUniformPath(),
							element.getText()))) {
				// deleted, not analyzed or changed meanwhile (a newer session covers it)
				continue;
			}
			// Offsets are computed against the current text, which the hash check above proved
			// equal to the analyzed text.
			LineOffsetConverter converter = new LineOffsetConverter(element.getText());
			List<IndexFinding> findings = new ArrayList<>();
			for (SonarLintFindingTransport transport : resultsByHash.getCollectionOrEmpty(fileInfo.hash())) {
				SonarLintFinding sonarLintFinding = transport.asFinding();
				IndexFinding finding = sonarLintFinding.toIndexFinding(element.getUniformPath(), converter,
						element.getText().length());
				finding.setCodeScopeName(session.codeScopeName());
				IndexFindingUtils.setGuidelineMapping(finding, sonarLintFinding.getRuleKey(), element.getLanguage());
				findings.add(finding);
			}
			// Findings falling into the element's deletion filters are dropped before storing.
			values.add(element.getUniformPath(), new ArrayList<>(FindingsDeletionFilterUtils.filterFindings(findings,
					element.getFilterDeletions(), element.getText().length())));
		}
		// Only paths that passed the checks are written, replacing their previous SonarLint
		// findings.
		findingsIndex.setFindings(SonarLintFinding.FINDING_CATEGORY, values, findingsSchemaIndex.getFindingsSchema());
	}
}
