/*
 * Declares the clone-detection settings and turns them into project setup: per-code-scope options
 * and finding/metric descriptors are validated, then clone indexes, coverage metrics, finding
 * schema entries and two change-processor triggers are created. configureProjectInternal runs the
 * steps in a fixed order (validation, indexes, metrics, findings, triggers), so an invalid
 * combination throws before anything is registered. registerQualityIndicators runs separately per
 * template and scope, exposing only the items that fit the template's languages. Normal clone
 * findings, the clone coverage metric, the code minimum length and the code exclude patterns vary
 * per code scope; the other options and descriptors are shared by all scopes.
 */
package com.melnevo.index.configuration;

import com.google.common.base.Verify;
import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.EMetricValueType;
import com.melnevo.core.runtime.impl.analysis.CoreConfiguration;
import com.melnevo.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.CloneChunkIndexInverter;
import com.melnevo.index.code_clones.CloneChunkIndexSynchronizer;
import com.melnevo.index.code_clones.CloneClassIndex;
import com.melnevo.index.code_clones.CloneListIndex;
import com.melnevo.index.code_clones.CloneSynchronizer;
import com.melnevo.index.code_clones.CloneWiaUtils;
import com.melnevo.wia.WiaUtils;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.SequencedCollection;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.Unmodifiable;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Settings for clone detection.
 */
public class CloningConfiguration extends AnalysisConfigurationBase {

	/**
	 * Default minimum code clone length in statements; for a COBOL-only template,
	 * registerQualityIndicators replaces it with DEFAULT_CLONE_MIN_LENGTH_COBOL.
	 */
	private static final int DEFAULT_CODE_CLONE_MIN_LENGTH = 10;
	private static final int DEFAULT_SPEC_ITEM_CLONE_MIN_LENGTH = 50;

	/** The default minimal code clone length if COBOL is the only language. */
	private static final int DEFAULT_CLONE_MIN_LENGTH_COBOL = 20;

	/** The default setting for the parameter limiting the size of a clone class. */
	private static final int DEFAULT_CLONE_CLASS_SIZE_LIMIT = 50;

	/**
	 * The maximum length of code chunks.
	 */
	private static final int CLONE_INDEX_CHUNK_SIZE = 5;

	/**
	 * The maximum chunk length to use when gapped clones are enabled (see {@link #allowCodeGaps}).
	 */
	private static final int CLONE_INDEX_CHUNK_SIZE_GAPPED = 3;

	/**
	 * Path of the clone description as resource. Contains an "ADDITIONAL_INFO" replacement string.
	 * {@link #getCloneFindingDescription} replaces it with additional info for each clone finding type.
	 */
	public static final String CLONE_DESCRIPTION_PATH = "cqse-clone.md";

	/** The path of the spec clone description resource. */
	private static final String SPECIFICATION_CLONE_DESCRIPTION_PATH = "cqse-specification-clone.md";

	/** Name of the code clone coverage metric. */
	public static final String CLONE_COVERAGE_METRIC_NAME = "Clone Coverage";

	/** Name of the cross component clone coverage metric. */
	public static final String CROSS_COMPONENT_CLONE_COVERAGE_METRIC_NAME = "Cross Component Clone Coverage";

	/** Name of the intra component clone coverage metric. */
	public static final String INTRA_COMPONENT_CLONE_COVERAGE_METRIC_NAME = "Intra Component Clone Coverage";

	/**
	 * Held per code scope and passed whole to the synchronizer trigger, so each scope can use its
	 * own minimum; only this option and ignoreCodePatternList among the plain options are declared
	 * code-scope aware.
	 */
	@ConfigExposed(name = "Minimal code clone length", description = "The minimal length of detected clones in statements.")
	private CodeScopeAware<Integer> codeCloneMinLength = CodeScopeAware.defaultCodeScopeWithValue(DEFAULT_CODE_CLONE_MIN_LENGTH);

	/**
	 * Unlike the code length, one value applies to every scope; it is measured in words (see
	 * SPECIFICATION_CLONE_FINDING_PROPERTIES).
	 */
	@ConfigExposed(name = "Minimal spec item clone length", description = "The minimal length of detected clones in spec items.")
	private int specItemCloneMinLength = DEFAULT_SPEC_ITEM_CLONE_MIN_LENGTH;

	/**
	 * Forwarded unchanged to the synchronizer as "code-clone-class-size-limit".
	 */
	@ConfigExposed(name = "Code clone instance limit",
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "Clone classes with more than the given number of clone instances will not be reported. " +
					"Note that very large clone classes will increase the memory consumption and run-time " +
					"significantly. If clones are potentially lost due to these settings, this will be shown in the " +
					"worker log.\n")
	private int codeCloneClassSizeLimit = DEFAULT_CLONE_CLASS_SIZE_LIMIT;

