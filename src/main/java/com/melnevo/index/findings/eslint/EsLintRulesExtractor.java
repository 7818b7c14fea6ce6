package com.melnevo.index.findings.eslint;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.findings.UpdaterUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.dataformat.yaml.YAMLMapper;

/**
 * Updates the check descriptions for ESLint rules by checking out the ESLint repositories
 * and copying/embedding the markdown doc files that reside there.
 *
 * Additionally, maintains the check-mappings.tsv file for ESLint so that new rules are listed there.
 */
public class EsLintRulesExtractor extends CommandLineBase<Exception> {

	private static final String MD_FILE_ENDING = ".md";

	/** Matches lines stating that the rule is enabled in one of the configs. */
	private static final Pattern DEFAULT_ENABLEMENT_PATTERN = Pattern.compile("(?m).+ This rule .+ in the .+config.+");
	private static final Pattern VERSION_WARNING_PATTERN = Pattern
			.compile("(?s)> 🛑 This file is source code, not the primary documentation location!.*?(\\R.*?){3}");
	private static final Pattern DO_NOT_EDIT_COMMENT_PATTERN = Pattern.compile("(?s)<!--.*?DO NOT EDIT.*?-->");

	/** The ESLint plugin root directory within the Melnevo Index project. */
	private static final String ES_LINT_ROOT_DIRECTORY =
			"server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/eslint/";
	/** The file that contains all ESLint check ids and their mappings. */
	private static final Path ES_LINT_CHECK_MAPPINGS_PATH = Path.of(ES_LINT_ROOT_DIRECTORY, "check-mappings.tsv");
	/** The directory where all ESLint check descriptions are stored for all ESLint-like plugins. */
	private static final Path ES_LINT_DESCRIPTIONS_DIRECTORY = Path.of("server/com.melnevo.index/check-descriptions/eslint");
	/** The directory where the package.json lives which contains the ESLint plugin versions. */
	private static final File ES_LINT_TOOLS_DIRECTORY = new File("server/com.melnevo.index/tools/eslint");
	/** The `package.json` file from the directory with the ESLint versions. */
	private static final File ES_LINT_PACKAGE_JSON = new File(ES_LINT_TOOLS_DIRECTORY, "package.json");

	private static final String REACT_DEV_COMMIT = "47a40802effbc143e2019810c251fd097b3fd5a0";
	private static final String REACT_DEV_ATTRIBUTION_FOOTER =
			"<p style=\"text-align: center; font-size: small; color: #888888;\">Adapted from the <a href=\"https://github.com/reactjs/react.dev/\">React documentation</a> by Meta Platforms, Inc. and React docs contributors, licensed under <a href=\"https://creativecommons.org/licenses/by/4.0/\">CC BY 4.0</a></p>";
	private static final Pattern REACT_DEV_FRONTMATTER_PATTERN = Pattern.compile("(?s)^---\\R.*?\\R---\\R");
	private static final Pattern REACT_DEV_MDX_WRAPPER_PATTERN = Pattern
			.compile("(?m)^</?(?:Intro|Note|Pitfall|DeepDive)>[ \\t]*\\R?");
	private static final Pattern MDX_HEADING_ANCHOR_PATTERN = Pattern.compile("\\s*\\{/\\*.*?\\*/}");
	private static final Pattern REACT_DEV_ROOT_LINK_PATTERN = Pattern.compile("]\\((/[^)]*)\\)");
	private static final Pattern EXCESS_BLANK_LINES_PATTERN = Pattern.compile("\\R{3,}");
	private static final Pattern MD_LINK_PATTERN = Pattern.compile("\\[([^\\\\\\]]+)]\\(([^,)]+)\\)(?!;)");
	private static final Pattern YAML_HEADER_PATTERN = Pattern.compile(
			"---(?<yamlHeader>.*?)---(?<markdown>.*)",
			Pattern.DOTALL
	);
	private static final Pattern DEFAULT_CONFIG_PATTERN = Pattern.compile(
			"""
					
					#+? (?:Default|Custom) Config
					.+?```json.*?
					.+?```
					\\s*<br>
					""",
			Pattern.DOTALL
	);

