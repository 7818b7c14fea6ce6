package com.melnevo.index.audit.analysis.redundantliterals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Adds an optional redundant literal analysis to a project; nothing is created unless the exposed
 * "enabled" option is set.
 */
public class RedundantLiteralAnalysisConfiguration extends AnalysisConfigurationBase {

	@ConfigExposed(name = "Enable Redundant Literal Analysis", description = "Enable Redundant Literal Analysis")
	public boolean enabled = false;

	public RedundantLiteralAnalysisConfiguration() {
		autoExpose();
	}

	public void configureProject(ProjectCreationProxy project) throws ProjectConfigurationException {
		// A disabled analysis creates neither the index nor its trigger.
		if (!enabled) {
			return;
		}
		project.createProjectIndex(RedundantLiteralIndex.class);

		// The updater trigger runs with parallel concurrency and fills the index created just
		// above.
		TriggerBuilder builder = new TriggerBuilder(RedundantLiteralIndexUpdater.class, ETriggerConcurrency.PARALLEL);
		project.createTrigger(builder);
	}

	/**
	 * Registration happens only when audit features are switched on; otherwise the "enabled"
	 * option is never offered.
	 */
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Only Melnevo Audit features contain the RedundantLiteralAnalysisConfiguration
		if (EFeatureToggle.AUDIT_FEATURES.isEnabled()) {
			template.registerConfiguration(this);
			template.registerGlobalOption(getOptionForField("enabled"));
		}
	}
}
