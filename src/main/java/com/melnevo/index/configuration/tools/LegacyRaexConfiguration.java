/*
 * Sets up RAËX analysis for a project. configureProject adds a parallel trigger that runs
 * LegacyRaexFindingsSynchronizer and receives the configured executable path as its
 * "raex-executable" block parameter. Rule descriptions come from the LegacyRaexMessageManager
 * singleton, and the path option is registered as a global option. validateTools probes the
 * executable before use.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.tools.message.LegacyRaexMessageManager;
import com.melnevo.index.findings.raex.LegacyRaexFindingsSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

public class LegacyRaexConfiguration extends ToolConfigurationBase {

	/** Name of the RAËX Executable */
	public static final String RAEX_EXECUTABLE_NAME = "raex.exe";

	@ConfigExposed(name = "RAËX executable path", description = "Absolute path to the RAËX (Roslyn Analyzer Executor) " +
											  "executable.")
	public String raexExePath;

	public LegacyRaexConfiguration() throws ProjectConfigurationException {
		// No descriptions path is given because rule descriptions come from the message manager,
		// not from files.
		super(EAnalysisTool.RAEX,
				"RAËX",
				"raex/check-mappings.tsv",
				"");
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		TriggerBuilder triggerBuilder = new TriggerBuilder(
				LegacyRaexFindingsSynchronizer.class, ETriggerConcurrency.PARALLEL);
		// The field is read when configureProject runs, so raexExePath must already be set by
		// then.
		triggerBuilder.addBlockParameter("raex-executable", raexExePath);

		proxy.createTrigger(triggerBuilder);


		super.configureProject(proxy);
	}

	@Override
	protected String getDescription(String ruleId) {
		try {
			return LegacyRaexMessageManager.getInstance().getDescription(ruleId);
		} catch (ProjectConfigurationException e) {
			// The checked exception becomes an unchecked AssertionError that carries the rule id
			// and the cause, so callers of getDescription do not handle it.
			throw new AssertionError("Error retrieving description for " + ruleId + ": "
									 + e.getMessage(), e);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		super.registerQualityIndicators(template, languages, tools);
		template.registerConfiguration(this);
		// The string must match the field name raexExePath, or the option lookup will not find it.
		template.registerGlobalOption(getOptionForField("raexExePath"));
	}


	public void validateTools() throws ProjectConfigurationException {

		// The probe counts as available only if the run was not stopped by timeout or
		// interruption, exited with code 1 and wrote "raex" to stderr.
		AnalysisToolsConfigurationUtils.checkProgramAvailability(
				RAEX_EXECUTABLE_NAME,
				raexExePath,
				result -> !result.terminatedByTimeoutOrInterruption() && result.getReturnCode() == 1 && result
						.getStderr().contains("raex"), false, true);
	}
}