	/** Refers to the ESLint admonition present in the descriptions of automatically fixable rules. */
	private static final Pattern AUTO_FIX_PATTERN = Pattern
			.compile("🔧 This rule is automatically fixable by the [`--fix` CLI option](https://eslint.org/docs/latest/user-guide/command-line-interface#--fix).", Pattern.LITERAL);
	/** Matches a top-level markdown heading (`# ...`) at the start of the description. */
	private static final Pattern FIRST_LINE_SECTION_HEADER = Pattern.compile("^# (.+?)\n");
	private static final Pattern CONTAINER_PATTERN = Pattern.compile("(:::.*\\n\\n?)");

	static void main(String[] args) throws Exception {
		execute(EsLintRulesExtractor::new, args);
	}

	@Override
	public void run() throws Exception {
		ParsedPackageJson parsedVersions = parseVersions();

		extractEsLintSecurityRules(parsedVersions.esLintSecurityVersion);
		extractEsLintRules(parsedVersions.esLintVersion);
		extractEsLintTypescriptRules(parsedVersions.esLintTypescriptVersion);

		extractEsLintReactRules(parsedVersions.esLintReactVersion);
		extractReactHooksRules();
		extractEsLintJsxA11yRules(parsedVersions.esLintJsxA11yVersion);
		extractEsLintAngularRules(parsedVersions.esLintAngularVersion);
		extractEsLintAngularTemplateRules(parsedVersions.esLintAngularTemplateVersion);
	}

	private record ParsedPackageJson(
			String esLintVersion,
			String esLintTypescriptVersion, String esLintReactVersion,
			String esLintJsxA11yVersion,
			String esLintAngularVersion,
			String esLintAngularTemplateVersion,
			String esLintSecurityVersion) {}

	@FunctionalInterface
	private interface RuleDescriptionPatcher {
		/** Transforms the raw markdown doc of a rule before writing it to the check-descriptions directory. */
		String patch(String ruleName, String rawContent);
	}

	private static ParsedPackageJson parseVersions() throws IOException {
		JsonNode packageJson = JsonUtils.getJsonMapper().readTree(ES_LINT_PACKAGE_JSON);
		JsonNode dependencies = packageJson.get("dependencies");
		String esLintVersion = patchDependencyVersion(dependencies.get("eslint").asString());
		String esLintTypescriptVersion = patchDependencyVersion(dependencies.get("@typescript-eslint/eslint-plugin").asString());
		String esLintReactVersion = patchDependencyVersion(dependencies.get("eslint-plugin-react").asString());
		String esLintJsxA11yVersion = patchDependencyVersion(dependencies.get("eslint-plugin-jsx-a11y").asString());
		String esLintAngularVersion = patchDependencyVersion(dependencies.get("@angular-eslint/eslint-plugin").asString());
		String esLintAngularTemplateVersion = patchDependencyVersion(dependencies.get("@angular-eslint/eslint-plugin-template").asString());
		String esLintSecurityVersion = patchDependencyVersion(dependencies.get("eslint-plugin-security").asString());
		return new ParsedPackageJson(esLintVersion, esLintTypescriptVersion, esLintReactVersion, esLintJsxA11yVersion, esLintAngularVersion,
				esLintAngularTemplateVersion, esLintSecurityVersion);
	}

	private static String patchDependencyVersion(String version) {
		return StringUtils.stripPrefix(version, "^");
	}

	private void extractEsLintRules(String version) throws IOException {
		printInfo("Extracting ESLint rules for: " + version);
		extractEsLintLikeRules(version, "https://github.com/eslint/eslint.git", "docs/src/rules/", "", "eslint",
				resolvePagesLink("https://eslint.org/docs/rules/"));
	}

	private void extractEsLintTypescriptRules(String esLintTypescriptVersion) throws IOException {
		printInfo("Extracting ESLint Typescript rules for: " + esLintTypescriptVersion);
		extractEsLintLikeRules(
				esLintTypescriptVersion,
				"https://github.com/typescript-eslint/typescript-eslint.git",
				"packages/eslint-plugin/docs/rules",
				"@typescript-eslint/",
				"@typescript-eslint",
				resolvePagesLink("https://typescript-eslint.io/rules/")
		);
	}

