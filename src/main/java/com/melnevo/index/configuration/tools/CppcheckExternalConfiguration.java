/*
 * Configures findings imported from external cppcheck reports. The rules come from the shared
 * CppcheckReportMessageManager instance. When the tool is requested, registerQualityIndicators
 * turns each rule into a finding descriptor, registers it under its analysis group and findings
 * group name for the template's code scope, and then runs the base registration. Descriptions are
 * read from the "cppcheck/external" resource path.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.CppcheckReportMessageManager;
import com.melnevo.index.configuration.tools.message.RuleBasedMessageManagerBase;
import com.melnevo.index.configuration.tools.message.RuleBasedMessageManagerBase.Rule;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;

public class CppcheckExternalConfiguration extends ToolConfigurationBase {

	private static final String DESCRIPTION_PATH = "cppcheck/external";

	private final CppcheckReportMessageManager messageManager = CppcheckReportMessageManager.getInstance();

	protected CppcheckExternalConfiguration() throws ProjectConfigurationException {
		// getInstance is called directly because the messageManager field is not yet initialized
		// while super() runs.
		super(EAnalysisTool.CPPCHECK, CppcheckReportMessageManager.getInstance().getFindingCategoryName(),
				"Cppcheck");
		declareCodeScopeAware();
	}

	@Override
	protected String getDescription(String ruleId) {
		return getDescriptionFromPath(ruleId, DESCRIPTION_PATH);
	}

	/**
	 * Registers all rules derived from external cppcheck results as finding descriptors.
	 */
	private void registerFindings(CodeScopeName codeScope) {
		for (Rule rule : messageManager.getRules()) {
			FindingDescriptor finding = createFindingDescriptorFor(rule);
			String group = getGroup(messageManager.getAnalysisGroupNameFor(rule));
			registerFinding(finding, group, messageManager.getFindingsGroupNameFor(rule), codeScope);
		}
	}

	private FindingDescriptor createFindingDescriptorFor(Rule rule) {
		// The readable name is the message followed by the id in backslash-escaped parentheses;
		// for example, message "Null pointer" and id "nullPointer" give "Null pointer
		// \(nullPointer\)".
		return new FindingDescriptor(RuleBasedMessageManagerBase.getFindingsDescriptorNameFor(rule),
				rule.message + " \\(" + rule.id + "\\)", tool, tool.getSupportedLanguages(),
				messageManager.getFindingEnablementFor(rule), getDescriptionFromPath(rule.id, DESCRIPTION_PATH));
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Nothing is registered when this tool is not requested.
		if (!tools.contains(tool)) {
			return;
		}

		// The rule findings are registered before the base registration runs.
		registerFindings(template.getCodeScope());
		super.registerQualityIndicators(template, languages, tools);

	}

}