	@ConfigExposed(name = "Spec item clone instance limit",
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "Clone classes with more than the given number of clone instances will not be reported. " +
					"Note that very large clone classes will increase the memory consumption and run-time " +
					"significantly. If clones are potentially lost due to these settings, this will be shown in the " +
					"worker log.\n")
	private int specItemCloneClassSizeLimit = DEFAULT_CLONE_CLASS_SIZE_LIMIT;

	/**
	 * Per-scope glob list; getMergedExcludePatterns appends ignoreSpecItemPatternList to each
	 * scope's list, so both triggers see the union.
	 */
	@ConfigExposed( name = "Exclude Path Patterns",
		visibility = ConfigExposed.EConfigVisibility.EXPERT,
		description = "List of glob patterns for which paths should be ignored in the code clone detection. " +
			"(e.g. **/Foo.java)")
	private CodeScopeAware<List<String>> ignoreCodePatternList = CodeScopeAware.defaultCodeScopeWithValue(
		CollectionUtils.emptyList());

	/**
	 * Shared by all scopes and merged into every scope's code pattern list before it reaches the
	 * triggers.
	 */
	@ConfigExposed( name = "Exclude Spec Item Patterns",
		visibility = ConfigExposed.EConfigVisibility.EXPERT,
		description = "List of glob patterns for which paths should be ignored in the spec item clone detection. " +
			"(e.g. My Area/**)")
	private List<String> ignoreSpecItemPatternList = CollectionUtils.emptyList();

	/**
	 * Setting this shrinks the chunk length of the shared chunk index from 5 to 3, and
	 * verifyComponentRelatedConfig rejects it together with exclusiveIntraComponentDetection.
	 */
	@ConfigExposed( name = "Allow code gaps",
		description = "Whether to allow gaps in the detected clones.",
		visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL)
	private boolean allowCodeGaps = false;

	/**
	 * Also shrinks the shared chunk length to CLONE_INDEX_CHUNK_SIZE_GAPPED, because
	 * determineChunkLength computes one length for code and spec items.
	 */
	@ConfigExposed( name = "Allow spec item gaps",
		description = "Whether to allow gaps in the detected clones.",
		visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL)
	private boolean allowSpecItemGaps = false;

