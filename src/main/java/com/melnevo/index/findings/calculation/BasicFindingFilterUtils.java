package com.melnevo.index.findings.calculation;


import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Utility operations for filtering findings. This class contains only basic filtering operations.
 *
 * @see BasicFindingsFilterSettings
 */
public class BasicFindingFilterUtils {

	private static final String INLINE_CODE_MARKDOWN_MARKER = "`";

	/** Loads the finding type descriptions for the given findings and filters the findings. */
	public static FilteredFindingsList filterFindings(List<ExtendedTrackedFinding> findings,
													  BasicFindingsFilterSettings filterSettings, FindingsCalculationInfo calculationInfo)
			throws
			StorageException {
		ProjectStorageSystem projectStorageSystem = calculationInfo.projectStorageSystem();
		// Type ids are grouped per code scope so the description lookup fetches each distinct type
		// once per scope, and only those types occurring in the given findings.
		CodeScopeAware<Set<String>> findingTypeIds = CodeScopeAware.fromMap(
				findings.stream().collect(Collectors.groupingBy(
						TrackedFinding::getCodeScopeName,
						Collectors.mapping(IndexFinding::getTypeId, Collectors.toSet())
				))
		);
		CodeScopeAware<Map<String, FindingTypeDescription>> findingTypeDescriptions =
				projectStorageSystem
						.openProjectIndex(FindingsSchemaIndex.class, null)
						.getFindingTypeDescriptions(findingTypeIds);

		return filterFindings(findings, filterSettings, findingTypeDescriptions);
	}

	/**
	 * Runs the filters in a fixed order, each on the output of the previous one, then applies the
	 * blacklist filter, which also yields the count. The category filter is applied last, so the
	 * result holds the findings both without and with it; every other filter passes the list
	 * through unchanged when its setting is unset.
	 */
	public static FilteredFindingsList filterFindings(List<ExtendedTrackedFinding> findings,
														   BasicFindingsFilterSettings filterSettings,
														   CodeScopeAware<Map<String,
																   FindingTypeDescription>> findingTypeDescriptions) {
		List<ExtendedTrackedFinding> filteredFindings = findings;
		filteredFindings = filterByAssessment(filteredFindings, filterSettings);
		filteredFindings = filterByIncludedAndExcludedPaths(filteredFindings, filterSettings);
		// The regex filter needs a type description for every remaining finding's type id in its
		// code scope; a missing one fails the assertion instead of silently dropping the finding.
		filteredFindings = filterByRegex(filteredFindings, filterSettings, findingTypeDescriptions);
		filteredFindings = filterByGuideline(filteredFindings, filterSettings);
		filteredFindings = filterTaskRelatedFindings(filteredFindings, filterSettings);

		FindingsBlacklistFilter findingsBlacklistFilter =
				new FindingsBlacklistFilter(filterSettings.getBlacklistingOption(),
						filterSettings.getPendingExclusionOption());
		FilteredFindingsList withoutCategoryFilter = findingsBlacklistFilter.applyBlacklistFilter(filteredFindings);
		return new FilteredFindingsList(withoutCategoryFilter.filteredFindings(),
				withoutCategoryFilter.excludedFindingsCount(),
				filterByCategoriesGroupsTypes(withoutCategoryFilter.filteredFindings(), filterSettings));
	}

