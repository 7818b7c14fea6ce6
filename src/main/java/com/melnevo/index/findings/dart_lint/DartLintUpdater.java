package com.melnevo.index.findings.dart_lint;

import com.melnevo.core.utils.YamlUtils;
import com.melnevo.index.configuration.tools.DartLintConfiguration;
import com.melnevo.index.findings.IntegratedToolUpdateUtils;
import com.melnevo.index.findings.UpdaterUtils;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import tools.jackson.core.type.TypeReference;

/**
 * Generates a config of all available dart lints and updates the check descriptions and check mappings for these
 * lints, for further details see {@link DartLintSynchronizer}.
 */
class DartLintUpdater {

	private static final String CONFIG_RESOURCE_DIRECTORY = "server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/dart-lint/";

	/**
	 * Matches the {@code desc} constant holding the rule description in a Dart lint rule source file.
	 */
	static final String DART_LINT_DESCRIPTION_REGEX = "const\\s+_?desc\\s+=\\s+r?['\"]+(.*?)['\"]+;";
	/**
	 * DOTALL lets the lazy group span a description split over several lines; the quote classes
	 * accept single, double and repeated (triple) quotes, and "r" allows raw strings.
	 */
	private static final Pattern DART_LINT_DESCRIPTION_PATTERN = Pattern.compile(DART_LINT_DESCRIPTION_REGEX,
			Pattern.DOTALL);
	private static final String DART_LINT_CONFIG_FILE = "analysis_options.yml";

	/**
	 * Directory the generated check description files are written to.
	 */
	private static final Path DESCRIPTION_DIRECTORY = Path.of("server/com.melnevo.index/check-descriptions/dart-lint/");

	private static Path getTempWorkingDirectory() throws IOException {
		return FileSystemUtils.getTemporaryDirectory("dart-lint").getPath();
	}

	private static final String DART_SDK_REPO_URL = "https://github.com/dart-lang/sdk";
	private static final String RULES_DIR_INSIDE_SDK_REPO = "pkg/linter/lib/src/rules";
	private static final String LINT_NAMES_FILE_INSIDE_SDK_REPO = "pkg/linter/lib/src/lint_names.g.dart";
	private static final String LINTER_MESSAGES_FILE_INSIDE_SDK_REPO = "pkg/linter/messages.yaml";
	/**
	 * Captures the quoted value of each constant in lint_names.g.dart, which is taken as the rule
	 * id.
	 */
	private static final Pattern LINT_NAME_PATTERN = Pattern.compile("static const String \\w+ =\\s*'([^']+)'");

	/**
	 * Matches a rule name declaration like {@code name: LintNames.foo} or {@code name: 'foo'} within a rule
	 * implementation file.
	 */
	static final Pattern RULE_DECLARATION_PATTERN = Pattern.compile("name:\\s*(?:LintNames\\.(\\w+)|'([^']+)')");

	/**
	 * Rules with one of these states are not imported into Melnevo. A rule can have multiple states; only the
	 * states in this set exclude it.
	 */
	private static final Set<String> EXCLUDED_RULE_STATES = Set.of("removed", "internal", "testing");

	/**
	 * Documentation starting with this prefix marks a rule that has been removed.
	 */
	private static final String REMOVED_RULE_DOCUMENTATION_PREFIX = "NOTE: This rule is removed";

	/**
	 * Model of a rule entry from the linter's {@code messages.yaml} file.
	 * {@link #documentation} is preferred over {@link #deprecatedDetails}. The {@link #problemMessage} and
	 * {@link #correctionMessage} are used as fallback if neither is present.
	 */
	record LintRuleMessage(
			@Nullable String sharedName,
			@Nullable Map<String, Object> state,
			@Nullable String documentation,
			@Nullable String deprecatedDetails,
			@Nullable String problemMessage,
			@Nullable String correctionMessage
	) {
		/**
		 * A rule without a state map counts as having no states and is therefore never excluded by
		 * state.
		 */
		Set<String> states() {
			if (state == null) {
				return Set.of();
			}
			return state.keySet();
		}
	}

	/**
	 * Aggregated rule data: the states (as declared in the linter's {@code messages.yaml}), the documentation of the
	 * rule, and the messages used as fallback if no documentation is available.
	 */
	record LintRule(Set<String> states, @Nullable String documentation, List<String> messages) {

		/**
		 * Removed rules are also detected by their documentation text, since their state may not
		 * mark them as removed.
		 */
		boolean isDocumentedAsRemoved() {
			return documentation != null && documentation.startsWith(REMOVED_RULE_DOCUMENTATION_PREFIX);
		}