	private void extractEsLintReactRules(String esLintReactVersion) throws IOException {
		printInfo("Extracting ESLint React rules for: " + esLintReactVersion);
		extractEsLintLikeRules(
				esLintReactVersion,
				"https://github.com/yannickcr/eslint-plugin-react.git",
				"docs/rules",
				"react/",
				"eslint-plugin-react",
				resolveGithubSourceLink("https://github.com/jsx-eslint/eslint-plugin-react/blob/master/docs/rules/")
		);
	}

	private void extractEsLintJsxA11yRules(String esLintJsxA11yVersion) throws IOException {
		printInfo("Extracting ESLint JSX A11y rules for: " + esLintJsxA11yVersion);
		extractEsLintLikeRules(
				esLintJsxA11yVersion,
				"https://github.com/jsx-eslint/eslint-plugin-jsx-a11y.git",
				"docs/rules",
				"jsx-a11y/",
				"eslint-plugin-jsx-a11y",
				resolveGithubSourceLink("https://github.com/jsx-eslint/eslint-plugin-jsx-a11y/blob/main/docs/rules/")
		);
	}

	private void extractEsLintAngularRules(String esLintAngularVersion) throws IOException {
		printInfo("Extracting ESLint Angular rules for: " + esLintAngularVersion);
		extractEsLintLikeRules(
				esLintAngularVersion,
				"https://github.com/angular-eslint/angular-eslint.git",
				"packages/eslint-plugin/docs/rules",
				"@angular-eslint/",
				"@angular-eslint",
				resolveGithubSourceLink("https://github.com/angular-eslint/angular-eslint/blob/main/packages/eslint-plugin/docs/rules/")
		);
	}

	private void extractEsLintAngularTemplateRules(String esLintAngularTemplateVersion) throws IOException {
		printInfo("Extracting ESLint Angular rules for: " + esLintAngularTemplateVersion);
		extractEsLintLikeRules(
				esLintAngularTemplateVersion,
				"https://github.com/angular-eslint/angular-eslint.git",
				"packages/eslint-plugin-template/docs/rules",
				"@angular-eslint/template/",
				"@angular-eslint/template",
				resolveGithubSourceLink("https://github.com/angular-eslint/angular-eslint/tree/main/packages/eslint-plugin-template/docs/rules/")
		);
	}

	private void extractEsLintSecurityRules(String version) throws IOException {
		printInfo("Extracting eslint-plugin-security rules for: " + version);
		extractEsLintLikeRules(version, "https://github.com/eslint-community/eslint-plugin-security.git", "docs/rules",
				"security/", "eslint-plugin-security",
				resolveGithubSourceLink("https://github.com/eslint-community/eslint-plugin-security/blob/main/docs/rules/"));
	}

	private void extractEsLintLikeRules(String version, String repoUrl, String rulesDir, String ruleNamePrefix, String targetDir,
			MarkdownLinkResolver markdownLinkResolver) throws IOException {
		extractRulesFromRepo("v" + version, repoUrl, rulesDir, ruleNamePrefix, targetDir,
				(ruleName, rawContent) -> patchEsLintRuleDescription(ruleName, rawContent, markdownLinkResolver));
	}

	private void extractReactHooksRules() throws IOException {
		printInfo("Extracting react-hooks rules from react.dev at " + REACT_DEV_COMMIT);
		extractRulesFromRepo(REACT_DEV_COMMIT, "https://github.com/reactjs/react.dev.git",
				"src/content/reference/eslint-plugin-react-hooks/lints", "react-hooks/", "eslint-plugin-react-hooks",
				EsLintRulesExtractor::patchReactHooksRuleDescription);
	}

