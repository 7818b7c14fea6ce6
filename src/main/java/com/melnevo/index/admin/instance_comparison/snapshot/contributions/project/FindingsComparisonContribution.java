/*
 * Counts one project's findings per category in three CounterSets (non-blacklisted, tolerated,
 * false positive) and, when detail is present, also keeps the individual findings per category.
 * The add methods fill the counter and the detail for the same category together, and getValues
 * turns them into one FindingsInstanceComparisonValue per category. Before getValues builds
 * values, categories are renamed or dropped once, following the migration changes for the stored
 * project configuration and analysis profile version. For a remote contribution of the same class,
 * computeComparisonResult first copies missing lines of code, configuration and profile version
 * from sibling contributions of the remote snapshot, which must be present whenever those values
 * are missing.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import com.melnevo.index.admin.instance_comparison.comparison.ProjectComparisonResult;
import com.melnevo.index.admin.instance_comparison.snapshot.MigrationChanges;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.node.ObjectNode;

/**
 * Counts findings per category, split into non-blacklisted, tolerated and
 * false-positive findings.
 */
@IndexValueClass
public class FindingsComparisonContribution extends ProjectComparisonContributionBase {

	/**
	 * Reads projectConfiguration and analysisProfileVersion; on a remote contribution these
	 * transient fields are filled by patchRemoteInstanceValues.
	 */
	@Override
	protected MigrationChanges collectChangesCausedByMigrations(GlobalStorageSystem globalStorageSystem) {
		return collectMigrationChangesFor(projectConfiguration, analysisProfileVersion, globalStorageSystem);
	}

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Counts per category; the three sets are filled independently, so one category can appear in
	 * any of them.
	 */
	@JsonProperty
	private final CounterSet<String> nonBlacklistedCategories;
	@JsonProperty
	private final CounterSet<String> toleratedCategories;
	@JsonProperty
	private final CounterSet<String> falsePositiveCategories;

	/**
	 * Null unless created with detailed = true or deserialized with a detail; every add method
	 * checks it before forwarding the finding.
	 */
	@JsonProperty
	private final @Nullable FindingsComparisonDetailContribution detail;

	// Used for category normalization, see #getValues
	@JsonIgnore
	private transient @Nullable ObjectNode projectConfiguration;
	/**
	 * Transient and ignored by JSON like projectConfiguration, so a deserialized contribution has
	 * it null until it is patched or passed to the test constructor.
	 */
	@JsonIgnore
	private transient @Nullable String analysisProfileVersion;
	/**
	 * Serialized, but may be null after deserialization; patchRemoteInstanceValues then fills it
	 * from the remote metrics, and getLinesOfCode() throws while it is still null.
	 */
	@JsonProperty
	private @Nullable Integer linesOfCode;

	/** Whether the categories have already been normalized. */
	@JsonIgnore
	private transient boolean categoriesNormalized;

	/**
	 * Categories whose check or option was deleted by a migration. These are
	 * skipped in {@link #getValues}. Null until the categories are normalized.
	 */
	@JsonIgnore
	private transient @Nullable Set<String> deletedCategories;

	/**
	 * Deserialization entry point; the transient configuration and profile version are not among
	 * the properties, so they start null here.
	 */
	@JsonCreator
	FindingsComparisonContribution(
			@JsonProperty String contributor, @JsonProperty String project,
			@JsonProperty CounterSet<String> nonBlacklistedCategories,
			@JsonProperty CounterSet<String> toleratedCategories,
			@JsonProperty CounterSet<String> falsePositiveCategories,
			@JsonProperty @Nullable FindingsComparisonDetailContribution detail,
			@JsonProperty @Nullable Integer linesOfCode) {
		super(contributor, project);
		this.nonBlacklistedCategories = nonBlacklistedCategories;
		this.toleratedCategories = toleratedCategories;
		this.falsePositiveCategories = falsePositiveCategories;
		this.detail = detail;
		this.linesOfCode = linesOfCode;
	}

