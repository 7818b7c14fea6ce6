/*
 * Builds the list of analysis configuration contributors and registers each one as a factory
 * rather than a ready instance. Some contributors apply to all languages, some only to a language
 * or language group, and some only to code, and one is included only when a feature toggle is on.
 * After the base class has contributed to the templates, contributeToTemplates switches on
 * selected finding-indicator options in the default-code-scope template. It does this for the
 * architecture category and for four other quality categories.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.analyses.StructuringConfiguration;

import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralAnalysisConfiguration;

import org.solmerio.engine.index.configuration.analyses.CommentAnalysisConfiguration;

import com.melnevo.core.analysis.configuration.AnalysisContributorBase;
import com.melnevo.core.analysis.configuration.ConfigurationTemplateManager;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import com.melnevo.index.configuration.rust.RustLanguageAdjustmentConfiguration;

import eu.galriro.check.framework.core.QualityModel;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.function.ConsumerWithException;

/**
 * Contributes Melnevo's analysis components for incremental analysis
 */
public class AnalysisContributor extends AnalysisContributorBase {

	/**
	 * Registration order follows the order of the calls below; every contributor is given as a
	 * constructor reference or lambda.
	 */
	public AnalysisContributor() {
		super();

		// Two different CoreConfiguration classes are registered: the fully qualified one from the
		// core runtime package and the one in this package.
		registerContributor(com.melnevo.core.runtime.impl.analysis.CoreConfiguration::new);
		registerContributor(CoreConfiguration::new);
		registerContributor(StructuringConfiguration::new);
		registerContributor(RepositoryConfiguration::new);
		// The lambda reads the globalStorageSystem field when it is invoked, not at the moment of
		// registration.
		registerContributor(() -> new ResourceConfiguration(globalStorageSystem));
		registerContributor(FileMetadataConfiguration::new, LanguageGroups.SAP_LANGUAGES);
		// Copying keeps the shared C language group unchanged when RUST is added. Rust therefore
		// receives both the general adjustment here and the Rust-specific one below, while
		// compilation databases stay limited to the C group.
		EnumSet<ELanguage> languagesUsingTargetTriple = EnumSet.copyOf(LanguageGroups.C_AND_DERIVATIVES);
		languagesUsingTargetTriple.add(ELanguage.RUST);
		registerContributor(LanguageAdjustmentConfiguration::new, languagesUsingTargetTriple);
		registerContributor(CompilationDatabasesConfiguration::new, LanguageGroups.C_AND_DERIVATIVES);
		registerContributor(RustLanguageAdjustmentConfiguration::new, ELanguage.RUST);
		registerContributor(SwiftLanguageAdjustmentConfiguration::new, ELanguage.SWIFT);
		registerContributor(CloningConfiguration::new);
		registerCodeOnlyContributor(CommentAnalysisConfiguration::new);
		registerContributor(PreCommitAnalysisConfiguration::new);
		registerContributor(ArchitectureAnalysisConfiguration::new);
		registerContributor(NamingConventionConfiguration::new);
		registerContributor(AbapAnalysisConfiguration::new, ELanguage.ABAP);
		registerContributor(TestCoverageConfiguration::new);
		registerContributor(SimulinkAnalysisConfiguration::new, ELanguage.SIMULINK);
		registerContributor(SimulinkNamingConventionAnalysisConfiguration::new, ELanguage.SIMULINK);
		registerContributor(SimulinkCloneConfiguration::new, ELanguage.SIMULINK);
		// The toggle is read once, during construction, so changing it later does not register or
		// remove this contributor.
		if (EFeatureToggle.ENABLE_EXPERIMENTAL_BINARY_SIZE_CHECKS.isEnabled()) {
			registerContributor(BinarySizeAnalysisConfiguration::new,
					BinarySizeAnalysisConfiguration.SUPPORTED_LANGUAGES);
		}
		registerContributor(ChecksConfiguration::new);
		registerContributor(WorkItemCoreConfiguration::new);
		registerContributor(WorkItemMetricsCoreConfiguration::new);
		registerContributor(DataflowAnalysisConfiguration::new);
		registerContributor(TaintAnalysisConfiguration::new);
		registerContributor(TestGapConfiguration::new);
		registerContributor(TestSupportConfiguration::new);
		registerCodeOnlyContributor(RedundantLiteralAnalysisConfiguration::new);
		registerCodeOnlyContributor(CopyrightLicenseAnalysisConfiguration::new);
		registerContributor(TeamAnalysisConfiguration::new);
		registerContributor(InconsistentCloneChangeAlertConfiguration::new);

		registerCodeOnlyContributor(ReviewAnalysisConfiguration::new);
	}

