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
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.service.base.TimeRange;

import jakarta.ws.rs.container.ResourceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Static helpers that compute which findings became tolerated or false positive, pending or
 * resolved, within a time range.
 */
public class ExcludedFindingsUtils {

	/**
	 * Gets detailed information about the findings that were newly disregarded/flagged since the base keys.
	 * To do this three things are needed:
	 * <ol>
	 *     <li>Gather all findings that were flagged/disregarded between the keys as
	 *         {@link FindingBlacklistInfo}s via {@link FlaggedFindingsService}.</li>
	 *     <li>Retrieve (filtered) tracked findings for these ids at both keys as
	 *         {@link TrackedFinding}s in {@link #retrieveFilteredExcludedFindings}.</li>
	 *     <li>Convert the gathered findings into
	 *         {@link com.melnevo.index.tracking.ExtendedTrackedFinding}s and store them in the
	 *         appropriate variables in {@link #distributeExcludedFindingsByType}.</li>
	 * </ol>
	 */
	public static ExcludedFindingsDelta getExcludedFindingsDelta(
			@Nullable String mergeBaseKey,
			UniformPath uniformPath,
			TimeRange timeRange,
			BasicFindingsFilterSettings filterSettings,
			ResourceContext resourceContext,
			FindingsCalculationInfo calculationInfo
	) throws StorageException {
		FlaggedFindingsService flaggedFindingsService =
				resourceContext.getResource(FlaggedFindingsService.class);

		/* First step see above */
		Map<String, FindingBlacklistInfo> excludedFindingInfos = flaggedFindingsService
				.getFlaggedFindings(
						mergeBaseKey,
						timeRange.start().toUnresolvedCommitDescriptor(),
						timeRange.end().toUnresolvedCommitDescriptor(),
						filterSettings.isOnlySpecItemFindings())
				.stream().collect(Collectors.toMap(FindingBlacklistInfo::getFindingId, Function.identity())
				);

		/* Second step see above */
		List<TrackedFinding> excludedFindings = retrieveFilteredExcludedFindings(
				excludedFindingInfos, mergeBaseKey, filterSettings.isOnlySpecItemFindings(), uniformPath, timeRange, calculationInfo);

		List<ExtendedTrackedFinding> extendedExcludedFindings =
				ExtendedTrackedFindingUtils.fromTrackedFindings(excludedFindings, calculationInfo,
						excludedFindingInfos);
		List<ExtendedTrackedFinding> toleratedFindings = new ArrayList<>();
		List<ExtendedTrackedFinding> pendingToleratedFindings = new ArrayList<>();
		List<ExtendedTrackedFinding> falsePositiveFindings = new ArrayList<>();
		List<ExtendedTrackedFinding> pendingFalsePositiveFindings = new ArrayList<>();

		distributeExcludedFindingsByType(extendedExcludedFindings, toleratedFindings, pendingToleratedFindings,
				falsePositiveFindings, pendingFalsePositiveFindings);

		// This changes the caller's settings object. It has to happen here, because the default
		// options would otherwise filter out the very findings that are blacklisted or pending,
		// which are exactly the findings being reported.
		filterSettings.setBlacklistingOption(EBlacklistingOption.ALL);
		filterSettings.setPendingExclusionOption(EPendingExclusionOption.ALL);

		FilteredFindingsList filteredTolerated =
				BasicFindingFilterUtils.filterFindings(toleratedFindings, filterSettings, calculationInfo);

		FilteredFindingsList filteredPendingTolerated =
				BasicFindingFilterUtils.filterFindings(pendingToleratedFindings, filterSettings, calculationInfo);

		FilteredFindingsList filteredFalsePositiveFindings =
				BasicFindingFilterUtils.filterFindings(falsePositiveFindings, filterSettings, calculationInfo);

		FilteredFindingsList filteredPendingFalsePositiveFindings =
				BasicFindingFilterUtils.filterFindings(pendingFalsePositiveFindings, filterSettings,
						calculationInfo);

		return new ExcludedFindingsDelta(
				filteredTolerated,
				filteredPendingTolerated,
				filteredFalsePositiveFindings,
				filteredPendingFalsePositiveFindings
		);
	}

