/*
 * Lets a project switch on code ownership analysis, which is off by default. Registration adds
 * this configuration to the template and exposes its fields for the template's code scope. It then
 * registers the ownership switch as a code-scope-aware global option. Project setup reads the same
 * switch and creates the ownership index only when it is enabled, together with a
 * change-processing trigger that receives the switch as a parameter.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.index.code_ownership.CodeOwnershipIndex;
import com.melnevo.index.code_ownership.CodeOwnershipSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

public class TeamAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Defaults to false, so neither the ownership index nor its trigger is created unless a
	 * project enables this switch.
	 */
	@ConfigExposed(name = "Enable Code Ownership Analysis", description = "Enables code ownership analysis needed for the Code Ownership Treemap.", //
			visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private CodeScopeAware<Boolean> ownerShipAnalysisEnabled = CodeScopeAware.defaultCodeScopeWithValue(false);

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools)
			throws ProjectConfigurationException {
		template.registerConfiguration(this);

		autoExpose(template.getCodeScope());

		template.registerGlobalOptionCodeScopeAware(
				getOptionForField("ownerShipAnalysisEnabled", template.getCodeScope()));
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		configureOwnershipAnalysis(proxy);
	}

	private void configureOwnershipAnalysis(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (CodeScopeUtils.isOptionEnabled(ownerShipAnalysisEnabled)) {
			proxy.createProjectIndex(CodeOwnershipIndex.class);
			// This trigger uses OUTPUT_ISOLATED concurrency, unlike the PARALLEL coverage
			// triggers. Its parameter carries the whole code-scope-aware value rather than a
			// resolved boolean.
			proxy.createTrigger(TriggerBuilder.ofChangeProcessor(CodeOwnershipSynchronizer.class)
					.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED)
					.setTriggerParameter("enable-code-ownership", ownerShipAnalysisEnabled));
		}
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}
}
