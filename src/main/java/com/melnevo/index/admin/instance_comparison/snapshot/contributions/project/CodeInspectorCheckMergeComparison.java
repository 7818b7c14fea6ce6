package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryBase;
import com.melnevo.index.admin.instance_comparison.comparison.PredefinedImprovedInstanceComparisonDiffEntry;
import com.melnevo.index.admin.instance_comparison.comparison.ProjectComparisonResult;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonUtils;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Removes from the {@link ProjectComparisonResult} those entries that differ only because the Code Inspector check
 * merge ran on one instance and not on the other.
 * <p>
 * The merge replaced old ABAP checks by merged checks, which may live in other analysis groups. Analysis groups in
 * which only such checks differ are hidden entirely. For merged checks whose enablement differs from the combined
 * enablement of the old checks, a differing entry is reported instead.
 * <p>
 * The mapping from old check IDs to merged checks is read from a bundled TSV file whose columns are the old check ID,
 * the new check ID, the new category and the new group.
 */
final class CodeInspectorCheckMergeComparison {

	private static final EAnalysisProfileVersion MERGE_VERSION = EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_232;
	private static final String MERGED_CHECK_LANGUAGE = ELanguage.ABAP.name();
	private static final String LANGUAGES_PROPERTY = "languages";
	private static final String OPTIONS_PROPERTY = "options";

	private static final String MAP_HEADER = "Old ID\tNew ID\tNew Category\tNew Group";
	private static final String MAP_RESOURCE = "/META-INF/migrations/code-inspector/merge-check-ids.v232.tsv";

	private static final String OPTIONS_SEGMENT = "." + OPTIONS_PROPERTY + ".";
	private static final String ANALYSIS_GROUP_NAME_SUFFIX = ".name";

	/** Holds the <i>old check ID</i> -> merged check mapping, derived from the TSV file at its first use. */
	private static final class MergedChecks {
		private static final Map<String, MergedCheck> MERGED_CHECK_BY_OLD_ID = loadMergedChecks();
	}

	private CodeInspectorCheckMergeComparison() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Removes the entries that merely reflect that the Code Inspector check merge ran on only one of both instances,
	 * and adds differing entries for merged checks whose enablement changed by the merge.
	 */
	static ProjectComparisonResult removeEntriesHiddenByMerge(ProjectComparisonResult result,
			ProjectConfigurationComparisonContribution local, ProjectConfigurationComparisonContribution remote) {
		// Only a pair where exactly one side ran the merge can show merge-caused differences;
		// otherwise the result is returned unchanged.
		if (!straddlesMerge(local.getAnalysisProfileVersion(), remote.getAnalysisProfileVersion())) {
			return result;
		}
		// The merged checks are ABAP-only, so projects analyzing ABAP on neither side need no
		// filtering.
		if (!analyzesMergedCheckLanguage(local) && !analyzesMergedCheckLanguage(remote)) {
			return result;
		}

		boolean migratedIsLocal = ranMerge(local.getAnalysisProfileVersion());
		ProjectConfigurationComparisonContribution migrated = migratedIsLocal ? local : remote;
		ProjectConfigurationComparisonContribution notMigrated = migratedIsLocal ? remote : local;

		// Old check IDs are looked up in the unmigrated configuration and merged check IDs in the
		// migrated one.
		Map<String, MergedCheckEnablements> mergedChecks = collectMergedChecks(
				checkEnablements(notMigrated), checkEnablements(migrated));
		if (mergedChecks.isEmpty()) {
			return result;
		}

		Set<String> hiddenCheckIds = new HashSet<>();
		mergedChecks.forEach((mergedCheckId, mergedCheck) -> {
			hiddenCheckIds.add(mergedCheckId);
			hiddenCheckIds.addAll(mergedCheck.oldCheckIds);
		});

		// The reconfigured entries are appended to the existing diffs, while the only-on-one lists
		// lose all entries of old and merged checks.
		List<InstanceComparisonDiffEntryBase<?>> diffs = new ArrayList<>(result.getDiffs());
		diffs.addAll(reconfiguredCheckEntries(result, mergedChecks, migratedIsLocal));
		return new ProjectComparisonResult(result.getContributor(), result.getProject(),
				withoutHiddenEntries(result.getOnlyInLocalInstance(), hiddenCheckIds),
				withoutHiddenEntries(result.getOnlyInRemoteInstance(), hiddenCheckIds),
				diffs);
	}