	/**
	 * Returns one above Integer.MIN_VALUE, so only a contributor whose hint is Integer.MIN_VALUE
	 * itself has a smaller value.
	 */
	@Override
	public int orderingHint() {
		return Integer.MIN_VALUE + 1;
	}

	@Override
	public void contributeToTemplates(
			ConfigurationTemplateManager templateManager,
			CodeScopeAware<Set<ELanguage>> languagesPerCodeScope,
			CodeScopeAware<Set<EAnalysisTool>> toolsPerCodeScope,
			GlobalStorageSystem storageSystem
	) throws ProjectConfigurationException {
		// The base class runs first so that the quality indicators exist in the templates; run in
		// the other order, the lookups below could find none and change nothing.
		super.contributeToTemplates(templateManager, languagesPerCodeScope, toolsPerCodeScope, storageSystem);
		enableQualityIndicatorOptionsForDefaultDashboards(templateManager);
	}

	private static void enableQualityIndicatorOptionsForDefaultDashboards(ConfigurationTemplateManager templateManager) throws ProjectConfigurationException {
		// For architecture, both the red and the yellow findings-density options are set to true
		// as value and default in the default code scope.
		adjustIndicatorIfAvailable(templateManager, Set.of(QualityModel.ECategory.ARCHITECTURE.getName()),
				categoryTemplate -> {
					categoryTemplate
							.getOption("Findings Density (Red)")
							.setValueAndDefaultValue("true", com.melnevo.core.analysis.configuration.model.CodeScopeAware.DEFAULT_CODE_SCOPE);

					categoryTemplate
							.getOption("Findings Density (Yellow)")
							.setValueAndDefaultValue("true", com.melnevo.core.analysis.configuration.model.CodeScopeAware.DEFAULT_CODE_SCOPE);
				});

		// Each of these four categories has its red findings count and its findings density
		// switched on.
		adjustIndicatorIfAvailable(templateManager, Set.of(
						QualityModel.ECategory.COMPREHENSIBILITY.getName(),
						QualityModel.ECategory.DOCUMENTATION.getName(),
						QualityModel.ECategory.CORRECTNESS.getName(),
						QualityModel.ECategory.ERROR_HANDLING.getName()),
				categoryTemplate -> {
					categoryTemplate
							.getOption("Number of Findings (Red)")
							.setValueAndDefaultValue("true", com.melnevo.core.analysis.configuration.model.CodeScopeAware.DEFAULT_CODE_SCOPE);

					categoryTemplate
							.getOption("Findings Density")
							.setValueAndDefaultValue("true", com.melnevo.core.analysis.configuration.model.CodeScopeAware.DEFAULT_CODE_SCOPE);
				});
	}

	/**
	 * Looks up each named category in the default-code-scope template and applies the adjuster
	 * only where an indicator exists, so missing categories are skipped silently. Because Set.of
	 * gives no iteration order, categories are handled in an unspecified order. An exception from
	 * the adjuster stops the loop, and any categories not yet handled stay unchanged.
	 */
	private static void adjustIndicatorIfAvailable(
			ConfigurationTemplateManager templateManager,
			Set<String> qualityCategories,
			ConsumerWithException<QualityIndicatorTemplate, ProjectConfigurationException> adjuster)
			throws ProjectConfigurationException {

		for (String category : qualityCategories) {
			var categoryTemplate = templateManager
					.getConfigurationTemplate(com.melnevo.core.analysis.configuration.model.CodeScopeAware.DEFAULT_CODE_SCOPE)
					.getQualityIndicator(category);

			if (categoryTemplate != null) {
				adjuster.accept(categoryTemplate);
			}
		}
	}

}