		/**
		 * Entries are merged in the given order: states are unioned, the first non-null
		 * documentation wins, and deprecatedDetails is taken only while no entry so far had
		 * documentation. Every non-empty problem and correction message from every entry is kept.
		 */
		static LintRule of(Collection<LintRuleMessage> entries) {
			Set<String> states = new LinkedHashSet<>();
			List<String> messages = new ArrayList<>();
			String documentation = null;
			for (LintRuleMessage entry : entries) {
				states.addAll(entry.states());
				// Documentation is checked before deprecatedDetails in each iteration, so a later
				// entry's documentation never replaces an earlier entry's deprecatedDetails once
				// one is set.
				if (documentation == null) {
					documentation = entry.documentation();
				}
				if (documentation == null) {
					documentation = entry.deprecatedDetails();
				}
				addIfNotEmpty(messages, entry.problemMessage());
				addIfNotEmpty(messages, entry.correctionMessage());
			}
			return new LintRule(states, documentation, messages);
		}

		private static void addIfNotEmpty(List<String> messages, @Nullable String message) {
			if (!StringUtils.isEmpty(message)) {
				messages.add(message);
			}
		}
	}

	private static final TypeReference<Map<String, Map<String, LintRuleMessage>>> LINTER_MESSAGES_TYPE =
			new TypeReference<>() {
			};

	/**
	 * Matches the highlight syntax {@code [!...!]} used in rule documentation.
	 */
	private static final Pattern DOCUMENTATION_HIGHLIGHT_PATTERN = Pattern.compile("\\[!(.*?)!]", Pattern.DOTALL);

	private static final Pattern DOCUMENTATION_INTRODUCTION_PATTERN =
			Pattern.compile("^(?:#### Description|From \\[Effective Dart]\\(.*\\):)\n+", Pattern.MULTILINE);

	private static final String CHECK_MAPPINGS_FILE = "dart-lint/check-mappings.tsv";
	private static final Pattern DESCRIPTION_FORMAT_PATTERN = Pattern.compile("['\"]\n.*?['\"]");
	private static final Pattern TICKS_CAPTURE_PATTERN = Pattern.compile("`(.*?)`");

	static void main() throws IOException {
		Path sdkRepository = cloneSdkRepository();
		Map<String, LintRule> rules = readRules(sdkRepository);

		Set<String> checkIds = selectAvailableChecks(rules);
		// An empty selection means the name pattern matched nothing, so generation stops before
		// overwriting configuration with an empty rule set.
		if (checkIds.isEmpty()) {
			throw new IOException(
					"No Dart lint rules found in " + LINT_NAMES_FILE_INSIDE_SDK_REPO + ". The SDK layout probably "
							+ "changed.");
		}
		// The config file is written before descriptions and mappings; a failure later leaves the
		// config already regenerated.
		generateConfigFile(checkIds);
		writeCheckDescriptionsAndMappings(sdkRepository, rules, checkIds);
	}

	/**
	 * Clones the SDK repository at the version of {@link DartLintSynchronizer#DART_SDK_VERSION}.
	 */
	private static Path cloneSdkRepository() throws IOException {
		Path repository = getTempWorkingDirectory();
		UpdaterUtils.cloneOrUpdateRepository(
				DART_SDK_REPO_URL + ".git",
				repository,
				DartLintSynchronizer.DART_SDK_VERSION.toFullString()
		);
		return repository;
	}

	/**
	 * Selects the checks that are imported into Melnevo: all rules that have none of the
	 * {@link #EXCLUDED_RULE_STATES} and are not documented as removed (see {@link LintRule#isDocumentedAsRemoved}).
	 */
	static Set<String> selectAvailableChecks(Map<String, LintRule> rules) {
		Set<String> checkIds = new LinkedHashSet<>();
		for (Map.Entry<String, LintRule> rule : rules.entrySet()) {
			// A rule is skipped if any of its states is excluded, even when it also has other
			// states such as "stable".
			if (!Collections.disjoint(rule.getValue().states(), EXCLUDED_RULE_STATES)
					|| rule.getValue().isDocumentedAsRemoved()) {
				continue;
			}
			checkIds.add("dart." + rule.getKey());
		}
		return checkIds;
	}

