package com.melnevo.index.findings.phpstan;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.configuration.tools.AnalysisToolsConfigurationUtils;
import com.melnevo.index.configuration.tools.PHPStanConfiguration;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.JsonNodeFactory;

/**
 * Executes PHPStan using the configured archive. Exposes java service methods for configuring and executing an analysis.
 */
class PHPStanExecutor {

	private record PHPStanConfig(@JsonProperty PHPStanConfigParameters parameters) {

		@JsonProperty
		public PHPStanConfigParameters parameters() {
			return parameters;
		}

		record PHPStanConfigParameters(int level, @JsonProperty UnmodifiableList<Path> paths,
									   @JsonProperty UnmodifiableList<Path> scanDirectories,
									   @JsonProperty Path tmpDir, @JsonProperty boolean tipsOfTheDay,
									   @JsonProperty String errorFormat, @JsonProperty UnmodifiableList<String> ignoreErrors,
									   @JsonAnyGetter UnmodifiableMap<String, Boolean> additionalConfigItems) {

			/**
			 * A negative level is written as "max" and never as a number. Non-negative values pass
			 * through as is.
			 */
			@JsonGetter("level")
			private JsonNode levelJsonValue() {
				if (level < 0) {
					return JsonNodeFactory.instance.textNode("max");
				} else {
					return JsonNodeFactory.instance.numberNode(level);
				}
			}

			@JsonProperty
			public UnmodifiableList<Path> paths() {
				return paths;
			}

			@JsonProperty
			public UnmodifiableList<Path> scanDirectories() {
				return scanDirectories;
			}

			@JsonProperty
			public Path tmpDir() {
				return tmpDir;
			}

			@JsonProperty
			public boolean tipsOfTheDay() {
				return tipsOfTheDay;
			}

			@JsonProperty
			public String errorFormat() {
				return errorFormat;
			}

			@JsonProperty
			public UnmodifiableList<String> ignoreErrors() {
				return ignoreErrors;
			}

			/**
			 * Additional items are flattened into the parameters object as top-level keys, so one
			 * can collide with a named parameter.
			 */
			@JsonAnyGetter
			public UnmodifiableMap<String, Boolean> additionalConfigItems() {
				return additionalConfigItems;
			}

		}

	}

	static final String PHP_EXECUTABLE = "php";

	private static final Duration TIMEOUT =
			MelnevoSystemProperties.PHPSTAN_TIMEOUT.getValue();

	/** The archive of PHPStan. */
	private final Path phpStan;

	public PHPStanExecutor() {
		this.phpStan = PHPStanConfiguration.getPhpStanArchive().toAbsolutePath();
	}

	/**
	 * Executes PHPStan with the given list of files and returns its outcome.
	 *
	 * @param workingDirectory    The directory to execute the analysis in.
	 * @param analyzedFiles       List of files and folders that should be analyzed.
	 * @param scanDirectories     List of paths that should be scanned.
	 * @param tmpDirectory        The temporary directory used for all operations.
	 * @param level               The PHPStan level used for the analysis.
	 * @param ignoreErrors        Regex for violations to ignore.
	 * @param additionalConfigItems Additional configuration items, mapping their name to whether they should be enabled.
	 * @return The result of the PHPStan execution, wrapped in an {@link PHPStanReport} object.
	 */
	public PHPStanReport execute(Path workingDirectory, List<Path> analyzedFiles,
								 List<Path> scanDirectories, Path tmpDirectory, int level,
								 List<String> ignoreErrors, Map<String, Boolean> additionalConfigItems) throws SolmeRioException {
		Path configFile = buildConfigFile(analyzedFiles, scanDirectories, tmpDirectory,
				level, ignoreErrors, additionalConfigItems);
		ProcessUtils.ExecutionResult result = executePhpStan(workingDirectory, configFile);
		// Any stderr output is fatal, even when the exit code is 0 or 1.
		if (!result.getStderr().isEmpty()) {
			throw new SolmeRioException("PHPStan execution error: %s".formatted(result));
		}
		return PHPStanReport.fromJson(result.getStdout());
	}

	private ProcessUtils.ExecutionResult executePhpStan(Path workingDirectory, Path configFile) throws SolmeRioException {
		// The progress bar and ANSI codes are disabled so stdout contains only the JSON report
		// parsed later. The memory limit is fixed at 1G.
		ProcessBuilder processBuilder = new ProcessBuilder(PHP_EXECUTABLE, phpStan.toString(), "analyse", "--no-ansi",
				"--no-progress", "--memory-limit", "1G", "-c", configFile.toAbsolutePath().toString());
		processBuilder.directory(workingDirectory.toFile());
		AnalysisToolsConfigurationUtils.preventUsageOfJemalloc(processBuilder);

		ProcessUtils.ExecutionResult result;
		try {
			result = ProcessUtils.execute(processBuilder, null, TIMEOUT);
		} catch (IOException e) {
			throw new SolmeRioException("Failed to execute PHPStan", e);
		}
		// A timeout or interruption fails even when the return code would otherwise be acceptable.
		if (result.terminatedByTimeoutOrInterruption() || isNotSuccessful(result)) {
			throw new SolmeRioException(result.toString());
		}
		return result;
	}

	private static boolean isNotSuccessful(ProcessUtils.ExecutionResult result) {
		// The following return codes are considered success
		// 0 - PHPStan ran successfully and no error exists
		// 1 - PHPStan ran successfully and there are some errors
		return result.getReturnCode() != 0 && result.getReturnCode() != 1;
	}

	private static Path buildConfigFile(List<Path> analyzedFiles,
										List<Path> scanDirectories, Path tmpDirectory, int level,
										List<String> ignoreErrors, Map<String, Boolean> additionalConfigItems) throws SolmeRioException {
		String configTemplate =
				buildConfigTemplate(level, analyzedFiles, scanDirectories, tmpDirectory, ignoreErrors,
						additionalConfigItems);

		// The config is written as JSON into a .neon file and relies on NEON accepting JSON
		// syntax. A fixed name means repeated runs in one tmp directory overwrite each other.
		Path configFile = tmpDirectory.resolve("ts_config.neon");
		try {
			FileSystemUtils.writeFileUTF8(configFile, configTemplate);
		} catch (IOException e) {
			throw new SolmeRioException("Unable to write configuration file", e);
		}
		return configFile;
	}

	private static String buildConfigTemplate(int level, List<Path> analyzedFiles,
											  List<Path> scanDirectories, Path tmpDirectory, List<String> ignoreErrors,
											  Map<String, Boolean> additionalConfigItems) {
		PHPStanConfig config = new PHPStanConfig(
				new PHPStanConfig.PHPStanConfigParameters(
						level,
						CollectionUtils.asUnmodifiable(analyzedFiles.stream().map(Path::toAbsolutePath)
								.toList()),
						CollectionUtils.asUnmodifiable(scanDirectories.stream().map(Path::toAbsolutePath)
								.toList()),
						tmpDirectory.toAbsolutePath(), false, "json", CollectionUtils.asUnmodifiable(ignoreErrors),
						CollectionUtils.asUnmodifiable(additionalConfigItems)));
		return JsonUtils.serializeToJSON(config);
	}
}