	/**
	 * Without inversion a finding is kept when no filter matches it; with inversion only findings
	 * matched by some filter are kept. An empty or null filter list therefore keeps everything
	 * normally, but keeps nothing when inverted.
	 */
	@VisibleForTesting
	static List<ExtendedTrackedFinding> filterByCategoriesGroupsTypes(
			Collection<ExtendedTrackedFinding> findings, BasicFindingsFilterSettings filterSettings) {
		List<String> filters = filterSettings.getCategoryGroupTypeFilters();
		boolean invertFilters = filterSettings.isInvertCategoryGroupTypeFilters();
		if (filters == null || filters.isEmpty()) {
			// Inverting an empty filter means "include only matched findings", and nothing can
			// match, so the result is empty.
			if (invertFilters) {
				return new ArrayList<>();
			}
			return new ArrayList<>(findings);
		}

		ArrayList<ExtendedTrackedFinding> result = new ArrayList<>();
		for (ExtendedTrackedFinding finding : findings) {
			boolean excluded = false;
			for (String filter : filters) {
				if (isFilteredOut(filter, finding)) {
					excluded = true;
					break;
				}
			}

			// Keeps a finding when it is excluded exactly when inversion is on, which covers both
			// modes in one comparison.
			if (excluded == invertFilters) {
				result.add(finding);
			}
		}
		return result;
	}

	/**
	 * The listed assessment colors are removed, not kept; a null or empty list returns the input
	 * list itself, not a copy.
	 */
	private static List<ExtendedTrackedFinding> filterByAssessment(List<ExtendedTrackedFinding> findings,
																   BasicFindingsFilterSettings findingFilterSettings) {
		List<ETrafficLightColor> assessmentFilters = findingFilterSettings.getAssessmentFilters();

		if (assessmentFilters == null || assessmentFilters.isEmpty()) {
			return findings;
		}

		List<ExtendedTrackedFinding> filteredFindings = new ArrayList<>();
		for (ExtendedTrackedFinding finding : findings) {
			if (!assessmentFilters.contains(finding.getAssessment())) {
				filteredFindings.add(finding);
			}
		}

		return filteredFindings;
	}

	@VisibleForTesting
	static List<ExtendedTrackedFinding> filterByIncludedAndExcludedPaths(
			Collection<ExtendedTrackedFinding> findings, BasicFindingsFilterSettings filterSettings) {

		// Null path lists count as empty. Returns an unmodifiable list from Stream.toList, so
		// callers must not add to the result.
		IncludeExcludeAntPatternSupport includeExcludePattern = new IncludeExcludeAntPatternSupport(
				true, CollectionUtils.emptyIfNull(filterSettings.getIncludedPaths()),
				CollectionUtils.emptyIfNull(filterSettings.getExcludedPaths()));

		return findings.stream()
				.filter(finding -> includeExcludePattern.isIncluded(finding.getLocation().getUniformPath()))
				.toList();

	}

	@VisibleForTesting
	static List<ExtendedTrackedFinding> filterByRegex(List<ExtendedTrackedFinding> findings,
													  BasicFindingsFilterSettings findingFilterSettings,
													  CodeScopeAware<Map<String, FindingTypeDescription>> findingTypeDescriptionByTypeId) {
		return filterByRegex(findings,
				findingFilterSettings.getRegexFilter(),
				findingFilterSettings.isExcludeRegexFilter(),
				findingTypeDescriptionByTypeId);
	}

	/**
	 * Keeps only findings whose guideline mapping has an entry for the guideline and shares at
	 * least one rule with the guideline rules filter. An empty rules filter therefore yields no
	 * findings whenever a guideline is set.
	 */
	private static List<ExtendedTrackedFinding> filterByGuideline(List<ExtendedTrackedFinding> findings,
																  BasicFindingsFilterSettings findingFilterSettings) {
		String guidelineFilter = findingFilterSettings.getGuidelineFilter();

		if (StringUtils.isEmpty(guidelineFilter)) {
			return findings;
		}

		return CollectionUtils.filter(findings, (finding) -> {
			SetMap<String, String> guidelineMapping = finding.getGuidelineMapping();

			return guidelineMapping.containsCollection(guidelineFilter) &&
					!CollectionUtils.intersectionSet(findingFilterSettings.getGuidelineRulesFilter(),
							guidelineMapping.getCollection(guidelineFilter)).isEmpty();
		});
	}

