/*
 * Supplies one finding descriptor for writes to SAP standard tables in ABAP code and uses it in
 * both template registration and project configuration. The descriptor is built once on first use
 * and then cached in a field. When a project is configured, the method stops early if the
 * descriptor's enablement is off. Otherwise it adds one findings schema entry per code scope and
 * creates a parallel change-processor trigger for NoWriteToStandardTableAnalysisStep.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.index.findings.abap.NoWriteToStandardTableAnalysisStep;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A project configuration class for the "No write access to SAP standard tables" check.
 */
public class AbapAnalysisConfiguration extends AnalysisConfigurationBase {

	private static final String CHECK_DESCRIPTION_FILE = "cqse-no-write-to-standard-table.md";

	private FindingDescriptor findingDescriptor;

	/**
	 * Builds the descriptor lazily and reuses it on later calls. The description text is loaded
	 * relative to this class, and orElseThrow makes the first call throw if that resource is not
	 * found.
	 */
	private FindingDescriptor getFindingDescriptor() {
		if (findingDescriptor == null) {
			findingDescriptor = new FindingDescriptor(
					"cqse-no-write-to-standard-table",
					"No write access to SAP standard tables",
					EAnalysisTool.MELNEVO,
					EnumSet.of(ELanguage.ABAP),
					EFindingEnablement.YELLOW,
					CheckDescriptionLoader.getCheckDescription(getClass(), CHECK_DESCRIPTION_FILE).orElseThrow()
			);
		}
		return findingDescriptor;
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		FindingDescriptor descriptor = getFindingDescriptor();

		// Leaving here creates neither schema entries nor a trigger, so a disabled check produces
		// no findings for the project.
		if (!descriptor.getEnablement().isEnabled()) {
			return;
		}

		// Each code scope of the project gets its own entry in the bad-practice group, keyed by
		// the descriptor name.
		for (CodeScope codeScope : proxy.getCodeScopes()) {
			proxy.addFindingsSchemaEntry(QualityModel.EGroup.BAD_PRACTICE.getName(), descriptor.getName(),
					descriptor, codeScope.getName());
		}

		proxy.createTrigger(
				TriggerBuilder.ofChangeProcessor(NoWriteToStandardTableAnalysisStep.class)
						.withConcurrency(ETriggerConcurrency.PARALLEL)
		);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// The configuration is registered with the template even when ABAP is not among the
		// languages.
		template.registerConfiguration(this);

		FindingDescriptor descriptor = getFindingDescriptor();

		// The descriptor is always added for the template's code scope; the bad-practice items
		// below are registered only when ABAP is in the language set.
		addFindingDescriptor(descriptor, template.getCodeScope());

		if (languages.contains(ELanguage.ABAP)) {
			template.registerConfigurationItemsCodeScopeAware(
					QualityModel.EGroup.BAD_PRACTICE,
					List.of(descriptor)
			);
		}
	}
}
