package com.melnevo.index.findings.clangtidy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.system.SystemProperties;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.concurrency.WrappedExecutorServiceProducer;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.findings.ClangTidyAndCppcheckRunnerBase;
import com.melnevo.index.findings.CppFileUtils;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.CppIntegratedToolUtils;
import com.melnevo.index.findings.CppTranslationUnitInputs;
import com.melnevo.index.findings.IntegratedToolUtils;
import com.melnevo.index.findings.cppcheck.CppcheckRunner;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;

/**
 * Runs clang-tidy on C/C++ files: each file to analyze is compiled together with the files it includes, which are
 * written into a shared code directory. Each file gets its own check directory holding the compilation database,
 * the clang-tidy configuration and the command line ({@value #COMMAND_TXT_FILE_NAME}).
 */
public class ClangTidyRunner extends ClangTidyAndCppcheckRunnerBase {

	private static final Logger RUNNER_LOGGER = LogManager.getLogger();

	/** VM property naming the clang-tidy executable (default: "clang-tidy"). */
	public static final String CLANG_TIDY_EXE_VM_PROPERTY_NAME = "com.melnevo.clang-tidy-exe";

	/** The default name of the clang-tidy executable. */
	public static final String CLANG_TIDY_EXECUTABLE_DEFAULT_NAME = "clang-tidy";

	/** VM option for the maximum number of clang-tidy processes running in parallel. */
	private static final String MAX_PARALLEL_PROCESSES_VM_OPTION = "com.melnevo.clang-tidy.max-num-parallel-processes";

	/** VM option for the timeout of a clang-tidy process in minutes. */
	private static final String PROCESS_TIMEOUT_VM_OPTION = "com.melnevo.clang-tidy.process_timeout_minutes";

	private static final int DEFAULT_PROCESS_TIMEOUT_MINUTES = 10;

	/** The file describing the command that runs clang-tidy in a check directory. */
	public static final String COMMAND_TXT_FILE_NAME = "ClangTidyCommand.txt";

	private static final String COMPILE_COMMANDS_FILE_NAME = "compile_commands.json";

	private static final String CONFIG_FILE_NAME = ".clang-tidy";

	/** The name of the tool and category of its findings. */
	public static final String TOOL_NAME = "clang-tidy";

	private static final Charset CHARSET = FileSystemUtils.SYSTEM_CHARSET;

	/** Thread pool limiting the clang-tidy processes running in parallel. */
	private static final ExecutorService CLANG_TIDY_JOB_EXECUTOR = WrappedExecutorServiceProducer
			.newPrioritizingFixedThreadPoolWithMetrics(TOOL_NAME,
					Integer.parseInt(System.getProperty(MAX_PARALLEL_PROCESSES_VM_OPTION, "5")));

	/** The check options (option key to value) per code scope. */
	private final CodeScopeAware<Map<String, String>> checkOptions;

	public ClangTidyRunner(CodeScopeAware<Map<String, String>> checkOptions) {
		this.checkOptions = checkOptions;
	}