	/**
	 * Checks out the repository at the given ref `gitRef`, selects all rule doc `.md` files in `rulesDir` (skipping their
	 * {@code readme.md}s), writes each one via {@code patcher} into the per-target check-descriptions subdirectory under
	 * {@link #ES_LINT_DESCRIPTIONS_DIRECTORY} and appends any not-yet-mapped rules to the {@code check-mappings.tsv} file.
	 */
	private void extractRulesFromRepo(String gitRef, String repoUrl, String rulesDir, String ruleNamePrefix, String targetDir,
									  RuleDescriptionPatcher patcher) throws IOException {
		Path targetDirPath = Paths.get(FileSystemUtils.TEMP_DIR_PATH, getClass().getSimpleName(), targetDir);
		File gitDirectory = UpdaterUtils.cloneOrUpdateRepository(repoUrl, targetDirPath, gitRef);
		File rulesDirectory = new File(gitDirectory, rulesDir);
		File[] ruleFiles = rulesDirectory.listFiles((ignored, name) -> name.endsWith(MD_FILE_ENDING) && !name.equalsIgnoreCase("readme.md"));
		if (ruleFiles == null) {
			throw new IOException("Could not list rule description files in " + rulesDirectory);
		}

		List<String> checkMappings = FileSystemUtils.readLinesUTF8(ES_LINT_CHECK_MAPPINGS_PATH);
		for (File ruleFile : ruleFiles) {
			processRule(ruleFile, checkMappings, ruleNamePrefix, targetDir, patcher);
		}
		checkMappings.subList(1, checkMappings.size()).sort(Comparator.naturalOrder());
		FileSystemUtils.writeLines(ES_LINT_CHECK_MAPPINGS_PATH, checkMappings, StandardCharsets.UTF_8);
	}

	private static void processRule(File ruleFile, List<String> checkMappings, String ruleNamePrefix, String targetDir, RuleDescriptionPatcher patcher)
			throws IOException {
		String ruleName = ruleNamePrefix + StringUtils.stripSuffix(ruleFile.getName(), MD_FILE_ENDING);
		printInfo("Processing rule: " + ruleName);
		String patchedRule = patcher.patch(ruleName, FileSystemUtils.readFileUTF8(ruleFile.toPath()));
		Path descriptionFile = ES_LINT_DESCRIPTIONS_DIRECTORY.resolve(targetDir).resolve(ruleFile.getName());
		FileSystemUtils.writeFileUTF8(descriptionFile, patchedRule);

		if (checkMappings.stream().noneMatch(mapping -> mapping.startsWith(ruleName + "\t"))) {
			checkMappings.add(ruleName + "\t\tTODO\tTODO\tIGNORED");
		}
	}


	private static class ESLintYamlHeader {
		/**
		 * This defines all URLs that should be included in a "further reading" element
		 */
		@JsonProperty("further_reading")
		private List<String> furtherReading = CollectionUtils.emptyList();

		@JsonProperty
		private String description;

		private static ESLintYamlHeader extractYamlHeader(String input) {
			ObjectMapper mapper = new YAMLMapper();
			try {
				return mapper.readValue(input, ESLintYamlHeader.class);
			} catch (JacksonException e) {
				throw new RuntimeException("Failed to parse yaml:\n%s".formatted(input), e);
			}
		}

	}


	@FunctionalInterface
	private interface MarkdownLinkResolver {

		String resolveLink(String ruleName, String fileName);
	}

	private static String patchEsLintRuleDescription(String ruleName, String rule, MarkdownLinkResolver markdownLinkResolver) {

		//A rule doc may start with an optional YAML header that carries the description and further reading links
		Matcher yamlHeaderMatcher = YAML_HEADER_PATTERN.matcher(rule);
		ESLintYamlHeader yamlHeader;
		if (yamlHeaderMatcher.matches()) {
			//We need to parse the yaml header and decouple it from the rest of the md file
			yamlHeader = ESLintYamlHeader.extractYamlHeader(yamlHeaderMatcher.group("yamlHeader"));
			rule = yamlHeaderMatcher.group("markdown");
		} else {
			yamlHeader = new ESLintYamlHeader();
		}
		if (yamlHeader.description != null) {
			rule = yamlHeader.description + rule;
		}
		rule = rule.replace("<!-- end auto-generated rule header -->", "");
		rule = DO_NOT_EDIT_COMMENT_PATTERN.matcher(rule).replaceAll("");
		rule = VERSION_WARNING_PATTERN.matcher(rule).replaceAll("");
		rule = DEFAULT_ENABLEMENT_PATTERN.matcher(rule).replaceAll("");
		rule = AUTO_FIX_PATTERN.matcher(rule).replaceAll("");
		rule = DEFAULT_CONFIG_PATTERN.matcher(rule).replaceAll("");
		rule = CONTAINER_PATTERN.matcher(rule).replaceAll("");

		for (String marker : List.of("## Rule Options", "### Options", "## Options", "## How to Use")) {
			rule = removeMarkdownSection(rule, marker);
		}

		rule = replaceLinksToFiles(markdownLinkResolver, rule);
		rule = rule.trim();
		// Strip weird artifacts of underlying rule structure
		rule = StringUtils.strip(rule, "<br>").trim();
		rule = removeToplevelHeader(ruleName, rule);

		if (!yamlHeader.furtherReading.isEmpty()) {
			rule += yamlHeader.furtherReading
					.stream()
					.map(furtherReadingEntry -> "\n- " + furtherReadingEntry)
					.collect(Collectors.joining("", "\n\n" + "## References" + "\n", ""));
		}
		return rule + "\n";
	}