	/**
	 * Retrieves the tracked findings for a list of {@link FindingBlacklistInfo}, restricted to the given path.
	 * To do this we first retrieve the information for findings present in the commit key,
	 * and then fill the remaining information in the base key. Note that if we are not in the merge case
	 * this retriever will do nothing for the base key.
	 */
	private static List<TrackedFinding> retrieveFilteredExcludedFindings(
			Map<String, FindingBlacklistInfo> findingBlacklistInfos,
			String mergeBaseKey,
			boolean onlySpecItemFindings,
			UniformPath uniformPath,
			TimeRange resolvedRange,
			FindingsCalculationInfo calculationInfo
	) throws StorageException {
		List<String> flaggedFindingIds = new ArrayList<>(findingBlacklistInfos.keySet());
		IFindingsRetriever findingsRetriever = IFindingsRetriever.getFindingsRetriever(onlySpecItemFindings, false,
				resolvedRange.end().getBranchName(), calculationInfo);
		// The retriever can return null for ids it does not know at that commit, so nulls are
		// dropped before the ids are compared.
		List<TrackedFinding> flaggedFindings =
				CollectionUtils.filter(findingsRetriever.getFindings(flaggedFindingIds, resolvedRange.end()),
						Objects::nonNull);

		// Only when there is a merge base are ids missing at the end commit looked up on the start
		// branch, for example findings that exist only on the base side of the merge.
		if (mergeBaseKey != null) {
			findingsRetriever = IFindingsRetriever.getFindingsRetriever(onlySpecItemFindings, false,
					resolvedRange.start().getBranchName(), calculationInfo);
			Set<String> remainingFindingIds =
					CollectionUtils.differenceSet(flaggedFindingIds, CollectionUtils.map(flaggedFindings,
							TrackedFinding::getId));

			// The list returned by CollectionUtils.filter is appended to here, so this relies on
			// it being mutable.
			flaggedFindings.addAll(
					CollectionUtils.filter(
							findingsRetriever.getFindings(new ArrayList<>(remainingFindingIds), resolvedRange.start()),
							Objects::nonNull
					));
		}

		// Prefix match on folder boundaries of the path, so "src/a" does not match "src/ab/x".
		return flaggedFindings.stream()
				.filter(finding -> isUnderPath(finding.getLocation().getUniformPath(), uniformPath.toString()))
				.toList();
	}

	/**
	 * Returns whether the given uniform path equals the filter path or lies in the folder it names.
	 */
	private static boolean isUnderPath(String uniformPath, String filterPath) {
		if (filterPath.isEmpty() || filterPath.endsWith("/") || uniformPath.equals(filterPath)) {
			return uniformPath.startsWith(filterPath);
		}
		return uniformPath.startsWith(filterPath + "/");
	}

	/**
	 * Distributes a list of {@link ExtendedTrackedFinding} into toleratedFindings, pendingToleratedFindings,
	 * falsePositiveFindings or pendingFalsePositiveFindings based on their blacklist type and whether their
	 * approval state is resolved.
	 * If a finding does not have a {@link FindingBlacklistInfo} or its type is not set, it is dropped;
	 * any other type than toleration or false positive is rejected with an exception.
	 */
	private static void distributeExcludedFindingsByType(List<ExtendedTrackedFinding> flaggedFindings,
			List<ExtendedTrackedFinding> toleratedFindings,
			List<ExtendedTrackedFinding> pendingToleratedFindings,
			List<ExtendedTrackedFinding> falsePositiveFindings,
			List<ExtendedTrackedFinding> pendingFalsePositiveFindings) {
		for (ExtendedTrackedFinding extendedFlaggedFinding : flaggedFindings) {
			Optional<FindingBlacklistInfo> findingBlacklistInfo = extendedFlaggedFinding.getBlacklistInfo();
			// These findings are skipped without error, unlike unknown types, which throw below.
			if (findingBlacklistInfo.isEmpty() || findingBlacklistInfo.get().getType() == null) {
				continue;
			}
			switch (findingBlacklistInfo.get().getType()) {
				case TOLERATION -> {
					// A resolved approval state counts as final; every other state goes into the
					// pending list.
					if (findingBlacklistInfo.get().getApprovalState().resolved()) {
						toleratedFindings.add(extendedFlaggedFinding);
					} else {
						pendingToleratedFindings.add(extendedFlaggedFinding);
					}
				}
				case FALSE_POSITIVE -> {
					if (findingBlacklistInfo.get().getApprovalState().resolved()) {
						falsePositiveFindings.add(extendedFlaggedFinding);
					} else {
						pendingFalsePositiveFindings.add(extendedFlaggedFinding);
					}
				}
				default -> throw new IllegalStateException(
						"Unexpected EFindingBlacklistType: " + findingBlacklistInfo.get().getType());
			}
		}
	}

	/**
	 * Each list is filtered separately, so every category keeps its own filter counts.
	 */
	public record ExcludedFindingsDelta(FilteredFindingsList toleratedFindings,
										FilteredFindingsList pendingToleratedFindings,
										FilteredFindingsList falsePositiveFindings,
										FilteredFindingsList pendingFalsePositiveFindings) {
	}
}
