/*
 * Provides a lazily created singleton that maps Cppcheck rules, read from a JSON resource by the
 * base class, to finding groups, analysis groups and enablement. getInstance is synchronized, so
 * concurrent first calls create only one instance. The rule id becomes the findings group and the
 * rule category becomes the analysis group.
 */
package com.melnevo.index.configuration.tools.message;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.configuration.tools.Rule;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Static cache for Cppcheck report messages.
 */
public class CppcheckReportMessageManager extends RuleBasedMessageManagerBase {
	
	private static CppcheckReportMessageManager instance;
	private static final String CPPCHECK_RULES_JSON_FILE = "cppcheck/cppcheck-rules.json";
	private static final String CATEGORY_NAME = "Cppcheck";
	
	private CppcheckReportMessageManager() throws ProjectConfigurationException {
		this(CPPCHECK_RULES_JSON_FILE);
	}
	
	// Parametrized by the rules JSON file
	private CppcheckReportMessageManager(String rulesJsonFile) throws ProjectConfigurationException {
		super(CATEGORY_NAME, rulesJsonFile);
	}
	
	/** Returns the singleton instance of the messages manager. */
	public synchronized static CppcheckReportMessageManager getInstance() throws ProjectConfigurationException {
		if (instance == null) {
			instance = new CppcheckReportMessageManager();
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
		// The severity string is matched case-insensitively against the EFindingEnablement
		// constant names.
		return EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, rule.severity);
	}
	
}
