/*
 * Configures the RAËX analyzer for C# projects. The constructor binds the tool's message manager
 * and tool id and exposes the annotated executable-path field as an option. configureProject
 * builds a parallel trigger that runs RaexFindingsSynchronizer with that path as a block
 * parameter, checks that the executable answers as expected, registers the trigger, then hands
 * over to the base configuration. registerQualityIndicators adds the path as a global option on
 * top of the base indicators.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.tools.message.RaexMessageManager;
import com.melnevo.index.findings.raex.RaexFindingsSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

public class RaexConfiguration extends RuleBasedToolConfigurationBase {

	/** The RAËX (Roslyn Analyzer Executor) executable name. */
	public static final String RAEX_EXECUTABLE_NAME = "raex.exe";

	/** The path to the RAËX executable. Must be an absolute path. */
	@ConfigExposed(name = "RAËX executable path", description = "Absolute path to the RAËX (Roslyn Analyzer Executor) executable.")
	public String raexExePath;

	/** Constructor. */
	public RaexConfiguration() throws ProjectConfigurationException {
		super(RaexMessageManager.getInstance(), EAnalysisTool.RAEX, null);
		// Exposes @ConfigExposed fields such as raexExePath as options; registerQualityIndicators
		// later looks that option up by field name through getOptionForField.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy projectCreationProxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(RaexFindingsSynchronizer.class, ETriggerConcurrency.PARALLEL);
		trigger.addBlockParameter("raex-executable.path", raexExePath);

		// The predicate accepts a run only if it was not cut short by timeout or interruption,
		// returned exit code 1 and wrote "raex" to stderr, so an exit code of 0 counts as
		// unavailable.
		AnalysisToolsConfigurationUtils.checkProgramAvailability(RAEX_EXECUTABLE_NAME, raexExePath,
				result -> {
					// raex is considered available if it exits with code 1
					// and mentions its name on stderr.
					return !result.terminatedByTimeoutOrInterruption() && result.getReturnCode() == 1
							&& result.getStderr().contains("raex");
				}, false, true);

		// The trigger is registered before the base class configures its own part of the project.
		projectCreationProxy.createTrigger(trigger);
		super.configureProject(projectCreationProxy);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> analysisTools) {
		super.registerQualityIndicators(template, languages, analysisTools);
		template.registerGlobalOption(getOptionForField("raexExePath"));
	}

	/** {@inheritDoc} */
	@Override
	protected Set<ELanguage> getSupportedLanguages() {
		// The supported-language set holds only C#.
		return EnumSet.of(ELanguage.CS);
	}

}
