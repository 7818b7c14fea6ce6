/*
 * Builds per-guideline summaries of finding counts and enabled-check counts for a project. The
 * static entry point wraps a private instance that holds the caller's per-rule traffic-light
 * counters. That instance resolves each code scope's analysis-profile languages and counts enabled
 * checks per guideline rule for every scope that has a findings schema. It then walks each
 * guideline's rules and aggregates per-rule and per-category figures. Configuration or storage
 * failures are logged, and the result is then an empty list rather than an exception.
 */
package com.melnevo.index.findings.calculation;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.FindingsSchema;
import com.melnevo.core.findings.FindingsSchemaIndex;

import eu.galriro.check.framework.core.registry.Guideline;
import eu.galriro.check.framework.core.registry.GuidelineMapping;
import eu.galriro.check.framework.core.ruleset.RulesetInfo;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.string.StringUtils;

/** Calculates guideline informations for a provided {@link FindingsCalculationInfo}. */
public class GuidelineSummaryCalculator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Finding counts per guideline rule, split by traffic-light colour; it is only read here, and
	 * rules missing from it are treated as having no findings.
	 */
	private final Map<RulesetInfo, CounterSet<ETrafficLightColor>> rulesCounter;
	private final FindingsCalculationInfo calculationInfo;
	/**
	 * When false, rules whose counter total is zero are left out, and a guideline whose rules are
	 * all left out is dropped from the result.
	 */
	private final boolean reportRulesWithoutFindings;

	/**
	 * @param reportRulesWithoutFindings
	 * 		if {@code true} rules with no findings will be included in the created summary, otherwise not.
	 */
	private GuidelineSummaryCalculator(FindingsCalculationInfo calculationInfo,
									   Map<RulesetInfo, CounterSet<ETrafficLightColor>> rulesCounter,
									   boolean reportRulesWithoutFindings) {
		this.calculationInfo = calculationInfo;
		this.rulesCounter = rulesCounter;
		this.reportRulesWithoutFindings = reportRulesWithoutFindings;
	}

	/**
	 * Same as: {@link #createGuidelineSummary}.
	 */
	public static List<FindingsSummaryGuidelineInfo> createGuidelineSummary(
			FindingsCalculationInfo calculationInfo,
			boolean reportRulesWithoutFindings, Map<RulesetInfo, CounterSet<ETrafficLightColor>> rulesCounter) {
		GuidelineSummaryCalculator calculator =
				new GuidelineSummaryCalculator(calculationInfo, rulesCounter, reportRulesWithoutFindings);
		return calculator.createGuidelineSummary();
	}

	private List<FindingsSummaryGuidelineInfo> createGuidelineSummary() {
		// Initialised to an empty list so the catch path returns an empty result instead of null.
		List<FindingsSummaryGuidelineInfo> guidelineInfos = Collections.emptyList();
		try {
			guidelineInfos = getGuidelineInfos();
		} catch (ProjectConfigurationException | StorageException e) {
			LOGGER.error("Could not determine analysis profile. Findings will not contain any guideline information.",
					e);
		}
		return guidelineInfos;
	}

	private static CodeScopeAware<Set<ELanguage>> getLanguagesPerCodeScope(FindingsCalculationInfo calculationInfo)
			throws StorageException, ProjectConfigurationException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(
				calculationInfo.projectId(),
				calculationInfo.indexLayer());
		CodeScopeAware<AnalysisProfile> analysisProfilePerScope =
				projectConfiguration.getAnalysisProfilePerScope(
						calculationInfo.indexLayer().openGlobalIndex(
								AnalysisProfileIndex.class));
		// Keeps the scope names as keys and replaces each scope's analysis profile with that
		// profile's language set.
		return analysisProfilePerScope.map(AnalysisProfile::getLanguages);
	}

	private List<FindingsSummaryGuidelineInfo> getGuidelineInfos()
			throws ProjectConfigurationException, StorageException {
		// Keyed by a per-scope copy of the language set (compared by identity), so scopes with equal
		// language sets keep separate entries.
		Map<Set<ELanguage>, CounterSet<String>> numberOfEnabledChecksPerScopePerRule = new IdentityHashMap<>();
		CodeScopeAware<Set<ELanguage>> languagesPerCodeScope = getLanguagesPerCodeScope(calculationInfo);
		FindingsSchemaIndex findingsSchemaIndex =
				calculationInfo.projectStorageSystem().openProjectIndex(FindingsSchemaIndex.class, null);
		for (Map.Entry<CodeScopeName, Set<ELanguage>> entry : languagesPerCodeScope) {
			Set<ELanguage> languages = entry.getValue();
			FindingsSchema findingsSchema =
					findingsSchemaIndex.getFindingsSchema(entry.getKey());
			// Scopes without a findings schema add no enabled-check counts, so a guideline
			// relevant only to such scopes reports zero enabled checks.
			if (findingsSchema == null) {
				continue;
			}
			// Each scope gets its own entry, even if another scope has an equal language set.
			numberOfEnabledChecksPerScopePerRule.put(new HashSet<>(languages),
					calculateNumberOfEnabledChecksPerGuidelineRule(languages, findingsSchema));
		}

		return getGuidelineInfosFromTSV(numberOfEnabledChecksPerScopePerRule);
	}

	private List<FindingsSummaryGuidelineInfo> getGuidelineInfosFromTSV(
			Map<Set<ELanguage>, CounterSet<String>> numberOfEnabledChecksPerRule) {
		List<FindingsSummaryGuidelineInfo> guidelineInfos = new ArrayList<>();

		for (Guideline guideline : GuidelineMapping.getInstance().getGuidelines()) {
			List<FindingsSummaryGuidelineRuleInfo> guidelineRuleInfos = new ArrayList<>();
			Map<String, FindingsSummaryGuidelineRuleCategoryInfo> guidelineRuleCategories = new HashMap<>();
			// The category map is created fresh per guideline, so equal category names under
			// different guidelines are never merged.
			for (RulesetInfo guidelineRule : GuidelineMapping.getInstance().getRuleNames(guideline.readableName())) {
				Optional<FindingsSummaryGuidelineRuleInfo> ruleInfo = calculateRuleSummary(numberOfEnabledChecksPerRule,
						guidelineRule,
						guidelineRuleCategories, guideline);

				ruleInfo.ifPresent(guidelineRuleInfos::add);
			}

			FindingsSummaryGuidelineInfo guidelineInfo =
					new FindingsSummaryGuidelineInfo(guideline.readableName(), guidelineRuleInfos,
							guidelineRuleCategories.values().stream().toList());
			// A guideline appears only if at least one of its rules passed the
			// reportRulesWithoutFindings filter in calculateRuleSummary.
			if (!guidelineInfo.getRuleInfos().isEmpty()) {
				guidelineInfos.add(guidelineInfo);
			}
		}
		return guidelineInfos;
	}

	/** @return the rule summary object for the given {@code guidelineRule} if it should be reported, otherwise empty. */
	private Optional<FindingsSummaryGuidelineRuleInfo> calculateRuleSummary(
			Map<Set<ELanguage>, CounterSet<String>> numberOfEnabledChecksPerRule, RulesetInfo guidelineRule,
			Map<String, FindingsSummaryGuidelineRuleCategoryInfo> guidelineRuleCategories, Guideline guideline) {
		// Rules absent from rulesCounter are read from a new empty counter rather than failing on
		// a null lookup.
		CounterSet<ETrafficLightColor> counter = rulesCounter.getOrDefault(guidelineRule, new CounterSet<>());
		int count = counter.getTotal();
		if (!reportRulesWithoutFindings && count == 0) {
			return Optional.empty();
		}

		// countRed is the RED part of count, which is the total over all colours.
		int countRed = counter.getValue(ETrafficLightColor.RED);
		int numberOfEnabledChecks = 0;
		// Each scope has its own map key, so enabled-check counts are added up per scope.
		for (Set<ELanguage> codeScopeLanguages : numberOfEnabledChecksPerRule.keySet()) {
			// only consider code scopes that have at least one supported language by this guideline
			HashSet<ELanguage> languages = CollectionUtils.intersectionSet(codeScopeLanguages, guideline.supportedLanguages());
			// A scope counts only if it shares a language with the guideline: a scope with
			// languages A and B is included for a guideline supporting B, while a scope with only
			// C is skipped.
			if (!languages.isEmpty()) {
				// Enabled checks are summed across included scopes; two scopes with 3 enabled
				// checks each for this rule id give 6.
				numberOfEnabledChecks += numberOfEnabledChecksPerRule.get(codeScopeLanguages).getValue(guidelineRule.ruleId);
			}
		}

		String category = guidelineRule.ruleCategory;
		Set<ELanguage> ruleLanguages = guidelineRule.ruleLanguages;
		// Rules with an empty category still get a rule entry but add nothing to category totals.
		if (!StringUtils.isEmpty(category)) {
			FindingsSummaryGuidelineRuleCategoryInfo categoryInfo = guidelineRuleCategories.get(category);
			if (categoryInfo == null) {
				categoryInfo =
						new FindingsSummaryGuidelineRuleCategoryInfo(category, count, countRed,
								numberOfEnabledChecks, ruleLanguages);
			} else {
				// The category entry is rebuilt instead of mutated. For example, an existing entry
				// with count 4, red 1 and 2 enabled checks, plus a rule with 3, 0 and 5, becomes
				// 7, 1 and 7, and its languages become the union of both language sets.
				categoryInfo = new FindingsSummaryGuidelineRuleCategoryInfo(category,
						count + categoryInfo.getCount(), countRed + categoryInfo.getCountRed(),
						numberOfEnabledChecks + categoryInfo.getNumberOfEnabledChecks(),
						CollectionUtils.unionSet(categoryInfo.getLanguage(), ruleLanguages));
			}
			// Writing the entry back under the same category name replaces the earlier total, so
			// each category keeps one accumulated entry per guideline.
			guidelineRuleCategories.put(category, categoryInfo);
		}

		String ruleName = guidelineRule.getFullDescription();
		return Optional.of(new FindingsSummaryGuidelineRuleInfo(ruleName, count, countRed, numberOfEnabledChecks,
				ruleLanguages));
	}

	/** @return map from guideline rule id to the number of enabled checks */
	private static CounterSet<String> calculateNumberOfEnabledChecksPerGuidelineRule(Set<ELanguage> languages,
			FindingsSchema findingsSchema) {
		// Each enabled finding type id is split at its first "/", and only the part after it is
		// kept as the check id; "a/b/c" yields "b/c".
		List<String> checkIds = findingsSchema.getEnabledFindingTypeIds()
				.stream()
				.map(typeId -> (StringUtils.splitAtFirst(typeId, "/")).getSecond())
				.toList();
		// The guideline mapping turns these check ids into counts keyed by rule id, limited to the
		// scope's languages; these are the values that calculateRuleSummary later reads by ruleId.
		return GuidelineMapping.getInstance().countChecksPerRule(checkIds, languages);
	}

}