	/**
	 * Runs clang-tidy on the files.
	 *
	 * @param tempDirectory
	 *            the directory into which the files and configurations are written.
	 * @param checkSelectorByLanguage
	 *            per code scope and language the clang-tidy check selector (e.g. "-*,bugprone-*").
	 * @param globalCompilerArguments
	 *            per code scope compiler arguments added for all files.
	 * @param dryRun
	 *            if true, only the setup is written and nothing is analyzed.
	 * @param translationUnitInputs
	 *            the preprocessor and compiler inputs of the files; files without are not analyzed.
	 * @return the findings by analyzed file (they may be located in included files).
	 */
	public ListMap<String, IndexFinding> prepareAndRunClangTidy(List<? extends BasicTokenElementInfo> filesToAnalyze,
			File tempDirectory, CodeScopeAware<Map<ELanguage, String>> checkSelectorByLanguage,
			CodeScopeAware<List<String>> globalCompilerArguments, boolean dryRun, CppIncludeHandler includeHandler,
			Map<String, CppTranslationUnitInputs> translationUnitInputs, boolean isPrecommitAnalysis)
			throws IOException, StorageException {
		ListMap<String, IndexFinding> findingsByAnalysisPath = new ListMap<>();
		File codeDirectory = new File(tempDirectory, "code");
		FileSystemUtils.ensureDirectoryExists(codeDirectory.toPath());

		List<BasicTokenElementInfo> elements = new ArrayList<>(filesToAnalyze);
		Map<String, List<String>> includeSearchPaths = CppTranslationUnitInputs
				.resolveIncludeSearchPathsByUniformPath(translationUnitInputs);
		Map<String, Set<CppIncludeHandler.IncludeFile>> relevantIncludeFiles = computeRelevantIncludeFilesMap(elements,
				includeHandler, includeSearchPaths);
		Map<String, ShallowCodeFileRepresentation> fileContents = loadFileContents(elements, relevantIncludeFiles,
				includeHandler);
		writeFiles(fileContents.values(), codeDirectory);

		List<Runnable> jobs = new ArrayList<>();
		for (int i = 0; i < elements.size(); i++) {
			BasicTokenElementInfo element = elements.get(i);
			CppTranslationUnitInputs inputs = translationUnitInputs.get(element.getUniformPath());
			if (inputs == null) {
				continue;
			}
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
			Map<ELanguage, String> selectors = checkSelectorByLanguage.getValue(codeScopeName);
			String checkSelector = selectors == null ? null : selectors.get(element.getLanguage());
			if (checkSelector == null || checkSelector.isEmpty()) {
				continue;
			}
			File checkDirectory = new File(tempDirectory, dryRun && elements.size() == 1 ? "check" : "check" + i);
			List<String> compilerArguments = concatenateCompilerArguments(
					includeHandler.determineCompilerCommands(element,
							relevantIncludeFiles.getOrDefault(element.getUniformPath(), Collections.emptySet()), inputs,
							CppcheckRunner.collectCppcheckMacros(inputs)),
					Optional.ofNullable(globalCompilerArguments.getValue(codeScopeName)).orElse(List.of()));
			TranslationUnit unit = new TranslationUnit(element, codeScopeName, checkSelector,
					Optional.ofNullable(checkOptions.getValue(codeScopeName)).orElse(Map.of()), compilerArguments,
					codeDirectory, checkDirectory, fileContents);
			if (dryRun) {
				unit.prepare();
				continue;
			}
			jobs.add(priorityRunnable(() -> {
				List<IndexFinding> findings = unit.prepareAndRun();
				synchronized (findingsByAnalysisPath) {
					findingsByAnalysisPath.addAll(element.getUniformPath(), findings);
				}
			}, isPrecommitAnalysis));
		}
		executeJobsInParallel(jobs, CLANG_TIDY_JOB_EXECUTOR, TOOL_NAME);
		return findingsByAnalysisPath;
	}

	/** The analysis of one file. */
	private record TranslationUnit(BasicTokenElementInfo element, CodeScopeName codeScopeName, String checkSelector,
			Map<String, String> options, List<String> compilerArguments, File codeDirectory, File checkDirectory,
			Map<String, ShallowCodeFileRepresentation> fileContents) {

		/** Writes the compilation database, configuration and command file and returns the process to run. */
		private ProcessWrapper prepare() throws IOException {
			FileSystemUtils.ensureDirectoryExists(checkDirectory.toPath());
			String mainFile = CppFileUtils.determineTargetFilePath(element.getUniformPath(), codeDirectory);
			CppIncludeHandler.writeCompilationDb(codeDirectory, new File(checkDirectory, COMPILE_COMMANDS_FILE_NAME),
					compilerArguments, mainFile, CHARSET);
			File configFile = new File(checkDirectory, CONFIG_FILE_NAME);
			FileSystemUtils.writeFileUTF8(configFile.toPath(), buildConfiguration(checkSelector, options));

			ProcessWrapper process = new ProcessWrapper(loadConfiguredClangTidyExe());
			process.setWorkingDirectory(codeDirectory);
			process.addArgument("-p=" + checkDirectory.getAbsolutePath());
			process.addArgument("--config-file=" + configFile.getAbsolutePath());
			process.addArgument("--quiet");
			process.addArgument(mainFile);
			FileSystemUtils.writeFileUTF8(new File(checkDirectory, COMMAND_TXT_FILE_NAME).toPath(),
					"This is the command we use to run clang-tidy (using the code folder as working directory):\n"
							+ process.getCommand());
			return process;
		}

		/** Prepares and runs clang-tidy and returns its findings (none if it fails). */
		private List<IndexFinding> prepareAndRun() {
			String mainFile = element.getUniformPath();
			try {
				ProcessWrapper process = prepare();
				List<String> outputLines = new ArrayList<>();
				StringBuilder errorOutput = new StringBuilder();
				process.setOutputConsumer(outputLines::add);
				process.setErrorConsumer(line -> errorOutput.append(line).append('\n'));
				try {
					process.runWithTimeoutException(determineProcessTimeoutMinutes());
				} catch (TimeoutException e) {
					IntegratedToolUtils.reportTimeout(e.getMessage(), errorOutput.toString(), mainFile,
							List.of(checkDirectory, codeDirectory), TOOL_NAME, null);
					return Collections.emptyList();
				}
				return convertToFindings(outputLines);
			} catch (IOException | RuntimeException e) {
				RUNNER_LOGGER.error("Exception while running clang-tidy for uniform path " + mainFile, e);
				return Collections.emptyList();
			}
		}

		private List<IndexFinding> convertToFindings(List<String> outputLines) {
			boolean crossFile = EFeatureToggle.ENABLE_CLANG_TIDY_CPPCHECK_CROSS_FILE_ANALYSIS.isEnabled()
					&& !CppIntegratedToolUtils.isReanalyzeOnHeaderChangeAnalysisDisabled();
			List<IndexFinding> findings = new ArrayList<>();
			for (String line : outputLines) {
				for (ClangTidyOutputParser.ClangTidyResultItem item : ClangTidyOutputParser.parseIssueLine(line)) {
					Optional<String> uniformPath = determineUniformPath(item.sourceFile, codeDirectory);
					if (uniformPath.isEmpty() || !fileContents.containsKey(uniformPath.get())) {
						continue;
					}
					if (!crossFile && !uniformPath.get().equals(element.getUniformPath())) {
						continue;
					}
					if (item.checkId.startsWith("clang-diagnostic-")) {
						// compiler diagnostics are no findings
						continue;
					}
					IndexFinding finding = new IndexFinding(item.checkId, TOOL_NAME, item.message,
							new TextRegionLocation(uniformPath.get(), -1, -1, item.lineNumber, item.lineNumber));
					IndexFindingUtils.setGuidelineMapping(finding, item.checkId, element.getLanguage());
					finding.setCodeScopeName(codeScopeName);
					findings.add(finding);
				}
			}
			return findings;
		}
	}