	/**
	 * Returns whether the given filter excludes the given finding or not. The filter specifies either a category name
	 * (for example "Too many parameters"), a group/category combination (for example "Clone Detection/Duplicate
	 * Blocks") or a type id (for example "b0490dff-ea29-4cff-a4c5-8cf401e0c1f9"). In the last case, the type-id based
	 * filter is only supposed to exclude the single finding with the given type id, while a category or group filter is
	 * supposed
	 * to exclude all findings of that category or group. The type id is a globally unique identifier and does not need
	 * to be checked for being in group or category. Checking the full category/group combination removes unwanted edge
	 * cases
	 * where categories and groups might have the same name.
	 */
	private static boolean isFilteredOut(String filter, TrackedFinding finding) {
		// Matches by exact equality against category name, qualified group name or type id, so
		// partial names never match.
		return finding.getCategoryName().equals(filter) || finding.getQualifiedGroupName().equals(filter) ||
				finding.getTypeId().equals(filter);
	}

	/**
	 * Filters the given findings by the regular expression. Excludes the findings that are marked on the exclude flag.
	 */
	private static List<ExtendedTrackedFinding> filterByRegex(List<ExtendedTrackedFinding> findings, Pattern regex,
															  boolean excludeMatches,
															  CodeScopeAware<Map<String, FindingTypeDescription>> findingTypeDescriptionByTypeId) {
		if (regex == null) {
			return findings;
		}

		// excludeMatches flips the match result: with it false only matching findings are kept,
		// with it true only non-matching ones.
		return CollectionUtils.filter(findings, finding -> {
			FindingTypeDescription
					findingTypeDescription =
					findingTypeDescriptionByTypeId.getValue(finding.getCodeScopeName()).get(finding.getTypeId());
			CCSMAssert.isNotNull(findingTypeDescription, "No finding type description for " + finding.getTypeId());
			return excludeMatches != isIncluded(finding, regex, findingTypeDescription);
		});
	}

	private static boolean isIncluded(TrackedFinding finding, Pattern pattern,
									  FindingTypeDescription findingTypeDescription) {
		List<String> textsToMatch = getTextsToMatchRegex(finding, findingTypeDescription);

		for (String textToMatch : textsToMatch) {
			// Uses find, not matches, so the pattern may match any substring of any of the
			// collected texts.
			if (pattern.matcher(textToMatch).find()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Besides message and location, the regex is tried against category, group, type name, tool
	 * name and every property key and string-valued property value; non-string values are skipped.
	 */
	private static List<String> getTextsToMatchRegex(TrackedFinding finding, FindingTypeDescription findingTypeDescription) {
		List<String> textsToMatch = new ArrayList<>();
		String messageInMarkdown = finding.getMessage();
		// strip inline code markers and markdown escapes so the regex is matched against the plain message text
		String message = messageInMarkdown.replace(INLINE_CODE_MARKDOWN_MARKER, "");
		message = MarkupUtils.unescapeMarkdownRelevantSymbols(message);
		textsToMatch.add(message);
		textsToMatch.add(finding.getLocationString());

		textsToMatch.add(finding.getCategoryName());
		textsToMatch.add(finding.getGroupName());
		textsToMatch.add(findingTypeDescription.getName());
		textsToMatch.add(findingTypeDescription.getTool().getReadableName());

		for (Map.Entry<String, Object> entry : finding.getProperties().entrySet()) {
			textsToMatch.add(entry.getKey());
			Object value = entry.getValue();
			if (value instanceof String) {
				textsToMatch.add((String) value);
			}
		}

		return textsToMatch;
	}

	private static List<ExtendedTrackedFinding> filterTaskRelatedFindings(List<ExtendedTrackedFinding> findings,
																		  BasicFindingsFilterSettings findingFilterSettings) {
		if (!findingFilterSettings.isFilterFindingsAddedToTasks()) {
			return findings;
		}

		// With the setting on, only findings with no tasks attached remain.
		return CollectionUtils.filter(findings, (finding) -> finding.getNumberOfTasks() == 0);
	}

}
