/*
 * Holds the options for filtering findings as a serializable value whose fields JAX-RS binds from
 * request query parameters, with descriptions for the API docs. BasicFindingFilterUtils reads one
 * group of getters per stage: assessment, paths, regex, guideline, tasks, blacklist with pending
 * exclusions, and category/group/type. A null or empty value makes most of those stages pass
 * findings through unchanged. The no-arg constructor sets the defaults, and getRegexFilter may
 * replace the stored pattern so that matching is always case-insensitive.
 */
package com.melnevo.index.findings.calculation;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Settings for filtering findings.
 */
@IndexValueClass(containedInBackup = true)
public class BasicFindingsFilterSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Text used for the only-spec-item-findings parameter description below.
	 */
	public static final String ONLY_SPEC_ITEM_FINDINGS_PARAMETER_DESCRIPTION = "If this is true, only spec item findings are to be shown.";

	/**
	 * These strings are the request keys the fields are bound from, so renaming one changes the
	 * accepted query parameter.
	 */
	private static final String INVERT_CATEGORY_GROUP_TYPE_FILTERS = "invert";
	private static final String EXCLUDE_REGEX_PARAMETER_NAME = "exclude-regex";
	private static final String REGEX_PARAMETER_NAME = "regex";
	private static final String GUIDELINE_PARAMETER_NAME = "guideline";
	private static final String GUIDELINE_RULES_PARAMETER_NAME = "guideline-rules";
	public static final String ASSESSMENT_PARAMETER_NAME = "assessment-filters";

	private static final String FILTER_PARAMETER_NAME = "filter";
	private static final String ADDED_TO_TASK_PARAMETER_NAME = "added-to-task";
	public static final String INCLUDED_PATHS_PARAMETER_NAME = "included-paths";
	public static final String EXCLUDED_PATHS_PARAMETER_NAME = "excluded-paths";
	public static final String ONLY_SPEC_ITEM_FINDINGS_PARAMETER_NAME = "only-spec-item-findings";
	public static final String SPEC_ITEM_QUERY_PARAMETER_NAME = "spec-item-query";

	/**
	 * Besides message and location, the regex stage also matches category, group, type name, tool
	 * name, property keys and string property values; markdown backticks and escapes are stripped
	 * from the message first.
	 */
	@QueryParam(REGEX_PARAMETER_NAME)
	@Parameter(description = "The case-insensitive regex filter. Filters findings by this regex. Considered Fields are Message and " +
			"Location. Matches will be included in the result.")
	private @Nullable Pattern regexFilter;

	/**
	 * When non-empty, only findings whose guideline mapping has this key and shares at least one
	 * rule with guidelineRulesFilter are kept.
	 */
	@QueryParam(GUIDELINE_PARAMETER_NAME)
	@Parameter(description = "The guideline filter. Filters findings showing only findings which are relevant for this guideline.")
	private @Nullable String guidelineFilter;

	/**
	 * Read only when guidelineFilter is set; an empty list then drops every finding, because the
	 * rule intersection is always empty.
	 */
	@QueryParam(GUIDELINE_RULES_PARAMETER_NAME)
	@Parameter(description = "The guideline filter. Filters findings showing only findings which are relevant for this guideline.")
	private @Nullable List<String> guidelineRulesFilter;

	/**
	 * The regex stage keeps a finding when this flag differs from "matched", so false keeps
	 * matches and true keeps non-matches.
	 */
	@QueryParam(EXCLUDE_REGEX_PARAMETER_NAME)
	@Parameter(description = "Whether regex excludes or includes findings.")
	private boolean excludeRegexFilter;

	/**
	 * When true, only findings with zero tasks remain.
	 */
	@QueryParam(ADDED_TO_TASK_PARAMETER_NAME)
	@Parameter(description = "The added to task filter. Filter findings that already have a task assigned.")
	private boolean filterFindingsAddedToTasks;

	/**
	 * Each entry is compared by exact equality with the category name, qualified group name and
	 * type id, and any hit marks the finding. This stage runs after the blacklist filter, and its
	 * result is returned next to the unfiltered list.
	 */
	@QueryParam(FILTER_PARAMETER_NAME)
	@Parameter(description = "The finding category, group, and type filters. " +
			"Every string must be either a single category, a combination category/group, or a type ID. " +
			"If a category or group is given, all matching findings will be filtered out and not included in the result.")
	private @Nullable List<String> categoryGroupTypeFilters;

	/**
	 * A finding is kept when "marked by a filter" equals this flag; with no filters and this set,
	 * no finding is kept.
	 */
	@QueryParam(INVERT_CATEGORY_GROUP_TYPE_FILTERS)
	@Parameter(description = "Whether to invert the category, group, type filters, i.e. " +
			"including the elements given in the filters instead of excluding them.")
	private boolean invertCategoryGroupTypeFilters;

	/**
	 * Findings whose assessment color is in this list are removed; the empty default comes from
	 * this initializer, not the constructor.
	 */
	@QueryParam(ASSESSMENT_PARAMETER_NAME)
	@Parameter(description = "The assessment filter. All mentioned assessment colors will be filtered out and not included " +
			"in the result.")
	private @Nullable List<ETrafficLightColor> assessmentFilters = Collections.emptyList();

	/**
	 * The DefaultValue applies when the request omits the parameter; the constructor sets the same
	 * EXCLUDED default for other callers.
	 */
	@QueryParam("blacklisted")
	@DefaultValue("excluded")
	@Parameter(description = "Allows to filter findings that have been tolerated and/or marked as false positives.")
	private EBlacklistingOption blacklistingOption;

	/**
	 * Defaults to treating findings whose exclusion awaits approval like excluded findings.
	 */
	@QueryParam("pending-exclusions")
	@DefaultValue("excluded")
	@Parameter(description = "Whether findings whose toleration or false positive flagging awaits approval are filtered like excluded findings or always included.")
	private EPendingExclusionOption pendingExclusionOption;

	/**
	 * Ant patterns matched against each finding's uniform path; null is treated as an empty list.
	 */
	@QueryParam(INCLUDED_PATHS_PARAMETER_NAME)
	@Parameter(description = "If this parameter is given, only findings whose uniform path matches one of the given Ant patterns are returned.")
	private @Nullable List<String> includedPaths = Collections.emptyList();

	@QueryParam(EXCLUDED_PATHS_PARAMETER_NAME)
	@Parameter(description = "If this parameter is given, only findings whose uniform path does not match one of the given Ant patterns are returned.")
	private @Nullable List<String> excludedPaths = Collections.emptyList();

	@QueryParam(ONLY_SPEC_ITEM_FINDINGS_PARAMETER_NAME)
	@Parameter(description = ONLY_SPEC_ITEM_FINDINGS_PARAMETER_DESCRIPTION)
	private boolean onlySpecItemFindings;

	/**
	 * Constructor for setting up the default filter values.
	 */
	public BasicFindingsFilterSettings() {
		// Field initializers run before this body, so assessmentFilters, includedPaths and
		// excludedPaths keep their empty-list defaults.
		regexFilter = null;
		guidelineFilter = null;
		guidelineRulesFilter = Collections.emptyList();
		excludeRegexFilter = false;
		filterFindingsAddedToTasks = false;
		invertCategoryGroupTypeFilters = false;
		categoryGroupTypeFilters = Collections.emptyList();
		blacklistingOption = EBlacklistingOption.EXCLUDED;
		pendingExclusionOption = EPendingExclusionOption.EXCLUDED;
		onlySpecItemFindings = false;
	}

	/**
	 * Returns the assessment filter.
	 */
	public @Nullable List<ETrafficLightColor> getAssessmentFilters() {
		return assessmentFilters;
	}

	/**
	 * Returns the case-insensitive filter regex, or null if none is set.
	 */
	public Pattern getRegexFilter() {
		// A null result makes the regex stage return its input unchanged.
		if (regexFilter == null) {
			return null;
		}
		// If the CASE_INSENSITIVE bit is missing, for example on a pattern bound directly from the
		// query, it is OR-ed onto the existing flags (0 becomes 0 | CASE_INSENSITIVE) and the
		// recompiled pattern is cached, so later calls skip this.
		if ((regexFilter.flags() & Pattern.CASE_INSENSITIVE) == 0) {
			regexFilter = Pattern.compile(regexFilter.pattern(), regexFilter.flags() | Pattern.CASE_INSENSITIVE);
		}
		return regexFilter;
	}

	public void setRegexFilter(String regexFilter) {
		// Invalid syntax throws PatternSyntaxException here, at the time the value is set.
		this.regexFilter = Pattern.compile(regexFilter, Pattern.CASE_INSENSITIVE);
	}

	public @Nullable String getGuidelineFilter() {
		return guidelineFilter;
	}

	public @Nullable List<String> getGuidelineRulesFilter() {
		return guidelineRulesFilter;
	}

	public boolean isFilterFindingsAddedToTasks() {
		return filterFindingsAddedToTasks;
	}

	/**
	 * Returns the finding category, group, and type filters.
	 */
	public @Nullable List<String> getCategoryGroupTypeFilters() {
		return categoryGroupTypeFilters;
	}

	public void setCategoryGroupTypeFilters(@Nullable List<String> categoryGroupTypeFilters) {
		this.categoryGroupTypeFilters = categoryGroupTypeFilters;
	}

	/**
	 * Returns whether to keep, instead of exclude, findings matched by the category, group, type filters.
	 */
	public boolean isInvertCategoryGroupTypeFilters() {
		return invertCategoryGroupTypeFilters;
	}

	public void setInvertCategoryGroupTypeFilters(boolean invertCategoryGroupTypeFilters) {
		this.invertCategoryGroupTypeFilters = invertCategoryGroupTypeFilters;
	}

	public boolean isExcludeRegexFilter() {
		return excludeRegexFilter;
	}

	public EBlacklistingOption getBlacklistingOption() {
		return blacklistingOption;
	}

	/** Sets which findings to return with regard to their exclusion. */
	public void setBlacklistingOption(EBlacklistingOption blacklistingOption) {
		this.blacklistingOption = blacklistingOption;
	}

	/** Returns how findings with a pending exclusion are filtered. */
	public EPendingExclusionOption getPendingExclusionOption() {
		return pendingExclusionOption;
	}

	/** Sets how findings with a pending exclusion are filtered. */
	public void setPendingExclusionOption(EPendingExclusionOption pendingExclusionOption) {
		this.pendingExclusionOption = pendingExclusionOption;
	}

	public @Nullable List<String> getIncludedPaths() {
		return includedPaths;
	}

	public void setIncludedPaths(@Nullable List<String> includedPaths) {
		this.includedPaths = includedPaths;
	}

	public @Nullable List<String> getExcludedPaths() {
		return excludedPaths;
	}

	public void setExcludedPaths(@Nullable List<String> excludedPaths) {
		this.excludedPaths = excludedPaths;
	}

	public boolean isOnlySpecItemFindings() {
		return onlySpecItemFindings;
	}

}
