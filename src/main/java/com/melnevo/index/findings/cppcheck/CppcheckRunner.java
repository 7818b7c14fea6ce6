package com.melnevo.index.findings.cppcheck;

import com.melnevo.core.concurrency.WrappedExecutorServiceProducer;
import org.solmerio.engine.index.license.LicenseManager;
import com.melnevo.index.configuration.tools.CppcheckConfigurationBase;
import com.melnevo.index.configuration.tools.CppcheckOpenSourceConfiguration;
import com.melnevo.index.configuration.tools.CppcheckPremiumConfiguration;
import com.melnevo.index.findings.ClangTidyAndCppcheckRunnerBase;
import com.melnevo.index.findings.CppFileUtils;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.CppIntegratedToolUtils;
import com.melnevo.index.findings.CppTranslationUnitInputs;
import com.melnevo.index.findings.IntegratedToolUtils;
import com.melnevo.index.findings.clangtidy.ProcessWrapper;
import com.melnevo.index.findings.clangtidy.ShallowCodeFileRepresentation;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.element_details.TargetTripleElementDetail;
import com.melnevo.index.resource.preprocessor.InitialDefinesBuilder;

import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.core.registry.GuidelineMapping;
import eu.galriro.check.framework.core.ruleset.RulesetInfo;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.preprocessor.c.TargetTriple;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemProperties;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class provides a method {@link #prepareAndRunCppcheck(CppcheckAnalysisInput, boolean, CppIncludeHandler, boolean)}
 * that takes the files to be analyzed and the set of CheckIds and
 * Mappings that Cppcheck should run.
 *
 * It returns all found findings.
 */
public class CppcheckRunner extends ClangTidyAndCppcheckRunnerBase {

  /**
   * VM property to tell us the name of the cppcheck executable (default: "cppcheck").
   */
  public static final String CPPCHECK_EXE_VM_PROPERTY_NAME = "com.melnevo.cppcheck-exe";

  /**
   * VM property to tell us the path to the license file for cppcheck-premium (default: empty).
   */
  public static final String CPPCHECK_LICENSE_FILE_PATH_VM_PROPERTY_NAME = "com.melnevo.cppcheck-license-path";

  /** VM option to control the maximum number of Cppcheck processes running in parallel. */
  private static final String CPPCHECK_MAX_PARALLEL_PROCESSES_VM_OPTION =
		  "com.melnevo.cppcheck.max-num-parallel-processes";

	/**
	 * Default number of parallel Cppcheck processes, used when {@link #CPPCHECK_MAX_PARALLEL_PROCESSES_VM_OPTION} is
	 * not configured.
	 */
	private static final String CPPCHECK_MAX_PARALLEL_PROCESSES_DEFAULT = "5";

	/** VM option to configure the timeout for the Cppcheck process in minutes. */
	private static final String CPPCHECK_PROCESS_TIMEOUT_VM_OPTION = "com.melnevo.cppcheck.process_timeout_minutes";

	public static final String CPPCHECK_EXECUTABLE_DEFAULT_NAME = "cppcheck";

	public static final String CPPCHECK_PREMIUM_DOCKER_DEFAULT_LOCATION = "/opt/cppcheck-premium/cppcheck";

	private static final String TOOL_NAME = "cppcheck";

	/** Thread pool for running Cppcheck to ensure we don't max out the CPUs and RAM. */
	private static final ExecutorService CPPCHECK_JOB_EXECUTOR = WrappedExecutorServiceProducer.newPrioritizingFixedThreadPoolWithMetrics(
			TOOL_NAME, Integer.parseInt(System.getProperty(CPPCHECK_MAX_PARALLEL_PROCESSES_VM_OPTION,
					CPPCHECK_MAX_PARALLEL_PROCESSES_DEFAULT)));

	private static final String CPPCHECK_SUPPRESS_CHECK_FILE = "suppress.txt";

	public static final String COMMAND_TXT_FILE_NAME = "CppcheckCommand.txt";

	private static final String CPPCHECK_COMMAND_ENABLE_ARGUMENTS =
			"warning,style,performance,portability,information";

	private static final String COMPILE_COMMANDS_FILE_NAME = "compile_commands.json";

	public static final String CPPCHECK_PREMIUM_CHECKID_PREFIX = "premium-";

	private static final String BACKUP_TIMEOUT_SETUPS_JVM_PROPERTY_NAME =
			"com.melnevo.debug.cppcheck.timeout.setup_backup_dir";

	private static final @Nullable File SETUP_BACKUP_DIRECTORY =
			Optional.ofNullable(System.getProperty(BACKUP_TIMEOUT_SETUPS_JVM_PROPERTY_NAME)).map(File::new).orElse(null);

	private static final Set<TargetTriple.Architecture> UNIX_64_BIT_ARCHITECTURES =
			Set.of(TargetTriple.Architecture.X86_64, TargetTriple.Architecture.AARCH64, TargetTriple.Architecture.PPC64,
					TargetTriple.Architecture.RISCV64, TargetTriple.Architecture.MIPS64,
					TargetTriple.Architecture.SPARCV9);
	private static final Set<TargetTriple.Architecture> UNIX_32_BIT_ARCHITECTURES =
			Set.of(TargetTriple.Architecture.X86, TargetTriple.Architecture.ARM, TargetTriple.Architecture.PPC,
					TargetTriple.Architecture.RISCV32, TargetTriple.Architecture.SPARC);

	private static final Charset CHARSET = FileSystemUtils.SYSTEM_CHARSET;

	private record CppcheckRunContext(
			File codeDirectory,
			CppIncludeHandler includeHandler,
			LineOffsetConverterCache lineOffsetConverterCache,
			ListMap<String, IndexFinding> findingsByAnalysisPath,
			boolean isCppcheckPremium,
			boolean isDryRun) {
	}

	private record CppcheckTranslationUnitParameters(
			String jobId,
			BasicTokenElementInfo basicElement,
			String mainFilePath,
			Map<String, CheckMapping> enabledCheckMappings,
			ListMap<String, RulesetInfo> guidelineRulesPerCheckId,
			String additionalArgs,
			File checkDirectory,
			List<String> globalCompilerArguments,
			Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles,
			CppTranslationUnitInputs translationUnitInputs) {
	}

	/**
	 * Run Cppcheck on each file to analyze, compiled together with its included files.
	 *
	 * @param dryRun - if true, no findings are returned, but the configuration and command files are written.
	 */
	public static ListMap<String, IndexFinding> prepareAndRunCppcheck(CppcheckAnalysisInput input,
																	  boolean dryRun,
																	  CppIncludeHandler includeHandler,
																	  boolean isPrecommitAnalysis)
			throws IOException, StorageException {
		ListMap<String, IndexFinding> findingsByAnalysisPath = new ListMap<>();
		File codeDirectory = new File(input.tempDirectory(), "code");
		FileSystemUtils.ensureDirectoryExists(codeDirectory.toPath());

		// Use pre-resolved include paths from the input
		Map<String, List<String>> resolvedIncludeSearchPaths = CppTranslationUnitInputs.resolveIncludeSearchPathsByUniformPath(
				input.cppInputsByUniformPath());

		// Compute transitive includes locally from pre-resolved paths and file contents
		Map<String, Set<CppIncludeHandler.IncludeFile>> relevantIncludeFilesMap =
				ClangTidyAndCppcheckRunnerBase.computeRelevantIncludeFilesMap(input.filesToAnalyze(), includeHandler, resolvedIncludeSearchPaths);

		// All analyzed files and their relevant includes are written into one shared code
		// directory, which is also every process's working directory.
		Map<String, ShallowCodeFileRepresentation> fileContents = loadFileContents(input.filesToAnalyze(), relevantIncludeFilesMap, includeHandler);
		writeFiles(fileContents.values(), codeDirectory);

		LineOffsetConverterCache lineOffsetConverterCache = new LineOffsetConverterCache(fileContents);
		var context = new CppcheckRunContext(
				codeDirectory, includeHandler, lineOffsetConverterCache, findingsByAnalysisPath,
				input.cppCheckPremiumEnabled(), dryRun);

		// A dry run applies neither the C regex filter nor the empty-selection skip, and it runs
		// sequentially in the calling thread. Only config and command files are written, so the
		// result stays empty.
		if (dryRun) {
			for (int i = 0; i < input.filesToAnalyze().size(); i++) {
				BasicTokenElementInfo element = input.filesToAnalyze().get(i);

				CppTranslationUnitInputs inputs = input.cppInputsByUniformPath().get(element.getUniformPath());
				// Elements without translation-unit inputs are skipped. Their job index is still
				// used up, so check directory numbers can have gaps.
				if (inputs == null) {
					continue;
				}
				CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);

				Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles =
						relevantIncludeFilesMap.getOrDefault(element.getUniformPath(), Collections.emptySet());
				String mainFile = CppFileUtils.determineTargetFilePath(element.getUniformPath(), codeDirectory);

				// The dry-run job id "check_" + i and its directory "check" + i differ, while
				// normal runs use the job id for both.
				var translationUnitParameters = new CppcheckTranslationUnitParameters("check_" + i,
						element,
						mainFile,
						input.selectedCheckMappings().getValue(codeScopeName),
						GuidelineMapping.getInstance().getRulesByCheckId(Set.of(element.getLanguage())),
						input.additionalArgsParameter().getValueWithDefault(codeScopeName),
						new File(input.tempDirectory(), "check" + i),
						input.globalCompilerArgumentsPerCodeScope().getValue(codeScopeName),
						relevantIncludeFiles,
						inputs);

				setupConfigAndRunForElement(context, translationUnitParameters);
			}
			return findingsByAnalysisPath;
		}

		Map<ELanguage, ListMap<String, RulesetInfo>> guidelineRulesByLanguage =
				loadGuidelineMappingRulesByLanguageMap();

		List<Runnable> cppcheckJobs = new ArrayList<>();
		for (int i = 0; i < input.filesToAnalyze().size(); i++) {
			final int finalI = i;
			BasicTokenElementInfo element = input.filesToAnalyze().get(i);

			CppTranslationUnitInputs inputs = input.cppInputsByUniformPath().get(element.getUniformPath());
			if (inputs == null) {
				continue;
			}
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);

			Map<String, CheckMapping> enabledChecksForC = filterChecksByRegex(
					input.selectedCheckMappings().getValue(codeScopeName),
					input.enabledChecksForCRegex().getValueWithDefault(codeScopeName));

			String additionalArgs = input.additionalArgsParameter().getValueWithDefault(codeScopeName);

			Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles = relevantIncludeFilesMap.getOrDefault(element.getUniformPath(), Collections.emptySet());
			String mainFile = CppFileUtils.determineTargetFilePath(element.getUniformPath(), codeDirectory);

			Map<String, CheckMapping> selectedChecksForElement = getSelectedChecksForElement(
					input.selectedCheckMappings().getValue(codeScopeName), element, enabledChecksForC);
			// Elements with no selected checks after filtering get no job at all.
			if (!selectedChecksForElement.isEmpty()) {
				List<String> globalCompilerArguments = input.globalCompilerArgumentsPerCodeScope().getValue(codeScopeName);

				ListMap<String, RulesetInfo> guidelineMappingRules = guidelineRulesByLanguage.get(element.getLanguage());
				String jobId = "check_" + finalI;
				var translationUnitParameters = new CppcheckTranslationUnitParameters(
						jobId,
						element,
						mainFile,
						selectedChecksForElement,
						guidelineMappingRules,
						additionalArgs,
						new File(input.tempDirectory(), jobId),
						globalCompilerArguments,
						relevantIncludeFiles,
						inputs);

				Runnable cppCheckJob = () -> setupConfigAndRunForElement(context, translationUnitParameters);
				Runnable wrappedJob = priorityRunnable(cppCheckJob, isPrecommitAnalysis);
				cppcheckJobs.add(wrappedJob);
			}
		}

		// The pool size comes from the VM option, 5 by default. A non-numeric value makes class
		// initialization fail.
		executeJobsInParallel(cppcheckJobs, CPPCHECK_JOB_EXECUTOR, TOOL_NAME);
		return findingsByAnalysisPath;
	}

	/**
	 * Convert the guideline mappings from the {@link GuidelineMapping} instance
	 * into a hash map per language.
	 */
	private static Map<ELanguage, ListMap<String, RulesetInfo>> loadGuidelineMappingRulesByLanguageMap() {
		Map<ELanguage, ListMap<String, RulesetInfo>> result = new HashMap<>();
		for (ELanguage language : CppcheckSynchronizer.SUPPORTED_LANGUAGES) {
			result.put(language, GuidelineMapping.getInstance().getRulesByCheckId(Set.of(language)));
		}
		return result;
	}

	/**
	 * From a given map of selected checks, filter out those that don't match the given regex and return a new map
	 */
	private static Map<String, CheckMapping> filterChecksByRegex(Map<String, CheckMapping> selectedChecks, String regex) {
		// A code scope with no selected checks yields an empty map, so no job is created for its
		// elements.
		if (selectedChecks == null) {
			return new LinkedHashMap<>();
		}
		// With no regex, the same map is returned as is. Otherwise the result is a new map whose
		// iteration order may differ.
		if (regex == null) {
			return selectedChecks;
		}
		var result = new HashMap<String, CheckMapping>();
		for (var entry : selectedChecks.entrySet()) {
			if (entry.getKey().matches(regex)) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

	private static Map<String, CheckMapping> getSelectedChecksForElement(
			Map<String, CheckMapping> selectedChecks, BasicTokenElementInfo element,
			Map<String, CheckMapping> enabledChecksForC) {
		ELanguage language = element.getLanguage();
		// Only C elements use the regex-filtered checks. All other languages use the full
		// selection.
		if (language == ELanguage.C) {
			return enabledChecksForC;
		}
		return selectedChecks;
	}

	/**
	 * Write the configuration files for a given element and run Cppcheck.
	 */
	private static void setupConfigAndRunForElement(CppcheckRunContext context,
													CppcheckTranslationUnitParameters translationUnitParameters) {
		LOGGER.debug("starting cppcheck job " + translationUnitParameters.jobId);
		try {
			// create checkdir from file and all files it includes together (recursive)
			FileSystemUtils.ensureDirectoryExists(translationUnitParameters.checkDirectory.toPath());

			List<String> compilerCommandAndArguments = buildCompilerCommandsAndArguments(
					translationUnitParameters.basicElement, translationUnitParameters.globalCompilerArguments,
					translationUnitParameters.relevantIncludeFiles, context.includeHandler, translationUnitParameters.translationUnitInputs);

			// The config files must exist before the process runs, because the process arguments
			// point to them.
			writeCppcheckRunConfigFiles(translationUnitParameters.enabledCheckMappings.keySet(),
					compilerCommandAndArguments, translationUnitParameters.checkDirectory, context.codeDirectory,
					translationUnitParameters.mainFilePath, context.isCppcheckPremium);

			List<IndexFinding> findingsFromAnalysisOfElement = runCppcheckOnElement(context, translationUnitParameters);

			// The findings map is shared by all parallel jobs, so every write is made under its
			// lock.
			synchronized (context.findingsByAnalysisPath) {
				context.findingsByAnalysisPath.addAll(translationUnitParameters.basicElement.getUniformPath(),
						findingsFromAnalysisOfElement);
			}
		} catch (StorageException | IOException e) {
			LOGGER.error("Exception while running cppcheck for uniform path " + translationUnitParameters.basicElement.getUniformPath(), e);
			LOGGER.debug("finishing cppcheck job " + translationUnitParameters.jobId + " with error");
		}
		LOGGER.debug("finishing cppcheck job " + translationUnitParameters.jobId);
	}

	/**
	 * Build the compiler commands for the element (including the Cppcheck macros) and append the global compiler
	 * arguments.
	 */
	private static @NonNull List<String> buildCompilerCommandsAndArguments(BasicTokenElementInfo element,
																		   List<String> globalCompilerArguments,
																		   Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles,
																		   CppIncludeHandler includeHandler,
																		   CppTranslationUnitInputs inputs)
			throws StorageException {
		List<String> compilerCommands = includeHandler.determineCompilerCommands(
				element, relevantIncludeFiles, inputs, collectCppcheckMacros(inputs));
		return concatenateCompilerArguments(compilerCommands, globalCompilerArguments);
	}

	/**
	 * Run Cppcheck on the (already prepared) check directory.
	 * @return empty list in case of errors
	 */
	private static List<IndexFinding> runCppcheckOnElement(CppcheckRunContext context,
														   CppcheckTranslationUnitParameters translationUnitParameters)
			throws IOException {
		var process = createProcessWrapper(context.codeDirectory, translationUnitParameters.checkDirectory,
				translationUnitParameters.basicElement.getLanguage(), context.isCppcheckPremium,
				translationUnitParameters.additionalArgs, translationUnitParameters.translationUnitInputs.targetTripleDetail());

		// The command file is written before the dry-run check, so a dry run still leaves the full
		// command on disk.
		writeCommandFile(List.of(process), translationUnitParameters.checkDirectory);

		if (context.isDryRun) {
			return Collections.emptyList();
		}

		List<CppcheckResultItem> resultItems = runCppcheck(process, translationUnitParameters.mainFilePath, translationUnitParameters.checkDirectory, context.codeDirectory);
		return convertCppcheckResultsToFindings(context.codeDirectory, translationUnitParameters.basicElement, resultItems,
				context.isCppcheckPremium, translationUnitParameters.enabledCheckMappings,
				translationUnitParameters.guidelineRulesPerCheckId, context.lineOffsetConverterCache);
	}

	/**
	 * Write out the configuration files for Cppcheck (suppression list and compile_commands.json)
	 */
	private static void writeCppcheckRunConfigFiles(Set<String> checkSelector,
													List<String> compilerCommandAndArguments,
													File checkDirectory, File codeDirectory, String mainFile,
													boolean isPremium) throws IOException {
		/**
		 * Generate and save the suppression configuration file
		 */
		writeCppcheckConfig(checkDirectory, checkSelector, isPremium);

		/**
		 * Extract the content of the compile command file
		 */
		File compilationCommand = new File(checkDirectory, COMPILE_COMMANDS_FILE_NAME);
		CppIncludeHandler.writeCompilationDb(codeDirectory, compilationCommand, compilerCommandAndArguments, mainFile, CHARSET);
	}

	/** See {@link #runCppcheckOnElement(CppcheckRunContext, CppcheckTranslationUnitParameters)}. */
	private static List<CppcheckResultItem> runCppcheck(ProcessWrapper process,
													   String mainFile,
													   File checkDirectory,
													   File codeDirectory) {
		// The XML report is read from stderr, so the regular output is not needed.
		process.setOutputConsumer(t -> {
			// not interested in the regular output
		});

		// catch the xml
		StringBuilder errorStreamOutput = new StringBuilder();
		// Cppcheck writes its XML report (--output-format=xml) to stderr, so every line is
		// collected and newlines are restored for the XML parser.
		process.setErrorConsumer(line -> errorStreamOutput.append(line).append('\n'));

		int timeoutMinutes = determineCppcheckProcessTimeoutMinutes();
		int returnCode;
		try {
			// On timeout, whatever stderr held so far is passed along for reporting, and no
			// findings are produced for this translation unit.
			returnCode = process.runWithTimeoutException(timeoutMinutes);
		} catch (TimeoutException e) {
			IntegratedToolUtils.reportTimeout(e.getMessage(), errorStreamOutput.toString(), mainFile,
					List.of(checkDirectory, codeDirectory), TOOL_NAME, SETUP_BACKUP_DIRECTORY);
			return Collections.emptyList();
		}
		if (returnCode != 0) {
			// A non-zero exit code is only logged. Any XML that Cppcheck still wrote to stderr is
			// parsed, so partial results can still produce findings.
			LOGGER.warn("Errors when running cppcheck on file {}", mainFile);
		}

		return parseResultItemsFromXML(errorStreamOutput.toString(), mainFile);
	}

	private record CppcheckResultItem(CppcheckCodeLocation mainLocation, String message, String checkId,
									  String severity, String verbose,
									  List<Pair<CppcheckCodeLocation, String>> secondaryLocations) {
	}

	record CppcheckCodeLocation(String fullFilePath, int lineNumber, int column) {
		@Override
		public String toString() {
			return fullFilePath + ":" + lineNumber + ":" + column;
		}
	}

	private static List<CppcheckResultItem> parseResultItemsFromXML(String errorStreamOutput,
																	String mainFile) {
		List<CppcheckResultItem> result = new ArrayList<>();
		try {
			Document document = XMLUtils.parse(new InputSource(new StringReader(errorStreamOutput)));
			Element errorsNode = XMLUtils.getNamedChild(document.getDocumentElement(), "errors");
			// Output with no <errors> element yields no items. This is different from a parse
			// failure, which is logged.
			if (errorsNode == null) {
				return List.of();
			}

			List<Element> errorsNodeChildren = XMLUtils.getNamedChildren(errorsNode, "error");
			for (Element errorNode : errorsNodeChildren) {
				Optional<CppcheckResultItem> cppcheckResultItem = parseResultItemFromCppcheckErrorNode(errorNode);
				if (cppcheckResultItem.isPresent()) {
					result.add(cppcheckResultItem.get());
				}
			}
		} catch (SAXException | IOException e) {
			LOGGER.error("Error while parsing cppcheck result for file " + mainFile + ". Ignoring results for this " +
					"file.", e);
		}

		return result;
	}

	private static Optional<CppcheckResultItem> parseResultItemFromCppcheckErrorNode(Element errorNode) {
		NamedNodeMap errorNodeAttributes = errorNode.getAttributes();
		// Only "id" and "msg" are checked here. "severity" and "verbose" are read below without a
		// presence check.
		if (!containsAllItems(errorNodeAttributes, "id", "msg")) {
			LOGGER.error("Can't parse a cppcheck result item. Continuing with next item. Content: " + errorNode.toString());
			return Optional.empty();
		}

		List<Element> locations = XMLUtils.getNamedChildren(errorNode, "location");
		CppcheckCodeLocation mainLocation = null;
		List<Pair<CppcheckCodeLocation, String>> secondaryLocations = new ArrayList<>();

		for (Node locationNode : locations) {
			NamedNodeMap locationNodeAttributes = locationNode.getAttributes();
			// A location missing any required attribute discards the whole error item, not just
			// that location.
			if (!containsAllItems(locationNodeAttributes, "file", "line", "column")) {
				LOGGER.error("Can't parse a cppcheck result item. Continuing with next item. Content: " + errorNode.toString());
				return Optional.empty();
			}

			String filePath = locationNodeAttributes.getNamedItem("file").getNodeValue();
			String line = locationNodeAttributes.getNamedItem("line").getNodeValue();
			String column = locationNodeAttributes.getNamedItem("column").getNodeValue();

			// Locations with non-numeric line or column values are skipped, not rejected. If every
			// location is skipped, the main location stays null, and the item is dropped later in
			// tryGenerateFindingForCppCheckResultItem.
			if (!StringUtils.isInteger(line) || !StringUtils.isInteger(column)) {
				continue;
			}

			CppcheckCodeLocation location = new CppcheckCodeLocation(filePath, Integer.parseInt(line), Integer.parseInt(column));

			Node infoMessage = locationNodeAttributes.getNamedItem("info");

			// The first location whose line and column are integers becomes the main location.
			// Later locations are kept only when they carry an "info" text.
			if (mainLocation == null) {
				mainLocation = location;
			} else if (infoMessage != null) {
				secondaryLocations.add(new Pair<>(location, infoMessage.getTextContent()));
			}
		}

		String ruleId = errorNodeAttributes.getNamedItem("id").getNodeValue();
		String message = errorNodeAttributes.getNamedItem("msg").getNodeValue();
		String severity = errorNodeAttributes.getNamedItem("severity").getNodeValue();
		String verbose = errorNodeAttributes.getNamedItem("verbose").getNodeValue();
		return Optional.of(new CppcheckResultItem(mainLocation, message, ruleId,
				severity, verbose, secondaryLocations));
	}

	private static boolean containsAllItems(NamedNodeMap locationNodeAttributes, String... attributeNames) {
		for (String attributeName : attributeNames) {
			if (locationNodeAttributes.getNamedItem(attributeName) == null) {
				return false;
			}
		}
		return true;
	}

	private static int determineCppcheckProcessTimeoutMinutes() {
		String optionValue = System.getProperty(CPPCHECK_PROCESS_TIMEOUT_VM_OPTION,
				CPPCHECK_PROCESS_TIMEOUT_DEFAULT);
		try {
			return Integer.parseInt(optionValue);
		} catch (NumberFormatException e) {
			// A non-numeric timeout fails the unit instead of falling back to the default.
			throw new NumberFormatException("Could not parse the value of the VM option "
					+ CPPCHECK_PROCESS_TIMEOUT_VM_OPTION + " as an integer. This must be a timeout (positive "
					+ "integer) in minutes. The value is `" + optionValue + "`.");
		}
	}

	/**
	 * The timeout default is read when a process is run, after static initialization, so declaring
	 * it late in the class still works.
	 */
	private static final String CPPCHECK_PROCESS_TIMEOUT_DEFAULT = "7";

	/**
	 * Create new Cppcheck process with the given configuration.
	 */
	private static ProcessWrapper createProcessWrapper(File codeDirectory, File checkDir,
													   ELanguage language,
													   boolean isPremium,
													   String additionalArgs,
													   @Nullable TargetTripleElementDetail targetTripleElementDetail)
			throws IOException {
		String cppcheckExe = loadConfiguredCppcheckExe();
		ProcessWrapper process = new ProcessWrapper(cppcheckExe);
		process.setWorkingDirectory(codeDirectory);
		process.addArgument("--enable=" + CPPCHECK_COMMAND_ENABLE_ARGUMENTS);

		if (isPremium) {
			// look for the license in the vm args
			String propertyValue = SystemProperties.get(CPPCHECK_LICENSE_FILE_PATH_VM_PROPERTY_NAME);
			// A license path from the VM property takes precedence over the license file from the
			// license manager.
			if (propertyValue != null) {
				process.addArgument("--premium-license-file=" + propertyValue);
			} else {
				var licenseFile = LicenseManager.getInstance().getOrCreateLicenseFile();
				if (licenseFile == null) {
					// Throwing here means no compile database or command file is written for this
					// unit. The caller logs the error and adds no findings.
					throw new IOException("Cannot run Cppcheck Premium without a Melnevo license.");
				}
				process.addArgument("--premium-license-file=" + licenseFile.getAbsolutePath());
			}

			/**
			 * Select the premium rule sets matching the language.
			 */
			if (language == ELanguage.C || language == ELanguage.OBJECTIVE_C) {
				process.addArgument("--premium=misra-c-2025");
				process.addArgument("--premium=cert-c-2016");
			} else {
				process.addArgument("--premium=misra-cpp-2023");
				process.addArgument("--premium=cert-cpp-2016");
				process.addArgument("--premium=autosar");
			}
		} else {
			process.addArgument("--addon=misra");
		}

		process.addArgument("--output-format=xml");
		// The suppression list and the compilation database are referenced by absolute path,
		// because the working directory is the code directory, not the check directory.
		process.addArgument("--suppressions-list=" + checkDir.getAbsolutePath() + "/" + CPPCHECK_SUPPRESS_CHECK_FILE);
		process.addArgument("--project=" + new File(checkDir, COMPILE_COMMANDS_FILE_NAME).getAbsolutePath());

		if (language == ELanguage.C) {
			process.addArgument("--language=c");
		} else if (language == ELanguage.CPP || language == ELanguage.CPP_MS_CLI) {
			process.addArgument("--language=c++");
		}

		if (targetTripleElementDetail != null) {
			String targetTriple = targetTripleElementDetail.getTargetTriple();
			Optional<String> cppcheckPlatform = getCppcheckPlatform(targetTriple);
			// If the triple cannot be parsed or has no mapping, no --platform argument is passed,
			// and Cppcheck uses its default platform.
			cppcheckPlatform.ifPresent(s -> process.addArgument("--platform=" + s));
		}

		if (!StringUtils.isEmpty(additionalArgs)) {
			// The additional arguments are split at whitespace and passed as separate arguments.
			for (String additionalArg : additionalArgs.trim().split("\\s+")) {
				process.addArgument(additionalArg);
			}
		}

		return process;
	}

	@VisibleForTesting
	static Optional<String> getCppcheckPlatform(String targetTriple) {
		Optional<TargetTriple> parsedTriple = TargetTriple.fromString(targetTriple);
		if (parsedTriple.isEmpty()) {
			return Optional.empty();
		}
		return mapToCppcheckPlatform(parsedTriple.get().getArchitecture(), parsedTriple.get().getOs());
	}

	private static Optional<String> mapToCppcheckPlatform(TargetTriple.Architecture architecture,
														  TargetTriple.OperatingSystem os) {
		// Windows: win32W for 32-bit and win64 for 64-bit.
		// n.b. The 32-bit variant's name ends in "W" while the 64-bit variant's does not.
		if (os == TargetTriple.OperatingSystem.WIN32) {
			if (architecture == TargetTriple.Architecture.X86_64) {
				return Optional.of("win64");
			} else if (architecture == TargetTriple.Architecture.X86) {
				return Optional.of("win32W");
			}
		}
		// Unix-like: unix64 or unix32 depending on the architecture's word size.
		if (os.isUnixLike()) {
			if (UNIX_64_BIT_ARCHITECTURES.contains(architecture)) {
				return Optional.of("unix64");
			} else if (UNIX_32_BIT_ARCHITECTURES.contains(architecture)) {
				return Optional.of("unix32");
			}
		}
		// AVR and MIPS are mapped whatever the operating system is, but only after the Windows and
		// Unix-like checks have had their turn.
		if (architecture == TargetTriple.Architecture.AVR) {
			return Optional.of("avr8");
		}
		if (architecture == TargetTriple.Architecture.MIPS || architecture == TargetTriple.Architecture.MIPSEL) {
			return Optional.of("mips32");
		}
		return Optional.empty();
	}

	private static void writeCommandFile(List<ProcessWrapper> processes, File checkDir) throws IOException {
		FileSystemUtils.writeFileUTF8(
				new File(checkDir, COMMAND_TXT_FILE_NAME).toPath(),
				"This is the command we use to run cppcheck (using this folder as working directory):\n" +
						processes.stream().map(ProcessWrapper::getCommand).collect(Collectors.joining("\n\n")));
	}

	/**
	 * Write Cppcheck configuration file which only includes the specified list of checks
	 */
	private static void writeCppcheckConfig(File checkDirectory, Set<String> enabledChecks, boolean isPremium)
			throws IOException {
		CppcheckConfigurationBase configurationBase;
		if (isPremium) {
			configurationBase = new CppcheckPremiumConfiguration();
		} else {
			configurationBase = new CppcheckOpenSourceConfiguration();
		}

		List<String> availableCheckIds = configurationBase.loadAvailableCheckIds();

		File configFile = new File(checkDirectory, CPPCHECK_SUPPRESS_CHECK_FILE);
		StringBuilder suppressBuilder = new StringBuilder();
		// The suppression list is the complement of the selection: every known check id that is
		// not enabled gets suppressed. A check id missing from loadAvailableCheckIds can therefore
		// never be suppressed.
		for (String availableCheckId : availableCheckIds) {
			if (!enabledChecks.contains(availableCheckId)) {
				suppressBuilder.append(availableCheckId).append(StringUtils.LINE_SEPARATOR);
			}
		}
		// "unmatchedSuppression" is always suppressed as well. Without it, every listed check that
		// does not fire would produce its own report. Those reports are also filtered out in
		// handlePotentialErrorLog.
		suppressBuilder.append("unmatchedSuppression").append(StringUtils.LINE_SEPARATOR);
		FileSystemUtils.writeFile(configFile.toPath(), suppressBuilder.toString(), CHARSET);
	}

	/**
	 * Post-process Cppcheck report, rewrite the file names and return the result.
	 *
	 * @param resultItems empty list in case of errors
	 */
	private static List<IndexFinding> convertCppcheckResultsToFindings(File codeDir, BasicTokenElementInfo element,
																	   List<CppcheckResultItem> resultItems,
																	   boolean isPremium,
																	   Map<String, CheckMapping> selectedChecks,
																	   ListMap<String, RulesetInfo> guidelineRulesPerCheckId,
																	   LineOffsetConverterCache lineOffsetConverterCache) {
		if (resultItems.isEmpty()) {
			return Collections.emptyList();
		}

		List<IndexFinding> findings = new ArrayList<>();
		String uniformPath = element.getUniformPath();

		for (CppcheckResultItem resultItem : resultItems) {

			if (handlePotentialErrorLog(resultItem, uniformPath)) {
				continue;
			}

			Optional<IndexFinding> finding =
					tryGenerateFindingForCppCheckResultItem(element, isPremium, selectedChecks,
							guidelineRulesPerCheckId, resultItem, lineOffsetConverterCache,
							codeDir);

			if (finding.isPresent()) {
				findings.add(finding.get());
			}
		}

		return findings;
	}

	private static Optional<IndexFinding> tryGenerateFindingForCppCheckResultItem(BasicTokenElementInfo element,
																				  boolean isPremium,
																				  Map<String, CheckMapping> selectedChecks,
																				  ListMap<String, RulesetInfo> guidelineRulesPerCheckId,
																				  CppcheckResultItem resultItem,
																				  LineOffsetConverterCache lineOffsetConverterCache,
																				  File codeDir) {
		if (resultItem.mainLocation() == null) {
			// no parsable location was reported for this item
			return Optional.empty();
		}

		Optional<String> findingLocationPath = determineUniformPathFromCppcheckSourceFile(
				resultItem.mainLocation(), codeDir);
		if (findingLocationPath.isEmpty()) {
			return Optional.empty();
		}

		boolean crossFileAnalysisEnabled =
				EFeatureToggle.ENABLE_CLANG_TIDY_CPPCHECK_CROSS_FILE_ANALYSIS.isEnabled();

		// If reanalyze-on-header-change is disabled, only report findings from the main file.
		// If it is enabled but cross-file analysis is off, also only report main file findings.
		if (!CppIntegratedToolUtils.isReanalyzeOnHeaderChangeAnalysisDisabled()
				&& crossFileAnalysisEnabled
				|| element.getUniformPath().equals(findingLocationPath.get())) {
			// The id is normalized before lookup because the selected check mappings are keyed by
			// the normalized form.
			String checkId = tryBuildCheckIdFromCppcheckErrorId(isPremium, resultItem.checkId());

			CheckMapping checkMapping = selectedChecks.get(checkId);
			// Ids that map to no selected check are dropped. This also covers information items,
			// even though they are not suppressed.
			if (checkMapping == null) {
				// not a selected check, e.g., information finding regarding unused configuration
				return Optional.empty();
			}

			Optional<LineOffsetConverter> lineOffsetConverter =
					lineOffsetConverterCache.getLineOffsetConverter(findingLocationPath.get());
			// Only files loaded into the cache can be mapped to offsets. A path outside the loaded
			// set drops the finding.
			if (lineOffsetConverter.isEmpty()) {
				return Optional.empty();
			}
			@Nullable List<RulesetInfo> guidelineRules = guidelineRulesPerCheckId.getCollection(checkId);

			IndexFinding finding = createFinding(findingLocationPath.get(), resultItem, checkMapping, guidelineRules,
					lineOffsetConverter.get());
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
			finding.setCodeScopeName(codeScopeName);

			return Optional.of(finding);
		}

		return Optional.empty();
	}

	private static IndexFinding createFinding(String findingLocationUniformPath, CppcheckResultItem resultItem,
											  CheckMapping checkMapping, @Nullable List<RulesetInfo> guidelineRules,
											  LineOffsetConverter lineOffsetConverter) {
		// The finding spans the whole reported line, from the offset of line n to one character
		// before the offset of line n+1. The column is not used.
		int line = resultItem.mainLocation().lineNumber();
		TextRegionLocation location =
				new TextRegionLocation(findingLocationUniformPath, lineOffsetConverter.getOffset(line),
						lineOffsetConverter.getOffset(line + 1) - 1, line, line);
		String message = determineFindingMessage(resultItem, checkMapping);
		IndexFinding finding = new IndexFinding(checkMapping.checkId, "cppcheck", message, location);
		if (guidelineRules != null) {
			finding.setGuidelineMapping(mapRuleDescriptionsByGuidelineName(guidelineRules));
		}

		// only generate a statement path for items with line numbers within the same file
		boolean hasCrossFileLocations = resultItem.secondaryLocations().stream()
				.anyMatch(item -> !resultItem.mainLocation().fullFilePath()
						.equals(item.getFirst().fullFilePath()));
		if (hasCrossFileLocations) {
			return finding;
		}

		List<StatementPathElement> statementPath =
				buildStatementPath(findingLocationUniformPath, resultItem.secondaryLocations(), lineOffsetConverter);
		if (!statementPath.isEmpty()) {
			finding.setStatementPath(statementPath);

			String cppcheckErrorInfo = statementPath.stream()
					.map(element -> "Line " + element.getLocation().getRawStartLine() + ": " + element.getDescription())
					.collect(Collectors.joining("\n"));
			finding.addProperties(Map.of("Cppcheck Error Info", cppcheckErrorInfo));
		}

		return finding;
	}

	private static List<StatementPathElement> buildStatementPath(String uniformPath,
																 List<Pair<CppcheckCodeLocation, String>> secondaryLocations,
																 LineOffsetConverter lineOffsetConverter) {
		List<StatementPathElement> statementPath = new ArrayList<>();
		for (Pair<CppcheckCodeLocation, String> secondaryLocationAndInfo : secondaryLocations) {
			int secondaryLine = secondaryLocationAndInfo.getFirst().lineNumber();
			TextRegionLocation location = new TextRegionLocation(uniformPath,
					lineOffsetConverter.getOffset(secondaryLine),
					lineOffsetConverter.getOffset(secondaryLine + 1) - 1, secondaryLine, secondaryLine);

			// Chain each element to the previous one to make path display possible
			Set<Integer> predecessors = statementPath.isEmpty() ? Set.of() : Set.of(statementPath.size() - 1);
			statementPath.add(
					new StatementPathElement(predecessors, location, secondaryLocationAndInfo.getSecond()));
		}
		return statementPath;
	}

	private static String determineFindingMessage(CppcheckResultItem resultItem, CheckMapping checkMapping) {
		// When Cppcheck reports that rule texts are missing, its message is only a placeholder, so
		// the readable check name is used instead.
		if (resultItem.message().contains("(use --rule-texts=< file> to get proper output)")) {
			return checkMapping.getReadableCheckName();
		}

		// Messages from Cppcheck might contain characters that mess up Markdown formatting.
		String message = resultItem.message();
		message = MarkupUtils.escapeMarkdownRelevantSymbols(message);

		// Limit the length of overly long messages.
		message = StringUtils.truncateWithEllipsis(message, 1000);
		return message;
	}

	/**
	 * Determines uniform path from Cppcheck's file paths, which are reported as absolute file paths.
	 */
	@VisibleForTesting
	static Optional<String> determineUniformPathFromCppcheckSourceFile(CppcheckCodeLocation resultItemMainLocation,
																	   File codeDir) {
		String sourceFilePath = resultItemMainLocation.fullFilePath();

		// Canonicalize both the reported path and the code directory (the directory containing all the files
		// for this translation unit), so that differing representations of the same location (e.g. symlinks
		// or "../" elements) still resolve to a proper relative path.
		Path canonicalCodeDir;
		Path canonicalSourceFile;
		try {
			canonicalCodeDir = codeDir.getCanonicalFile().toPath();
			canonicalSourceFile = new File(sourceFilePath).getCanonicalFile().toPath();
		} catch (IOException e) {
			LOGGER.error(
					"Dropping cppcheck finding: could not canonicalize its source file path '{}' or the analyzed code directory '{}'.",
					sourceFilePath, codeDir, e);
			return Optional.empty();
		}

		// drop findings in files outside of the code folder. They usually belong to system or header files and cannot be
		// resolved to an uniform path.
		if (!canonicalSourceFile.startsWith(canonicalCodeDir)) {
			LOGGER.info(
					"Dropping cppcheck finding because its source file '{}' (resolved to '{}') is not located within " +
							"the analyzed code directory '{}' (resolved to '{}'). This is expected for findings in " +
							"system headers.",
					sourceFilePath, canonicalSourceFile, codeDir, canonicalCodeDir);
			return Optional.empty();
		}

		String relativeSourceFilePath = canonicalCodeDir.relativize(canonicalSourceFile).toString();
		// Uniform paths always use forward slashes, whatever the platform separator is.
		return Optional.of(CppFileUtils.makeUnixPath(relativeSourceFilePath));
	}


	private static boolean handlePotentialErrorLog(CppcheckResultItem resultItem, String uniformPath) {
		if (resultItem.checkId().equals("internalError")) {
			LOGGER.error("Cppcheck failed with an internal error for file {}: {} ({})", uniformPath,
					resultItem.message(), resultItem.verbose());
			return true;
		}

		if (resultItem.checkId().equals(CPPCHECK_PREMIUM_CHECKID_PREFIX + "invalidLicense")) {
			LOGGER.error("Tried to use cppcheck-premium, but cppcheck does not accept the current Melnevo license " +
					"for the premium feature.");
			return true;
		}

		if (resultItem.checkId().equals("unmatchedSuppression")) {
			// `unmatchedSuppression` is added to the suppression list by us, so reports about it are no findings.
			LOGGER.debug("Cppcheck unmatched suppression when running for file {}: {}", uniformPath,
					resultItem.message());
			return true;
		}

		if (isParsingIssue(resultItem)) {
			LOGGER.error("Cppcheck reported a parsing issue for file {} at {}: {} ({})",
					uniformPath, resultItem.mainLocation(), resultItem.message(), resultItem.verbose());
			return true;
		}

		if (isCheckersReportWithCriticalErrors(resultItem)) {
			LOGGER.error("Cppcheck checkers report contains critical errors for file {}: {}", uniformPath,
					resultItem.message());
			return true;
		}

		return false;
	}

	/**
	 * Checks whether a Cppcheck error is a parsing issue, like a preprocessor or syntax error.
	 * These errors should be logged as errors as they prevent Cppcheck from actually analyzing the file.
	 *
	 * @param resultItem a Cppcheck result item
	 * @return true iff the given result item has error severity and is a preprocessor or syntax error.
	 */
	private static boolean isParsingIssue(CppcheckResultItem resultItem) {
		return resultItem.severity().equals("error") &&
				(resultItem.checkId().equals("preprocessorErrorDirective") || resultItem.checkId().equals("syntaxError"));
	}

	/**
	 * Checks whether a Cppcheck error signals that the checkers report contains critical errors.
	 * Such a report has "information" severity and mentions critical errors in its message.
	 *
	 * @param resultItem a Cppcheck result item
	 * @return true iff the given result item has information severity and signals critical error of the checker report.
	 */
	private static boolean isCheckersReportWithCriticalErrors(CppcheckResultItem resultItem) {
		return resultItem.checkId().equals("checkersReport")
				&& resultItem.severity().equals("information")
				&& resultItem.message().toLowerCase().contains("critical errors");
	}

	private static @NonNull SetMap<String, String> mapRuleDescriptionsByGuidelineName(List<RulesetInfo> rules) {
		SetMap<String, String> rulesByGuidelineId = new SetMap<>();
		for (RulesetInfo rule : rules) {
			rulesByGuidelineId.add(rule.rulesetName, rule.getFullDescription());
		}
		return rulesByGuidelineId;
	}

	private static String tryBuildCheckIdFromCppcheckErrorId(boolean isPremium, String checkId) {
		// 1. in case we did not run premium, there is nothing to do.
		if (!isPremium) {
			return checkId;
		}
		// 2. premium and MISRA C 2025: map to the check id used for it.
		if (checkId.startsWith("misra-c2025")) {
			// This must run before the prefix step. Once the prefix was added, "misra-c2025" would
			// no longer be at the start of the id.
			checkId = checkId.replace("misra-c2025", "premium-misra-c-2025");
		}
		// point 3 is for all checks
		// 3. if the rule is from premium and missing the prefix, we need to add it ourselves.
		if (!checkId.startsWith(CPPCHECK_PREMIUM_CHECKID_PREFIX)) {
			checkId = CPPCHECK_PREMIUM_CHECKID_PREFIX + checkId;
		}
		return checkId;
	}


	/**
	 * Check whether cppcheck is installed and available on the system.
	 */
	public static boolean cppCheckIsAvailable() {
		String cppcheckExe = loadConfiguredCppcheckExe();
		ProcessWrapper process = new ProcessWrapper(cppcheckExe);
		process.addArgument("--version");
		process.setOutputConsumer(t -> {
			// not interested in the output
		});
		process.setErrorConsumer(t -> {
			// not interested in the output
		});
		try {
			// Any process that starts and finishes within one minute counts as available, whatever
			// its exit code.
			process.run(1);
		} catch (IOException | TimeoutException e) {
			return false;
		}
		return true;
	}

	/**
	 * Runs cppcheck --version and returns pair of return code and combined output (stdout + stderr)
	 */
	public static Pair<Integer, String> determineCppcheckVersion() {
		String cppcheckExe = loadConfiguredCppcheckExe();
		ProcessWrapper process = new ProcessWrapper(cppcheckExe);
		process.addArgument("--version");
		StringBuffer combinedOut = new StringBuffer();
		process.setOutputConsumer(line -> combinedOut.append(line).append("\n"));
		process.setErrorConsumer(line -> combinedOut.append(line).append("\n"));
		int returnCode = process.runWithTimeout(1);
		return new Pair<>(returnCode, combinedOut.toString());
	}

	/**
	 * Returns a map from CppCheck's supported check ids to their descriptions.
	 */
	public static Map<String, String> getCheckDescriptions() {
		Map<String, String> descriptions = new HashMap<>();

		String cppcheckExe = loadConfiguredCppcheckExe();
		ProcessWrapper process = new ProcessWrapper(cppcheckExe);
		process.addArgument("--errorlist");

		StringBuilder stdOut = new StringBuilder();
		StringBuilder stdErr = new StringBuilder();
		process.setOutputConsumer(line -> stdOut.append(line).append("\n"));
		process.setErrorConsumer(line -> stdErr.append(line).append("\n"));

		// The exit code is ignored. If there is no usable XML, the failure is logged and an empty
		// map is returned.
		process.runWithTimeout(1);
		try {
			Document parse = XMLUtils.parse(new InputSource(new StringReader(stripNonXmlPrefix(stdOut.toString()))));
			NodeList list = parse.getElementsByTagName("error");
			for (int temp = 0; temp < list.getLength(); temp++) {
				Node node = list.item(temp);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					String id = element.getAttribute("id");
					String description = element.getAttribute("verbose");
					// Doubled quotes and empty angle brackets are removed, and the octal newline
					// escape "\012" becomes a line break.
					description = fixMarkdownFormatting(description);
					descriptions.put(id, description);
				}
			}
		} catch (SAXException | IOException e) {
			String errorDetails = "Cannot parse output of 'cppcheck --errorlist': " + getOutputSnippet(stdOut.toString());
			if (!stdErr.isEmpty()) {
				errorDetails += "\nCppcheck stderr: " + getOutputSnippet(stdErr.toString());
			}
			LOGGER.error(errorDetails, e);
		}
		return descriptions;
	}

	private static String getOutputSnippet(String output) {
		return StringUtils.getFirstCharacters(output, 200);
	}

	/**
	 * Strips any non-XML prefix (e.g. warnings or blank lines before the XML header) from Cppcheck --errorlist output.
	 */
	@VisibleForTesting
	static String stripNonXmlPrefix(String output) throws IOException {
		// Anything before the "<?xml" declaration is cut off, because the XML parser rejects
		// leading text.
		int xmlTagIndex = output.indexOf("<?xml");
		if (xmlTagIndex == -1) {
			throw new IOException("Expected XML tag in output of CppCheck but got: " + getOutputSnippet(output));
		}
		return output.substring(xmlTagIndex);
	}

	private static String fixMarkdownFormatting(String description) {
		return StringUtils.removeAll(description, "''", "\"\"", "<>").replace("\\012", "<br>");
	}

	/**
	 * Loads the cppcheck executable name from the VM property {@link #CPPCHECK_EXE_VM_PROPERTY_NAME}.
	 * If no VM property is set and {@link EFeatureToggle#CPPCHECK_PREMIUM_LICENSED} is enabled and the premium
	 * Cppcheck executable is available, it uses it by default. Otherwise, it falls back to the default
	 * {@link #CPPCHECK_EXECUTABLE_DEFAULT_NAME}.
	 */
	public static String loadConfiguredCppcheckExe() {
		String propertyValue = SystemProperties.get(CPPCHECK_EXE_VM_PROPERTY_NAME);
		if (propertyValue != null) {
			return propertyValue;
		}

		// The premium executable is used by default only when the feature toggle is on and the
		// file at the default location is executable. An explicit VM property always takes
		// precedence.
		if (EFeatureToggle.CPPCHECK_PREMIUM_LICENSED.isEnabled()
				&& Files.isExecutable(Path.of(CPPCHECK_PREMIUM_DOCKER_DEFAULT_LOCATION))
		) {
			return CPPCHECK_PREMIUM_DOCKER_DEFAULT_LOCATION;
		}

		return CPPCHECK_EXECUTABLE_DEFAULT_NAME;
	}

	/**
	 * Builds the target-triple and user defines from a parsed profile (synthetic compile command) and command-level macros
	 * from a real compile command, applies undefines, and filters out entries containing semicolons.
	 */
	public static List<MacroDefinition> collectCppcheckMacros(CppTranslationUnitInputs inputs) {
		InitialDefinesBuilder.CompileCommandMacros compileCommandMacros = InitialDefinesBuilder.buildCompileCommandMacros(
				inputs.language(),
				inputs.compilationCommand());

		// Defines are collected in a fixed order: target-triple defines, then profile user
		// defines, then compile-command defines.
		List<MacroDefinition> base = new ArrayList<>();
		base.addAll(inputs.codeScopeInputs().effectiveProfileTargetTripleDefines(inputs.pathDependentProfileDefinesOverride()));
		base.addAll(inputs.codeScopeInputs().effectiveProfileUserDefines(inputs.pathDependentProfileDefinesOverride()));
		base.addAll(compileCommandMacros.defines());

		List<MacroDefinition> withUndefines = CPreprocessingUtils.applyUndefines(
				base,
				compileCommandMacros.undefines());

		return withUndefines.stream()
				.filter(macro -> !macro.formatAsDCompilerParameter().contains(";"))
				.toList();
	}
}
