/*
 * Sets up the architecture analysis for a project. It exposes four dependency-extraction options
 * and defines two finding descriptors. When a project is created it builds the project indexes,
 * the change-processor, post-revision and external-upload triggers, and one findings schema entry
 * per finding and code scope. Trigger parameters and several triggers depend on the merged set of
 * configured languages, so C/C++, ABAP, JavaScript, Dart and Python projects get different setups.
 * registerQualityIndicators separately offers only the options that fit the given languages,
 * always followed by the two findings, in the architecture conformance group.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerResourceCost;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import com.melnevo.index.ai.architecture.ArchitectureGenerationJobsIndex;
import com.melnevo.index.ai.architecture.ArchitectureGenerationProgressIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureFindingsCleaner;
import com.melnevo.index.architecture.ArchitectureMetricsMappingIndexSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceContentSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceDependenciesSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceIndex;
import com.melnevo.index.architecture.IndexBasedArchitectureAnalysis;
import com.melnevo.index.architecture.external.ArchitectureUploadStateCleanupTrigger;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangePersister;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadContentUpdater;
import com.melnevo.index.architecture.incremental.ArchitectureAnalysisSynchronizer;
import com.melnevo.index.architecture.incremental.ArchitectureComponentDependencyIndex;
import com.melnevo.index.architecture.incremental.ArchitectureComponentDependencySynchronizer;
import com.melnevo.index.architecture.incremental.ArchitectureFileDependenciesIndex;
import com.melnevo.index.architecture.incremental.ArchitectureMappingIndex;
import com.melnevo.index.architecture.incremental.ArchitectureScopeSynchronizer;
import com.melnevo.index.architecture.incremental.ArchitectureTypeDependenciesIndex;
import com.melnevo.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.DependencySynchronizer;
import com.melnevo.index.dependencies.ProjectModuleIndex;
import org.solmerio.engine.index.dependencies.ProjectModuleIndexSynchronizer;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.index.dependencies.TypeIndexSynchronizer;
import com.melnevo.index.dependencies.UnresolvedDependenciesIndex;
import com.melnevo.index.dependencies.VariableWriteDependencyIndex;
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsIndex;
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsSynchronizer;
import org.solmerio.engine.index.dependencies.cpp.CppDependencyExtractor;
import com.melnevo.index.dependencies.dart.DartPackagePathsIndex;
import com.melnevo.index.dependencies.dart.DartPubSpecPathsSynchronizer;
import com.melnevo.index.dependencies.javascript.PackageJsonIndex;
import com.melnevo.index.dependencies.javascript.PackageJsonSynchronizer;
import org.solmerio.engine.index.dependencies.javascript.TsConfigPathsIndex;
import org.solmerio.engine.index.dependencies.javascript.TsConfigPathsSynchronizer;
import com.melnevo.index.dependencies.python.PyProjectTomlSynchronizer;
import com.melnevo.index.dependencies.python.PythonPackagePathsIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.external.update.ExternalUploadChangeSynchronizer;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsIndexSynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Reports itself as both a core configuration and a global analysis through constant overrides at
 * the end of the class.
 */
