/*
 * Holds the settings of one portfolio overview entry of a project as a Jackson-serialized
 * multi-option: branch, path, threshold profile, coverage sources, quality goal and organization
 * path. validate accepts the values only if path is a valid uniform path and organizationPath has
 * no control characters or blank inner segments, and getNormalizedOrganizationPath then drops
 * empty segments for display. integrateExistingOption keeps a stable entryId when an option is
 * stored again. collectEntries reads every option of a project and keeps only these entries, keyed
 * by their multi-option selector.
 */
package com.melnevo.service.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionParameterType;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.OptionParameterType;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.portfolio.EQualityGoal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.lang.Markdown;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Project multi-option configuring an entry that can be included in portfolio overview dashboards.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
@Option(id = PortfolioEntryOption.OPTION_ID, name = PortfolioEntryOption.OPTION_NAME, type = EOptionType.PROJECT, multiOption = true, 
		category = EOptionCategory.PORTFOLIO, description = PortfolioEntryOption.OPTION_DESCRIPTION, defaultMultiEntryName = PortfolioEntryOption.DEFAULT_ENTRY_SELECTOR)
public class PortfolioEntryOption implements IOption {

	private static final long serialVersionUID = 1L;
	public static final String OPTION_ID = "portfolio.entry";
	public static final String OPTION_NAME = "Portfolio overview entry";

	@Markdown
	public static final String OPTION_DESCRIPTION = "Configured entries can be included in portfolio overview dashboards referencing this project.";
	public static final String DEFAULT_ENTRY_SELECTOR = "Default";

	/** Separator between the segments of an entry's organization path. */
	private static final String ORGANIZATION_PATH_SEPARATOR = "/";

	/**
	 * \p{Cc} is the Unicode "control" category, so a tab or newline anywhere in the organization
	 * path is enough for a match.
	 */
	private static final java.util.regex.Pattern CONTROL_CHARACTER_PATTERN = java.util.regex.Pattern.compile("\\p{Cc}");

	/**
	 * Matches two separators with only whitespace between them, e.g. "A//B" or "A/ /B"; a single
	 * leading or trailing slash such as "/A/" does not match and is removed later by normalization
	 * instead.
	 */
	private static final java.util.regex.Pattern EMPTY_SEGMENT_PATTERN = java.util.regex.Pattern
			.compile(ORGANIZATION_PATH_SEPARATOR + "\\s*" + ORGANIZATION_PATH_SEPARATOR);

	/**
	 * Null until integrateExistingOption assigns or copies an id; it is serialized with the other
	 * fields so it persists in the project's option configuration.
	 */
	@JsonProperty
	private @Nullable UUID entryId;

	@JsonProperty
	@OptionParameterType(EOptionParameterType.BRANCH_SELECTION)
	@OptionFieldDescription(name = "Branch")
	public String branch = "";

	@JsonProperty
	@OptionParameterType(EOptionParameterType.PATH_SELECTION)
	@OptionFieldDescription(name = "Path")
	public String path = "/";

	@JsonProperty
	@OptionParameterType(EOptionParameterType.THRESHOLD_CONFIGURATION)
	@OptionFieldDescription(name = "Threshold profile")
	public String thresholdConfiguration = "Project Default";

	@JsonProperty
	@OptionParameterType(EOptionParameterType.PARTITION_SELECTION)
	@OptionFieldDescription(name = "Coverage sources")
	public @Nullable List<String> coverageSources = null;

	@JsonProperty
	@OptionParameterType(EOptionParameterType.QUALITY_GOAL_SELECTION)
	@OptionFieldDescription(name = "Quality goal")
	public EQualityGoal qualityGoal = EQualityGoal.NOT_SET;