	@ConfigExposed( name = "Include closed spec items",
		description = "Whether to include clones in closed spec items.",
		visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private boolean includeClosedSpecItems = false;

	/**
	 * Passed to the synchronizer only when isCrossComponentCloneDetectionEnabled is true;
	 * otherwise the trigger gets no architecture parameter.
	 */
	@ConfigExposed( name = "Component-based Clone Analysis: Architecture filename",
		description = "The path of the architecture file that defines the components to be used for cross and/or intra component clone detection",
		visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private String crossComponentArchitectureFilename = "clone_analysis_components.architecture";

	/**
	 * When true, verifyComponentRelatedConfig throws if normal clones in any scope,
	 * cross-component clones, spec item clones, cross-component coverage or code gaps are enabled.
	 */
	@ConfigExposed( name = "Enable exclusive intra-component detection",
		description = """
			Enables an *alternative mode* for intra-component clone detection that detects clones within the components specified by the cross-component architecture. \
			Cross-component clones cannot be detected in this mode, but potentially more intra-component clones, esp. if code is shared between components. \s
			**Note:** This mode generates clone findings only if the cross-component architecture file is present and contains components. \
			All files that do not belong to a component are ignored.
			""",
		visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private boolean exclusiveIntraComponentDetection = false;

	/**
	 * Per-scope coverage metric; if normal clone findings are active in any scope, this metric may
	 * only be active in scopes where the finding is active too.
	 */
	private CodeScopeAware<MetricDescriptor> cloneCoverageMetric = CodeScopeAware.defaultCodeScopeWithValue(
		new MetricDescriptor(
			CLONE_COVERAGE_METRIC_NAME,
			"The relative amount of statements covered by at least one clone."
		)
	);

	/**
	 * Shared by all scopes; when active it adds its own numerator metric and also makes
	 * createCloneCoverageMetrics register the shared "units" denominator.
	 */
	private MetricDescriptor crossComponentCloneCoverageMetric =
		new MetricDescriptor(
			CROSS_COMPONENT_CLONE_COVERAGE_METRIC_NAME,
			"The relative amount of statements covered by at least one cross component clone.",
			false,
			ConfigExposed.EConfigVisibility.EXPERT
		);

	private MetricDescriptor intraComponentCloneCoverageMetric =
		new MetricDescriptor(
			INTRA_COMPONENT_CLONE_COVERAGE_METRIC_NAME,
			"The relative amount of statements covered by at least one intra component clone.",
			false,
			ConfigExposed.EConfigVisibility.EXPERT
		);

	/**
	 * Copied into the normal clone finding via setPropertyDescription; the cross- and
	 * intra-component findings pass null and so get no property descriptions.
	 */
	private static final Map<String, String> CLONE_FINDING_PROPERTIES = Map.of(
		"Instances",
		"The number of clone instances, i.e., in how many locations in the source code does the fragment exist.",
		"Length",
		"The length of the clone, i.e., how many statements are duplicated.",
		"Gaps",
		"The maximal number of different statements between any pair of the cloned fragments."
	);

	/**
	 * Same keys as the code map, but length and gaps count words instead of statements.
	 */
	private static final Map<String, String> SPECIFICATION_CLONE_FINDING_PROPERTIES = Map.of(
		"Instances",
		"The number of the clone instances, i.e., in how many locations does the fragment exist.",
		"Length", "The length of the clone, i.e., how many words are duplicated.",
		"Gaps",
		"The maximal number of different words between any pair of the cloned fragments."
	);

	/**
	 * The only finding descriptor that differs per scope; configureProjectInternal registers each
	 * scope's value and the trigger gets its activity as a per-scope map.
	 */
	private final CodeScopeAware<FindingDescriptor> cloneFinding =
		CodeScopeAware.defaultCodeScopeWithValue(
			createCloneFinding(
				"Clones",
				EFindingEnablement.YELLOW,
				ConfigExposed.EConfigVisibility.DEFAULT,
				null,
				CLONE_FINDING_PROPERTIES
			)
		);

	/**
	 * Shared across scopes; its extra text is spliced into the common clone description by
	 * getCloneFindingDescription.
	 */
	private final FindingDescriptor crossComponentCloneFinding =
		createCloneFinding(
			"Cross Component Clones",
			EFindingEnablement.OFF,
			ConfigExposed.EConfigVisibility.EXPERT,
			"Cross Component Clones are Clones that have at " +
				"least one sibling in another component as defined in the cross component cloning architecture.",
			null
		);

	private final FindingDescriptor intraComponentCloneFinding =
		createCloneFinding(
			"Intra Component Clones",
			EFindingEnablement.OFF,
			ConfigExposed.EConfigVisibility.EXPERT,
			"Intra Component Clones are Clones where all siblings are located within the same component as per the " +
				"component definitions in the cross component cloning architecture",
			null
		);

	/**
	 * Built eagerly, so a missing description resource makes constructing this configuration fail
	 * via orElseThrow.
	 */
	private final FindingDescriptor specificationCloneFinding = createSpecificationCloneFinding();

	/**
	 * Builds a clone finding whose languages are all ELanguage values except those returned by
	 * WiaUtils.getWiaEnabledLanguages and KUBERNETES, and whose description is the shared resource
	 * text with additionalDescriptionInfo spliced in.
	 */
	private static FindingDescriptor createCloneFinding(String idAndReadableName, EFindingEnablement findingEnablement,
														ConfigExposed.EConfigVisibility visibility,
														String additionalDescriptionInfo,
														@Nullable Map<String, String> properties) {
        FindingDescriptor findingDescriptor = new FindingDescriptor(
            idAndReadableName, EAnalysisTool.MELNEVO,
            CollectionUtils.differenceSet(
                EnumSet.allOf(ELanguage.class),
                WiaUtils.getWiaEnabledLanguages(),
                Set.of(ELanguage.KUBERNETES)
            ),
            findingEnablement,
            visibility,
            getCloneFindingDescription(additionalDescriptionInfo)
        );
        // Null properties, as for the cross- and intra-component findings, leave the descriptor
        // without property descriptions.
        if (properties != null) {
			properties.forEach(findingDescriptor::setPropertyDescription);
        }
        return findingDescriptor;
    }

	/**
	 * Uses the two-string constructor with the fixed id "spec-item-clones" and the readable name
	 * "Clones", restricted to CloneWiaUtils.getSupportedLanguages.
	 */
	private static FindingDescriptor createSpecificationCloneFinding() {
		FindingDescriptor findingDescriptor = new FindingDescriptor(
			"spec-item-clones",
			"Clones",
            EAnalysisTool.MELNEVO,
            CloneWiaUtils.getSupportedLanguages(),
			EFindingEnablement.YELLOW,
			ConfigExposed.EConfigVisibility.DEFAULT,
			CheckDescriptionLoader.getCheckDescription(
				CloningConfiguration.class,
				SPECIFICATION_CLONE_DESCRIPTION_PATH
			).orElseThrow()
		);
		SPECIFICATION_CLONE_FINDING_PROPERTIES.forEach(findingDescriptor::setPropertyDescription);
		return findingDescriptor;
	}

    /**
     * Loads the shared clone description and replaces the "<ADDITIONAL_INFO>" placeholder; the
     * resource must exist, otherwise orElseThrow throws while field initializers run.
     */
    private static String getCloneFindingDescription(@Nullable String additionalInfo) {
		String baseDescription = CheckDescriptionLoader.getCheckDescription(
			CloningConfiguration.class,
			CLONE_DESCRIPTION_PATH
		).orElseThrow();
        // Without extra info the placeholder is replaced by nothing, so the normal clone finding
        // (which passes null) shows only the base text.
        String replacementString = "";
        if (!StringUtils.isEmpty(additionalInfo)) {
            // The trailing newline keeps the added sentence apart from whatever follows the
            // placeholder in the resource.
            replacementString = additionalInfo + "\n";
        }
        return baseDescription.replace("<ADDITIONAL_INFO>", replacementString);
    }

	/**
	 * Validation runs first so an invalid option combination throws before any index, metric,
	 * finding entry or trigger is created.
	 */
	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		verifyNormalCloneMetricAndFindings();
		verifyComponentRelatedConfig();
		// Indexes are created even when cloning is disabled; only the triggers are skipped in that
		// case.
		createIndexes(proxy);
		createCloneCoverageMetrics(proxy);
		// Finding entries are added for every scope, whether or not the findings are active there.
		for (CodeScopeName scopeName : proxy.getCodeScopeNames()) {
			addFindingSchemaEntries(proxy, scopeName);
		}
		createTriggers(proxy);
	}

	private void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// With nothing active in any scope and no shared option active, no triggers are created,
		// so the indexes stay unfilled.
		if (!isCloningEnabled()) {
			return;
		}

		// Both triggers receive the same per-scope enablement, so chunk indexing and clone
		// detection are switched on for the same scopes.
		CodeScopeAware<Boolean> perScopeEnablement = getCloneAnalysisEnablementPerScope(proxy.getCodeScopeNames());
		createCloneChunkIndexTrigger(proxy, perScopeEnablement);
		createCloneSynchronizerTrigger(proxy, perScopeEnablement);
	}

	/**
	 * Adds all four clone finding kinds under the redundancy category for the scope; only the
	 * normal clone finding uses the scope-specific descriptor, the others are the same objects for
	 * every scope.
	 */
	private void addFindingSchemaEntries(ProjectCreationProxy proxy, CodeScopeName scopeName) {
		proxy.addFindingsSchemaEntry(
			QualityModel.ECategory.REDUNDANCY.getName(), "Clones", cloneFinding.getValue(scopeName), scopeName);
		proxy.addFindingsSchemaEntry(
			QualityModel.ECategory.REDUNDANCY.getName(), "Specification Clones", specificationCloneFinding, scopeName);
		proxy.addFindingsSchemaEntry(
			QualityModel.ECategory.REDUNDANCY.getName(), "Cross Component Clones", crossComponentCloneFinding, scopeName);
		proxy.addFindingsSchemaEntry(
			QualityModel.ECategory.REDUNDANCY.getName(), "Intra Component Clones", intraComponentCloneFinding, scopeName);
	}

	/**
	 * Any active shared option enables every scope, since those options are not scoped; otherwise
	 * a scope is enabled only if its clone finding or clone coverage metric is active. Example:
	 * scopes A and B, finding active in A only, no metric and no shared option active, gives
	 * A=true, B=false.
	 */
	private @NonNull CodeScopeAware<Boolean> getCloneAnalysisEnablementPerScope(List<CodeScopeName> codeScopeNames) {
		if (isCloningEnabledNonCodeScope()) {
			return CodeScopeAware.sameForAll(codeScopeNames, true);
		} else {
			CodeScopeAware<Boolean> enablement = CodeScopeAware.empty();
			for (CodeScopeName codeScopeName : codeScopeNames) {
				boolean activeInScope = cloneFinding.getValue(codeScopeName).isActive() || cloneCoverageMetric.getValue(codeScopeName).isActive();
				enablement.setValue(codeScopeName, activeInScope);
			}
			return enablement;
		}
	}

	private boolean cloneFindingActiveInAnyScope() {
		return cloneFinding.getValues().stream().anyMatch(FindingDescriptor::isActive);
	}

	private @NonNull Stream<CodeScopeName> getScopesWithActiveCloneFinding() {
		// Yields a lazy stream, so each caller must consume it once; callers collect it to a set
		// or list right away.
		return cloneFinding.parameter().entrySet().stream().filter(e -> e.getValue().isActive()).map(Map.Entry::getKey);
	}

	private boolean cloneCoverageMetricActiveInAnyScope() {
		return cloneCoverageMetric.getValues().stream().anyMatch(MetricDescriptor::isActive);
	}

	/**
	 * The result is handed to createDivisionMetricSource for the clone-coverage metric, which gets
	 * these scopes as its extra argument.
	 */
	private @NonNull @Unmodifiable Set<CodeScopeName> getScopesWithDisabledCloneCoverageMetric() {
		return cloneCoverageMetric.parameter().entrySet().stream().filter(e -> !e.getValue().isActive()).map(Map.Entry::getKey).collect(Collectors.toSet());
	}

	private @NonNull Stream<CodeScopeName> getScopesWithEnabledCloneCoverageMetric() {
		return cloneCoverageMetric.parameter().entrySet().stream().filter(e -> e.getValue().isActive()).map(Map.Entry::getKey);
	}

	/**
	 * The check applies only when some scope has active clone findings; if none does, the coverage
	 * metric may be active without findings anywhere.
	 */
	private void verifyNormalCloneMetricAndFindings() throws ProjectConfigurationException {
		Set<CodeScopeName> scopesWithFindings = getScopesWithActiveCloneFinding().collect(Collectors.toSet());
		if (scopesWithFindings.isEmpty()) {
			return;
		}

		// Sorting makes the error message list scopes in a stable order. Example: findings active
		// in A, metric active in A and C gives the list [C] and an exception naming C.
		List<String> scopesWithMetricButNoFinding =
			getScopesWithEnabledCloneCoverageMetric().filter(Predicate.not(scopesWithFindings::contains)).map(
				CodeScopeName::toString).sorted().toList();
		if (!scopesWithMetricButNoFinding.isEmpty()) {
			throw new ProjectConfigurationException(
				"Since code clone findings are enabled in at least one code scope, the code clone coverage metric can be enabled " +
					"only if code clone findings are also enabled in the respective code scope. The following code scopes violate this constraint: " +
					String.join(", ", scopesWithMetricButNoFinding));
		}
	}

	/**
	 * Verifies that the configuration is sensible with respect to the exclusive component-based
	 * detection and throws a corresponding exception otherwise.
	 */
	private void verifyComponentRelatedConfig() throws ProjectConfigurationException {
		// Computed once because both checks below need it.
		boolean cloneFindingActiveInAnyScope = cloneFindingActiveInAnyScope();
		// Check if exclusive cloning is on and some non-component options are on
		if (exclusiveIntraComponentDetection) {
			// Exclusive mode leaves only intra-component findings, so normal clone findings in any
			// scope or cross-component findings are rejected with the scope list appended.
			if (cloneFindingActiveInAnyScope || crossComponentCloneFinding.isActive()) {
				String scopeMessage = getComponentAndScopeRelatedErrorMessage();
				throw new ProjectConfigurationException(
					"Only Intra-component Clones can be enabled if exclusive intra-component cloning is enabled." +
						 scopeMessage);
			}
			if (specificationCloneFinding.isActive()) {
				throw new ProjectConfigurationException(
					"Spec Item clone detection cannot be enabled if exclusive intra-component cloning is enabled.");
			}
			if (crossComponentCloneCoverageMetric.isActive()) {
				throw new ProjectConfigurationException(
					"Cross-component clone coverage cannot be enabled if exclusive intra-component cloning is enabled.");
			}
			if (allowCodeGaps) {
				throw new ProjectConfigurationException(
					"Gapped clone detection cannot be used if exclusive intra-component cloning is enabled.");
			}
		}
		// Check that normal cloning is not used when cc/ic detection is on
		if ((crossComponentCloneFinding.isActive() || intraComponentCloneFinding.isActive()) &&
			cloneFindingActiveInAnyScope) {
			String scopeMessage = getComponentAndScopeRelatedErrorMessage();
			throw new ProjectConfigurationException(
				"Clones cannot be enabled if either Cross or Intra Component Clone options are enabled." +
					scopeMessage);
		}
	}

	/**
	 * Returns text only when normal clones are active somewhere other than just the default scope.
	 * Example: active only in the default scope gives ""; active in the default scope and X gives
	 * " Normal clones are enabled in scopes: " followed by both names.
	 */
	private @NonNull String getComponentAndScopeRelatedErrorMessage() {
		SequencedCollection<String> activeScopes = getScopesWithActiveCloneFinding().map(CodeScopeName::toString).toList();
		String scopeMessage = "";
		// The size check comes before getFirst so a single non-default scope is named, while a
		// lone default scope is left out as it adds nothing to the message.
		if (!activeScopes.isEmpty() && (activeScopes.size() > 1 || !activeScopes.getFirst().equals(CodeScopeAware.DEFAULT_CODE_SCOPE.name()))) {
			scopeMessage = " Normal clones are enabled in scopes: " + String.join(", ", activeScopes);
		}
		return scopeMessage;
	}

	/**
	 * True if any shared option is active or the per-scope finding or metric is active in at least
	 * one scope; it gates trigger creation.
	 */
	private boolean isCloningEnabled() {
		return isCloningEnabledNonCodeScope() || cloneFindingActiveInAnyScope() || cloneCoverageMetricActiveInAnyScope();
	}

	/**
	 * Lists only descriptors without per-scope values; getCloneAnalysisEnablementPerScope uses it
	 * to enable all scopes at once.
	 */
	private boolean isCloningEnabledNonCodeScope() {
		return specificationCloneFinding.isActive() || crossComponentCloneCoverageMetric.isActive() ||
			intraComponentCloneCoverageMetric.isActive() || crossComponentCloneFinding.isActive() ||
			intraComponentCloneFinding.isActive();
	}

	/**
	 * Creates the chunk-indexing trigger, fed with the chunk length, merged exclude patterns and
	 * per-scope enablement, followed by the inverter trigger, which gets no parameters; both use
	 * OUTPUT_ISOLATED concurrency.
	 */
	private void createCloneChunkIndexTrigger(ProjectCreationProxy proxy, CodeScopeAware<Boolean> perScopeEnablement) throws ProjectConfigurationException {
		TriggerBuilder<CloneChunkIndexSynchronizer> triggerBuilder =
			TriggerBuilder.ofChangeProcessor(CloneChunkIndexSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED)
				.setTriggerParameter("chunk-length", determineChunkLength())
				.setTriggerParameter("ignored-pattern", getMergedExcludePatterns())
				.setTriggerParameter("clone-detection-enablement", perScopeEnablement);

		proxy.createTrigger(triggerBuilder);

		proxy.createTrigger(
			TriggerBuilder.ofChangeProcessor(CloneChunkIndexInverter.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/** Returns the union of all exclude patterns relevant for clone detection. */
	private CodeScopeAware<List<String>> getMergedExcludePatterns() {
		return ignoreCodePatternList.map(patterns -> CollectionUtils.unionList(patterns, ignoreSpecItemPatternList));
	}

	/**
	 * Determines the chunk length, which is smaller if gaps are allowed for code or spec items.
	 */
	private int determineChunkLength() {
		// One chunk length serves both code and spec items, so enabling gaps for either kind
		// switches both to 3.
		int chunkLength = CLONE_INDEX_CHUNK_SIZE;
		if (allowCodeGaps || allowSpecItemGaps) {
			chunkLength = CLONE_INDEX_CHUNK_SIZE_GAPPED;
		}
		return chunkLength;
	}

	/**
	 * Takes a raw TriggerBuilder, so the parameters set here are not checked against the processor
	 * type; the same merged patterns as for the chunk index trigger are passed again.
	 */
	private void addCloneSynchronizerConstraintParameters(TriggerBuilder cloneSynchronizer) {
		cloneSynchronizer.setTriggerParameter("min-code-clone-length", codeCloneMinLength);
		cloneSynchronizer.setTriggerParameter("min-spec-item-clone-length", specItemCloneMinLength);
		cloneSynchronizer.setTriggerParameter("code-clone-class-size-limit", codeCloneClassSizeLimit);
		cloneSynchronizer.setTriggerParameter("spec-item-clone-class-size-limit", specItemCloneClassSizeLimit);
		cloneSynchronizer.setTriggerParameter("allow-code-gaps", allowCodeGaps);
		cloneSynchronizer.setTriggerParameter("allow-spec-item-gaps", allowSpecItemGaps);
		cloneSynchronizer.setTriggerParameter("include-closed-spec-items", includeClosedSpecItems);
		cloneSynchronizer.setTriggerParameter("ignored-pattern", getMergedExcludePatterns());
	}

	/**
	 * Unlike the chunk index triggers, the synchronizer runs with PARALLEL concurrency.
	 */
	private void createCloneSynchronizerTrigger(ProjectCreationProxy proxy, CodeScopeAware<Boolean> perScopeEnablement) throws ProjectConfigurationException {
		TriggerBuilder<CloneSynchronizer> cloneSynchronizer =
				TriggerBuilder.ofChangeProcessor(CloneSynchronizer.class).withConcurrency(ETriggerConcurrency.PARALLEL);

		addCloneSynchronizerConstraintParameters(cloneSynchronizer);

		cloneSynchronizer.setTriggerParameter("clone-detection-enablement", perScopeEnablement);
		// The per-scope finding and metric descriptors are mapped to per-scope booleans so the
		// synchronizer can report clones and coverage differently per scope.
		cloneSynchronizer.setTriggerParameter("report-normal-clones", cloneFinding.map(FindingDescriptor::isActive));
		cloneSynchronizer.setTriggerParameter("enable-clone-coverage-metric", cloneCoverageMetric.map(MetricDescriptor::isActive));
		cloneSynchronizer.setTriggerParameter(
				"report-cross-component-clones", crossComponentCloneFinding.isActive());
		cloneSynchronizer.setTriggerParameter(
				"report-intra-component-clones", intraComponentCloneFinding.isActive());
		cloneSynchronizer.setTriggerParameter(
				"exclusive-intra-component-detection", exclusiveIntraComponentDetection);

		// The architecture file name matters only for component-based detection, so it is omitted
		// unless a cross- or intra-component finding or metric is active.
		if (isCrossComponentCloneDetectionEnabled()) {
			cloneSynchronizer.setTriggerParameter("cross-component-clones-architecture",
					crossComponentArchitectureFilename);
		}

		proxy.createTrigger(cloneSynchronizer);
	}

	private boolean isCrossComponentCloneDetectionEnabled() {
		return crossComponentCloneCoverageMetric.isActive() || crossComponentCloneFinding.isActive() ||
				intraComponentCloneFinding.isActive() || intraComponentCloneCoverageMetric.isActive();
	}

	/**
	 * Registers the hidden "units" denominator when any coverage metric is active, because the
	 * normal, cross- and intra-component coverage ratios all divide by it.
	 */
	private void createCloneCoverageMetrics(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		boolean cloneCoverageMetricActiveInAnyScope = cloneCoverageMetricActiveInAnyScope();
		if (cloneCoverageMetricActiveInAnyScope || crossComponentCloneCoverageMetric.isActive() ||
			intraComponentCloneCoverageMetric.isActive()) {
			schema.addNumericMetric(
				"units", "Units", "Number of Units",
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.SIZE_METRIC, EMetricProperty.HIDDEN
			);
		}

		if (cloneCoverageMetricActiveInAnyScope) {
			schema.addNumericMetric(
				"cloned-units", "Cloned Units", "Number of units that are part of at least one clone",
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN
			);

			// The coverage ratio divides cloned units by units; scopes with the metric disabled
			// are passed to the division source as the extra argument.
			schema.addMetric("clone-coverage",
							 schema.createDivisionMetricSource("cloned-units", "units", getScopesWithDisabledCloneCoverageMetric()),
							 CLONE_COVERAGE_METRIC_NAME,
							 "The relative amount of statements covered by at least one clone.",
							 EMetricValueType.NUMERIC,
							 MetricDirectorySchemaEntry.EAggregation.NONE,
							 EMetricProperty.RATIO_METRIC
			);
		}

		// Cross- and intra-component coverage are shared across scopes and rely on "units"
		// registered above, which the first condition ensures whenever either is active.
		if (crossComponentCloneCoverageMetric.isActive()) {
			addCrossComponentCloneCoverageMetric(schema);
		}

		if (intraComponentCloneCoverageMetric.isActive()) {
			addIntraComponentCloneCoverageMetric(schema);
		}
	}

	/**
	 * Adds a hidden intra-component numerator and the ratio over "units" with no per-scope
	 * exclusion, unlike the normal clone coverage metric.
	 */
	private static void addIntraComponentCloneCoverageMetric(MetricSchemaProxy schema) throws ProjectConfigurationException {
		schema.addNumericMetric(
				"intra-component-cloned-units", "Intra Component Cloned Units",
				"Number of units that are part of at least one intra component clone",
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);
		schema.addMetric("intra-component-clone-clone-coverage",
				schema.createDivisionMetricSource("intra-component-cloned-units", "units"),
				INTRA_COMPONENT_CLONE_COVERAGE_METRIC_NAME,
				"The relative amount of statements covered by at least one intra component clone.",
				EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.NONE,
				EMetricProperty.RATIO_METRIC);
	}

	/**
	 * Same structure as the intra-component variant, using the cross-component numerator.
	 */
	private static void addCrossComponentCloneCoverageMetric(MetricSchemaProxy schema) throws ProjectConfigurationException {
		schema.addNumericMetric(
				"cross-component-cloned-units", "Cross Component Cloned Units",
				"Number of units that are part of at least one cross component clone",
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);
		schema.addMetric("cross-component-clone-clone-coverage",
				schema.createDivisionMetricSource("cross-component-cloned-units", "units"),
				CROSS_COMPONENT_CLONE_COVERAGE_METRIC_NAME,
				"The relative amount of statements covered by at least one cross component clone.",
				EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.NONE,
				EMetricProperty.RATIO_METRIC);
	}

	/**
	 * Registers the four clone indexes unconditionally, independent of which findings or metrics
	 * are active.
	 */
	private static void createIndexes(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(CloneChunkByPathIndex.class);
		proxy.createProjectIndex(CloneChunkByHashIndex.class);
		proxy.createProjectIndex(CloneListIndex.class);
		proxy.createProjectIndex(CloneClassIndex.class);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Guava's verifyNotNull throws VerifyException with this message when the template has no
		// code scope.
		CodeScopeName scopeName = Verify.verifyNotNull(template.getCodeScope(), "Code scope name must not be null");
		autoExpose(scopeName);
		// The configuration is registered before the language check, so it stays registered even
		// when no items are exposed below.
		template.registerConfiguration(this);

		// Returns early when the languages include neither a code language nor a spec-item
		// language, or when every language has structuring and cloning disabled.
		if ((!IndexBasedAnalysisConstants.containsCodeLanguage(languages) && !CloneWiaUtils.containsSupportedLanguage(languages)) ||
			IndexBasedAnalysisConstants.allLanguagesHaveStructuringAndCloningDisabled(languages)) {
			return;
		}

		// modify defaults depending on languages
		if (languages.size() == 1 && languages.contains(ELanguage.COBOL)) {
			codeCloneMinLength.setValue(scopeName, DEFAULT_CLONE_MIN_LENGTH_COBOL);
		}

		if (IndexBasedAnalysisConstants.containsCodeLanguage(languages)) {
			registerConfigurationItemsForCodeLanguages(template, scopeName);
		}

		if (CloneWiaUtils.containsSupportedLanguage(languages)) {
			registerConfigurationItemsForSpecItems(template, scopeName);
		}
	}

	/**
	 * Registers the code clone options and descriptors for one scope; the items that hold
	 * per-scope values are declared code-scope aware first, while the shared cross- and
	 * intra-component descriptors are registered as they are.
	 */
	private void registerConfigurationItemsForCodeLanguages(ConfigurationTemplate template, CodeScopeName scopeName) {
		FindingDescriptor scopedCloneFinding = this.cloneFinding.getValue(scopeName);
		scopedCloneFinding.declareCodeScopeAware();

		MetricDescriptor scopedCloneCoverageMetric = this.cloneCoverageMetric.getValue(scopeName);
		scopedCloneCoverageMetric.declareCodeScopeAware();

		ConfigOptionDescriptorBase scopedCodeCloneMinLength = getOptionForField("codeCloneMinLength", scopeName);
		scopedCodeCloneMinLength.declareCodeScopeAware();
		ConfigOptionDescriptorBase scopedIgnoreCodePatternList = getOptionForField("ignoreCodePatternList", scopeName);
		scopedIgnoreCodePatternList.declareCodeScopeAware();

		List<ConfigurationItemBase> items = Arrays.asList(
			scopedCodeCloneMinLength,
			getOptionForField("codeCloneClassSizeLimit", scopeName),
			getOptionForField("allowCodeGaps", scopeName),
			scopedIgnoreCodePatternList,
			getOptionForField("crossComponentArchitectureFilename", scopeName),
			getOptionForField("exclusiveIntraComponentDetection", scopeName),
			scopedCloneCoverageMetric,
			crossComponentCloneCoverageMetric,
			intraComponentCloneCoverageMetric,
			scopedCloneFinding,
			crossComponentCloneFinding,
			intraComponentCloneFinding
		);

		// Links are set before registration, so the registered items already reference their
		// options.
		linkCodeCloneOptionsToFindings(scopeName, scopedCloneFinding);

		template.registerConfigurationItems(
			QualityModel.EGroup.CODE_CLONES, items, true
		);
	}

	/**
	 * Ties each code finding to the options that affect it: the intra-component finding does not
	 * include allowCodeGaps but does include exclusiveIntraComponentDetection, and only the
	 * component findings include the architecture file name.
	 */
	private void linkCodeCloneOptionsToFindings(CodeScopeName scopeName, FindingDescriptor scopedCloneFinding) {
		linkFindingDescriptorOptions(
			scopedCloneFinding, scopeName,
			"codeCloneMinLength", "codeCloneClassSizeLimit", "allowCodeGaps", "ignoreCodePatternList");
		linkFindingDescriptorOptions(
			crossComponentCloneFinding, scopeName,
			"codeCloneMinLength", "codeCloneClassSizeLimit", "allowCodeGaps", "ignoreCodePatternList", "crossComponentArchitectureFilename");
		linkFindingDescriptorOptions(
			intraComponentCloneFinding, scopeName,
			"codeCloneMinLength", "codeCloneClassSizeLimit", "ignoreCodePatternList", "crossComponentArchitectureFilename", "exclusiveIntraComponentDetection");
	}

	/**
	 * Registers the spec item options and finding for the scope; none are declared code-scope
	 * aware, as all hold a single value shared by every scope.
	 */
	private void registerConfigurationItemsForSpecItems(ConfigurationTemplate template, CodeScopeName scopeName) {
		List<ConfigurationItemBase> items = Arrays.asList(
			getOptionForField("specItemCloneMinLength", scopeName),
			getOptionForField("specItemCloneClassSizeLimit", scopeName),
			getOptionForField("allowSpecItemGaps", scopeName),
			getOptionForField("includeClosedSpecItems", scopeName),
			getOptionForField("ignoreSpecItemPatternList", scopeName),
			specificationCloneFinding);

		// All five spec item options are linked to the one spec item clone finding.
		linkFindingDescriptorOptions(
			specificationCloneFinding, scopeName,
			"specItemCloneMinLength", "specItemCloneClassSizeLimit", "allowSpecItemGaps",
			"includeClosedSpecItems", "ignoreSpecItemPatternList");

		template.registerConfigurationItems(
			QualityModel.EGroup.SPECIFICATION_CLONES, items, true
		);
	}

	public boolean isCoreConfiguration() {
		return true;
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// Declares CoreConfiguration as a prerequisite of this configuration.
		return Collections.singletonList(CoreConfiguration.class);
	}

}
