package com.melnevo.index.findings.horusec;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.configuration.tools.HorusecConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.jetbrains.annotations.Contract;

/**
 * Runs a Horusec analysis via the Horusec binary.
 */
class HorusecRunner {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String MAX_PARALLEL_THREADS_VM_OPTION = "com.melnevo.horusec.max-parallel-threads";
	/**
	 * Read once when the class loads from the JVM system property, with 2 as the default; it is
	 * passed to the binary as GOMAXPROCS.
	 */
	private static final int MAX_PARALLEL_THREADS = Integer.getInteger(MAX_PARALLEL_THREADS_VM_OPTION, 2);

	private static final String HORUSEC_EXEC = "horusec";

	private static final String LOG_FILE_NAME = "horusec.log";
	private static final String LOG_LEVEL = "warning";

	@VisibleForTesting
	/* package */ static final String CONFIG_FILE_NAME = "horusec-config.json";

	private static final String REPORT_FORMAT = "json";
	private static final String REPORT_FILE_NAME = "horusec-report.json";

	private static final String PROJECT_DIR = "sources";

	/**
	 * Maximum execution time of the process started by this wrapper, in seconds (60 minutes), above
	 * {@link #HORUSEC_ANALYSIS_TIMEOUT}.
	 */
	private static final int HARD_ANALYSIS_EXEC_TIMEOUT = 3600;
	/**
	 * Maximum duration for a single analysis step in seconds, internally used by the Horusec binary.
	 */
	private static final int HORUSEC_ANALYSIS_TIMEOUT = 1800; // 30 minutes / 1800 seconds

	/**
	 * Captures the number of vulnerabilities found by Horusec from the log output.
	 */
	private static final Pattern LOG_MARKER_VULNERABILITY_COUNT = Pattern.compile(
			"(\\d+?) VULNERABILITIES WERE FOUND IN YOUR CODE SENT TO HORUSEC");

	/**
	 * Captures potential error messages from the log, i.e. the "msg" field value (given in quotes "") of log
	 * statements with <code>level=error</code>.
	 * The pattern uses matcher find() and captures group(1).
	 */
	private static final Pattern LOG_MARKER_ERROR = Pattern.compile("level=error\\s+?msg=\"(?<message>.*)\"");

	private static @NonNull ProcessBuilder getProcessBuilder(@Nullable File workingDir, String[] parameters) {
		// The binary is looked up by name through the PATH of the started process.
		ProcessBuilder pb = new ProcessBuilder(HORUSEC_EXEC);

		Collections.addAll(pb.command(), parameters);

		// Disable the Docker usage of Horusec.
		pb.environment().put("HORUSEC_CLI_DISABLE_DOCKER", "true");

		// Limit the number of parallel threads used by the Horusec binary.
		pb.environment().put("GOMAXPROCS", String.valueOf(MAX_PARALLEL_THREADS));

		// A null directory makes the process inherit the JVM's working directory, as in the
		// version command. All relative paths in the analysis options (log, config, report,
		// project) resolve against this directory.
		pb.directory(workingDir);

		return pb;
	}

	@Contract("_, _, _ -> new")
	private static ProcessUtils.@NonNull ExecutionResult exec(@Nullable File workingDir, int timeout, String... parameters) throws IOException {
		var processBuilder = getProcessBuilder(workingDir, parameters);

		LOGGER.debug(() -> "Executing: " + String.join(" ", processBuilder.command()));
		var result = ProcessUtils.executeOrThrow(processBuilder, null, timeout, IOException::new);
		LOGGER.debug(() -> ("Execution result:\n--- STDOUT ---\n%s\n--- STDERR ---\n%s").formatted(result.getStdout(), result.getStderr()));

		return result;
	}

