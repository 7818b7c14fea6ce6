/*
 * Adds an advanced option, on by default, that decides whether a trigger for
 * InconsistentCloneChangeAlerter is created. The option is shown only when the languages contain a
 * code language and not all of them have structuring and cloning disabled. In that case it is
 * placed first in the code clones analysis group. getRequiredConfigurations names
 * CloningConfiguration as a prerequisite.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.index.commit_alert.clone.InconsistentCloneChangeAlerter;

import eu.galriro.check.framework.core.QualityModel;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;

public class InconsistentCloneChangeAlertConfiguration extends AnalysisConfigurationBase {

	@ConfigExposed(name = "Alert inconsistent changes", description = "Whether to add alerts for inconsistent clone changes.", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private boolean alertInconsistentChanges = true;

	public InconsistentCloneChangeAlertConfiguration() {
		// Turns the @ConfigExposed field into an option, which registerQualityIndicators later
		// fetches by its field name.
		autoExpose();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// In either case neither the configuration nor the option is registered.
		if (!IndexBasedAnalysisConstants.containsCodeLanguage(languages) || IndexBasedAnalysisConstants
				.allLanguagesHaveStructuringAndCloningDisabled(languages)) {
			return;
		}

		template.registerConfiguration(this);

		AnalysisGroupDescriptor cloningAnalysisGroup = template.getAnalysisGroup(QualityModel.EGroup.CODE_CLONES.getName());
		if (cloningAnalysisGroup != null) {
			// Index 0 puts this option ahead of every other option in the clone group.
			cloningAnalysisGroup.insert(getOptionForField("alertInconsistentChanges"), 0);
		} else {
			// At this point the configuration is already registered; only the option insertion is
			// skipped.
			CCSMAssert.fail("Analysis group " + QualityModel.EGroup.CODE_CLONES.getName() + " not found");
		}
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// With the option off, no trigger is created and the alerter never runs for this project.
		if (alertInconsistentChanges) {
			createCloneAlertTrigger(proxy);
		}
	}

	private static void createCloneAlertTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Unlike the metadata trigger, this one uses OUTPUT_ISOLATED concurrency.
		proxy.createTrigger(
				TriggerBuilder.ofChangeProcessor(InconsistentCloneChangeAlerter.class).withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// Exactly one prerequisite: CloningConfiguration.
		return Collections.singletonList(CloningConfiguration.class);
	}
}
