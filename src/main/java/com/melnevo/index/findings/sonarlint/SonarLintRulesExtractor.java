/*
 * Brings the SonarLint check-mappings TSV and the per-rule markdown descriptions in line with the
 * rules a SonarLint engine reports. execute reads the stored mappings from the classpath and
 * merges in one placeholder mapping per engine rule. It then logs warnings about categorization or
 * enablement that differs across languages or disagrees with SonarLint severity, writes the TSV
 * into the source tree, and writes or deletes one description file per rule.
 * getDeprecatedRuleKeysMapping is separate: it borrows its own engine from SonarLintEnginePool and
 * maps deprecated rule keys to current ones.
 */
package com.melnevo.index.findings.sonarlint;

import com.google.common.html.HtmlEscapers;
import com.google.common.net.UrlEscapers;
import com.melnevo.index.configuration.tools.Rule;
import com.melnevo.index.configuration.tools.SonarLintConfiguration;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.sonarsource.sonarlint.core.client.api.common.RuleDetails;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneRuleDetails;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;
import org.sonarsource.sonarlint.core.commons.IssueSeverity;
import org.sonarsource.sonarlint.core.commons.RuleKey;

/** Writes check-mappings.tsv and check descriptions of SonarLint rules. */
public class SonarLintRulesExtractor {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Regular expression to convert html descriptions of checks. */
	private static final Pattern RULE_LINK = Pattern.compile("\\{rule:([a-z]+):(S[0-9]+)}");

	/**
	 * Pattern that matches <pre></pre> tags, which are used for code snippet blocks by SonarLint, from the string that
	 * contains html and renders them to markdown code snippet blocks.
	 */
	private static final Pattern HTML_CODE_BLOCK_PATTERN = Pattern.compile("<pre[^>]*>(.*?)</pre>", Pattern.DOTALL);

	/**
	 * Relative path, resolved against the process working directory; the mappings are read from
	 * the classpath resource with the same trailing name but written here.
	 */
	private static final Path SONAR_LINT_CHECK_MAPPINGS = Path.of(
			"server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/",
			"message/sonarlint/check-mappings.tsv");

	/** Target location for SonarLint check descriptions. */
	private static final File SONAR_LINT_DESCRIPTIONS_DIRECTORY = new File(
			"server/com.melnevo.index/check-descriptions/" + "sonarlint");

	/**
	 * Supplied by the caller and queried for all rule details by several methods during one
	 * execute call; it is never closed here.
	 */
	private final StandaloneSonarLintEngine engine;

	public SonarLintRulesExtractor(StandaloneSonarLintEngine engine) {
		this.engine = engine;
	}

	/**
	 * The severity check and description extraction look up each engine rule key in existingRules
	 * and dereference the result, so they rely on the map holding every engine rule after the
	 * merge step.
	 */
	public void execute() throws IOException {
		Map<String, CheckMapping> existingRules = getExistingSonarLintRulesBySonarID();
		Map<String, CheckMapping> availableChecks = getAvailableSonarLintChecks(engine);

		// Only existingRules is used afterwards, as the merged result that the checks and the
		// written file are based on.
		CheckMappingAndCheckOptionTSVUtils.updateCheckMapping(existingRules, availableChecks);
		checkSameMappingAcrossLanguages(existingRules);
		verifyEnablementWithSonarLintSeverity(existingRules);
		CheckMappingAndCheckOptionTSVUtils
				.writeCheckMappingsToFile(SONAR_LINT_CHECK_MAPPINGS, existingRules.values().stream().toList());
		LOGGER.info("New mappings TSV file has been written to " + SONAR_LINT_CHECK_MAPPINGS);

		extractCheckDescriptions(existingRules);
	}

	/**
	 * Only logs; nothing is changed. BLOCKER expects RED, CRITICAL expects YELLOW or RED, and
	 * other severities are not checked. A mapping whose comments contain IgnoreSonarLintSeverity
	 * is skipped.
	 */
	private void verifyEnablementWithSonarLintSeverity(Map<String, CheckMapping> existingRules) {
		for (RuleDetails sonarLintRule : engine.getAllRuleDetails()) {
			CheckMapping checkMapping = existingRules.get(sonarLintRule.getKey());
			if (checkMapping.comments.contains("IgnoreSonarLintSeverity")) {
				continue;
			}
			if (sonarLintRule.getDefaultSeverity() == IssueSeverity.BLOCKER
					&& checkMapping.defaultEnablement != EFindingEnablement.RED) {
				LOGGER.warn("BLOCKER should probably have RED enablement: " + checkMapping);
			}
			if (sonarLintRule.getDefaultSeverity() == IssueSeverity.CRITICAL
					&& checkMapping.defaultEnablement != EFindingEnablement.YELLOW
					&& checkMapping.defaultEnablement != EFindingEnablement.RED) {
				LOGGER.warn("CRITICAL should probably have YELLOW or RED enablement: " + checkMapping);
			}
		}
	}

