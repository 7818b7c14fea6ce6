/*
 * Registers the naming convention finding type in the templates and, when a project is created,
 * adds its findings schema entry and a trigger for NamingConventionAnalysisStep. The two paths
 * gate on languages differently: registerQualityIndicators checks the template's languages,
 * configureProjectInternal checks the project's configured languages and also the descriptor's
 * enablement.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel.ECategory;
import eu.galriro.check.framework.core.QualityModel.EGroup;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.analysis.naming.NamingConventionAnalysisStep;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Configures the naming convention analysis ({@link NamingConventionAnalysisStep}) of the languages that have a naming
 * convention analyzer: its finding type in the group "Naming" (category "Comprehensibility") and its trigger.
 */
public class NamingConventionConfiguration extends AnalysisConfigurationBase {

	/** The finding type of names that violate the naming convention. */
	private final FindingDescriptor findingDescriptor = new FindingDescriptor("Naming conventions", EAnalysisTool.MELNEVO,
			NamingConventionAnalysisStep.SUPPORTED_LANGUAGES, EFindingEnablement.YELLOW,
			"Names of modules, types, methods, parameters, variables and constants that do not follow the naming "
					+ "convention of their kind make the code harder to read.");

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Both the schema entry and the trigger are skipped unless the descriptor is enabled and
		// the project configures at least one supported language; for example, a project whose
		// configured languages all lie outside SUPPORTED_LANGUAGES gets an empty intersection and
		// returns here with neither.
		if (!findingDescriptor.getEnablement().isEnabled() || CollectionUtils
				.intersectionSet(proxy.getAllConfiguredLanguages(), NamingConventionAnalysisStep.SUPPORTED_LANGUAGES)
				.isEmpty()) {
			return;
		}
		// The descriptor is filed under the Comprehensibility category and the Naming group,
		// matching the group it is exposed in below.
		proxy.addFindingsSchemaEntry(ECategory.COMPREHENSIBILITY.getName(), EGroup.NAMING.getName(),
				findingDescriptor);
		// The step runs as a change processor with parallel concurrency.
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(NamingConventionAnalysisStep.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL));
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		template.registerConfiguration(this);
		// The descriptor is added to the code scope whatever the languages are; only its listing
		// in the Naming group depends on a supported language being present.
		addFindingDescriptor(findingDescriptor, template.getCodeScope());
		if (!CollectionUtils.intersectionSet(languages, NamingConventionAnalysisStep.SUPPORTED_LANGUAGES).isEmpty()) {
			template.registerConfigurationItemsCodeScopeAware(EGroup.NAMING, List.of(findingDescriptor));
		}
	}
}
