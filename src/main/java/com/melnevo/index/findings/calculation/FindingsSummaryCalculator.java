/*
 * Builds a findings summary from a list of tracked findings, grouped first by category and group,
 * then by finding type, and separately by guideline rule. The static entry point creates a fresh
 * calculator, feeds every finding through computeFindingCounts, and optionally adds empty entries
 * for configured groups that have no findings. It then turns the collected counters into
 * FindingsSummaryInfo. All counters are instance state filled in that order, so one calculator
 * serves exactly one summary.
 */
package com.melnevo.index.findings.calculation;

import com.melnevo.core.analysis.configuration.ConfigurationTemplateManager;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.core.registry.GuidelineMapping;
import eu.galriro.check.framework.core.ruleset.RulesetInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Creates summary from a list of code findings */
public class FindingsSummaryCalculator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Counts per (category, group) pair, split by traffic light color; pairs added from
	 * configuration hold an empty counter, so their totals are zero.
	 */
	private final TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingGroupCounts = new TwoDimHashMap<>();
	/**
	 * Counts per (group, type ID), keyed by group name only, so the same group name under two
	 * categories shares its type entries.
	 */
	private final TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingTypeIdCounts = new TwoDimHashMap<>();
	/**
	 * Counts how many findings map to each guideline name, one increment per finding and
	 * guideline.
	 */
	private final CounterSet<String> findingGuidelineCounts = new CounterSet<>();
	/**
	 * Per guideline, counts how often each rule string appears, including rules that could not be
	 * resolved.
	 */
	private final Map<String, CounterSet<String>> findingGuidelineRuleCounts = new HashMap<>();
	/**
	 * Per resolved guideline rule, counts by color; this is the only guideline counter passed on
	 * to GuidelineSummaryCalculator.
	 */
	private final Map<RulesetInfo, CounterSet<ETrafficLightColor>> rulesCounter = new HashMap<>();
	/**
	 * Remembers one code scope per type ID so type names can be looked up per scope later.
	 */
	private final Map<String, CodeScopeName> allTypeIds = new HashMap<>();

	/**
	 * Create summary of findings in a generic format that contains all necessary data
	 */
	public static <T extends TrackedFinding> FindingsSummaryInfo createFindingsSummary(List<T> findings,
			boolean reportCategoriesWithoutFindings, boolean reportRulesWithoutFindings,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		// A new instance per call keeps counters from different summaries apart.
		FindingsSummaryCalculator calculator = new FindingsSummaryCalculator();
		for (TrackedFinding finding : findings) {
			calculator.computeFindingCounts(finding);
		}
		// Configured groups are added after counting, so groups that already have findings keep
		// their counts.
		if (reportCategoriesWithoutFindings) {
			calculator.addAdditionalConfiguredQualityIndicators(calculationInfo);
		}
		return calculator.createFindingsSummary(calculationInfo, reportRulesWithoutFindings);
	}

	/**
	 * Computes counts of findings per category name, per group name, per type ID and per guideline
	 */
	private void computeFindingCounts(TrackedFinding finding) {
		ETrafficLightColor assessment = finding.getAssessment();

		/* We only support red and yellow */
		if (assessment != ETrafficLightColor.RED && assessment != ETrafficLightColor.YELLOW) {
			// The finding is only logged here and is still counted below under its actual color,
			// so it adds to totals but not to the red count.
			LOGGER.error("Found invalid assessment '{}', only YELLOW and RED are supported.", assessment);
		}

		String category = finding.getCategoryName();
		String group = finding.getGroupName();
		String typeId = finding.getTypeId();

		findingGroupCounts.computeIfAbsent(category, group, (k1, k2) -> new CounterSet<>()).inc(assessment);

		// putIfAbsent keeps the scope of the first finding seen with this type ID; later findings
		// of the same type in another scope do not change it.
		allTypeIds.putIfAbsent(typeId, finding.getCodeScopeName());

		findingTypeIdCounts.computeIfAbsent(group, typeId, (k1, k2) -> new CounterSet<>()).inc(assessment);

		// For a finding mapped to guideline G with rules {r1, r2}: rulesCounter gets one increment
		// each for r1 and r2 if both resolve, findingGuidelineCounts gets G plus one, and the rule
		// counts for G get r1 and r2 plus one each.
		for (Map.Entry<String, Set<String>> guidelineMapping : finding.getGuidelineMapping().entrySet()) {
			for (String ruleIdAndName : guidelineMapping.getValue()) {
				String guidelineName = guidelineMapping.getKey();
				Optional<RulesetInfo> rule = GuidelineMapping.getInstance().getRule(guidelineName, ruleIdAndName);
				if (rule.isEmpty()) {
					LOGGER.error("Could not find guideline rule '{}' of guideline '{}'.", ruleIdAndName, guidelineName);
					// An unknown rule is skipped only for rulesCounter; the guideline and
					// rule-string counts below still include it.
					continue;
				}
				rulesCounter.computeIfAbsent(rule.get(), ignored -> new CounterSet<>()).inc(assessment);
			}
			findingGuidelineCounts.inc(guidelineMapping.getKey());
			findingGuidelineRuleCounts.computeIfAbsent(guidelineMapping.getKey(), k -> new CounterSet<>())
					.incAll(guidelineMapping.getValue());
		}
	}

	/**
	 * Reads the analysis profile and project configuration from the index layer to list the groups
	 * configured per quality indicator; a configuration failure is rethrown as StorageException so
	 * callers handle a single checked exception.
	 */
	private void addAdditionalConfiguredQualityIndicators(FindingsCalculationInfo calculationInfo)
			throws StorageException {
		PublicProjectId projectId = calculationInfo.projectId();
		IndexLayer indexLayer = calculationInfo.indexLayer();
		try {
			AnalysisProfileIndex analysisProfileIndex = indexLayer.openGlobalIndex(AnalysisProfileIndex.class);
			ProjectConfiguration projectConfiguration =
					ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
			ConfigurationTemplateManager templateManager =
					AnalysisProfileUtils.getTemplateManager(analysisProfileIndex,
							indexLayer.openGlobalStorageSystem(), projectConfiguration);
			CodeScopeAware<List<QualityIndicator>> configuredQualityIndicators =
					AnalysisProfileUtils.getConfiguredQualityIndicatorsPerCodeScope(indexLayer, projectConfiguration);
			// The template manager is needed to resolve each configured group name into its
			// descriptor.
			populateConfiguredQualityIndicatorToFindingsSummary(configuredQualityIndicators, templateManager);
		} catch (ProjectConfigurationException e) {
			throw new StorageException(e);
		}
	}

	private void populateConfiguredQualityIndicatorToFindingsSummary(
			CodeScopeAware<List<QualityIndicator>> qualityIndicators, ConfigurationTemplateManager templateManager) {
		for (CodeScopeName codeScopeName : qualityIndicators.getCodeScopeNames()) {
			for (QualityIndicator qualityIndicator : qualityIndicators.getValue(codeScopeName)) {
				String category = qualityIndicator.getName();
				UnmodifiableList<AnalysisGroup> groups = qualityIndicator.getGroups();
				addCounterSetToGroup(templateManager, codeScopeName, groups, category);
			}
		}
	}

	/**
	 * Adds an empty counter for each configured group under this category, so it shows up in the
	 * summary with count 0.
	 */
	private void addCounterSetToGroup(ConfigurationTemplateManager templateManager,
			CodeScopeName codeScopeName, UnmodifiableList<AnalysisGroup> groups, String category) {
		for (AnalysisGroup analysisGroup : groups) {
			String groupName = analysisGroup.getName();
			AnalysisGroupDescriptor group = templateManager.getAnalysisGroup(groupName, codeScopeName);
			// A group named in the profile but missing from the template is logged and skipped
			// rather than failing the summary.
			if (group == null) {
				LOGGER.error(
						"Analysis group {} found in analysis profile but not available in configuration template",
						groupName);
				continue;
			}
			// Groups without any FindingDescriptor cannot produce findings and are left out.
			if (!hasFindingDescriptor(group)) {
				continue;
			}
			// putValue would replace the existing counter, so groups that already have findings
			// are skipped to keep their counts.
			if (findingGroupCounts.containsKey(category, groupName)) {
				continue;
			}
			findingGroupCounts.putValue(category, groupName, new CounterSet<>());
		}
	}

	/**
	 * Returns true as soon as one configuration item is a FindingDescriptor; an empty item list
	 * gives false.
	 */
	private static boolean hasFindingDescriptor(AnalysisGroupDescriptor analysisGroupDescriptor) {
		List<ConfigurationItemBase> configurationItems = analysisGroupDescriptor.getConfigurationItems();
		for (ConfigurationItemBase configurationItemBase : configurationItems) {
			if (configurationItemBase instanceof FindingDescriptor) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates information object representing the finding summary
	 */
	private FindingsSummaryInfo createFindingsSummary(FindingsCalculationInfo calculationInfo,
			boolean reportRulesWithoutFindings) throws StorageException {
		FindingsSchemaIndex findingsSchemaIndex =
				calculationInfo.projectStorageSystem().openProjectIndex(FindingsSchemaIndex.class, null);
		// Type names are resolved first because getCategoryInfos needs them for each type entry.
		Map<String, String> typeIdToName = getTypeIdToName(findingsSchemaIndex);
		List<FindingsSummaryCategoryInfo> categoryInfos = getCategoryInfos(typeIdToName);

		// Guideline data comes only from rulesCounter; the category part does not affect it.
		List<FindingsSummaryGuidelineInfo> guidelineInfos =
				GuidelineSummaryCalculator.createGuidelineSummary(calculationInfo, reportRulesWithoutFindings,
						rulesCounter);
		return new FindingsSummaryInfo(categoryInfos, guidelineInfos);
	}

	/** Maps type ID to its name */
	private Map<String, String> getTypeIdToName(FindingsSchemaIndex findingsSchemaIndex) throws StorageException {
		// Groups the collected type IDs by their remembered code scope so the schema index is
		// queried once for all scopes.
		CodeScopeAware<Set<String>> typeIdByCodeScope = CodeScopeAware.empty();
		allTypeIds.forEach((id, scope) ->
				typeIdByCodeScope.getOrComputeValue(scope, ignored -> new HashSet<>()).add(id));
		CodeScopeAware<Map<String, FindingTypeDescription>> findingTypeDescriptions =
				findingsSchemaIndex.getFindingTypeDescriptions(typeIdByCodeScope);
		Map<String, String> result = new HashMap<>();
		for (Map.Entry<String, CodeScopeName> entry : allTypeIds.entrySet()) {
			var typeId = entry.getKey();
			var codeScope = entry.getValue();
			// Falls back to the type ID itself when the scope has no description for it, so a type
			// "X" without a description is named "X".
			var typeName =
					Optional.ofNullable(findingTypeDescriptions.getValue(codeScope).get(typeId))
							.map(FindingTypeDescription::getName)
							.orElse(typeId);
			result.put(typeId, typeName);
		}
		return result;
	}

	/** Creates summary information of configured group information */
	private List<FindingsSummaryCategoryInfo> getCategoryInfos(Map<String, String> typeIdToName) {
		List<FindingsSummaryCategoryInfo> categoryInfos = new ArrayList<>();
		// Categories, groups and type IDs are each sorted, so the output order does not depend on
		// the order of the findings.
		for (String categoryName : CollectionUtils.sort(findingGroupCounts.getFirstKeys())) {
			FindingsSummaryCategoryInfo categoryInfo = new FindingsSummaryCategoryInfo(categoryName);
			for (String group : CollectionUtils.sort(findingGroupCounts.getSecondKeys(categoryName))) {
				CounterSet<ETrafficLightColor> detailedCounter = findingGroupCounts.getValue(categoryName, group);
				FindingsSummaryGroupInfo groupInfo = new FindingsSummaryGroupInfo(group, detailedCounter.getTotal(),
						detailedCounter.getValue(ETrafficLightColor.RED));
				for (String typeId : CollectionUtils.sort(findingTypeIdCounts.getSecondKeys(group))) {
					CounterSet<ETrafficLightColor> detailedTypesCounter = findingTypeIdCounts.getValue(group, typeId);
					// Every type ID in findingTypeIdCounts was also stored in allTypeIds, so a
					// name is found for each one; the display name comes first and the raw ID
					// second.
					FindingsSummaryTypeIdInfo typeIdInfo = new FindingsSummaryTypeIdInfo(typeIdToName.get(typeId),
							typeId,
							detailedTypesCounter.getTotal(),
							detailedTypesCounter.getValue(ETrafficLightColor.RED));
					groupInfo.addTypeIdInfo(typeIdInfo);
				}

				categoryInfo.addGroupInfo(groupInfo);
			}
			categoryInfos.add(categoryInfo);
		}
		return categoryInfos;
	}
}
