/*
 * Registers PC-lint rules read from a bundled JSON resource as findings for C, C++ and MS CLI, but
 * only when one of those languages and PC-lint are selected. The numeric ID of each rule picks its
 * group, a severity range with a C or C++ suffix, and its default enablement. IDs from 1001 to
 * 1999 count as C++ and are shifted down by 1000 before the ranges apply. Only groups whose names
 * contain "error" or "warn" feed quality indicators.
 */
package com.melnevo.index.configuration.tools;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.regex.Patterns;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;
import org.solmerio.lib.commons.string.StringUtils;

/** Configuration for PC-lint. */
public class PCLintConfiguration extends ToolConfigurationBase {

	/** The category name used for the profile and the metric. */
	public static final String CATEGORY_NAME = "pclint";

	private static final String PC_LINT_RULES_FILE = "pc-lint/msg.json";

	public PCLintConfiguration() {
		super(EAnalysisTool.PC_LINT, CATEGORY_NAME);
		this.declareCodeScopeAware();
	}

	protected String getDescription(String ruleId) {
		return "";
	}

	private void registerRuleAsFinding(PCLintRule rule, CodeScopeName codeScopeName) {
		// A non-numeric ID throws NumberFormatException, which registerQualityIndicators turns
		// into a ProjectConfigurationException. The rule's text is then rewritten in place,
		// replacing whitespace matches with single spaces.
		int ruleId = Integer.parseInt(rule.id);
		rule.text = StringUtils.replaceAll(rule.text, Patterns.WHITESPACE, " ");

		// For example, ID "502" with text "x" gives the name "Rule 502: x".
		String findingName = "Rule " + ruleId + ": " + rule.text;
		String findingDescription = rule.commentary + " (PC-lint rule " + ruleId + ")";

		FindingDescriptor finding = new FindingDescriptor(findingName, EAnalysisTool.PC_LINT,
				LanguageGroups.C_CPP_AND_MS_CLI, determineColor(ruleId), findingDescription);
		finding.setPropertyDescription("Rule ID", "The PC-lint rule ID");
		// The finding is keyed by the raw string ID, while the name and group use the parsed
		// number, so an ID "0502" is keyed as "0502" but named "Rule 502".
		registerFinding(finding, getGroup(determineGroupName(ruleId)), rule.id, codeScopeName);
	}

	/**
	 * For example, 1502 is a C++ rule, is shifted to 502, and lands in "PC-lint warnings (C++)".
	 */
	private static String determineGroupName(int ruleId) {
		String language = " (C)";
		if (isCppRule(ruleId)) {
			// C++ rules use the same ranges as C rules, offset by 1000
			ruleId -= 1000;
			language = " (C++)";
		}

		// Syntax errors:
		if (ruleId < 200) {
			return "PC-lint syntax errors" + language;
		}

		// Internal errors:
		if (ruleId < 300) {
			return "PC-lint internal errors" + language;
		}

		// Fatal errors:
		if (ruleId < 400) {
			return "PC-lint fatal errors" + language;
		}

		// Warnings:
		if (ruleId < 700) {
			return "PC-lint warnings" + language;
		}

		// Informational:
		if (ruleId < 900) {
			return "PC-lint informational" + language;
		}

		// Notes:
		return "PC-lint notes" + language;
	}

	/**
	 * Uses the same C++ shift as the group name: 1401 becomes 401 and gives YELLOW, and every ID
	 * from 700 up, informational and notes alike, gives OFF.
	 */
	private static EFindingEnablement determineColor(int ruleId) {
		if (isCppRule(ruleId)) {
			ruleId -= 1000;
		}

		// Errors:
		if (ruleId < 400) {
			return EFindingEnablement.RED;
		}

		// Warnings:
		if (ruleId < 700) {
			return EFindingEnablement.YELLOW;
		}

		return EFindingEnablement.OFF;
	}

	private static boolean isCppRule(int ruleId) {
		// Both bounds are exclusive, so 1000 and 2000 are treated as C rules and fall into
		// "PC-lint notes (C)".
		return ruleId > 1000 && ruleId < 2000;
	}

	@Override
	protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
		// filter for groups of warnings and errors only
		if (!groupName.contains("error") && !groupName.contains("warn")) {
			// Informational and notes groups get no quality indicator, while syntax, internal and
			// fatal error groups and warning groups do.
			return null;
		}

		return super.determineQualityIndicator(groupName, codeScopeName);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Nothing is registered unless at least one C, C++ or MS CLI language and PC-lint are both
		// selected.
		if (LanguageGroups.C_CPP_AND_MS_CLI.stream().noneMatch(languages::contains)
				|| !tools.contains(EAnalysisTool.PC_LINT)) {
			return;
		}

		try {
			// Rules register one by one, so an invalid ID aborts after the earlier rules have
			// already been registered.
			for (PCLintRule rule : loadRules()) {
				registerRuleAsFinding(rule, template.getCodeScope());
			}

		} catch (ResourceException | SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		} catch (NumberFormatException e) {
			throw new ProjectConfigurationException("Invalid (non-numeric) rule ID!", e);
		}

		// The base class registration runs only after every rule has been registered.
		super.registerQualityIndicators(template, languages, tools);

		template.registerConfiguration(this);
	}

	private static PCLintRule[] loadRules() throws SolmeRioException {
		// Reads the whole resource as a string and deserializes it into an array of rules.
		String content = Resource.of(PCLintConfiguration.class, PC_LINT_RULES_FILE).getContent();
		return JsonUtils.deserializeFromJsonWithNullCheck(content, PCLintRule[].class);
	}

	/**
	 * The .json rule format. A rule has other fields, but we only need these so far.
	 */
	private static final class PCLintRule {
		/**
		 * Only these three JSON properties are mapped onto the rule.
		 */
		@JsonProperty("TEXT")
		public String text;

		@JsonProperty("ID")
		public String id;

		@JsonProperty("COMMENTARY")
		public String commentary;
	}
}