	/**
	 * Allow creating {@link FindingsComparisonContribution} with additional
	 * hidden {@link #projectConfiguration} and {@link #analysisProfileVersion}
	 * for testing purposes.
	 */
	@TestOnly
	public FindingsComparisonContribution(String contributor, String project,
										  CounterSet<String> nonBlacklistedCategories,
										  CounterSet<String> toleratedCategories,
										  CounterSet<String> falsePositiveCategories,
										  @Nullable FindingsComparisonDetailContribution detail,
										  @Nullable Integer linesOfCode, @Nullable ObjectNode projectConfiguration,
										  @Nullable String analysisProfileVersion) {
		super(contributor, project);
		this.nonBlacklistedCategories = nonBlacklistedCategories;
		this.toleratedCategories = toleratedCategories;
		this.falsePositiveCategories = falsePositiveCategories;
		this.detail = detail;
		this.linesOfCode = linesOfCode;
		this.analysisProfileVersion = analysisProfileVersion;
		this.projectConfiguration = projectConfiguration;
	}

	/**
	 * Starts with empty counters; detailed decides whether findings are also kept individually or
	 * only counted.
	 */
	public FindingsComparisonContribution(
			String contributor, String project, int linesOfCode, boolean detailed) {
		super(contributor, project);
		nonBlacklistedCategories = new CounterSet<>();
		toleratedCategories = new CounterSet<>();
		falsePositiveCategories = new CounterSet<>();
		detail = detailed ? new FindingsComparisonDetailContribution() : null;
		this.linesOfCode = linesOfCode;

	}

	/** Adds a finding as not blacklisted to this contribution. */
	public void addNonBlacklisted(String category, TrackedFinding finding) {
		incNonBlacklisted(category);
		if (detail != null) {
			detail.addNonBlacklistedFinding(category, finding);
		}
	}

	private void incNonBlacklisted(String category) {
		nonBlacklistedCategories.inc(category);
	}

	/** Adds a finding as tolerated to this contribution. */
	public void addTolerated(String category, TrackedFinding finding) {
		incToleration(category);
		if (detail != null) {
			detail.addToleratedFinding(category, finding);
		}
	}

	private void incToleration(String category) {
		toleratedCategories.inc(category);
	}

	/** Adds a finding as false positive to this contribution. */
	public void addFalsePositive(String category, TrackedFinding finding) {
		incFalsePositive(category);
		if (detail != null) {
			detail.addFalsePositiveFinding(category, finding);
		}
	}

	private void incFalsePositive(String category) {
		falsePositiveCategories.inc(category);
	}


	/**
	 * Only a remote contribution of this same class gets patched, and the patch changes other
	 * before the base class computes the result.
	 */
	@Override
	public ProjectComparisonResult computeComparisonResult(
			InstanceComparisonContributionBase other, InstanceComparisonContributionBase.ComparisonContext context) {
		if (other instanceof FindingsComparisonContribution) {
			FindingsComparisonContribution otherFindingsContribution = (FindingsComparisonContribution) other;
			patchRemoteInstanceValues(otherFindingsContribution, context);
		}
		return super.computeComparisonResult(other, context);
	}

	/**
	 * Fills in the lines of code, project configuration and analysis profile
	 * version of the remote contribution if they are missing. The lines of code
	 * are taken from the sibling {@link MetricsComparisonContribution}, the
	 * project configuration and analysis profile version from the sibling
	 * {@link ProjectConfigurationComparisonContribution}.
	 */
	private static void patchRemoteInstanceValues(FindingsComparisonContribution remoteFindingsContribution,
												  ComparisonContext context) {
		// A remote contribution without serialized lines of code needs a
		// MetricsComparisonContribution sibling, otherwise getSiblingContributionOrThrow throws
		// NoSuchElementException.
		if (remoteFindingsContribution.linesOfCode == null) {
			MetricsComparisonContribution remoteMetricsContribution = getSiblingContributionOrThrow(
					context, MetricsComparisonContribution.class);
			remoteFindingsContribution.linesOfCode = getLinesOfCode(remoteMetricsContribution);
		}
		// The profile version is copied in the same step, so it is only filled when the
		// configuration was missing.
		if (remoteFindingsContribution.projectConfiguration == null) {
			ProjectConfigurationComparisonContribution remoteMetricsContribution = getSiblingContributionOrThrow(
					context, ProjectConfigurationComparisonContribution.class);
			remoteFindingsContribution.projectConfiguration = remoteMetricsContribution.getProjectConfiguration();
			remoteFindingsContribution.analysisProfileVersion = remoteMetricsContribution.getAnalysisProfileVersion();
		}
	}

