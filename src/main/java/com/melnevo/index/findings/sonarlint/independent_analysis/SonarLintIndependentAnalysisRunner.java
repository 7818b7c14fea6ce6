/*
 * Runs one session of the independent SonarLint analysis as a maintenance job whose parameter is
 * the session key. execute looks up the session's stored context, marks the session RUNNING in the
 * status index and hands the context to analyze. analyze matches the requested file hashes against
 * local content, runs the SonarLint analysis step on the matches and writes one cache entry per
 * analyzed hash. When analyze returns or throws a caught exception, execute stores COMPLETED or
 * FAILED and then calls notifyRequester, which calls back the requesting instance if the context
 * names one.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.findings.sonarlint.SonarLintEnginePool;
import com.melnevo.index.findings.sonarlint.SonarLintFinding;
import com.melnevo.index.findings.sonarlint.analysis_step.SonarLintAnalysisStep;
import com.melnevo.index.resource.TokenElementInfo;

/**
 * Runs the analysis of a session of the independent SonarLint analysis service (the session key is the parameter of
 * the job): reads the files from the local copy of the requesting project, analyzes those whose findings are not
 * cached yet, caches their findings and notifies the requesting instance.
 */
public class SonarLintIndependentAnalysisRunner extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws Exception {
		String sessionKey = jobDescriptor.getParameter();
		SonarLintIndependentAnalysisStatusIndex statusIndex = indexLayer.openGlobalIndex(
				SonarLintIndependentAnalysisStatusIndex.class);
		SonarLintIndependentAnalysisContext context = indexLayer
				.openGlobalIndex(SonarLintIndependentAnalysisContextIndex.class).getContext(sessionKey).orElse(null);
		// Without a context there is nothing to analyze and no return address, so the session is
		// marked FAILED and no notification is sent.
		if (context == null) {
			LOGGER.error("No context for SonarLint analysis session {}.", sessionKey);
			statusIndex.setStatus(sessionKey, ESonarLintIndependentAnalysisStatus.FAILED);
			return;
		}
		statusIndex.setStatus(sessionKey, ESonarLintIndependentAnalysisStatus.RUNNING);
		// Starts as COMPLETED and is lowered only when analyze throws a SolmeRioException or
		// RuntimeException; other exceptions propagate out of execute before the final status is
		// written.
		ESonarLintIndependentAnalysisStatus finalStatus = ESonarLintIndependentAnalysisStatus.COMPLETED;
		try {
			analyze(sessionKey, context);
		} catch (SolmeRioException | RuntimeException e) {
			LOGGER.error("SonarLint analysis of session " + sessionKey + " failed: " + e.getMessage(), e);
			finalStatus = ESonarLintIndependentAnalysisStatus.FAILED;
		}
		statusIndex.setStatus(sessionKey, finalStatus);
		// Completed and failed sessions are both notified; notifyRequester catches its own call
		// failures, so the status stored above stays as it is.
		notifyRequester(sessionKey, context);
	}

	private void analyze(String sessionKey, SonarLintIndependentAnalysisContext context)
			throws StorageException, SolmeRioException {
		SonarLintIndependentAnalysisFindingsCache cache = indexLayer
				.openGlobalIndex(SonarLintIndependentAnalysisFindingsCache.class);
		List<SonarLintFileInfo> fileInfos = context.fileInfos();
		Map<String, TokenElementInfo> contentByHash = SonarLintIndependentAnalysisLocalContentReader
				.readLocalContentByHash(indexLayer, context.projectId(), context.commit(), fileInfos);

		Map<String, String> contentByPath = new LinkedHashMap<>();
		Map<String, String> cacheKeyByPath = new HashMap<>();
		for (SonarLintFileInfo fileInfo : fileInfos) {
			// A hash with no matching local content is skipped, so that file is neither analyzed
			// nor cached.
			TokenElementInfo element = contentByHash.get(fileInfo.hash());
			if (element == null) {
				continue;
			}
			// the findings depend on the rule configuration of the session, so files are always analyzed again
			contentByPath.put(element.getUniformPath(), element.getText());
			// Both maps are keyed by uniform path, so if two file infos resolve to the same path,
			// only the last hash is kept.
			cacheKeyByPath.put(element.getUniformPath(), fileInfo.hash());
		}
		if (contentByPath.isEmpty()) {
			return;
		}
		LOGGER.debug("Analyzing {} file(s) of SonarLint session {}.", contentByPath.size(), sessionKey);
		// Each session analyzes under its own subdirectory, named after the session key, inside
		// the SonarLint temp directory.
		Path baseDirectory = FileSystemUtils.getTmpDir().toPath().resolve(SonarLintEnginePool.TEMP_DIR_NAME)
				.resolve(sessionKey);
		ListMap<String, SonarLintFinding> findings = SonarLintAnalysisStep.analyze(contentByPath,
				context.selectedChecks(), context.selectedOptions(), context.checkOptionValues(),
				context.javaSourceLevel(), baseDirectory);
		// Every matched hash gets an entry, an empty list if SonarLint reported nothing for its
		// path; for example, hash h1 for path a/B.java with no findings caches h1 -> [].
		for (Map.Entry<String, String> entry : cacheKeyByPath.entrySet()) {
			cache.writeCache(entry.getValue(), findings.getCollectionOrEmpty(entry.getKey()));
		}
	}

	/** Notifies the requesting instance (if it gave a return address) that the analysis finished. */
	private static void notifyRequester(String sessionKey, SonarLintIndependentAnalysisContext context) {
		// The callback needs all three of return address, project id and commit; if any of them is
		// null, the requester is not notified.
		if (context.returnAddress() == null || context.projectId() == null || context.commit() == null) {
			return;
		}
		try {
			Retrofit.builder(context.returnAddress()).withNoAuthentication().withInteractionLogger(LOGGER)
					.create(ISonarLintIndependentAnalysisCallingServerApi.class)
					.notifyAnalysisCompletion(sessionKey, context.projectId(), context.commit());
		} catch (ServiceCallException | RuntimeException e) {
			// A failed notification is only logged as a warning, because the session's status has
			// already been stored.
			LOGGER.warn("Could not notify {} of the completion of SonarLint session {}: {}", context.returnAddress(),
					sessionKey, e.getMessage());
		}
	}
}
