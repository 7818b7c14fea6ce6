/*
 * Builds the delta of excluded findings, meaning tolerated and false positive ones, for a path and
 * a time range. The flag records from FlaggedFindingsService are keyed by finding ID. The findings
 * are loaded at the end commit, and also at the start commit when a merge base is given. Findings
 * outside the path's tree are removed. The rest are extended with their flag info and split into
 * four buckets by flag type and approval state. Each bucket is then filtered with the caller's
 * settings, with blacklisting and pending-exclusion options forced to ALL. The class holds only
 * static methods, and its constructor throws.
 */
package com.melnevo.service.findings;

import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.findings.calculation.BasicFindingFilterUtils;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.EBlacklistingOption;
import com.melnevo.index.findings.calculation.EPendingExclusionOption;
import com.melnevo.index.findings.calculation.ExtendedTrackedFindingUtils;
import com.melnevo.index.findings.calculation.FilteredFindingsList;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.IFindingsRetriever;
import com.melnevo.index.resource.VirtualCodePathUtils;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.service.base.TimeRange;

import jakarta.ws.rs.container.ResourceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Helper functions for excluded findings delta services.
 */
public final class ExcludedFindingsUtils {

	public static ExcludedFindingsDelta getExcludedFindingsDelta(@Nullable String mergeBaseKey, UniformPath uniformPath,
			TimeRange timeRange, BasicFindingsFilterSettings filterSettings, ResourceContext resourceContext,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		// Collectors.toMap without a merge function throws IllegalStateException if two flag
		// records share a finding ID.
		Map<String, FindingBlacklistInfo> excludedFindingInfos = resourceContext.getResource(
				FlaggedFindingsService.class).getFlaggedFindings(mergeBaseKey,
				timeRange.start().toUnresolvedCommitDescriptor(), timeRange.end().toUnresolvedCommitDescriptor(),
				filterSettings.isOnlySpecItemFindings()).stream().collect(
				Collectors.toMap(FindingBlacklistInfo::getFindingId, Function.identity()));

		// Create list of TrackedFindings of all Findings flagged in the given time range that match the given path.
		List<TrackedFinding> excludedFindings = retrieveFilteredExcludedFindings(excludedFindingInfos, mergeBaseKey,
				filterSettings.isOnlySpecItemFindings(), uniformPath, timeRange, calculationInfo);

		// Create ExtendedFindings for the flagged Findings (paths and blacklist info is needed).
		List<ExtendedTrackedFinding> extendedExcludedFindings = ExtendedTrackedFindingUtils.fromTrackedFindings(
				excludedFindings, calculationInfo, excludedFindingInfos);

		// Order the flagged findings into lists by their type and state.
		List<ExtendedTrackedFinding> toleratedFindings = new ArrayList<>();
		// The four lists are filled by distributeExcludedFindingsByType, and each finding lands in
		// at most one of them.
		List<ExtendedTrackedFinding> pendingToleratedFindings = new ArrayList<>();
		List<ExtendedTrackedFinding> falsePositiveFindings = new ArrayList<>();
		List<ExtendedTrackedFinding> pendingFalsePositiveFindings = new ArrayList<>();
		distributeExcludedFindingsByType(extendedExcludedFindings, toleratedFindings, pendingToleratedFindings,
				falsePositiveFindings, pendingFalsePositiveFindings);

		// Set blacklisting options to ALL because everything of this type is an excluded finding.
		filterSettings.setBlacklistingOption(EBlacklistingOption.ALL);
		// These setters change the caller's settings object, which keeps both options at ALL after
		// this method returns.
		filterSettings.setPendingExclusionOption(EPendingExclusionOption.ALL);

		// Each bucket is filtered separately, so each FilteredFindingsList carries its own
		// excluded count.
		FilteredFindingsList filteredTolerated = BasicFindingFilterUtils.filterFindings(toleratedFindings,
				filterSettings, calculationInfo);
		FilteredFindingsList filteredPendingTolerated = BasicFindingFilterUtils.filterFindings(
				pendingToleratedFindings, filterSettings, calculationInfo);
		FilteredFindingsList filteredFalsePositiveFindings = BasicFindingFilterUtils.filterFindings(
				falsePositiveFindings, filterSettings, calculationInfo);
		FilteredFindingsList filteredPendingFalsePositiveFindings = BasicFindingFilterUtils.filterFindings(
				pendingFalsePositiveFindings, filterSettings, calculationInfo);

		return new ExcludedFindingsDelta(filteredTolerated, filteredPendingTolerated, filteredFalsePositiveFindings,
				filteredPendingFalsePositiveFindings);
	}

