package com.melnevo.index.findings.bandit;

import com.melnevo.index.configuration.tools.BanditConfiguration;
import com.melnevo.index.findings.PythonRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.version.Version;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Public API for running Bandit and generating a Bandit configuration. This interface uses the
 * {@link com.melnevo.index.findings.PythonRunner Python Runner}.
 */
class BanditRunner {

	/** Name of the Bandit executable */
	private static final String BANDIT_EXEC = "bandit";

	private static final String CONFIG_FILE_NAME = "bandit.yml";

	private static final PythonRunner PYTHON_RUNNER = new PythonRunner(BANDIT_EXEC);

	/** Retrieves the version information of Bandit. */
	public static @NonNull Version executeVersionInfo() throws IOException, FormatException {
		// The raw version output may start with "__main__.py", which has to be removed before the
		// version can be parsed.
		String versionInfo = StringUtils.stripPrefix(PYTHON_RUNNER.executeVersionInfoRaw(), "__main__.py");
		return Version.parseVersion(versionInfo);
	}

	/** Executes Bandit in a given working directory and returns the resulting findings. */
	public static @NonNull List<FindingInfo> executeAnalysis(@Nullable CanonicalFile workingDir) throws IOException {
		ProcessUtils.ExecutionResult executionResult = PYTHON_RUNNER.exec(workingDir, 0,
				"-c", CONFIG_FILE_NAME, "--format", "csv", "-r", "--exit-zero", "--ignore-nosec", ".");
		String analysisReport = executionResult.getStdout();
		// If stdout is empty, the result is an empty list and the CSV parser is never called.
		if (StringUtils.isEmpty(analysisReport)) {
			return CollectionUtils.emptyList();
		} else {
			return BanditCSVReportParser.parse(analysisReport);
		}
	}

	/**
	 * Generates a Bandit configuration "bandit.yml" in the given working directory. Also creates any missing
	 * directories if needed or overwrites an existing file.
	 */
	public static void prepareWorkingDirAndConfig(@NonNull CanonicalFile workingDir,
			@NonNull List<String> enabledChecks, @NonNull List<String> checkOptions,
			@NonNull List<String> checkOptionValues, @NonNull List<String> checkOptionTypes) throws IOException {
		FileSystemUtils.ensureDirectoryExists(workingDir);
		// The config is written under the same file name that executeAnalysis passes with "-c", so
		// the two must stay in sync.
		File configFile = new CanonicalFile(workingDir, CONFIG_FILE_NAME);

		List<String> checksWithoutPrefix = stripPrefix(enabledChecks);
		BanditConfigurationFileGenerator generator = new BanditConfigurationFileGenerator(checksWithoutPrefix,
				checkOptions, checkOptionValues, checkOptionTypes);
		String configuration = generator.generateConfiguration();
		FileSystemUtils.writeFileUTF8(configFile, configuration);
	}

	private static List<String> stripPrefix(List<String> checksWithPrefix) {
		return checksWithPrefix.stream().map(
				// remove "bandit." prefix and keep only the part before the next "."
				s -> StringUtils.getFirstPart(StringUtils.stripPrefix(s, "bandit."), "."))
				.toList();
	}

	/** Verifies if the installed Bandit version matches the version required by the server. */
	public static void verifyVersion() throws SolmeRioException {
		try {
			Version expectedVersion = loadExpectedVersion();
			Version installedVersion = executeVersionInfo();
			// Only an exact version match is accepted, so newer installed versions are rejected
			// too.
			if (!expectedVersion.equals(installedVersion)) {
				throw new SolmeRioException("Incompatible Bandit version detected. Required version: " + expectedVersion
						+ " Detected version: " + installedVersion);
			}
		} catch (FormatException e) {
			throw new SolmeRioException(
					"Could not parse Bandit version. Ensure that a compatible Bandit version is installed.", e);
		} catch (IOException e) {
			// An IOException is checked against the Python executable first, which may produce a
			// more specific error before the generic one is thrown.
			PythonRunner.verifyPythonExecutable();
			throw new SolmeRioException(
					"Error during Bandit execution. Ensure that compatible Python3 and Bandit versions are installed.",
					e);
		}
	}

	private static @NonNull Version loadExpectedVersion() throws FormatException {
		String expectedVersionRaw = Resource.of(BanditConfiguration.class, "bandit/version.txt").getContent();
		// The version file may start with the tool name, for example "bandit 1.7.5", so the name
		// is removed before parsing.
		expectedVersionRaw = StringUtils.stripPrefix(expectedVersionRaw, "bandit");
		return Version.parseVersion(expectedVersionRaw);
	}

}