	/**
	 * Rules are grouped by the part of the key after the colon, so "java:S100" and "php:S100" fall
	 * into group "S100". The first pass compares category and group, the second compares
	 * enablement. Each compares against the group's first entry and logs the whole group on any
	 * mismatch.
	 */
	private static void checkSameMappingAcrossLanguages(Map<String, CheckMapping> existingRules) {
		Map<String, List<Map.Entry<String, CheckMapping>>> groupedRules =
				// The rule key is composed of "`language`:`rule_id`", so this groups by the rule id.
				existingRules.entrySet().stream().collect(Collectors.groupingBy(elem -> elem.getKey().split(":")[1]));
		for (List<Map.Entry<String, CheckMapping>> entry : groupedRules.values()) {
			List<Map.Entry<String, CheckMapping>> distinctCategorization = entry.stream().filter(element -> {
				// The first element is used as a reference for comparison.
				var mapping = entry.get(0).getValue();
				// Only the compared element's own ignore marker exempts it; the reference entry
				// always matches itself.
				return !element.getValue().comments.contains("IgnoreDifferentClassification") && (
						!element.getValue().category.equals(mapping.category) || !element.getValue().group.equals(
								mapping.group));
			}).toList();
			if (!distinctCategorization.isEmpty()) {
				LOGGER.warn("Found mismatched check categorization across languages: " + entry);
			}
		}
		for (List<Map.Entry<String, CheckMapping>> entry : groupedRules.values()) {
			List<Map.Entry<String, CheckMapping>> distinctEnablement = entry.stream().filter(element -> {
				// The first element is used as a reference for comparison.
				var mapping = entry.get(0).getValue();
				// Enablement is compared by identity, so a null enablement differs from RED and
				// triggers a warning.
				return !element.getValue().comments.contains("IgnoreDifferentEnablement") && element.getValue().defaultEnablement != mapping.defaultEnablement;
			}).toList();
			if (!distinctEnablement.isEmpty()) {
				LOGGER.warn("Found mismatched check enablement across languages: " + entry);
			}
		}
	}

	/**
	 * The file name replaces the colon, so "java:S100" becomes java_S100.md. Ignored rules lose
	 * any existing file. Other rules have rule links rendered first and then pre blocks converted
	 * before the file is written.
	 */
	private void extractCheckDescriptions(Map<String, CheckMapping> rules) throws IOException {
		for (RuleDetails sonarLintRule : engine.getAllRuleDetails()) {
			File file = new File(SONAR_LINT_DESCRIPTIONS_DIRECTORY, sonarLintRule.getKey().replace(':', '_') + ".md");

			if (isRuleIgnored(rules, sonarLintRule)) {
				Files.deleteIfExists(file.toPath());
				continue;
			} // Write description to the target location
			String htmlDescription = RULE_LINK.matcher(sonarLintRule.getHtmlDescription())
					.replaceAll(matchResult -> renderRuleLink(matchResult, rules));

			htmlDescription = convertHtmlPreTags(htmlDescription, sonarLintRule);

			FileSystemUtils.writeFileUTF8(file.toPath(), htmlDescription);
		}
	}

	private static boolean isRuleIgnored(Map<String, CheckMapping> rules, RuleDetails sonarLintRule) {
		// A rule with no mapping makes get return null and throws here.
		return rules.get(sonarLintRule.getKey()).defaultEnablement == null;
	}

	/**
	 * Each pre element, with any attributes, becomes a markdown fence: a newline, three backticks,
	 * the language key, the unescaped content and closing backticks. DOTALL lets a block span
	 * lines, and the lazy group stops at the first closing tag. For "<pre>\nx &lt; y\n</pre>" with
	 * language key "java", the result is "\n```java\nx < y\n```".
	 */
	private static String convertHtmlPreTags(String htmlDescription,
			RuleDetails sonarLintRule) {
		Matcher matcher = HTML_CODE_BLOCK_PATTERN.matcher(htmlDescription);
		StringBuilder html = new StringBuilder();
		while (matcher.find()) {
			// matcher.group(0) returns the <pre></pre> tag, matcher.group(1) returns
			// exactly what's inside of the tags.
			String codeBlockUnescaped = StringEscapeUtils.unescapeHtml4(matcher.group(1));
			codeBlockUnescaped = "\n```" + sonarLintRule.getLanguage()
					.getLanguageKey() + codeBlockUnescaped + "```";
			// quoteReplacement keeps any $ or backslash in the code literal instead of treating it
			// as a group reference.
			matcher.appendReplacement(html, Matcher.quoteReplacement(codeBlockUnescaped));
		}
		// Keeps the text after the last block; with no match the description is returned
		// unchanged.
		matcher.appendTail(html);
		return html.toString();
	}

