package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndexUpdater;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Configuration options used to configure Copyright License Analysis.
 */
public class CopyrightLicenseAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Defaults to false, so a project gets no license index or trigger unless this option is set.
	 */
	@ConfigExposed(name = "Enable Copyright License Analysis",
			description = "Enable Copyright License Analysis")
	public boolean enabled = false;

	public CopyrightLicenseAnalysisConfiguration() {
		autoExpose();
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (!enabled) {
			return;
		}

		proxy.createProjectIndex(CopyrightLicenseIndex.class);

		// The updater runs as a change processor with parallel trigger concurrency.
		TriggerBuilder<CopyrightLicenseIndexUpdater> trigger = TriggerBuilder.ofChangeProcessor(
						CopyrightLicenseIndexUpdater.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL);

		proxy.createTrigger(trigger);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// With the toggle off, neither the configuration nor its enabled option reaches the
		// template, even if enabled is set.
		if (EFeatureToggle.AUDIT_FEATURES.isEnabled()) {
			template.registerConfiguration(this);
			template.registerGlobalOption(getOptionForField("enabled"));
		}
	}
}
