package com.melnevo.index.configuration.tools.message;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import eu.galriro.check.framework.core.EFindingEnablement;

/**
 * The rules of the legacy RAËX integration (whose checks are configured by a check mapping), read from
 * {@value #RULES_FILE}; it provides the rule descriptions.
 */
public final class LegacyRaexMessageManager extends RuleBasedMessageManagerBase {

	/** The rules file, relative to this class. */
	private static final String RULES_FILE = "raex/legacy-raex-rules.json";

	/** The name of the findings category. */
	private static final String CATEGORY_NAME = "RAËX";

	private static LegacyRaexMessageManager instance;

	private LegacyRaexMessageManager() throws ProjectConfigurationException {
		super(CATEGORY_NAME, RULES_FILE);
	}

	/** Returns the singleton instance. */
	public static synchronized LegacyRaexMessageManager getInstance() throws ProjectConfigurationException {
		if (instance == null) {
			instance = new LegacyRaexMessageManager();
		}
		return instance;
	}

	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		return rule.id;
	}

	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		return rule.category;
	}

	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		return MessageManagerUtils.enablementOf(rule);
	}
}
