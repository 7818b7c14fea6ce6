package com.melnevo.index.findings.eslint;

import com.melnevo.commons.MelnevoInstallationUtils;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.configuration.tools.ESLintConfiguration;
import com.melnevo.index.configuration.tools.NodeJsLinterUtils;
import com.melnevo.index.findings.LintFindingsSynchronizerBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;
import tools.jackson.databind.node.StringNode;

/**
 * Collects, parses and merges findings for a given project using ESLint.
 */
public class ESLintFindingsSynchronizer extends LintFindingsSynchronizerBase {

	/**
	 * Flag to disable the security check for the eslint settings file extension, so that arbitrary (potentially
	 * executable) file extensions will be allowed as settings files like '.js'.
	 */
	public static final String ALLOW_EXECUTABLE_CONFIG_FILE_FLAG = "com.melnevo.allow-executable-lint-config-file";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * This partition name is passed to the base class together with the supported file extensions.
	 */
	private static final String FINDING_PARTITION = "eslint-internal";
	private static final String BUNDLED_ESLINT_PATH = "eslint/bin/eslint.js";
	/**
	 * JavaScript extensions plus "html", so Angular templates are analyzed as well.
	 */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = Stream
			.concat(Arrays.stream(ELanguage.JAVASCRIPT.getFileExtensions()), Stream.of("html")).collect(
					Collectors.toSet());

	/**
	 * Optional path to a settings file that will be used by ESLint. If none is given, a configuration is generated
	 * from the {@link #activeESLintRules}.
	 */
	public static final String SETTINGS_FILE_PARAMETER = "settings-file";

	@StepParameter(value = SETTINGS_FILE_PARAMETER, optional = true)
	private CodeScopeAware<String> settingsFile = CodeScopeAware.empty();

	/**
	 * Names of the active ESLint rules. See {@link #generateProjectSpecificConfigFile(File, CodeScopeName)} how the
	 * active rules will be used.
	 */
	public static final String ACTIVE_FINDING_GROUP_NAMES_PARAMETER = "active-finding-group-names";
	@StepParameter(ACTIVE_FINDING_GROUP_NAMES_PARAMETER)
	private CodeScopeAware<List<String>> activeESLintRules;

	private static final String ESLINTRC_JSON = ".eslintrc.json";
	private static final List<String> ALLOWED_SETTING_FILE_EXTENSIONS = Arrays.asList(".json", ".yml", ".yaml");
	private static final List<String> JS_RULES_DEACTIVATED_FOR_TS = List.of("no-shadow", // Results in false findings for
			// typescript's function-overloading in the fixer or doesn't understand typescripts 'private' modifier for
			// class properties
			"no-redeclare", // same as no-shadow
			"no-unused-vars" // Ignores typescript decorators
	);

	public ESLintFindingsSynchronizer() {
		super(FINDING_PARTITION, SUPPORTED_FILE_EXTENSIONS);
	}

	/**
	 * Throws a {@link SecurityException} if the settings file has a bad file extension and the security check hasn't
	 * been explicitly disabled via the {@link #ALLOW_EXECUTABLE_CONFIG_FILE_FLAG} Java flag
	 */
	private static void assertConfigFileExtensionsIsAllowed(String configurationFilePath) {
		boolean allowExecutableSettingsFile = Boolean.getBoolean(ALLOW_EXECUTABLE_CONFIG_FILE_FLAG);
		// An empty path means no custom settings file will be copied, so there is nothing to
		// check. The JVM system property turns the check off completely.
		if (StringUtils.isEmpty(configurationFilePath) || allowExecutableSettingsFile) {
			return;
		}
		// The check is case-insensitive, so ".JSON" is accepted as well.
		String lowerCaseFilePath = configurationFilePath.toLowerCase();
		boolean invalidExtension = !StringUtils.endsWithOneOf(lowerCaseFilePath,
				CollectionUtils.toArray(ALLOWED_SETTING_FILE_EXTENSIONS, String.class));
		if (invalidExtension) {
			throw new SecurityException(
					"Invalid settings file extension for ESLint: '" + configurationFilePath
							+ "'. For security reasons, only the file extensions "
							+ ALLOWED_SETTING_FILE_EXTENSIONS
							+ " are enabled by default. Use the JVM flag -D" + ALLOW_EXECUTABLE_CONFIG_FILE_FLAG
							+ "=true to allow arbitrary (potentially executable) setting file extensions like '.js' (discouraged!)");
		}
	}