	/**
	 * "{rule:java:S1234}" gives key "java:S1234". If that key is mapped, the result is an anchor
	 * with languages=JAVA, the URL-escaped key as rule parameter and the HTML-escaped key as text.
	 * Otherwise a warning is logged and only the escaped key is returned.
	 */
	private String renderRuleLink(MatchResult matchResult, Map<String, CheckMapping> rules) {
		String language = matchResult.group(1);
		String ruleId = matchResult.group(2);

		String ruleKey = String.format("%s:%s", language, ruleId);

		if (rules.containsKey(ruleKey)) {
			return String.format(
					"<a href='checks/checks/?languages=%s&tools=SONAR_LINT&rule=%s'>"
							+ "%s"
							+ "</a>",
					language.toUpperCase(Locale.ROOT),
					UrlEscapers.urlFragmentEscaper().escape(ruleKey),
					HtmlEscapers.htmlEscaper().escape(ruleKey));
		} else {
			LOGGER.warn("Could not generate link to SonarLint rule {}", ruleKey);
			return HtmlEscapers.htmlEscaper().escape(ruleKey);
		}
	}

	/** Reads the check-mappings.tsv for the list of currently supported sonar lint rules. */
	public static Map<String, CheckMapping> getExistingSonarLintRulesBySonarID() {
		Resource mappingsFile = Resource.of(SonarLintConfiguration.class, "message/sonarlint/check-mappings.tsv");
		// Wrapped in a TreeMap so that iteration, and hence the written TSV, follows rule key
		// order.
		return new TreeMap<>(CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile, true, true));
	}

	@NonNull
	private static List<Rule> getAvailableSonarLintRules(StandaloneSonarLintEngine engine) {
		List<Rule> rules = new ArrayList<>();
		for (RuleDetails sonarLintRule : engine.getAllRuleDetails()) {
			rules.add(createRule(sonarLintRule));
		}
		return rules;
	}

	@VisibleForTesting
	public static Map<String, CheckMapping> getAvailableSonarLintChecks(StandaloneSonarLintEngine engine) {
		List<Rule> availableRules = getAvailableSonarLintRules(engine);

		Map<String, CheckMapping> availableChecks = new HashMap<>();
		availableRules.forEach(rule -> availableChecks
				.put(rule.id, new CheckMapping(rule.id, rule.message, "TODO", "TODO", null)));

		return availableChecks;
	}

	private static Rule createRule(RuleDetails sonarLintRule) {
		Rule result = new Rule();
		result.id = sonarLintRule.getKey();
		// For name "Methods should not be empty" and key "java:S1186", the message is "Methods
		// should not be empty (java:S1186)".
		result.message = sonarLintRule.getName() + " (" + sonarLintRule.getKey() + ")";
		return result;
	}

	/** Provides a mapping from deprecated rule ID to new ID. */
	public static Map<String, String> getDeprecatedRuleKeysMapping() throws SolmeRioException {
		Map<String, String> mapping = new HashMap<>();

		StandaloneSonarLintEngine engine = null;
		try {
			engine = SonarLintEnginePool.createEngine();
			for (RuleDetails sonarLintRule : engine.getAllRuleDetails()) {
				// Only standalone rule details expose deprecated keys; other kinds are skipped.
				if (sonarLintRule instanceof StandaloneRuleDetails ruleDetails) {
					addDeprecatedRules(mapping, ruleDetails);
				}
			}
		} catch (IOException e) {
			throw new SolmeRioException(e);
		} finally {
			SonarLintEnginePool.returnEngine(engine);
		}

		return mapping;
	}

	private static void addDeprecatedRules(Map<String, String> mapping, StandaloneRuleDetails sonarLintRule) {
		for (RuleKey deprecatedKey : sonarLintRule.getDeprecatedKeys()) {
			// If two rules list the same deprecated key, the rule visited later wins.
			mapping.put(deprecatedKey.toString(), sonarLintRule.getKey());
		}
	}

}
