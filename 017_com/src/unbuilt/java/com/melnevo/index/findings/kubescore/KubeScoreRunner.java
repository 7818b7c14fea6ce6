/*
 * Runs the kube-score executable on one manifest's text fed through standard input and turns its
 * JSON report into findings keyed by file name, while stderr output is gathered as parse log
 * entries. A runner is built for one commit, executeKubeScore is called per file, and
 * getParseLogEntries then hands out the same list that every call has appended to. The executable
 * path is read from a JVM system property on each call.
 */
package com.melnevo.index.findings.kubescore;

import com.melnevo.index.parse_log.EParseLogOrigin;
import com.melnevo.index.parse_log.ParseLogEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Running kube-score process for files.
 */
public class KubeScoreRunner {

	/**
	 * JVM system property holding the executable path; when unset, "kube-score" is run from the
	 * search path.
	 */
	private static final String KUBE_SCORE_EXE_VM_PROPERTY_NAME = "com.melnevo.worker.kube-score-executable";

	private final List<ParseLogEntry> parseLogEntries = new ArrayList<>();

	/** The commit that the parse log entries are reported for. */
	private final CommitDescriptor schedulingCommit;
	private final boolean disableCpuLimitCheck;

	public KubeScoreRunner(CommitDescriptor schedulingCommit, boolean disableCpuLimitCheck) {
		this.schedulingCommit = schedulingCommit;
		this.disableCpuLimitCheck = disableCpuLimitCheck;
	}

	public ListMap<String, IndexFinding> executeKubeScore(String uniformPath, String fileContent)
			throws SolmeRioException {
		// Empty content skips starting the process and yields an empty map.
		if (StringUtils.isEmpty(fileContent)) {
			return new ListMap<>();
		}
		try {
			ProcessBuilder builder = new ProcessBuilder(this.getKubeScoreCommandStaticManifest());

			ProcessUtils.ExecutionResult result = ProcessUtils
					.execute(builder, removeOriginReferences(fileContent));
			String stdout = result.getStdout();

			// With stderr output and an empty stdout no report exists, so it is logged as an
			// error; with stdout present the report is still parsed and stderr is only a warning.
			if (!result.getStderr().isEmpty()) {
				if (stdout.isEmpty()) {
					parseLogEntries.add(
							new ParseLogEntry(EParseLogOrigin.KUBE_SCORE,
									"KubeScore execution error: " + result.getStderr(), uniformPath,
									schedulingCommit, 0));
				} else {
					parseLogEntries.add(
							new ParseLogEntry(EParseLogOrigin.KUBE_SCORE,
									"KubeScore execution warning: " + result.getStderr(),
									uniformPath, schedulingCommit, 0));
				}
			}

			if (!stdout.isEmpty()) {
				return parseReport(stdout, uniformPath);
			}

			return new ListMap<>();
		} catch (IOException e) {
			throw new SolmeRioException("Failed to execute kube-score for " + uniformPath, e);
		}
	}

	public List<ParseLogEntry> getParseLogEntries() {
		return parseLogEntries;
	}

	/**
	 * Filter the content of the given file which contains the origin path of where
	 * a line was generated from (helm)
	 */
	private static String removeOriginReferences(String fileContent) {
		// Each "# Source: ..." line is replaced by a bare newline, keeping the line count, e.g.
		// "a\n# Source: x.yaml\nb" becomes "a\n\nb"; a final such line without a trailing newline
		// stays.
		return fileContent.replaceAll("# Source: .*\n", "\n");
	}

	/**
	 * Read the kube-score report from the executable Returns a filename -> findings
	 * map.
	 */
	private static ListMap<String, IndexFinding> parseReport(String reportContent, String uniformPath)
			throws SolmeRioException {
		return KubeScoreReportReader.parseReport(reportContent, uniformPath);
	}

	private List<String> getKubeScoreCommandStaticManifest() {
		List<String> command = new ArrayList<>();
		command.add(KubeScoreRunner.loadConfiguredKubescoreExe());
		command.add("score");

		if (disableCpuLimitCheck) {
			command.add("--ignore-container-cpu-limit");
		}

		// JSON output is what KubeScoreReportReader parses, and the final "-" makes kube-score
		// read the manifest from stdin.
		command.add("-o");
		command.add("json");
		command.add("-");

		return command;
	}

	/**
	 * Returns the configured kube-score executable (or at least the default value "kube-score").
	 */
	public static String loadConfiguredKubescoreExe() {
		return System.getProperty(KUBE_SCORE_EXE_VM_PROPERTY_NAME, "kube-score");
	}

}