	/**
	 * The category (analysis group / tool or group / merged check ID) that a finding of the given <i>old check ID</i>
	 * has after the Code Inspector check merge, or <code>null</code> if the check was no part of the merge.
	 */
	static @Nullable String getMergedCategory(String toolOrGroup, String checkId) {
		MergedCheck mergedCheck = MergedChecks.MERGED_CHECK_BY_OLD_ID.get(checkId);
		if (mergedCheck == null) {
			return null;
		}
		// The old tool or group stays in the middle segment, only the analysis group and check ID
		// are replaced.
		return mergedCheck.analysisGroup + "/" + toolOrGroup + "/" + mergedCheck.checkId;
	}

	/**
	 * Whether the two instances straddle the merge (exactly one of them ran it).
	 */
	static boolean straddlesMerge(InstanceComparisonContributionBase.ComparisonContext context) {
		// Uses the versions from the findings contributions; a missing contribution counts as not
		// migrated.
		return straddlesMerge(
				analysisProfileVersion(context.getLocalContribution(FindingsComparisonContribution.class)),
				analysisProfileVersion(context.getRemoteContribution(FindingsComparisonContribution.class)));
	}

	/**
	 * Drops the entries of hidden checks from the given list, together with the name entries of those analysis groups
	 * in which only hidden checks occur.
	 * <p>
	 * Differing configurations of the merged checks are reported separately, see {@link #reconfiguredCheckEntries}.
	 *
	 * @param entries
	 *            The differing or only-on-one entries
	 * @param hiddenCheckIds
	 *            The IDs of the hidden checks, i.e. both the old and the merged one
	 */
	private static List<InstanceComparisonDiffEntryBase<?>> withoutHiddenEntries(
			List<InstanceComparisonDiffEntryBase<?>> entries, Set<String> hiddenCheckIds) {
		Set<String> analysisGroupsWithHiddenChecksOnly = new HashSet<>();
		Set<String> analysisGroupsWithOtherChecks = new HashSet<>();
		for (InstanceComparisonDiffEntryBase<?> entry : entries) {
			String checkId = checkIdOf(entry.getName());
			if (checkId == null) {
				continue;
			}
			// The analysis group is the key up to the last options segment, e.g. "a.b.options.X"
			// gives "a.b"; checkIdOf returned non-null, so the segment exists here.
			String analysisGroup = entry.getName().substring(0, entry.getName().lastIndexOf(OPTIONS_SEGMENT));
			if (hiddenCheckIds.contains(checkId)) {
				analysisGroupsWithHiddenChecksOnly.add(analysisGroup);
			} else {
				analysisGroupsWithOtherChecks.add(analysisGroup);
			}
		}
		// A group counts as hidden only if none of its check entries belongs to a non-hidden
		// check; one other check keeps its name entry visible.
		analysisGroupsWithHiddenChecksOnly.removeAll(analysisGroupsWithOtherChecks);

		// Entries without a check ID yield null, which the set never contains, so they are kept
		// unless they are a hidden group's name entry.
		return CollectionUtils.filter(entries, entry -> !hiddenCheckIds.contains(checkIdOf(entry.getName()))
				&& !isNameOfAnalysisGroup(entry.getName(), analysisGroupsWithHiddenChecksOnly));
	}

	/**
	 * The entries reporting that the enablement of a merged check differs. The individual entries of such a check are
	 * dropped by {@link #withoutHiddenEntries}, and instead a <i>reconfigured</i> entry shows its <i>Finding
	 * enablement</i> before and after the merge. If both values are the same, no entry is created.
	 */
	private static List<InstanceComparisonDiffEntryBase<?>> reconfiguredCheckEntries(ProjectComparisonResult result,
			Map<String, MergedCheckEnablements> mergedChecks, boolean migratedIsLocal) {
		List<InstanceComparisonDiffEntryBase<?>> reconfiguredChecks = new ArrayList<>();
		// Reconfigured entries are built from the only-on-one entries that name a merged check, so
		// a merged check absent from both lists gets no entry even if its enablement changed.
		for (InstanceComparisonDiffEntryBase<?> entry : CollectionUtils.unionList(result.getOnlyInLocalInstance(),
				result.getOnlyInRemoteInstance())) {
			MergedCheckEnablements mergedCheck = mergedChecks.get(checkIdOf(entry.getName()));
			if (mergedCheck == null || !mergedCheck.isReconfigured()) {
				continue;
			}
			// Each side shows the enablement of its own state of the merge
			String localValue = mergedCheck.beforeMerge;
			String remoteValue = mergedCheck.afterMerge;
			if (migratedIsLocal) {
				localValue = mergedCheck.afterMerge;
				remoteValue = mergedCheck.beforeMerge;
			}
			reconfiguredChecks.add(
					PredefinedImprovedInstanceComparisonDiffEntry.fromObject(entry.getName(), localValue, remoteValue, false));
		}
		return reconfiguredChecks;
	}