	/**
	 * Returns false both for an absent or empty path and for an unreadable file. In both cases a
	 * generated configuration is used instead, and only the unreadable case is logged.
	 */
	private static boolean checkSettingsFile(String settingsFile) {
		if (settingsFile != null && !settingsFile.isEmpty()) {
			if (!FileSystemUtils.isReadableFile(Paths.get(settingsFile))) {
				LOGGER.error("Cannot read settings file: {}", settingsFile);
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	protected Optional<String> executeLint(Collection<BasicTokenElementInfo> tokenElements,
										   CodeScopeName codeScopeName) throws SolmeRioException {
		// The temporary directory and the files copied into it are removed when this block exits,
		// whether it returns or throws.
		try (TemporaryDirectory tmpDir = getTempDirectory("files")) {
			CanonicalFile analysisDir = new CanonicalFile(tmpDir.getPath().toFile());
			List<String> relativeFilePaths = createTemporaryFiles(analysisDir, tokenElements,
					FunctionWithException.identity());
			if (shouldSkipExecution(relativeFilePaths)) {
				return Optional.empty();
			}
			File eslintDir = ESLintConfiguration.getEslintDirectory();

			Optional<String> result = execute(eslintDir, analysisDir, tokenElements, settingsFile.getValueWithDefault(codeScopeName), codeScopeName);
			// The report refers to files by their paths inside the temporary directory. Stripping
			// that prefix leaves paths relative to the analysis root.
			return result.map(report -> postProcessFindingResults(report, analysisDir));
		} catch (IOException | SolmeRioException e) {
			throw new SolmeRioException(getErrorMessage(tokenElements), e);
		}
	}

	/**
	 * Checks if the execution of ESLint should be skipped. If every file to be analyzed is within a dot directory, we
	 * should skip execution. Every dot directory is hidden, so omitting the files is reasonable.
	 *
	 * @param relativeFilePaths The relative file paths.
	 * @return If all files which need to be analyzed are in a dot directory.
	 */
	private static boolean shouldSkipExecution(List<String> relativeFilePaths) {
		// A path counts as hidden if any segment starts with ".", for example "src/.cache/a.js".
		// The loop stops at the first path without such a segment. An empty list returns true, so
		// execution is skipped.
		for (String path : relativeFilePaths) {
			List<String> segments = StringUtils.splitWithEscapeCharacter(path, File.separatorChar);
			boolean isDotDirectory = segments.stream().anyMatch(s -> s.startsWith("."));
			if (!isDotDirectory) {
				return false;
			}
		}
		return true;
	}

	private Optional<String> execute(File eslintDir, File analysisDir,
									 Collection<BasicTokenElementInfo> tokenElements, String settingsFile,
									 CodeScopeName codeScopeName) throws SolmeRioException, IOException {
		assertConfigFileExtensionsIsAllowed(settingsFile);
		assertConfigFileIsInsideWorkingDir(settingsFile);
		// Both checks run before any copying, so a rejected settings file is never placed into the
		// analysis directory.
		File eslintConfigFile = copyConfigFiles(analysisDir, settingsFile, codeScopeName);
		ProcessBuilder builder = new ProcessBuilder(
				getESLintCommand(eslintDir, analysisDir, eslintConfigFile));
		builder.directory(analysisDir);
		// NODE_PATH points at the ESLint directory so that plugins referenced by the config
		// resolve from the bundled installation. The legacy eslintrc format is forced because the
		// generated config uses "overrides".
		builder.environment().put("NODE_PATH", eslintDir.getAbsolutePath());
		builder.environment().put("ESLINT_USE_FLAT_CONFIG", "false");
		ProcessUtils.ExecutionResult executionResult = ProcessUtils.execute(builder);
		String errorOutput = executionResult.getStderr();
		if (errorOutput != null && !errorOutput.trim().isEmpty()) {
			// Only the "No files matching the pattern" error is tolerated, and only while a
			// settings file value is set: it is taken to mean the custom configuration excludes
			// the given files, so no findings are produced instead of failing. Any other stderr
			// output fails the analysis, even if stdout holds a report.
			if (errorOutput.contains("No files matching the pattern") && settingsFile != null) {
				List<String> elementPaths = CollectionUtils
						.map(tokenElements, BasicTokenElementInfo::getUniformPath);
				elementPaths.sort(Comparator.naturalOrder());
				LOGGER.warn(
						"You are using the custom ESLint configuration {} which does not include all compatible files. Please update the configuration accordingly. Otherwise no findings will be produced for the following files:\n{}\n",
						settingsFile, elementPaths);
				return Optional.empty();
			}
			throw new SolmeRioException("ESLint error: " + errorOutput);
		}
		String output = executionResult.getStdout();
		if (output == null || output.trim().isEmpty()) {
			throw new SolmeRioException("No output received from ESLint.");
		}
		return Optional.of(output);
	}

	/**
	 * Asserts that the file at the given path is located inside one of Melnevo's config directories. This prevents
	 * melnevo from reading arbitrary files outside the secure config directory and deploying them to execute them
	 * with linters.
	 */
	private static void assertConfigFileIsInsideWorkingDir(@Nullable String configurationFilePath) {
		if (StringUtils.isEmpty(configurationFilePath)) {
			return;
		}
		// The path is normalized before the prefix check so that ".." segments cannot leave the
		// config directory. Path.startsWith compares whole path elements, not string prefixes.
		Path eslintConfigFilePath = Path.of(new File(configurationFilePath).toURI()).normalize();
		List<Path> configDirectories = new ArrayList<>();
		// In dev mode and in tests, only the temporary directory is accepted as the config
		// directory.
		if (FileSystemUtils.isDevModeOrJunitTest()) {
			configDirectories.add(FileSystemUtils.getTmpDir().toPath());
		} else {
			configDirectories = MelnevoInstallationUtils.getConfigDirectories();
		}
		boolean settingsFileOutsideConfigDirectories = configDirectories.stream().noneMatch(eslintConfigFilePath::startsWith);

		if (settingsFileOutsideConfigDirectories) {
			String configDirs = StringUtils.concat(configDirectories, ",");
			throw new SecurityException(
					"Invalid path for EsLint settings file: '" + configurationFilePath
							+ ". For security reasons, the file must be placed inside the config directory of Melnevo ("
							+ configDirs + ")");
		}
	}

	private static String postProcessFindingResults(String result, CanonicalFile rootDirectory) {
		// Windows usually results in a path like 'C:\\test-dir' and unix in a '/test-dir'
		String tempDirectoryPath = rootDirectory.getCanonicalPath().replaceAll("\\\\", "/");
		// Remove temporary path from log entries
		return result.replace(tempDirectoryPath + "/", "");
	}

	private static String getErrorMessage(Collection<BasicTokenElementInfo> tokenElementInfos) {
		return "Failed to execute ESLint for " + CollectionUtils.map(tokenElementInfos,
				BasicTokenElementInfo::getUniformPath);
	}

	private File copyConfigFiles(File analysisDir, String settingsFile, CodeScopeName codeScopeName)
			throws IOException, JsonSerializationException {
		// A bundled tsconfig.json is always placed next to the analyzed files, even when a custom
		// settings file is used.
		Resource.of(getClass(), "tsconfig.json").copyTo(new File(analysisDir, "tsconfig.json"));

		if (checkSettingsFile(settingsFile)) {
			File sourceSettingsFile = new File(settingsFile);
			// The copy keeps only the file name, so a settings file in a subdirectory is placed at
			// the top of the analysis directory.
			File targetFile = new File(analysisDir, sourceSettingsFile.getName());
			FileSystemUtils.copyFile(sourceSettingsFile.toPath(), targetFile.toPath());
			return targetFile;
		} else {
			return generateProjectSpecificConfigFile(analysisDir, codeScopeName);
		}
	}

	private File generateProjectSpecificConfigFile(File analysisDir, CodeScopeName codeScopeName)
			throws JsonSerializationException, IOException {
		File targetFile = new File(analysisDir, ESLINTRC_JSON);

		List<String> eslintRules = new ArrayList<>();
		List<String> tsRules = new ArrayList<>();
		List<String> reactRules = new ArrayList<>();
		List<String> reactHooksRules = new ArrayList<>();
		List<String> reactRefreshRules = new ArrayList<>();
		List<String> jsxA11yRules = new ArrayList<>();
		List<String> angularRules = new ArrayList<>();
		List<String> angularTemplateRules = new ArrayList<>();
		List<String> securityRules = new ArrayList<>();
		initializeActiveAnalysisRules(eslintRules, tsRules, reactRules, reactHooksRules, reactRefreshRules,
				jsxA11yRules, angularRules, angularTemplateRules, securityRules, codeScopeName);
		String jsonString = Resource.of(getClass(), "eslintrc.json").getContent();
		ObjectNode rootNode = (ObjectNode) JsonUtils.deserializeFromJson(jsonString);
		JsonNode overrides = rootNode.findValue("overrides");
		// The override indices are tied to the order of the overrides array in the bundled
		// eslintrc.json: JS, JSX, TS, TSX, HTML. Reordering that resource without changing these
		// indices attaches rules to the wrong file types.
		ObjectNode jsRulesOverride = (ObjectNode) overrides.get(0);
		ObjectNode jsxRulesOverride = (ObjectNode) overrides.get(1);
		ObjectNode tsRulesOverride = (ObjectNode) overrides.get(2);
		ObjectNode tsxRulesOverride = (ObjectNode) overrides.get(3);
		ObjectNode htmlRulesOverride = (ObjectNode) overrides.get(4);

		// ------------------------------------ ESLint ------------------------------------
		attachRulesToNode(eslintRules, rootNode);

		// ----------------------------------- JS -----------------------------------
		attachRulesToNode(Stream.of(reactRules, reactHooksRules, angularRules, securityRules).flatMap(Collection::stream).toList(),
				jsRulesOverride);

		// ----------------------------------- JSX -----------------------------------
		attachRulesToNode(Stream.of(reactRules, reactHooksRules, reactRefreshRules, jsxA11yRules, securityRules).flatMap(Collection::stream).toList(),
				jsxRulesOverride);

		// ----------------------------------- TS -----------------------------------
		List<String> rules = CollectionUtils.unionList(tsRules, reactRules, reactHooksRules, securityRules);
		// TS rules replace their plain ESLint counterparts, so those counterparts are switched off
		// for TS and TSX. For example, an active "@typescript-eslint/no-shadow" next to an active
		// "no-shadow" turns "no-shadow" off here.
		Set<String> jsRulesToDeactivateForTs = new HashSet<>(extractOverlappingRules(rules, eslintRules));
		jsRulesToDeactivateForTs.addAll(JS_RULES_DEACTIVATED_FOR_TS);
		attachRulesToNode(CollectionUtils.unionList(rules, angularRules), tsRulesOverride, jsRulesToDeactivateForTs);

		// ----------------------------------- TSX -----------------------------------
		attachRulesToNode(CollectionUtils.unionList(rules, jsxA11yRules, reactRefreshRules), tsxRulesOverride,
				jsRulesToDeactivateForTs);

		// ----------------------------------- HTML -----------------------------------
		// HTML relies on inline or bundled scripts for other languages (e.g. JS, TS) so we can account for them
		// appropriately outside of this block
		List<String> otherRules = CollectionUtils.unionSet(eslintRules, tsRules, reactRules, reactHooksRules,
						reactRefreshRules, jsxA11yRules, securityRules)
				.stream().toList();
		// Every non-Angular-template rule is switched off for HTML files so that only template
		// rules report on them.
		attachRulesToNode(angularTemplateRules, htmlRulesOverride, otherRules);

		JsonUtils.getJsonMapper().writeValue(targetFile, rootNode);
		return targetFile;
	}

	/**
	 * Returns the ESLint rules for which one of the given TS rules is a prefixed counterpart (ending with "/" and the
	 * ESLint rule name).
	 */
	private static Set<String> extractOverlappingRules(List<String> tsRules, List<String> eslintRules) {
		return tsRules.stream()
				.flatMap(tsRule -> eslintRules.stream().filter(eslintRule -> tsRule.endsWith("/" + eslintRule)))
				.collect(Collectors.toSet());
	}

	private void initializeActiveAnalysisRules(List<String> eslintRules, List<String> tsRules, List<String>reactRules, List<String> reactHooksRules, List<String> reactRefreshRules, List<String> jsxA11yRules, List<String> angularRules, List<String> angularTemplateRules, List<String> securityRules, CodeScopeName codeScopeName) {
		for (String rule : activeESLintRules.getValue(codeScopeName)) {
			if (rule.startsWith("@typescript-eslint/")) {
				tsRules.add(rule);
			} else if (rule.startsWith("react-hooks/")) {
				reactHooksRules.add(rule);
			} else if (rule.startsWith("react-refresh/")) {
				reactRefreshRules.add(rule);
			} else if (rule.startsWith("react/")) {
				reactRules.add(rule);
			} else if (rule.startsWith("jsx-a11y/")) {
				jsxA11yRules.add(rule);
			} else if (rule.startsWith("@angular-eslint/template/")) {
				angularTemplateRules.add(rule);
			} else if (rule.startsWith("@angular-eslint/")) {
				angularRules.add(rule);
			} else if (rule.startsWith("security/")) {
				securityRules.add(rule);
			} else {
				eslintRules.add(rule);
			}
		}
	}

	/**
	 * Replaces the rule set of the node with the given rules. If a rule occurs more than once, it is only contained
	 * once in the rule set.
	 */
	private static void attachRulesToNode(List<String> rules, ObjectNode node) {
		// Setting a rule that is already present overwrites it, so duplicate rule names appear
		// only once.
		ObjectNode rulesNode = JsonUtils.getJsonMapper().createObjectNode();
		rules.forEach(rule -> rulesNode.set(rule, getNodeForRule(rule)));
		node.set("rules", rulesNode);
	}

	/**
	 * The disabled rules are written after the enabled ones, so a rule present in both lists ends
	 * up as "off".
	 */
	private static void attachRulesToNode(List<String> rules, ObjectNode node, Collection<String> rulesToDisable) {
		attachRulesToNode(rules, node);
		ObjectNode rulesNode = (ObjectNode) node.get("rules");
		rulesToDisable.forEach(rule -> rulesNode.set(rule, new StringNode("off")));
	}

	/**
	 * Some rules offer a simple configuration via the severity value, e.g. "no-continue": "error", for them we simply
	 * enable reporting errors. For the new-cap rule, we have a more specific configuration.
	 */
	private static JsonNode getNodeForRule(String rule) {
		// Only "new-cap" gets options. Every other rule is simply set to "error".
		if (rule.equals("new-cap")) {
			return getNodeForNewCapRule();
		}
		return new StringNode("error");
	}

	private static ArrayNode getNodeForNewCapRule() {
		ArrayNode arrayNode = JsonUtils.getJsonMapper().createArrayNode();
		arrayNode.add(new StringNode("error"));
		ObjectNode objectNode = JsonUtils.getJsonMapper().createObjectNode();
		ArrayNode exceptionsNode = JsonUtils.getJsonMapper().createArrayNode();
		// Names used as capitalized calls that are not constructors are listed as exceptions, so
		// they do not trigger "new-cap".
		exceptionsNode.add("Component");
		exceptionsNode.add("ViewChild");
		exceptionsNode.add("Input");
		exceptionsNode.add("Output");
		objectNode.set("capIsNewExceptions", exceptionsNode);
		arrayNode.add(objectNode);
		return arrayNode;
	}

	@Override
	protected ListMap<String, IndexFinding> parseReport(String reportContent) throws StorageException {
		// Report parsing errors are rethrown as StorageException, to match the signature of the
		// overridden method.
		ESLintReportReader reportReader = new ESLintReportReader(pathLookupIndex.createLoggingPreloadedLookup());
		try {
			return reportReader.parseReport(reportContent);
		} catch (SolmeRioException e) {
			throw new StorageException(e);
		}
	}

	private static List<String> getESLintCommand(File eslintDirectory, File folder, File eslintConfigFile) {
		List<String> command = new ArrayList<>();
		command.add(NodeJsLinterUtils.NODE_EXECUTABLE);
		command.add(new File(eslintDirectory, BUNDLED_ESLINT_PATH).getAbsolutePath());
		command.add("--format");
		command.add("checkstyle");
		// Other .eslintrc files are ignored, so only the given config is used.
		command.add("--no-eslintrc"); // Ignore other .eslintrc files, only the given config is used
		command.add("--config");
		command.add(eslintConfigFile.getAbsolutePath());
		command.add(folder.getAbsolutePath());
		return command;
	}

}