	/**
	 * Stored as typed; validate limits what is accepted and getNormalizedOrganizationPath produces
	 * the form used by PortfolioEntryQueryRow.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Organization path", description = """
			Where this entry sits in your organization, written as a slash-separated path from the broadest unit down \
			to the most specific one, for example `Automotive/Infotainment/Navigation`. The segment names are free \
			text.

			Portfolio overview treemaps nest their entries along that hierarchy, one box per segment. \
			`Automotive/Infotainment/Navigation` and `Automotive/Infotainment/Radio` therefore end up side by side \
			inside an `Infotainment` box, which in turn sits inside an `Automotive` box.

			The entry itself sits below that path, inside a box for its project: an entry named `Frontend` in project \
			`Maps` becomes `Automotive/Infotainment/Navigation/Maps/Frontend`.

			Leave the path empty to have the entry grouped by its project alone.""")
	public String organizationPath = "";

	/**
	 * @return the {@link UniformPath} created from {@link #path}
	 */
	public UniformPath getUniformPath() {
		// validate checks the same string with UniformPath.isValidPath before accepting the
		// option.
		return UniformPath.parse(path);
	}

	/**
	 * @return the {@link #organizationPath} as a {@value #ORGANIZATION_PATH_SEPARATOR}-separated string without empty
	 * segments and leading/trailing slashes.
	 */
	public String getNormalizedOrganizationPath() {
		return normalizeOrganizationPath(organizationPath);
	}

	@Override
	public String validate(IStorageInfo storage, InstanceConfiguration instanceConfig) throws StorageException {
		// Checks run in order and the first failing one's message is returned; null comes back
		// only when all three pass.
		if (!UniformPath.isValidPath(path)) {
			return "Invalid path '" + path + "'!";
		}
		if (CONTROL_CHARACTER_PATTERN.matcher(organizationPath).find()) {
			return "The organization path must not contain control characters!";
		}
		if (EMPTY_SEGMENT_PATTERN.matcher(organizationPath).find()) {
			return "The organization path must not contain empty segments!";
		}
		return null;
	}

	private static String normalizeOrganizationPath(String rawPath) {
		// Only empty strings are dropped and segments are not trimmed, so
		// "/Automotive/Infotainment/" becomes "Automotive/Infotainment" while a trailing "A/ "
		// keeps its " " segment.
		java.util.List<String> segments = CollectionUtils.filter(
				StringUtils.splitToList(rawPath, ORGANIZATION_PATH_SEPARATOR),
				segment -> !segment.isEmpty()
		);
		return String.join(ORGANIZATION_PATH_SEPARATOR, segments);
	}

	/**
	 * Returns the unique id of this entry. Is persisted in the option configuration of the project.
	 */
	public UUID getEntryId() {
		return entryId;
	}

	@Override
	public void integrateExistingOption(IOption existingOption) {
		// When re-saved over an existing entry, the stored id is copied as it is, so the entry
		// keeps its identity across edits; a fresh random UUID is made only when there is no such
		// predecessor and no id yet.
		if (existingOption instanceof PortfolioEntryOption existingPortfolioEntry) {
			entryId = existingPortfolioEntry.entryId;
		} else {
			if (entryId == null) {
				entryId = UUID.randomUUID();
			}
		}
	}

	/**
	 * Collects all PortfolioEntryOptions of the given project, keyed by their multi-option selector.
	 */
	public static Map<String, PortfolioEntryOption> collectEntries(ProjectInfo projectInfo, IndexLayer indexLayer)
			throws StorageException {
		ProjectOptionIndex optionIndex = indexLayer.openProjectIndex(projectInfo, ProjectOptionIndex.class, null);
		Map<String, IOption> allOptions = ProjectOptionRegistry.getInstance().getOptions("<p>", optionIndex);
		// LinkedHashMap keeps the entries in the iteration order of the registry's option map.
		Map<String, PortfolioEntryOption> entries = new LinkedHashMap<>();
		for (Map.Entry<String, IOption> entry : allOptions.entrySet()) {
			if (entry.getValue() instanceof PortfolioEntryOption portfolioEntry) {
				// A multi-option key combines the option name and a selector; a key without a
				// selector fails the assertion rather than being skipped.
				String selector = OptionRegistryBase.extractOptionNameAndSelector(entry.getKey()).getSecond();
				CCSMAssert.isNotNull(selector,
						() -> "Multi-option key must have a selector: " + entry.getKey());
				// Map.put means a later option with the same selector replaces an earlier one.
				entries.put(selector, portfolioEntry);
			}
		}
		return entries;
	}
}