	/**
	 * The merged checks, keyed by their ID, whose old checks are configured before the merge and which are configured
	 * after the merge.
	 */
	private static Map<String, MergedCheckEnablements> collectMergedChecks(
			Map<String, String> enablementsBeforeMerge, Map<String, String> enablementsAfterMerge) {
		// The old checks in the configuration, grouped by the merged check that replaces them
		ListMap<String, String> oldCheckIdsByMergedCheckId = new ListMap<>();
		for (String oldCheckId : enablementsBeforeMerge.keySet()) {
			MergedCheck mergedCheck = MergedChecks.MERGED_CHECK_BY_OLD_ID.get(oldCheckId);
			if (mergedCheck != null) {
				oldCheckIdsByMergedCheckId.add(mergedCheck.checkId, oldCheckId);
			}
		}

		Map<String, MergedCheckEnablements> mergedChecks = new LinkedHashMap<>();
		for (String mergedCheckId : oldCheckIdsByMergedCheckId.getKeys()) {
			String enablementAfterMerge = enablementsAfterMerge.get(mergedCheckId);
			// Without the merged check in the migrated configuration there is nothing to compare,
			// so its old checks stay visible as ordinary entries.
			if (enablementAfterMerge == null) {
				// The merged check is not configured after the merge
				continue;
			}
			List<String> oldCheckIds = oldCheckIdsByMergedCheckId.getCollectionOrEmpty(mergedCheckId);
			mergedChecks.put(mergedCheckId, new MergedCheckEnablements(oldCheckIds,
					mergedEnablement(enablementsBeforeMerge, oldCheckIds), enablementAfterMerge));
		}
		return mergedChecks;
	}

	/**
	 * The enablement combining the old checks, i.e. the one all old checks agree on (ignoring case), and <i>auto</i>
	 * otherwise.
	 */
	private static String mergedEnablement(Map<String, String> enablementsBeforeMerge, List<String> oldCheckIds) {
		String mergedEnablement = null;
		for (String oldCheckId : oldCheckIds) {
			// Every old check ID came from the keys of this map in collectMergedChecks, so the
			// lookup is non-null here.
			String enablement = enablementsBeforeMerge.get(oldCheckId).strip();
			if (mergedEnablement == null) {
				mergedEnablement = enablement;
			} else if (!mergedEnablement.equalsIgnoreCase(enablement)) {
				// Disagreeing old checks cannot be expressed by one enablement, so the combination
				// falls back to auto; e.g. "ON" and "off" give AUTO, while "ON" and "on" give
				// "ON".
				return EFindingEnablement.AUTO.name();
			}
		}
		return mergedEnablement;
	}

	/**
	 * The ID of the check a <code>*.options.*</code> entry configures, or <code>null</code> if the entry does not
	 * configure a check.
	 */
	private static @Nullable String checkIdOf(String comparisonKey) {
		int optionsIndex = comparisonKey.lastIndexOf(OPTIONS_SEGMENT);
		if (optionsIndex < 0) {
			return null;
		}
		// Uses the last options segment, so a group name containing ".options." still yields the
		// trailing check ID.
		return comparisonKey.substring(optionsIndex + OPTIONS_SEGMENT.length());
	}

	private static boolean isNameOfAnalysisGroup(String comparisonKey, Set<String> analysisGroups) {
		// Matches keys of the form "group.name" by removing the suffix and looking the rest up,
		// e.g. "a.b.name" gives "a.b".
		return comparisonKey.endsWith(ANALYSIS_GROUP_NAME_SUFFIX)
				&& analysisGroups.contains(comparisonKey.substring(0, comparisonKey.length() - ANALYSIS_GROUP_NAME_SUFFIX.length()));
	}

	private static boolean straddlesMerge(@Nullable String analysisProfileVersion,
			@Nullable String otherAnalysisProfileVersion) {
		// Two null versions, or two versions on the same side of the merge, do not straddle it.
		return ranMerge(analysisProfileVersion) != ranMerge(otherAnalysisProfileVersion);
	}