public class ArchitectureAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Used as the language set of both finding descriptors and as the gate in
	 * registerQualityIndicators: if none of the template languages is in this set, no option or
	 * finding items are registered.
	 */
	public static final UnmodifiableSet<ELanguage> SUPPORTED_LANGUAGES = CollectionUtils
			.asUnmodifiable(EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.ABAP, ELanguage.ABAP_DDIC,
					ELanguage.ABAP_CDS, ELanguage.XML, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C,
					ELanguage.JAVASCRIPT, ELanguage.MATLAB, ELanguage.PHP, ELanguage.HANA_VIEW, ELanguage.IEC61131,
					ELanguage.PYTHON, ELanguage.SIMULINK, ELanguage.GOSU, ELanguage.KOTLIN, ELanguage.DART));

	/**
	 * Defaults to false and is the only option passed to the dependency synchronizer trigger
	 * whatever languages are configured, as the "include-third-party-dependencies" parameter.
	 */
	@ConfigExposed(name = "Include 3rd-party dependencies", description = "Whether to consider "
			+ "dependencies to 3rd-party code for which the content is not available in Melnevo. The "
			+ "extracted dependencies will always be type-based.")
	private boolean includeThirdPartyDependencies = false;

	/**
	 * Passed to both the type index and the dependency synchronizer triggers, but only when a
	 * configured language is among the C/C++ extractor's accepted languages; otherwise neither
	 * trigger receives it.
	 */
	@ConfigExposed(name = "Header resolution is case sensitive (only C/C++)", description = "Whether the resolution of header files to types is done "
			+ "case-sensitive. Builds on Windows systems require case-insensitive resolution, but this can lead to "
			+ "false dependencies on unix builds.")
	private boolean performCaseSensitiveHeaderResolution = false;

	/**
	 * Gated exactly like the header resolution option and passed as
	 * "find-dependencies-in-excluded-code" to the same two triggers.
	 */
	@ConfigExposed(name = "Search for dependencies in excluded code (only C/C++)", description = "If enabled, the architecture analysis for C/C++ code also tries to "
			+ "extract dependencies from code that is excluded from the normal analysis. For example, generated code "
			+ "filtered by text filters in the project configuration or code excluded by the preprocessor (e.g., in "
			+ "\"#if 0\" directives). The architecture analysis for most other languages always extracts dependencies "
			+ "from excluded code (excluded by text filters). [documentation](./documentation/howto/improving-analysis-results-for-cpp/#analyzing-excluded-code-in-architecture-analysis)")
	private boolean findCppDependenciesInExcludedCode = false;

	/**
	 * Reaches only the dependency synchronizer trigger, and only when ABAP is among the configured
	 * languages.
	 */
	@ConfigExposed(name = "Include intermediary types in call chain (only ABAP)", description = "Whether to "
			+ " interpret intermediary types in a call chain as dependencies. An intermediary type is, for example, "
			+ "the return type of m in this call: DATA(x) = l_y=>m()->f().")
	private boolean includeIntermediaryTypesInCallChain = false;

	/**
	 * Enabled as RED by default. orElseThrow makes constructing this configuration fail if no
	 * check description is returned for the resource looked up against the runtime class.
	 */
	private final FindingDescriptor policyViolationFinding = new FindingDescriptor("Architecture violation",
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.RED,
			CheckDescriptionLoader.getCheckDescription(getClass(), "cqse-policy-violation.md").orElseThrow());
	/**
	 * Same construction as the policy finding, but with YELLOW default enablement and its own
	 * description resource.
	 */
	private final FindingDescriptor unmatchedTypesFinding = new FindingDescriptor("Unmatched Types",
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.YELLOW,
			CheckDescriptionLoader.getCheckDescription(getClass(), "cqse-unmatched-types.md").orElseThrow());

	/**
	 * Both finding descriptors end up linked to the same four options, and the linking happens
	 * only after autoExpose has run.
	 */
	public ArchitectureAnalysisConfiguration() {
		autoExpose();
		// These strings must match the option field names exactly, because they are resolved by
		// name and the compiler does not check them.
		var parentOptionsFields = new String[] { "includeThirdPartyDependencies", "performCaseSensitiveHeaderResolution",
				"findCppDependenciesInExcludedCode", "includeIntermediaryTypesInCallChain" };
		linkFindingDescriptorOptionsWithoutCodeScopeSupport(policyViolationFinding, parentOptionsFields);
		linkFindingDescriptorOptionsWithoutCodeScopeSupport(unmatchedTypesFinding, parentOptionsFields);
	}

	/**
	 * Runs the setup in a fixed order: indexes first, then the analysis triggers, then the metric
	 * triggers, and finally the findings schema entries.
	 */
	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// getValues yields one language collection per entry, and these are merged into a single
		// set so that a language configured in several places counts once.
		Set<ELanguage> languages = new HashSet<>();
		proxy.getConfiguredLanguages().getValues().forEach(languages::addAll);
		createIndexes(proxy);
		createTriggers(proxy, languages);
		createArchitectureMetricTriggers(proxy);

		// Two entries are added per code scope, both in the "Architecture Conformance" group and
		// keyed by finding name, so a project with three code scopes gets six entries.
		for (CodeScopeName codeScopeName : proxy.getCodeScopeNames()) {
			proxy.addFindingsSchemaEntry("Architecture Conformance", policyViolationFinding.getName(),
					policyViolationFinding, codeScopeName);
			proxy.addFindingsSchemaEntry("Architecture Conformance", unmatchedTypesFinding.getName(),
					unmatchedTypesFinding, codeScopeName);
		}
	}

	/**
	 * Creates triggers in this order: type index, project modules, the dependency synchronizer
	 * together with its path synchronizers, the architecture analysis and synchronization steps,
	 * the upload cleanup, external uploads, and finally the ABAP-only trigger. Each change
	 * processor is marked either PARALLEL or OUTPUT_ISOLATED.
	 */
	private void createTriggers(ProjectCreationProxy proxy, Set<ELanguage> languages)
			throws ProjectConfigurationException {
		createTriggerForTypeIndexSynchronizer(proxy, languages);
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(ProjectModuleIndexSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
		createTriggerForDependencySynchronizer(proxy, languages);
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(IndexBasedArchitectureAnalysis.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(ArchitectureAnalysisSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(ArchitectureScopeSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(ArchitectureFindingsCleaner.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(ArchitectureReferenceContentSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(ArchitectureComponentDependencySynchronizer.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(ArchitectureReferenceDependenciesSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
		// Registered for every EAnalysisState value with LIGHT resource cost, so the cleanup step
		// is scheduled after revision analysis in any state.
		proxy.createPostRevisionAnalysisTrigger(
				TriggerBuilder.ofPostRevisionAnalysisStep(ArchitectureUploadStateCleanupTrigger.class)
						.withConcurrency(ETriggerConcurrency.PARALLEL)
						.configureScheduling(config -> config.setResourceCost(ETriggerResourceCost.LIGHT)),
				EAnalysisState.values());
		createExternalArchitectureUploadTriggers(proxy);
		configureAbapSupport(proxy, languages);
	}

	/**
	 * The trigger is always created. The two C/C++ parameters are added only if at least one
	 * configured language is accepted by the C/C++ dependency extractor, so a project without such
	 * a language gets a parameterless trigger.
	 */
	private void createTriggerForTypeIndexSynchronizer(ProjectCreationProxy proxy, Set<ELanguage> languages)
			throws ProjectConfigurationException {
		TriggerBuilder<TypeIndexSynchronizer> triggerBuilder = TriggerBuilder
				.ofChangeProcessor(TypeIndexSynchronizer.class).withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED);
		if (CppDependencyExtractor.ACCEPTED_LANGUAGES.stream().anyMatch(languages::contains)) {
			triggerBuilder.setTriggerParameter("perform-case-sensitive-header-resolution",
					performCaseSensitiveHeaderResolution);
			triggerBuilder.setTriggerParameter("find-dependencies-in-excluded-code", findCppDependenciesInExcludedCode);
		}
		proxy.createTrigger(triggerBuilder);
	}

	/**
	 * Builds the dependency synchronizer trigger with up to four parameters. Third-party inclusion
	 * is always set, the two C/C++ options are set only for an accepted C/C++ language, and the
	 * intermediary-types option is set only for ABAP.
	 */
	private void createTriggerForDependencySynchronizer(ProjectCreationProxy proxy, Set<ELanguage> languages)
			throws ProjectConfigurationException {
		TriggerBuilder<DependencySynchronizer> triggerBuilder = TriggerBuilder
				.ofChangeProcessor(DependencySynchronizer.class).withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED);
		triggerBuilder.setTriggerParameter("include-third-party-dependencies", includeThirdPartyDependencies);
		if (CppDependencyExtractor.ACCEPTED_LANGUAGES.stream().anyMatch(languages::contains)) {
			triggerBuilder.setTriggerParameter("perform-case-sensitive-header-resolution",
					performCaseSensitiveHeaderResolution);
			triggerBuilder.setTriggerParameter("find-dependencies-in-excluded-code", findCppDependenciesInExcludedCode);
		}
		if (languages.contains(ELanguage.ABAP)) {
			triggerBuilder.setTriggerParameter("include-intermediary-types-in-call-chain",
					includeIntermediaryTypesInCallChain);
		}

		// Runs after the parameters are set but before the builder is handed to the proxy. This
		// keeps the path synchronizer triggers ahead of the dependency synchronizer trigger.
		createLanguageSpecificPathSynchronizerTriggers(proxy, languages);

		proxy.createTrigger(triggerBuilder);
	}

	/**
	 * The dependency synchronizer requires index entries of the following indices for the dependency analysis:
	 * <ul>
	 *     <li>{@link PackageJsonIndex}</li>
	 *     <li>{@link TsConfigPathsIndex}</li>
	 *     <li>{@link DartPackagePathsIndex}</li>
	 * </ul>
	 * These indices can only be built by synchronizers. Therefore, it must be ensured that the respective
	 * trigger is created before the dependency synchronizer trigger.
	 */
	private static void createLanguageSpecificPathSynchronizerTriggers(ProjectCreationProxy proxy,
			Set<ELanguage> languages) throws ProjectConfigurationException {

		// JavaScript gets two path triggers, Dart and Python one each. A project using none of
		// these four languages gets no trigger from this method.
		if (languages.contains(ELanguage.JAVASCRIPT)) {
			proxy.createTrigger(TriggerBuilder.ofChangeProcessor(TsConfigPathsSynchronizer.class)
					.withConcurrency(ETriggerConcurrency.PARALLEL));
			proxy.createTrigger(TriggerBuilder.ofChangeProcessor(PackageJsonSynchronizer.class)
					.withConcurrency(ETriggerConcurrency.PARALLEL));
		}
		if (languages.contains(ELanguage.DART)) {
			proxy.createTrigger(TriggerBuilder.ofChangeProcessor(DartPubSpecPathsSynchronizer.class)
					.withConcurrency(ETriggerConcurrency.PARALLEL));
		}
		if (languages.contains(ELanguage.PYTHON)) {
			proxy.createTrigger(TriggerBuilder.ofChangeProcessor(PyProjectTomlSynchronizer.class)
					.withConcurrency(ETriggerConcurrency.PARALLEL));
		}
	}

	/**
	 * Only the trigger depends on ABAP; the matching AbapThirdPartyPathsIndex is created
	 * unconditionally in createIndexes.
	 */
	private static void configureAbapSupport(ProjectCreationProxy proxy, Set<ELanguage> languages)
			throws ProjectConfigurationException {
		if (!languages.contains(ELanguage.ABAP)) {
			return;
		}

		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(AbapThirdPartyPathsSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL));
	}

	/**
	 * Creates every index regardless of the configured languages. The same DependencyListIndex
	 * type is registered twice, under "dependencies" and "inverse-dependencies", and the commit
	 * tree index takes its name from the architecture upload type.
	 */
	private static void createIndexes(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(DependencyListIndex.class, "dependencies");
		proxy.createProjectIndex(DependencyListIndex.class, "inverse-dependencies");
		proxy.createProjectIndex(TypeDependencyIndex.class);
		proxy.createProjectIndex(UnresolvedDependenciesIndex.class);
		proxy.createProjectIndex(ArchitectureAssessmentIndex.class);
		proxy.createProjectIndex(ArchitectureReferenceIndex.class);
		proxy.createProjectIndex(ArchitectureMappingIndex.class);
		proxy.createProjectIndex(ArchitectureFileDependenciesIndex.class);
		proxy.createProjectIndex(ArchitectureTypeDependenciesIndex.class);
		proxy.createProjectIndex(ArchitectureComponentDependencyIndex.class);
		proxy.createProjectIndex(ArchitectureGenerationJobsIndex.class);
		proxy.createProjectIndex(ArchitectureGenerationProgressIndex.class);
		proxy.createProjectIndex(ProjectModuleIndex.class);
		proxy.createProjectIndex(CommitTreeIndex.class, EExternalUploadType.ARCHITECTURE.getCommitTreeName());
		proxy.createProjectIndex(VariableWriteDependencyIndex.class);
		proxy.createProjectIndex(AbapThirdPartyPathsIndex.class);
		proxy.createProjectIndex(TsConfigPathsIndex.class);
		proxy.createProjectIndex(PackageJsonIndex.class);
		proxy.createProjectIndex(DartPackagePathsIndex.class);
		proxy.createProjectIndex(PythonPackagePathsIndex.class);
	}

	/**
	 * All four triggers serve the ARCHITECTURE upload type: a change synchronizer, a change
	 * retriever, a change persister keyed by that type's connector id, and a content updater.
	 * Unlike the other triggers, the persister uses default concurrency.
	 */
	private static void createExternalArchitectureUploadTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createTrigger(
				ExternalUploadChangeSynchronizer.createChangeSynchronizer(EExternalUploadType.ARCHITECTURE));
		proxy.createTrigger(
				ExternalUploadChangeRetrieverBase.createChangeRetriever(EExternalUploadType.ARCHITECTURE));
		proxy.createTrigger(
				TriggerBuilder.ofChangePersister(ExternalArchitectureUploadChangePersister.class,
						EExternalUploadType.ARCHITECTURE.getConnectorId()).withDefaultConcurrency());
		proxy.createTrigger(
				TriggerBuilder.ofChangeProcessor(ExternalArchitectureUploadContentUpdater.class)
						.withConcurrency(ETriggerConcurrency.PARALLEL));
	}

	/**
	 * Adds the two metric triggers, the mapping index synchronizer running in parallel and the
	 * metrics index synchronizer output-isolated.
	 */
	private static void createArchitectureMetricTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createTrigger(
				TriggerBuilder.ofChangeProcessor(ArchitectureMetricsMappingIndexSynchronizer.class)
						.withConcurrency(ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(ArchitectureMetricsIndexSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/**
	 * Always registers this configuration with the template, even when the early return below then
	 * skips every option and finding.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> enabledTools) throws ProjectConfigurationException {
		template.registerConfiguration(this);

		// For example, if none of the given languages is in SUPPORTED_LANGUAGES, nothing beyond
		// the configuration itself is registered.
		if (CollectionUtils.intersectionSet(languages, SUPPORTED_LANGUAGES).isEmpty()) {
			return;
		}

		// Wrapped in an ArrayList because the singleton list alone could not take the later adds.
		// The third-party option is therefore always the first item.
		List<ConfigurationItemBase> items = new ArrayList<>(
				Collections.singletonList(getOptionForField("includeThirdPartyDependencies")));

		// The ABAP option is added before the C/C++ options, and both findings always come last.
		if (languages.contains(ELanguage.ABAP)) {
			items.add(getOptionForField("includeIntermediaryTypesInCallChain"));
		}
		// This gate uses the C/C++/managed C++ language group, while the trigger setup uses the
		// C/C++ extractor's accepted languages.
		if (LanguageGroups.C_CPP_AND_MS_CLI.stream().anyMatch(languages::contains)) {
			items.add(getOptionForField("performCaseSensitiveHeaderResolution"));
			items.add(getOptionForField("findCppDependenciesInExcludedCode"));
		}
		items.addAll(Arrays.asList(policyViolationFinding, unmatchedTypesFinding));
		template.registerConfigurationItems(QualityModel.EGroup.ARCHITECTURE_CONFORMANCE, items);
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	@Override
	public boolean isGlobalAnalysis() {
		return true;
	}

}