	/**
	 * Retrieves all {@link TrackedFinding} of flagged findings that match the given path and are in the given time
	 * range.
	 */
	private static List<TrackedFinding> retrieveFilteredExcludedFindings(
			Map<String, FindingBlacklistInfo> findingBlacklistInfos, String mergeBaseKey, boolean onlySpecItemFindings,
			UniformPath uniformPath, TimeRange resolvedRange, FindingsCalculationInfo calculationInfo)
			throws StorageException {
		// The flagged IDs are the keys of the flag-info map, so every ID looked up has a flag
		// record.
		List<String> flaggedFindingIds = new ArrayList<>(findingBlacklistInfos.keySet());

		IFindingsRetriever findingsRetriever = IFindingsRetriever.getFindingsRetriever(onlySpecItemFindings, false,
				calculationInfo);

		// Retrieve flagged findings at end commit
		List<TrackedFinding> flaggedFindings = CollectionUtils.filter(
				findingsRetriever.getFindings(flaggedFindingIds, resolvedRange.end()), Objects::nonNull);

		// If the comparison is done with a merge base, retrieve the remaining findings at the start commit and add them
		// to the findings list, as they also have to be included in the excluded findings delta.
		if (mergeBaseKey != null) {
			findingsRetriever = IFindingsRetriever.getFindingsRetriever(onlySpecItemFindings, false, calculationInfo);
			// Only IDs not found at the end commit are looked up at the start commit; for flagged
			// IDs {a, b, c} with a and c found at the end, only b is looked up at the start.
			Set<String> remainingFindingIds = CollectionUtils.differenceSet(flaggedFindingIds,
					CollectionUtils.map(flaggedFindings, TrackedFinding::getId));
			flaggedFindings.addAll(
					CollectionUtils.filter(findingsRetriever.getFindings(new ArrayList<>(remainingFindingIds),
							resolvedRange.start()), Objects::nonNull));
		}

		// Filter the flagged findings by path.
		Predicate<UniformPath> pathPredicate = isIncludedInTree(uniformPath, resolvedRange, calculationInfo);
		// Each finding's location path is converted to a UniformPath before the tree test.
		return flaggedFindings.stream().filter(finding -> pathPredicate.test(
				UniformPathCompatibilityUtil.convert(finding.getLocation().getUniformPath()))).toList();
	}

	/** Returns predicate that only matches if the path is in the tree of the supplied path. */
	private static Predicate<UniformPath> isIncludedInTree(UniformPath uniformPath, TimeRange resolvedRange,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		// Code and spec item paths are used as they are. Code scope and architecture paths are
		// expanded to code paths as of the end commit. All other path types are rejected with
		// IllegalArgumentException.
		Set<UniformPath> resolvedPaths = switch (uniformPath.getType()) {
			case CODE, SPEC_ITEM -> Set.of(uniformPath);
			case CODE_SCOPES, ARCHITECTURE -> VirtualCodePathUtils.resolveToCodePaths(uniformPath,
					calculationInfo.projectStorageSystem(), HistoryAccessOption.readCommit(resolvedRange.end()));
			case TEST_IMPLEMENTATION, TEST_EXECUTION, NON_CODE, ISSUE_ITEM, TEST_QUERY, ISSUE_QUERY,
					SPEC_ITEM_QUERY, EXECUTION_UNIT ->
				throw new IllegalArgumentException("Cannot retrieve findings for path: " + uniformPath);
		};
		return VirtualCodePathUtils.isIncludedInTree(resolvedPaths);
	}

	/**
	 * Distributes flagged findings into toleratedFindings, falsePositiveFindings and their pendingTolerated or
	 * pendingFalsePositive counterparts.
	 */
	private static void distributeExcludedFindingsByType(List<ExtendedTrackedFinding> flaggedFindings,
			List<ExtendedTrackedFinding> toleratedFindings, List<ExtendedTrackedFinding> pendingToleratedFindings,
			List<ExtendedTrackedFinding> falsePositiveFindings,
			List<ExtendedTrackedFinding> pendingFalsePositiveFindings) {
		for (ExtendedTrackedFinding extendedFlaggedFinding : flaggedFindings) {
			distributeExcludedFindingByType(extendedFlaggedFinding, toleratedFindings, pendingToleratedFindings,
					falsePositiveFindings, pendingFalsePositiveFindings);
		}
	}

	/**
	 * Adds finding to toleratedFindings, falsePositiveFindings or its pendingTolerated or pendingFalsePositive
	 * counterpart depending on its type.
	 */
	private static void distributeExcludedFindingByType(ExtendedTrackedFinding finding,
			List<ExtendedTrackedFinding> toleratedFindings, List<ExtendedTrackedFinding> pendingToleratedFindings,
			List<ExtendedTrackedFinding> falsePositiveFindings,
			List<ExtendedTrackedFinding> pendingFalsePositiveFindings) {
		// A finding with no flag info, or with info that has no type, is skipped and ends up in no
		// bucket.
		if (finding.getBlacklistInfo().map(FindingBlacklistInfo::getType).isEmpty()) {
			return;
		}
		FindingBlacklistInfo findingBlacklistInfo = finding.getBlacklistInfo().get();

		// The switch covers the two flag types, toleration and false positive; the approval state
		// then chooses the resolved or the pending list within that type.
		List<ExtendedTrackedFinding> targetList = switch (findingBlacklistInfo.getType()) {
			case TOLERATION -> selectResolvedOrPending(findingBlacklistInfo.getApprovalState(), toleratedFindings,
					pendingToleratedFindings);
			case FALSE_POSITIVE -> selectResolvedOrPending(findingBlacklistInfo.getApprovalState(),
					falsePositiveFindings, pendingFalsePositiveFindings);
		};

		targetList.add(finding);
	}

	private static List<ExtendedTrackedFinding> selectResolvedOrPending(FindingBlacklistInfo.IApprovalState approvalState,
			List<ExtendedTrackedFinding> resolved, List<ExtendedTrackedFinding> pending) {
		// Only a resolved approval state selects the resolved list; any other state counts as
		// pending.
		if (approvalState.resolved()) {
			return resolved;
		}
		return pending;
	}

	/**
	 * Holds the four filtered buckets, each with its findings and its own excluded count.
	 */
	public record ExcludedFindingsDelta(FilteredFindingsList toleratedFindings,
			FilteredFindingsList pendingToleratedFindings, FilteredFindingsList falsePositiveFindings,
			FilteredFindingsList pendingFalsePositiveFindings) {
	}

	/**
	 * Throwing here makes the class uninstantiable even through reflection.
	 */
	private ExcludedFindingsUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
