package com.melnevo.index.configuration.tools.message;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import eu.galriro.check.framework.core.EFindingEnablement;


/** The checks (alarm types) of Astrée, read from {@value #RULES_FILE}. */
public final class AstreeMessageManager extends RuleBasedMessageManagerBase {

	/** The rules file, relative to this class. */
	private static final String RULES_FILE = "astree/astree-rules.json";

	/** The name of the findings category. */
	private static final String CATEGORY_NAME = "Astrée";

	private static AstreeMessageManager instance;

	private AstreeMessageManager() throws ProjectConfigurationException {
		super(CATEGORY_NAME, RULES_FILE);
	}

	/** Returns the singleton instance. */
	public static synchronized AstreeMessageManager getInstance() throws ProjectConfigurationException {
		if (instance == null) {
			instance = new AstreeMessageManager();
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