	/**
	 * Looks up a contribution of the given class in the remote snapshot via the context; if
	 * absent, the thrown NoSuchElementException names the class.
	 */
	private static <T extends ProjectComparisonContributionBase> T getSiblingContributionOrThrow(
			ComparisonContext context, Class<T> targetClazz) {
		return context.getRemoteContribution(targetClazz)
				.orElseThrow(
						() -> new NoSuchElementException("Expected the remote snapshot to contain a " + targetClazz.getName()));
	}

	/**
	 * Reads the "Lines of Code" metric; a missing entry, a missing schema or a schema without that
	 * metric each log a warning and yield 0 instead of failing.
	 */
	private static int getLinesOfCode(MetricsComparisonContribution remoteMetricsContribution) {
		MetricDirectoryEntry metricDirectoryEntry = remoteMetricsContribution.getEntry();
		if (metricDirectoryEntry == null) {
			LOGGER.warn(
					"Remote Instance: No metrics found for project '{}'. This may be caused by the project being empty.",
					remoteMetricsContribution.getProject());
			return 0;
		}
		MetricDirectorySchema schema = remoteMetricsContribution.getSchema();
		if (schema == null) {
			LOGGER.warn(
					"Remote Instance: No metrics schema found for project '{}'. This may be caused by the project being empty.",
					remoteMetricsContribution.getProject());
			return 0;
		}

		// A negative position marks the metric as absent from the schema.
		if (schema.getValuePosition("Lines of Code") < 0) {
			LOGGER.warn(
					"Remote Instance: No metric '{}' found for project '{}'. This may be caused by the '{}' setting in the respective analysis profile.",
					"Lines of Code", remoteMetricsContribution.getProject(),
					"Disable LOC metrics");
			return 0;
		}

		// Read as a Number and narrowed with intValue, so for example 1234.0 becomes 1234.
		return metricDirectoryEntry
				.getValue(schema, "Lines of Code", Number.class)
				.intValue();
	}

	/**
	 * Each value gets all three counter sets and the detail, plus the project's lines of code and
	 * total non-blacklisted count, which are the same for every category.
	 */
	@Override
	public Map<String, FindingsInstanceComparisonValue> getValues(ComparisonContext context) {
		// Runs first so that the union below sees the renamed keys and deletedCategories is
		// already filled.
		normalizeCategoriesIfNeeded(context);
		Map<String, FindingsInstanceComparisonValue> result = new HashMap<>();
		for (String category : CollectionUtils.unionSet(nonBlacklistedCategories.getKeys(),
				toleratedCategories.getKeys(), falsePositiveCategories.getKeys())) {

			// Categories whose check or option a migration deleted produce no value, even if they
			// have counts.
			if (deletedCategories != null && deletedCategories.contains(category)) {
				continue;
			}

			result.put(category,
					new FindingsInstanceComparisonValue(category, nonBlacklistedCategories, toleratedCategories,
							falsePositiveCategories, detail, getLinesOfCode(), getUnflaggedFindingsCount()));
		}

		return result;
	}

