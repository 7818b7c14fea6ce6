/*
 * Runs the kube-score executable on a manifest, passing the content on standard input and
 * requesting JSON output, then turns that report into findings through KubeScoreReportReader,
 * using a KubernetesManifestHandler built over the same content. Findings whose group, with the
 * "kube-score." prefix stripped, is not among the enabled checks are removed afterwards. Output on
 * standard error, IOException and SolmeRioException are recorded as parse log entries through the
 * base class, and in those cases run returns a list instead of throwing.
 */
package com.melnevo.index.findings.kubescore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Runs kube-score on a (rendered) Kubernetes manifest and keeps the findings of the enabled checks.
 */
public class KubernetesKubeScoreChecksRunner extends KubernetesChecksRunner {

	/** JVM property naming the kube-score executable. */
	private static final String KUBE_SCORE_EXE_VM_PROPERTY_NAME = "com.melnevo.worker.kube-score-executable";

	/** Prefix of the ids of kube-score checks in Melnevo. */
	private static final String CHECK_ID_PREFIX = "kube-score.";

	/**
	 * When true, buildCommand adds the flag that makes kube-score ignore container CPU limits.
	 */
	private final boolean disableCpuLimitCheck;

	/** The enabled kube-score checks (without prefix). */
	private final Collection<String> enabledChecks;

	public KubernetesKubeScoreChecksRunner(@Nullable Boolean disableCpuLimitCheck,
			@Nullable Collection<String> enabledChecks) {
		// Null is treated as false; comparing with Boolean.TRUE avoids unboxing a null.
		this.disableCpuLimitCheck = Boolean.TRUE.equals(disableCpuLimitCheck);
		this.enabledChecks = enabledChecks == null ? List.of() : enabledChecks;
	}

	@Override
	protected List<IndexFinding> run(String fileContent, String uniformPath) {
		// With no enabled checks every finding would be filtered out below, so kube-score is not
		// started at all.
		if (StringUtils.isEmpty(fileContent) || enabledChecks.isEmpty()) {
			return new ArrayList<>();
		}
		try {
			ProcessUtils.ExecutionResult result = ProcessUtils.execute(new ProcessBuilder(buildCommand()),
					fileContent);
			String stdout = result.getStdout();
			if (!result.getStderr().isEmpty()) {
				// Standard error is reported as a warning when there is also standard output and
				// as an error when there is none; a non-empty stdout is parsed either way.
				addParseLogEntry("kube-score " + (stdout.isEmpty() ? "error: " : "warning: ") + result.getStderr(),
						uniformPath);
			}
			if (stdout.isEmpty()) {
				return new ArrayList<>();
			}
			List<IndexFinding> findings = KubeScoreReportReader.parseReport(stdout, uniformPath,
					new KubernetesManifestHandler(fileContent, uniformPath));
			// For example, a finding in group "kube-score.container-resources" is kept only if
			// enabledChecks contains "container-resources".
			findings.removeIf(finding -> !enabledChecks
					.contains(StringUtils.stripPrefix(finding.getGroupName(), CHECK_ID_PREFIX)));
			return findings;
		} catch (IOException | SolmeRioException e) {
			// Execution failures yield no findings, only a parse log entry.
			addParseLogEntry("Failed to execute kube-score: " + e.getMessage(), uniformPath);
			return new ArrayList<>();
		}
	}

	private List<String> buildCommand() {
		List<String> command = new ArrayList<>();
		command.add(loadConfiguredKubescoreExe());
		command.add("score");
		if (disableCpuLimitCheck) {
			command.add("--ignore-container-cpu-limit");
		}
		command.add("-o");
		command.add("json");
		// read the manifest from standard input
		command.add("-");
		return command;
	}

	/** Returns the configured kube-score executable (default "kube-score" from the PATH). */
	public static String loadConfiguredKubescoreExe() {
		// Without the property, the plain name is resolved by the operating system, usually
		// through the PATH.
		return System.getProperty(KUBE_SCORE_EXE_VM_PROPERTY_NAME, "kube-score");
	}
}