	private static Map<String, LintRule> readRules(Path sdkRepository) throws IOException {
		return readRules(
				FileSystemUtils.readFileUTF8(sdkRepository.resolve(LINT_NAMES_FILE_INSIDE_SDK_REPO)),
				FileSystemUtils.readFileUTF8(sdkRepository.resolve(LINTER_MESSAGES_FILE_INSIDE_SDK_REPO))
		);
	}

	/**
	 * Combines the rule names of the linter's {@code lint_names.g.dart} with their data <i>(states, documentation and
	 * messages)</i> from the linter's {@code messages.yaml}. The rule ids of both files are matched after
	 * normalization (see {@link #normalizeRuleId}). Throws if a rule has no entry in the {@code messages.yaml}.
	 */
	static Map<String, LintRule> readRules(String lintNamesSource, String messagesYaml) throws IOException {
		Map<String, List<LintRuleMessage>> messages = readRuleMessages(messagesYaml);

		Map<String, LintRule> rules = new HashMap<>();
		List<String> rulesWithoutMessages = new ArrayList<>();
		for (String ruleId : readRuleIds(lintNamesSource)) {
			// Lookup uses the normalized id, while the map below keeps the id exactly as written
			// in lint_names.g.dart.
			List<LintRuleMessage> ruleMessages = messages.get(normalizeRuleId(ruleId));
			if (ruleMessages == null) {
				rulesWithoutMessages.add(ruleId);
				continue;
			}
			rules.put(ruleId, LintRule.of(ruleMessages));
		}
		// All rules without an entry are collected first so one failure lists every missing name
		// instead of stopping at the first.
		if (!rulesWithoutMessages.isEmpty()) {
			throw new IOException("No " + LINTER_MESSAGES_FILE_INSIDE_SDK_REPO + " entry for the Dart lint rules "
					+ rulesWithoutMessages + ".");
		}
		return rules;
	}

	private static Set<String> readRuleIds(String lintNamesSource) {
		// LinkedHashSet keeps the order of the source file, so the output is deterministic.
		Set<String> ruleIds = new LinkedHashSet<>();
		Matcher matcher = LINT_NAME_PATTERN.matcher(lintNamesSource);
		while (matcher.find()) {
			ruleIds.add(matcher.group(1));
		}
		return ruleIds;
	}

	/**
	 * Reads all rule names from the linter's {@code messages.yaml} and maps them to their {@link LintRuleMessage}s
	 * <i>(some messages are reused by multiple rules via {@code sharedName})</i>.
	 */
	private static Map<String, List<LintRuleMessage>> readRuleMessages(String messagesYaml) {
		// The yaml nests rule entries under code-class keys; a null result yields an empty map,
		// which makes readRules report every rule as missing.
		Map<String, Map<String, LintRuleMessage>> codeClasses = YamlUtils.read(messagesYaml, LINTER_MESSAGES_TYPE);
		Map<String, List<LintRuleMessage>> messagesByRuleId = new HashMap<>();
		if (codeClasses == null) {
			return messagesByRuleId;
		}
		for (Map<String, LintRuleMessage> messages : codeClasses.values()) {
			for (Map.Entry<String, LintRuleMessage> entry : messages.entrySet()) {
				// A sharedName groups several yaml keys under one rule id, so one rule can collect
				// several entries; without it the yaml key itself is the id.
				String ruleId = Objects.requireNonNullElse(entry.getValue().sharedName(), entry.getKey());
				// Keys are normalized here and at lookup in readRules, so "avoid_print" and
				// "avoidPrint" land in the same list.
				messagesByRuleId.computeIfAbsent(normalizeRuleId(ruleId), ignored -> new ArrayList<>())
						.add(entry.getValue());
			}
		}
		return messagesByRuleId;
	}

	/**
	 * Normalizes rule names (removes underscores and lower-cases them), so the ids of both SDK files can be matched
	 * (see {@link #readRules}).
	 */
	private static String normalizeRuleId(String ruleId) {
		// Example: "Avoid_Print" and "avoidprint" both become "avoidprint". Locale.ROOT keeps the
		// lower-casing independent of the default locale.
		return ruleId.replace("_", "").toLowerCase(Locale.ROOT);
	}

	private static void writeCheckDescriptionsAndMappings(Path sdkRepository, Map<String, LintRule> rules,
			Set<String> checkIds) throws IOException {
		Map<String, CheckMapping> defaultMapping = loadCategorizationAndDefaultEnablements();

		List<CheckMapping> checkMappings = generateCheckMappings(sdkRepository, rules, checkIds, defaultMapping);
		writeCheckMappings("check-mappings.tsv", checkMappings);
	}

