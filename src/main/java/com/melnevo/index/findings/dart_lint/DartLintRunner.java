/*
 * Drives the `dart` command-line tool for the Dart lint step. It reads the installed SDK version,
 * writes an `analysis_options.yaml` that lists the enabled rules into a working directory, and
 * runs `dart analyze src --format=json` there, parsing stdout into `FindingInfo` records.
 * `prepareWorkingDirAndConfig` has to run before `executeAnalysis` on the same directory, because
 * the analyzer reads the options file from the directory it runs in. Callers fill the `src`
 * subdirectory with the files to analyze.
 */
package com.melnevo.index.findings.dart_lint;

import com.melnevo.index.findings.YamlLinterConfigurationFileGenerator;
import com.melnevo.index.findings.bandit.FindingInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.version.Version;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Executes Dart lint.
 */
public class DartLintRunner {

	private static final String DART_EXEC = "dart";
	/** The dir with the files to be analyzed. */
	public static final String ANALYSIS_DIR = "src";
	/** Name of the Dart analysis configuration file. */
	private static final String CONFIG_FILE_NAME = "analysis_options.yaml";
	/** All dart lint check-id's start with this prefix. */
	static final String DART_LINT_CHECK_ID_PREFIX = "dart.";
	/**
	 * The YAML section under which `YamlLinterConfigurationFileGenerator` lists the enabled rule
	 * names.
	 */
	public static final String DART_LINT_CONFIG_SECTION_NAME = "linter.rules";
	/**
	 * Takes the first dotted number triple and ignores the text around it: a first line that
	 * contains "3.13.4" yields "3.13.4".
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+\\.\\d+\\.\\d+");


	/** @return The version reported by `dart --version`. */
	public static @NonNull Version executeVersionInfo() throws IOException, FormatException {
		List<String> command = List.of(DART_EXEC, "--version");
		ProcessUtils.ExecutionResult result = ProcessUtils.execute(new ProcessBuilder(command));

		// Only the first line of stdout is searched for the version.
		String firstLine = StringUtils.getFirstLine(result.getStdout());
		Matcher matcher = VERSION_PATTERN.matcher(firstLine);
		// `find` rather than `matches`, so the line may carry other words before and after the
		// number.
		if (!matcher.find()) {
			throw new FormatException("Could not read the Dart SDK version from: " + firstLine);
		}

		return Version.parseVersion(matcher.group());
	}


	/** @return The result of running `dart analyze src --format=json`. */
	public static @NonNull List<FindingInfo> executeAnalysis(@Nullable CanonicalFile workingDir) throws IOException, SolmeRioException {
		List<String> command = List.of(DART_EXEC, "analyze", ANALYSIS_DIR, "--format=json");
		// With a null `workingDir`, `ProcessBuilder` uses the current process directory, and the
		// relative `src` argument resolves against it.
		ProcessBuilder processBuilder = new ProcessBuilder(command).directory(workingDir);
		ProcessUtils.ExecutionResult result = ProcessUtils.execute(processBuilder);
		// Only stdout is parsed; stderr and the exit status play no part in the result.
		return DartLintReportParser.parse(result.getStdout());
	}

	/**
	 * Prepares the temp working dir for lint runs, including generating the required lint configurations.
	 */
	public static void prepareWorkingDirAndConfig(CanonicalFile workingDir, List<String> enabledChecks,
												  List<String> selectedOptions, List<String> checkOptionValues,
												  List<String> checkOptionTypes)
			throws IOException {
		// The directory is created first so that writing the config file into it cannot fail
		// because the directory is missing.
		FileSystemUtils.ensureDirectoryExists(workingDir.toPath());

		File configFile = new CanonicalFile(workingDir, CONFIG_FILE_NAME);
		YamlLinterConfigurationFileGenerator config = new YamlLinterConfigurationFileGenerator(DART_LINT_CONFIG_SECTION_NAME,
				stripPrefix(enabledChecks), selectedOptions, checkOptionValues, checkOptionTypes);
		// The config file is overwritten on every call, so each analysis run sees only the rules
		// passed in last.
		FileSystemUtils.writeFileUTF8(configFile.toPath(), config.generateConfiguration());
	}

	/** Converts check-id's from `dart.<checkID>` to `<checkID>`. */
	private static List<String> stripPrefix(List<String> checksWithPrefix) {
		// Drops the `dart.` prefix and then keeps only the text before the first remaining dot:
		// "dart.avoid_print" becomes "avoid_print", and "dart.foo.bar" becomes "foo".
		return checksWithPrefix.stream()
				.map(s -> StringUtils.stripPrefix(s, DART_LINT_CHECK_ID_PREFIX))
				.map(s -> StringUtils.getFirstPart(s, "."))
				.toList();
	}
}