	/**
	 * Normalizes the category names with the migrations that apply to this
	 * contribution's project configuration, including the categories of the
	 * detail contribution's findings, if any. Categories whose check or option
	 * was deleted are recorded in {@link #deletedCategories}. If the comparison
	 * straddles the code inspector check merge, categories are mapped to their
	 * merged names. Runs only once.
	 */
	private void normalizeCategoriesIfNeeded(ComparisonContext context) {
		if (categoriesNormalized) {
			return;
		}

		// Set before normalizing, so later getValues calls skip the work instead of feeding
		// already normalized keys back into the migration lookup.
		categoriesNormalized = true;

		// A fresh empty set that the loop below fills.
		deletedCategories = new HashSet<>();

		MigrationChanges migrationChanges = collectChangesCausedByMigrations(context.getGlobalStorageSystem());
		boolean straddlesCodeInspectorCheckMerge = CodeInspectorCheckMergeComparison.straddlesMerge(context);

		// Copied into a new set because the loop below moves keys in the very counter sets this
		// union was built from.
		Set<String> originalCategories = new HashSet<>(CollectionUtils.unionSet(nonBlacklistedCategories.getKeys(),
				toleratedCategories.getKeys(), falsePositiveCategories.getKeys()));

		for (String category : originalCategories) {
			String normalizedCategory = normalizeCategoryWithMigrations(category, migrationChanges,
					straddlesCodeInspectorCheckMerge);

			// Null means deleted: the counts stay under the old key and are only hidden by
			// getValues.
			if (normalizedCategory == null) {
				deletedCategories.add(category);
			} else if (!normalizedCategory.equals(category)) {
				nonBlacklistedCategories.moveValues(category, normalizedCategory);
				toleratedCategories.moveValues(category, normalizedCategory);
				falsePositiveCategories.moveValues(category, normalizedCategory);
				if (detail != null) {
					detail.moveFindings(category, normalizedCategory);
				}
			}
		}
	}

	/**
	 * Splits a category into exactly four '/'-separated parts and ignores the first; deletion is
	 * checked before a rename, and a rename before the check merge. Example: "/G/T/C" gives parts
	 * "", "G", "T", "C"; with no migration for group G and option C the result is "G/T/C". Any
	 * other part count is logged and returned unchanged, so that category is not moved.
	 */
	private static @Nullable String normalizeCategoryWithMigrations(String category,
																 MigrationChanges migrationChanges,
																 boolean straddlesCodeInspectorCheckMerge) {
		String[] parts = category.split("/");
		if (parts.length != 4) {
			LOGGER.warn("Unexpected category format, expected exactly 4 parts divided by '/', but got {}", category);
			return category;
		}

		String groupName = parts[1];
		String toolOrGroup = parts[2];
		String checkName = parts[3];

		if (isIsDeletedCheckOrOption(migrationChanges, groupName, checkName)) {
			return null;
		}

		// A rename replaces group and option name but keeps the middle part, e.g. G/T/C renamed to
		// group H and option D gives "H/T/D".
		ConfigurationOptionReplacement renameMigration = migrationChanges.getRenamesByGroupAndOptionName()
				.getValue(groupName, checkName);
		if (renameMigration != null) {
			return renameMigration.getNewGroupName() + "/" + toolOrGroup + "/" + renameMigration.getNewOptionName();
		}

		// The check merge is consulted only when the comparison spans the merge and no rename
		// matched; a null result falls through to the plain three-part name.
		if (straddlesCodeInspectorCheckMerge) {
			String mergedCategory = CodeInspectorCheckMergeComparison.getMergedCategory(toolOrGroup, checkName);
			if (mergedCategory != null) {
				return mergedCategory;
			}
		}

		// No migrations for this category
		return groupName + "/" + toolOrGroup + "/" + checkName;
	}

	/**
	 * True when some deleted (group, option) pair equals the category's group and check name
	 * exactly.
	 */
	private static boolean isIsDeletedCheckOrOption(MigrationChanges migrationChanges, String groupName,
														  String checkName) {
		return migrationChanges.getGroupsWithDeletedOptions().stream()
				.anyMatch(groupAndOptionName -> groupName.equals(groupAndOptionName.getFirst())
						&& checkName.equals(groupAndOptionName.getSecond()));
	}

	/**
	 * Used to determine migrations that apply to this instance's project
	 * configuration.
	 */
	@Nullable
	String getAnalysisProfileVersion() {
		return analysisProfileVersion;
	}

	/**
	 * Total over all categories of the non-blacklisted counter set, taken after normalization has
	 * moved keys.
	 */
	int getUnflaggedFindingsCount() {
		return nonBlacklistedCategories.getTotal();
	}

	/**
	 * Contributions built with the int constructor have the value already; remote ones may need
	 * patchRemoteInstanceValues first, otherwise this throws.
	 */
	int getLinesOfCode() {
		if (linesOfCode == null) {
			throw new IllegalStateException("linesOfCode was not correctly set");
		}
		return linesOfCode;
	}
}