	/**
	 * Writes the description of every check and creates its {@link CheckMapping}. Existing mappings are reused, new
	 * ones get their readable name from the rule implementation in the rules directory
	 * {@link #RULES_DIR_INSIDE_SDK_REPO}.
	 */
	private static List<CheckMapping> generateCheckMappings(
			Path sdkRepository,
			Map<String, LintRule> rules,
			Set<String> checkIds,
			Map<String, CheckMapping> defaultMapping
	) throws IOException {
		Map<String, File> ruleSourceFiles = indexRuleSourceFiles(sdkRepository);

		List<CheckMapping> mappings = new ArrayList<>();
		for (String checkId : checkIds) {
			String ruleId = StringUtils.stripPrefix(checkId, "dart.");

			// The description file is written for every selected check, including checks that
			// already have a mapping.
			writeCheckDescription(checkId, rules.get(ruleId));

			// Existing mappings from the bundled TSV are kept as they are, so manual
			// categorization and enablement survive a regeneration.
			CheckMapping existingMapping = defaultMapping.get(checkId);
			if (existingMapping != null) {
				mappings.add(existingMapping);
				continue;
			}
			// New checks get placeholder values; only the readable name is filled in from the rule
			// source.
			CheckMapping newMapping = new CheckMapping(checkId, "TODO", "TODO", "TODO", null);
			mappings.add(createMapping(ruleSourceFiles.get(ruleId), newMapping));
		}
		return mappings;
	}


	/**
	 * Maps each rule id to the first Dart rule implementation file declaring it, either via a {@code LintNames}
	 * constant or a string literal (see {@link #RULE_DECLARATION_PATTERN}).
	 */
	private static Map<String, File> indexRuleSourceFiles(Path sdkRepository) throws IOException {
		File rulesDirectory = sdkRepository.resolve(RULES_DIR_INSIDE_SDK_REPO).toFile();
		Map<String, File> filesByRuleId = new HashMap<>();
		for (File file : FileSystemUtils.listFilesRecursively(rulesDirectory, new FileExtensionFilter("dart"))) {
			String fileContent = FileSystemUtils.readFileUTF8(file.toPath());
			Matcher matcher = RULE_DECLARATION_PATTERN.matcher(fileContent);
			while (matcher.find()) {
				// putIfAbsent keeps the first file seen; group 1 is set for the LintNames form and
				// group 2 for the quoted form, and exactly one of them matches.
				filesByRuleId.putIfAbsent(Objects.requireNonNullElse(matcher.group(1), matcher.group(2)), file);
			}
		}
		return filesByRuleId;
	}

	private static void writeCheckMappings(String fileName, List<CheckMapping> mappings) throws IOException {
		Path checkMappings = Path.of(CONFIG_RESOURCE_DIRECTORY, fileName);
		CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(checkMappings, mappings);
	}

	private static Map<String, CheckMapping> loadCategorizationAndDefaultEnablements() {
		return CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(
				Resource.of(DartLintConfiguration.class,
						CHECK_MAPPINGS_FILE), true, true);
	}

	/**
	 * Reads the description of a Dart lint rule from its source file and returns the given {@link CheckMapping} with
	 * this description as readable check name.
	 */
	static @NonNull CheckMapping createMapping(
			@Nullable File ruleSourceFile,
			CheckMapping defaultMapping
	) throws IOException {
		if (ruleSourceFile == null) {
			throw new IOException("No source file found for check: " + defaultMapping.checkId);
		}

		String content = FileSystemUtils.readFileUTF8(ruleSourceFile.toPath());
		Matcher matcherDesc = DART_LINT_DESCRIPTION_PATTERN.matcher(content);
		String description = handleMissingDescriptions(ruleSourceFile, matcherDesc);

		return defaultMapping.withReadableCheckName(
				IntegratedToolUpdateUtils.makeMarkdownUnambiguous(description));
	}

	private static void writeCheckDescription(String checkId, LintRule rule) throws IOException {
		FileSystemUtils.writeFileUTF8(DESCRIPTION_DIRECTORY.resolve(checkId + ".md"), buildCheckDescription(rule));
	}