	/**
	 * Executes a Horusec scan on the project in {@link #PROJECT_DIR} within the specified working directory.
	 * The scan results are saved in a JSON report file located in the working directory under
	 * {@link #REPORT_FILE_NAME}.
	 *
	 * @param workingDir The working directory containing the project to scan. The directory must be correctly set up with
	 *                   a project subdirectory, config files, etc. Use {@link #prepareWorkingDirAndConfig(CanonicalFile)} to prepare the directory.
	 *
	 * @return The raw output of the Horusec scan.
	 * @throws IOException If an I/O error occurs during the scan process.
	 */
	/* package */ static ProcessUtils.@NonNull ExecutionResult executeAnalysisRaw(@Nullable CanonicalFile workingDir) throws IOException {
		// Global options such as the log and config paths come before the "start" subcommand; the
		// options after it belong to "start".
		return exec(
				workingDir,
				HARD_ANALYSIS_EXEC_TIMEOUT,
				// Log-to-file and log level options
				"--log-file-path", LOG_FILE_NAME,
				"--log-level", LOG_LEVEL,
				// Config file
				"--config-file-path", CONFIG_FILE_NAME,
				// The following is for the 'horusec start' command
				"start",
				// Timeout for the analysis phase
				"--analysis-timeout", String.valueOf(HORUSEC_ANALYSIS_TIMEOUT),
				// Make informational findings available
				"--information-severity", "true",
				// The following options only concern the JSON report file
				"--output-format", REPORT_FORMAT,
				"--json-output-file", REPORT_FILE_NAME,
				// Index environment
				"--project-path", PROJECT_DIR
		);
	}

	/**
	 * Executes a Horusec scan on the project in {@link #PROJECT_DIR} within the specified working directory.
	 * The scan results are saved in a JSON report file located in the working directory under
	 * {@link #REPORT_FILE_NAME}.
	 *
	 * @param workingDir The directory where the scan will be executed. The directory must be correctly set up with
	 *                  a project subdirectory, config files, etc.
	 *
	 * @return A list of {@link HorusecReportParser.ReportFinding} objects representing the Horusec scan results.
	 * @throws IOException If an I/O error occurs during the scan process.
	 */
	public static @NonNull List<HorusecReportParser.ReportFinding> executeAnalysis(@NonNull CanonicalFile workingDir) throws IOException {
		CCSMAssert.isNotNull(workingDir, "Working dir must not be null");

		var executionResult = executeAnalysisRaw(workingDir);

		// Error output alone does not fail the run; only the error lines in stdout and the
		// findings count decide that.
		if (!StringUtils.isBlank(executionResult.getStderr())) {
			LOGGER.warn("Horusec execution produced error output:\n-----\n{}\n-----", executionResult.getStderr());
		}

		if (StringUtils.isBlank(executionResult.getStdout())) {
			// Weird. We did not get a scanner error but no output.
			throw new IOException("Incomplete Horusec output: STDOUT is empty.");
		}

		int findingsCount = checkLogErrorsAndGetFindingsCount(executionResult.getStdout());

		// A count of 0 returns before the report file is read, so a missing report file is not an
		// error in that case.
		if (findingsCount == 0) {
			return Collections.emptyList();
		}

		try {
			return HorusecReportParser.parseAnalysisReportJson(loadReportContent(workingDir));
		} catch (JsonSerializationException e) {
			throw new IOException("Could not parse Horusec report.", e);
		}
	}

	@VisibleForTesting
	/* package */ static String loadReportContent(@NonNull CanonicalFile workingDir) throws IOException {
		return Files.readString(workingDir.toPath().resolve(REPORT_FILE_NAME));
	}

	private static int checkLogErrorsAndGetFindingsCount(@NonNull String logContent) throws IOException {
		// The Horusec log is read from stdout.
		// As long as at least one finding was found, we can ignore the errors.

		int findingsCount = 0;
		Matcher countMatcher = LOG_MARKER_VULNERABILITY_COUNT.matcher(logContent);
		// Only the first count marker is used. Without a marker the count stays 0, so
		// executeAnalysis returns no findings without reading the report, unless error lines throw
		// first.
		if (countMatcher.find()) {
			// Integer.parseInt throws NumberFormatException, not IOException, for a count above
			// Integer.MAX_VALUE.
			findingsCount = Integer.parseInt(countMatcher.group(1));
		}

		// Check for errors in the log
		Matcher errorMatcher = LOG_MARKER_ERROR.matcher(logContent);
		// group(1) is the same as the named group "message". The greedy .* runs up to the last
		// quote on a line, because . does not match a newline.
		List<String> errors = errorMatcher.results()
				.map(r -> r.group(1)) // HINT: just group()/0 matches the complete substring. group(1) contains only the message.
				.toList();
		if (!errors.isEmpty()) {
			LOGGER.error("Horusec finished with {} errors:\n-----\n{}\n-----", errors.size(), String.join("\n", errors));

			// Errors only abort the run when no findings were counted; with findings the report is
			// still parsed and may be incomplete.
			if (findingsCount <= 0) {
				throw new IOException("Horusec finished with errors and no findings were produced. See log for details.");
			} else {
				LOGGER.warn("Attempting to continue despite Horusec execution errors. Results may be incomplete.");
			}
		}

		return findingsCount;
	}