	private static @Nullable String analysisProfileVersion(Optional<FindingsComparisonContribution> contribution) {
		return contribution.map(FindingsComparisonContribution::getAnalysisProfileVersion).orElse(null);
	}

	/**
	 * Whether the merge already ran for the given analysis profile version, i.e. whether it is at least the merge
	 * version.
	 */
	private static boolean ranMerge(@Nullable String analysisProfileVersion) {
		if (analysisProfileVersion == null) {
			return false;
		}
		// Relies on the enum being declared in release order; valueOf throws for a version string
		// that is not an enum constant.
		return EAnalysisProfileVersion.valueOf(analysisProfileVersion).ordinal() >= MERGE_VERSION.ordinal();
	}

	private static boolean analyzesMergedCheckLanguage(ProjectConfigurationComparisonContribution contribution) {
		for (ObjectNode analysisProfile : analysisProfiles(contribution)) {
			for (JsonNode language : childrenOf(analysisProfile, LANGUAGES_PROPERTY)) {
				// Languages are compared by exact enum name, so only the literal "ABAP" matches.
				if (MERGED_CHECK_LANGUAGE.equals(language.asString())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * All check enablements of a project configuration, keyed by check ID.
	 */
	private static Map<String, String> checkEnablements(ProjectConfigurationComparisonContribution contribution) {
		Map<String, String> enablements = new HashMap<>();
		for (ObjectNode analysisProfile : analysisProfiles(contribution)) {
			for (JsonNode qualityIndicator : childrenOf(analysisProfile, "qualityIndicator")) {
				for (JsonNode analysisGroup : childrenOf(qualityIndicator, "analysisGroup")) {
					JsonNode options = analysisGroup.get(OPTIONS_PROPERTY);
					if (options == null) {
						continue;
					}
					// Later profiles and groups overwrite earlier enablements of the same check
					// ID, since the map is keyed by check ID alone.
					options.propertyNames().forEach(
							checkId -> enablements.put(checkId, options.get(checkId).asString()));
				}
			}
		}
		return enablements;
	}

	private static List<ObjectNode> analysisProfiles(ProjectConfigurationComparisonContribution contribution) {
		ObjectNode projectConfiguration = contribution.getProjectConfiguration();
		if (projectConfiguration == null) {
			return List.of();
		}
		// Null profiles are dropped so callers can iterate without null checks.
		return CollectionUtils.filter(InstanceComparisonUtils.getAnalysisProfilesCopeScopeAware(projectConfiguration),
				Objects::nonNull);
	}

	private static Iterable<JsonNode> childrenOf(JsonNode node, String property) {
		JsonNode child = node.get(property);
		// A missing property yields an empty iterable rather than null.
		return child == null ? List.of() : child.values();
	}

	/** Loads the old check ID -> merged check mapping from the bundled TSV file. */
	private static Map<String, MergedCheck> loadMergedChecks() {
		Map<String, MergedCheck> mergedChecks = new HashMap<>();
		List<String> lines = Resource.of(CodeInspectorCheckMergeComparison.class, MAP_RESOURCE).getLines();
		// Fails fast when the bundled file's header changes, since the columns below are read by
		// position.
		CCSMAssert.isTrue(!lines.isEmpty() && lines.getFirst().equals(MAP_HEADER),
				"TSV header of " + MAP_RESOURCE + " is not as expected: " + MAP_HEADER);
		for (String line : lines.subList(1, lines.size())) {
			if (StringUtils.isEmpty(line)) {
				continue;
			}
			// Columns are old ID, new ID, new category and new group; index 3 is the group and
			// index 1 the merged ID, and the category is unused. A line with fewer than four
			// columns throws.
			String[] columns = line.split("\t");
			// A repeated old ID keeps the last line's mapping.
			mergedChecks.put(columns[0].strip(), new MergedCheck(columns[3].strip(), columns[1].strip()));
		}
		return mergedChecks;
	}

	/**
	 * The check an old check was merged into: its analysis group and its ID.
	 */
	private record MergedCheck(String analysisGroup, String checkId) {
	}

	/**
	 * The enablement of a merged check: the old check IDs it replaces, the combined enablement of the old checks before
	 * the merge and the enablement of the merged check after the merge.
	 */
	private record MergedCheckEnablements(List<String> oldCheckIds, String beforeMerge, String afterMerge) {

		private boolean isReconfigured() {
			return !beforeMerge.equalsIgnoreCase(afterMerge);
		}
	}
}