	/**
	 * Builds the check description from the rule's documentation, cleaned up for the description markdown file:
	 * <ul>
	 *     <li>{@code [!...!]} markers are removed, keeping their content</li>
	 *     <li>introduction lines <i>("#### Description")</i> or <i>("From [Effective Dart](url):")</i> are
	 *     removed.</li>
	 * </ul>
	 * If the documentation is empty, the rule's messages are used as a fallback.
	 */
	static String buildCheckDescription(LintRule rule) {
		// An empty or missing documentation falls back to the problem and correction messages
		// joined in order, so a rule with only messages still gets a non-empty description file.
		String documentation = StringUtils.isEmptyOrElse(rule.documentation(), StringUtils.concat(rule.messages()));
		// The introduction lines are stripped before the highlight markers so the MULTILINE anchor
		// still sees each heading at a line start; trailing newlines after a heading are removed
		// with it.
		documentation = DOCUMENTATION_INTRODUCTION_PATTERN.matcher(documentation).replaceAll("");
		// Only the marker brackets are dropped: "[!foo!]" becomes "foo". DOTALL lets a highlight
		// span several lines.
		return DOCUMENTATION_HIGHLIGHT_PATTERN.matcher(documentation).replaceAll("$1");
	}

	private static String handleMissingDescriptions(File file, Matcher matcherDesc) throws IOException {
		// Only the first desc constant in the file is used.
		if (matcherDesc.find()) {
			return formatMatchedGroup(matcherDesc.group(1));
		}
		// Rule files without a desc constant need an explicit entry here, otherwise generation
		// stops with the rule page link.
		switch (file.getName()) {
			case "sized_box_shrink_expand.dart":
				return "Use sized box expand/shrink constructors";
			default:
				throw new IOException("Description not Found: " + getLintRulePageUrl(file));
		}
	}

	/**
	 * Cleans up the matched description string: joins split string literals, removes new line characters, replaces
	 * <i>`</i> quoted parts by <i>'</i> quoted ones and strips a trailing dot.
	 *
	 * @param unformattedDescription The unformatted description extracted from a matcher of {@link #DART_LINT_DESCRIPTION_PATTERN}.
	 * @return The formatted description.
	 */
	static @NonNull String formatMatchedGroup(String unformattedDescription) {
		// Removes a closing quote, newline and next opening quote left where a literal is split
		// across lines, then any remaining newlines. Example: "Avoid 'x\n  'y" becomes "Avoid y".
		String withoutSplitLiteral = DESCRIPTION_FORMAT_PATTERN.matcher(unformattedDescription).replaceAll("")
				.replace("\n", "");
		// Backtick-quoted parts become single-quoted, e.g. "Use `final`" becomes "Use 'final'".
		String description = TICKS_CAPTURE_PATTERN.matcher(withoutSplitLiteral).replaceAll("'$1'");
		// Only one trailing dot is stripped, then surrounding whitespace.
		return StringUtils.stripSuffix(description, ".").trim();
	}

	private static String getLintRulePageUrl(File file) {
		return DART_SDK_REPO_URL + "/blob/" + DartLintSynchronizer.DART_SDK_VERSION.toFullString() + "/"
				+ RULES_DIR_INSIDE_SDK_REPO + "/" + file.getName();
	}

	/**
	 * Writes an {@code analysis_options.yml} enabling the given checks to a temporary working directory and adds the
	 * {@code lints} package there as dev dependency.
	 */
	static File generateConfigFile(Set<String> checkIds) throws IOException {
		Path workingDir = getTempWorkingDirectory();
		FileSystemUtils.ensureDirectoryExists(workingDir);
		File configFile = writeYamlConfigFileToDir(workingDir, checkIds);

		ProcessBuilder builder = new ProcessBuilder();
		builder.directory(workingDir.toFile());
		// Runs in the working directory holding the generated config and requires the dart
		// executable on the PATH.
		builder.command("dart", "pub", "add", "--dev", "lints");
		// Execution is synchronous; the config file is returned after the command has run.
		ProcessUtils.execute(builder);
		return configFile;
	}

	private static @NonNull File writeYamlConfigFileToDir(Path workingDir, Set<String> checkIds) throws IOException {
		Map<String, Object> analysisOptions = new HashMap<>();
		Map<String, Object> linter = new HashMap<>();
		linter.put("rules", checkIds.stream().map(checkId -> StringUtils.stripPrefix(checkId, "dart.")).toList());
		analysisOptions.put("linter", linter);

		// The canonical path resolves relative segments so the config file path is absolute.
		File configFile = Path.of(workingDir.toFile().getCanonicalPath(), DART_LINT_CONFIG_FILE).toFile();
		FileSystemUtils.writeFileUTF8(configFile, YamlUtils.write(analysisOptions));
		return configFile;
	}
}