	/**
	 * Prepares the working directory for a Horusec scan. Creates the directory if necessary, writes the default
	 * Horusec config file, and creates the project subdirectory.
	 *
	 * @param workingDir The working directory to prepare. The config file is
	 *                   written and the {@link #PROJECT_DIR} subdirectory is created inside this directory.
	 * @throws IOException If an I/O error occurs during the preparation process.
	 * @return The project subdirectory {@link #PROJECT_DIR} created inside the working directory.
	 */
	public static @NonNull CanonicalFile prepareWorkingDirAndConfig(@NonNull CanonicalFile workingDir) throws IOException {
		CCSMAssert.isNotNull(workingDir, "Working dir must not be null");

		FileSystemUtils.ensureDirectoryExists(workingDir);

		// Ensure the horusec config file is present
		HorusecConfigFile.writeDefaultConfig(new CanonicalFile(workingDir, CONFIG_FILE_NAME));

		// Ensure we have a directory for indexing
		CanonicalFile projectDir = new CanonicalFile(workingDir, PROJECT_DIR);
		// The project directory is created after the config file, so a failed config write leaves
		// no project directory behind.
		FileSystemUtils.ensureDirectoryExists(projectDir);

		return projectDir;
	}

	private static @NonNull HorusecVersionInfo loadExpectedHorusecVersion() throws FormatException {
		// The expected version comes from a bundled resource loaded relative to
		// HorusecConfiguration, not to this class.
		String expectedVersionRaw = Resource.of(HorusecConfiguration.class, "horusec/version.txt")
				.getContent();
		return HorusecVersionInfo.parse(expectedVersionRaw);
	}

	/**
	 * @return The raw output of the Horusec version command.
	 * @throws IOException If an I/O error occurs during the execution.
	 */
	@Contract(" -> new")
	public static @NonNull String executeVersionInfoRaw() throws IOException {
		// The 10 second timeout applies only to the version call.
		ProcessUtils.ExecutionResult result = exec(null, 10, "version");
		// The version text is read from stderr, not stdout, and trimmed before parsing.
		return result.getStderr().trim();
	}

	@Contract(" -> new")
	public static @NonNull HorusecVersionInfo executeVersionInfo() throws IOException, FormatException {
		return HorusecVersionInfo.parse(executeVersionInfoRaw());
	}

	/**
	 * Verifies that the installed Horusec version is compatible with the expected version.
	 *
	 * @throws SolmeRioException If the installed Horusec version is incompatible with the expected version,
	 *                         or if an error occurs during the verification process.
	 */
	public static void verifyHorusecVersion() throws SolmeRioException {
		try {
			HorusecVersionInfo expectedVersion = loadExpectedHorusecVersion();
			HorusecVersionInfo installedVersion = executeVersionInfo();

			// Compatibility is decided by HorusecVersionInfo.isCompatible; here a mismatch only
			// turns into a SolmeRioException.
			if (!expectedVersion.isCompatible(installedVersion)) {
				throw new SolmeRioException("Incompatible Horusec version detected."
						+ " Required version: " + expectedVersion.toHumanString()
						+ " Detected version: " + installedVersion.toHumanString());
			}
		} catch (FormatException e) {
			// Parse failures of either the bundled or the installed version end up here.
			throw new SolmeRioException("Could not parse Horusec version. Ensure that a compatible Horusec version is installed.", e);
		} catch (IOException e) {
			throw new SolmeRioException("Error during Horusec execution. Ensure that a compatible Horusec version is installed.", e);
		}
	}
}