	/** Returns the uniform path of a file reported by clang-tidy, or nothing for files outside the code directory. */
	private static Optional<String> determineUniformPath(String reportedFile, File codeDirectory) {
		try {
			Path code = codeDirectory.getCanonicalFile().toPath();
			File file = new File(reportedFile);
			if (!file.isAbsolute()) {
				file = new File(codeDirectory, reportedFile);
			}
			Path source = file.getCanonicalFile().toPath();
			if (!source.startsWith(code)) {
				return Optional.empty();
			}
			return Optional.of(CppFileUtils.makeUnixPath(code.relativize(source).toString()));
		} catch (IOException e) {
			return Optional.empty();
		}
	}

	/** Builds the YAML configuration of clang-tidy. */
	static String buildConfiguration(String checkSelector, Map<String, String> options) {
		StringBuilder config = new StringBuilder();
		config.append("Checks: '").append(checkSelector.replace("'", "''")).append("'\n");
		config.append("WarningsAsErrors: ''\n");
		if (!options.isEmpty()) {
			config.append("CheckOptions:\n");
			for (Map.Entry<String, String> option : new LinkedHashMap<>(options).entrySet()) {
				config.append("  ").append(quote(option.getKey())).append(": ").append(quote(option.getValue()))
						.append('\n');
			}
		}
		return config.toString();
	}

	private static String quote(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	private static int determineProcessTimeoutMinutes() {
		try {
			return Integer.parseInt(
					System.getProperty(PROCESS_TIMEOUT_VM_OPTION, String.valueOf(DEFAULT_PROCESS_TIMEOUT_MINUTES)));
		} catch (NumberFormatException e) {
			return DEFAULT_PROCESS_TIMEOUT_MINUTES;
		}
	}

	/** Returns the configured clang-tidy executable. */
	public static String loadConfiguredClangTidyExe() {
		String configured = SystemProperties.get(CLANG_TIDY_EXE_VM_PROPERTY_NAME);
		if (configured != null) {
			return configured;
		}
		return CLANG_TIDY_EXECUTABLE_DEFAULT_NAME;
	}

	/** Runs {@code clang-tidy --version} and returns its return code and output. */
	public static Pair<Integer, String> determineClangTidyVersion() {
		return getNonAnalysisCommandLineOutput("--version");
	}

	/** Runs clang-tidy with the arguments for a purpose other than analysis and returns return code and output. */
	public static Pair<Integer, String> getNonAnalysisCommandLineOutput(String... arguments) {
		return IntegratedToolUtils.getNonAnalysisCommandLineOutput(loadConfiguredClangTidyExe(), arguments);
	}

	/** Writes a message of the outsourced analysis to the parse log. */
	public static void logParseLogMessageToParseLog(ParseLogMessage message) {
		RUNNER_LOGGER.warn(message);
	}

	/** Returns the first line of the output that contains the LLVM version, if any. */
	public static @Nullable String extractLlvmVersion(String versionOutput) {
		for (String line : versionOutput.split("\\R")) {
			if (line.contains("LLVM version")) {
				return line.substring(line.indexOf("LLVM version")).trim();
			}
		}
		return null;
	}
}
