/*
 * Switches the redundant literal analysis on and off. When it is enabled, project setup creates
 * the RedundantLiteralIndex and a change-processor trigger that runs RedundantLiteralIndexUpdater
 * with PARALLEL concurrency. The configuration and its enabled option reach the template only
 * while the audit feature toggle is on.
 */
package com.melnevo.index.audit.analysis.redundantliterals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

public class RedundantLiteralAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Off by default; while it is false, configureProjectInternal returns before creating
	 * anything.
	 */
	@ConfigExposed(name = "Enable Redundant Literal Analysis", description = "Enable Redundant Literal Analysis")
	public boolean enabled = false;

	public RedundantLiteralAnalysisConfiguration() {
		autoExpose();
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (!enabled) {
			return;
		}
		proxy.createProjectIndex(RedundantLiteralIndex.class);

		// The builder is typed by the updater class, and the concurrency is chained onto it before
		// the trigger is created.
		TriggerBuilder<RedundantLiteralIndexUpdater> trigger = TriggerBuilder.ofChangeProcessor(
				RedundantLiteralIndexUpdater.class).withConcurrency(ETriggerConcurrency.PARALLEL);
		proxy.createTrigger(trigger);
	}

	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Only Melnevo Audit features contain the RedundantLiteralAnalysisConfiguration
		if (EFeatureToggle.AUDIT_FEATURES.isEnabled()) {
			// Registered only under the audit toggle; the languages and tools arguments are
			// ignored.
			template.registerConfiguration(this);
			template.registerGlobalOption(getOptionForField("enabled"));
		}
	}
}