	private static String patchReactHooksRuleDescription(String ruleName, String rule) {
		rule = REACT_DEV_FRONTMATTER_PATTERN.matcher(rule).replaceFirst("");
		rule = REACT_DEV_MDX_WRAPPER_PATTERN.matcher(rule).replaceAll("");
		rule = MDX_HEADING_ANCHOR_PATTERN.matcher(rule).replaceAll("");
		rule = REACT_DEV_ROOT_LINK_PATTERN.matcher(rule).replaceAll("](https://react.dev$1)");
		rule = EXCESS_BLANK_LINES_PATTERN.matcher(rule).replaceAll("\n\n");
		return rule.trim() + "\n\n" + REACT_DEV_ATTRIBUTION_FOOTER + "\n";
	}

	/**
	 * Most eslint rules dont have toplevel sections (i.e., `#`), however typescript-eslint rules have those so we remove it.
	 * In the case of this specific section headlines, it's always of the following pattern:
	 * {@code # <desc> (`rule_id`)}, so we remove `(`rule_id`)`
	 */
	private static @NonNull String removeToplevelHeader(@NonNull String ruleName, @NonNull String rule) {
		Matcher matcher = FIRST_LINE_SECTION_HEADER.matcher(rule);
		if (!matcher.find()) {
			return rule;
		}
		String content = matcher.group(1);
		String ruleWithoutHeader = matcher.replaceFirst("").trim();
		if (content.equalsIgnoreCase("`" + ruleName + "`") || content.equalsIgnoreCase(ruleName)) {
			return ruleWithoutHeader;
		} else {
			return matcher.replaceFirst(content.replace(" (`" + ruleName + "`)", ".")).trim();
		}
	}

	private static String replaceLinksToFiles(MarkdownLinkResolver markdownLinkResolver, String rule) {
		Matcher matcher = MD_LINK_PATTERN.matcher(rule);
		return matcher.replaceAll(match -> replaceMatchingMarkdownLinks(markdownLinkResolver, match));
	}

	private static MarkdownLinkResolver resolvePagesLink(String baseUri) {
		return (ruleName, fileName) -> {
			fileName = fileName.replace(MD_FILE_ENDING, "");
			if (fileName.startsWith("#") || fileName.startsWith("/README")) {
				return "\"" + ruleName + "\"";
			}
			return "[" + ruleName + "](" + URI.create(baseUri).resolve(fileName) + ")";
		};
	}

	private static MarkdownLinkResolver resolveGithubSourceLink(String baseUri) {
		return (ruleName, fileName) -> {
			if (fileName.startsWith("#") || fileName.startsWith("/README")) {
				return "\"" + ruleName + "\"";
			}
			return "[" + ruleName + "](" + URI.create(baseUri).resolve(fileName) + ")";
		};
	}

	private static String replaceMatchingMarkdownLinks(MarkdownLinkResolver markdownLinkResolver, MatchResult match) {
		if (match.group(2).contains("http")) {
			// Absolute links are kept as they are.
			return match.group();
		} else {
			String ruleName = match.group(1);
			String fileName = match.group(2);
			return markdownLinkResolver.resolveLink(ruleName, fileName);
		}
	}

	private static String removeMarkdownSection(String rule, String marker) {
		int headingLevel = (int) marker.chars().takeWhile(c -> c == '#').count();
		int index = rule.indexOf("\n" + marker);
		if (index >= 0) {
			Matcher endMatcher = Pattern.compile("\n#{1," + headingLevel + "} ").matcher(rule);
			int endIndex = endMatcher.find(index + 1) ? endMatcher.start() : -1;
			if (endIndex >= 0) {
				rule = rule.substring(0, index) + rule.substring(endIndex);
			} else {
				rule = rule.substring(0, index);
			}
		}
		return rule;
	}
}
