package com.melnevo.index.findings.golangcilint;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Runs golangci-lint.
 */
public final class GoLangCILintRunner {

	/** JVM property naming the golangci-lint executable. */
	public static final String EXECUTABLE_PROPERTY = "com.melnevo.golangci-lint-exe";

	/** The name of the configuration file golangci-lint is run with. */
	public static final String CONFIG_FILE_NAME = ".golangci.yml";

	/** The timeout of an analysis run. */
	private static final String ANALYSIS_TIMEOUT = "30m";

	private GoLangCILintRunner() {
	}

	/** Returns the configured golangci-lint executable. */
	public static String getExecutable() {
		return System.getProperty(EXECUTABLE_PROPERTY, "golangci-lint");
	}

	/** Verifies that golangci-lint (and Go, which it needs) can be run. */
	public static void verifyLinterInstallation() throws GoLangCILintException {
		for (String[] command : List.of(new String[] { getExecutable(), "--version" },
				new String[] { "go", "version" })) {
			try {
				ProcessUtils.ExecutionResult result = ProcessUtils.execute(command);
				if (result.getReturnCode() != 0) {
					throw new GoLangCILintException("'" + String.join(" ", command) + "' failed: " + result);
				}
			} catch (IOException e) {
				throw new GoLangCILintException("Could not run '" + String.join(" ", command)
						+ "'. Ensure that golangci-lint and Go are installed.", e);
			}
		}
	}

	/**
	 * Analyzes the Go packages in the directory with the configuration file in it and returns the JSON report.
	 */
	public static String runAnalysis(Path directory) throws GoLangCILintException {
		List<String> command = new ArrayList<>();
		command.add(getExecutable());
		command.add("run");
		command.add("--config=" + directory.resolve(CONFIG_FILE_NAME));
		command.add("--out-format=json");
		command.add("--issues-exit-code=0");
		command.add("--timeout=" + ANALYSIS_TIMEOUT);
		command.add("./...");
		ProcessBuilder builder = new ProcessBuilder(command).directory(directory.toFile());
		builder.environment().put("GOFLAGS", "-mod=mod");
		builder.environment().put("GOCACHE", new File(directory.toFile(), ".gocache").getAbsolutePath());
		try {
			ProcessUtils.ExecutionResult result = ProcessUtils.execute(builder);
			String stdout = result.getStdout();
			int jsonStart = stdout.indexOf('{');
			if (result.getReturnCode() != 0 && jsonStart < 0) {
				throw new GoLangCILintException("golangci-lint failed: " + result);
			}
			return jsonStart < 0 ? "" : stdout.substring(jsonStart);
		} catch (IOException e) {
			throw new GoLangCILintException("Could not run golangci-lint: " + e.getMessage(), e);
		}
	}

	/** Returns whether the text is an empty report. */
	static boolean isEmptyReport(String report) {
		return StringUtils.isEmpty(report) || report.isBlank();
	}
}
