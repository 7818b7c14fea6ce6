/*
 * Registers one finding per Mypy rule supplied by MypyMessageManager, each limited to Python and
 * using the rule's error name as both its name and its description. Every finding goes under the
 * "Mypy" analysis group and the findings group that the manager assigns to the rule's error code.
 * Findings are registered before the base class registration, without checking which tools or
 * languages are selected.
 */
package com.melnevo.index.configuration.tools;

import com.google.common.collect.Sets;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.MypyMessageManager;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Sets up the profile and metrics for Python Code Quality Analysis. */
public class MypyConfiguration extends ToolConfigurationBase {

	public MypyConfiguration() {
		super(EAnalysisTool.MYPY, "Mypy", "Python");
		this.declareCodeScopeAware();
	}

	protected String getDescription(String ruleId) {
		// No rule descriptions are provided; the result is always an empty string.
		return "";
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		registerFindings(template.getCodeScope());
		super.registerQualityIndicators(template, languages, tools);
	}

	private void registerFindings(CodeScopeName codeScope) {
		MypyMessageManager messageManager = MypyMessageManager.getInstance();
		for (MypyMessageManager.MypyRule mypyRule : messageManager.getMypyRules()) {
			String findingsGroupName = messageManager.getFindingsGroupNameFor(mypyRule.errorCode);
			// A rule whose error code has no findings group fails this assertion instead of being
			// registered without a group.
			CCSMAssert.isNotNull(findingsGroupName);

			FindingDescriptor descriptor = new FindingDescriptor(mypyRule.errorName, EAnalysisTool.MYPY, Sets.newHashSet(ELanguage.PYTHON),
					mypyRule.defaultEnablement, mypyRule.errorName);

			// Computed inside the loop but identical for every rule.
			String analysisGroupName = getGroup("Mypy");
			registerFinding(descriptor, analysisGroupName, findingsGroupName, codeScope);
		}
	}
}
