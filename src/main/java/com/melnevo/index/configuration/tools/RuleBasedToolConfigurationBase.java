package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.RuleBasedMessageManagerBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class of the configurations of tools whose checks are the rules of a {@link RuleBasedMessageManagerBase}: one
 * finding descriptor per rule (supporting one of the tool's languages) is registered in the analysis group the message
 * manager names for the rule.
 */
public abstract class RuleBasedToolConfigurationBase extends ToolConfigurationBase {

	/** The message manager providing the rules. */
	protected final RuleBasedMessageManagerBase messageManager;

	/**
	 * Constructor.
	 *
	 * @param analysisGroupSuffix the suffix of the analysis groups (see {@link ToolConfigurationBase#getGroup(String)})
	 */
	protected RuleBasedToolConfigurationBase(RuleBasedMessageManagerBase messageManager, EAnalysisTool tool,
			@Nullable String analysisGroupSuffix) {
		super(tool, messageManager.getFindingCategoryName(), analysisGroupSuffix);
		this.messageManager = messageManager;
	}

	/** The description of a rule is the one of the message manager. */
	@Override
	protected String getDescription(String ruleId) {
		return messageManager.getDescription(ruleId);
	}

	/**
	 * Returns the languages the given rule applies to: the language named by the rule (matched by name, ignoring case),
	 * or all supported languages of the tool if the rule names none.
	 */
	protected Set<ELanguage> getSupportedLanguage(Rule rule) {
		if (rule.language == null) {
			return getSupportedLanguages();
		}
		for (ELanguage language : ELanguage.values()) {
			if (language.name().equalsIgnoreCase(rule.language.trim())) {
				return EnumSet.of(language);
			}
		}
		return EnumSet.noneOf(ELanguage.class);
	}

	/** Returns the languages supported by this configuration; by default those of the tool. */
	protected Set<ELanguage> getSupportedLanguages() {
		return tool.getSupportedLanguages();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		if (!tools.contains(tool)) {
			return;
		}
		registerFindings(template.getCodeScope());
		super.registerQualityIndicators(template, languages, tools);
	}

	/** Registers a finding descriptor for each rule that applies to a supported language. */
	private void registerFindings(CodeScopeName codeScope) {
		for (RuleBasedMessageManagerBase.Rule rule : messageManager.getRules()) {
			Set<ELanguage> ruleLanguages = CollectionUtils.intersectionSet(getSupportedLanguage(rule),
					getSupportedLanguages());
			if (ruleLanguages.isEmpty()) {
				continue;
			}
			FindingDescriptor finding = new FindingDescriptor(
					RuleBasedMessageManagerBase.getFindingsDescriptorNameFor(rule),
					disambiguateCheckReadableName(rule.message, rule.id), tool, ruleLanguages,
					messageManager.getFindingEnablementFor(rule), getDescription(rule.id));
			registerFinding(finding, getGroup(messageManager.getAnalysisGroupNameFor(rule)),
					messageManager.getFindingsGroupNameFor(rule), codeScope);
		}
	}
}
