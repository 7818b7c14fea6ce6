package com.melnevo.index.merge_request;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.findings.calculation.FindingDelta;
import com.melnevo.index.tracking.FindingChurnList;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.ListMapCollector;
import org.jspecify.annotations.NullMarked;

/**
 * Helper service responsible for categorizing the {@link FindingDelta} and {@link FindingChurnList} of a specific
 * merge request into the different {@link EFindingCategory finding categories}.
 */
@NullMarked
public class MergeRequestFindingsCategorizer {

	/**
	 * Used only for added and changed-code findings to look up toleration and false-positive
	 * flags.
	 */
	private final FindingBlacklistIndex blacklistIndex;

	private final IncludeExcludeAntPatternSupport findingsAnnotationIncludeExcludePattern;

	public MergeRequestFindingsCategorizer(
			FindingBlacklistIndex blacklistIndex,
			IncludeExcludeAntPatternSupport findingsAnnotationIncludeExcludePattern
	) {
		this.blacklistIndex = blacklistIndex;
		this.findingsAnnotationIncludeExcludePattern = findingsAnnotationIncludeExcludePattern;
	}

	/**
	 * Categorizes the {@link FindingDelta} of a specific merge request similar to
	 * {@link #categorizeFindings(FindingChurnList)}.
	 */
	public FindingDeltaWithExclusions categorizeFindings(FindingDelta delta) throws StorageException {
		return categorizeFindings(
				delta,
				FindingDelta::getAddedFindings,
				FindingDelta::getFindingsInChangedCode,
				FindingDelta::getRemovedFindings
		);
	}

	/** Categorizes the {@link FindingChurnList} of a specific merge request. */
	public FindingDeltaWithExclusions categorizeFindings(FindingChurnList findingChurnList) throws StorageException {
		return categorizeFindings(
				findingChurnList,
				FindingChurnList::getAddedFindings,
				FindingChurnList::getFindingsInChangedCode,
				FindingChurnList::getRemovedFindings
		);
	}

	/**
	 * Categorizes the {@link TrackedFinding findings} within the {@code findingsContainer} into the complete set of
	 * {@link EFindingCategory finding categories}.
	 * <p>
	 * This is done by calling the specified {@code Function}s, which extract each category from the findingsContainer.
	 * Every {@link TrackedFinding} extracted from the findingsContainer is categorized exactly once.
	 */
	private <T> FindingDeltaWithExclusions categorizeFindings(
			T findingsContainer,
			FindingsExtractor<T> addedFindingsExtractor,
			FindingsExtractor<T> changedCodeFindingsExtractor,
			FindingsExtractor<T> removedFindingsExtractor) throws StorageException {
		ListMap<EFindingCategory, TrackedFinding> categorizedFindings = new ListMap<>();

		categorizedFindings.addAll(
				categorizeWithFlaggedFindings(addedFindingsExtractor.apply(findingsContainer), EFindingCategory.ADDED));
		categorizedFindings.addAll(
				categorizeWithFlaggedFindings(changedCodeFindingsExtractor.apply(findingsContainer),
						EFindingCategory.CHANGED_CODE));
		// Removed findings skip the blacklist lookup entirely, so they can only be REMOVED or
		// EXCLUDED_REMOVED.
		categorizedFindings.addAll(categorizeRemovedFindings(removedFindingsExtractor.apply(findingsContainer)));

		// .getCollectionOrEmpty() is used so that categories without any findings yield empty lists instead of null.
		FindingDelta relevant = FindingDelta.create(
				categorizedFindings.getCollectionOrEmpty(EFindingCategory.ADDED),
				categorizedFindings.getCollectionOrEmpty(EFindingCategory.CHANGED_CODE),
				categorizedFindings.getCollectionOrEmpty(EFindingCategory.REMOVED)
		);

		// Excluded findings are kept in their own delta so they stay reportable while not counting
		// toward the relevant delta.
		FindingDelta excluded = FindingDelta.create(
				categorizedFindings.getCollectionOrEmpty(EFindingCategory.EXCLUDED_ADDED),
				categorizedFindings.getCollectionOrEmpty(EFindingCategory.EXCLUDED_CHANGED_CODE),
				categorizedFindings.getCollectionOrEmpty(EFindingCategory.EXCLUDED_REMOVED)
		);

		return new FindingDeltaWithExclusions(
				relevant,
				excluded,
				categorizedFindings.getCollectionOrEmpty(EFindingCategory.TOLERATED),
				categorizedFindings.getCollectionOrEmpty(EFindingCategory.FALSE_POSITIVE),
				categorizedFindings.getCollectionOrEmpty(EFindingCategory.PENDING)
		);
	}

	/**
	 * Assigns each {@link TrackedFinding} in the {@code relevantFindings} either:
	 * <ul>
	 *     <li>an excluded {@link EFindingCategory finding category} if its path is excluded</li>
	 *     <li>the specified {@code relevantFindingsCategory} if no flagging info is available for that {@link TrackedFinding}</li>
	 *     <li>
	 *         to a specific {@link EFindingCategory finding category}, based on the {@code flaggingInfo}, if
	 *         flagging info is available for that {@link TrackedFinding}
	 *     </li>
	 * </ul>
	 *
	 * @return A {@link ListMap} mapping from each {@link EFindingCategory finding category} to all {@link TrackedFinding
	 * findings} that were categorized into that category by one of the options above.
	 */
	private ListMap<EFindingCategory, TrackedFinding> categorizeWithFlaggedFindings(
			List<TrackedFinding> relevantFindings,
			EFindingCategory relevantFindingsCategory
	)
			throws StorageException {
		// Findings without blacklist info come back as null entries and are dropped here.
		// Collectors.toMap throws IllegalStateException if two infos share a finding id, so the
		// index must return at most one info per id.
		Map<String, FindingBlacklistInfo> flaggingInfo = blacklistIndex.getBlacklistInfos(CollectionUtils.map(
						relevantFindings, TrackedFinding::getId)).stream()
				.filter(Objects::nonNull)
				.collect(Collectors.toMap(FindingBlacklistInfo::getFindingId, Function.identity()));

		// Each finding yields exactly one category, so the returned lists partition the input
		// without duplicates.
		return relevantFindings.stream().collect(ListMapCollector.collect(finding -> categorizeFinding(finding, relevantFindingsCategory,
				flaggingInfo), Function.identity()));
	}

	private ListMap<EFindingCategory, TrackedFinding> categorizeRemovedFindings(List<TrackedFinding> relevantFindings) {
		return relevantFindings.stream().collect(ListMapCollector.collect(
				finding -> isPathExcluded(finding) ? EFindingCategory.EXCLUDED_REMOVED : EFindingCategory.REMOVED,
				Function.identity()
		));
	}

	/**
	 * Decides the {@link EFindingCategory category} a specific {@link TrackedFinding finding} should belong to.
	 *
	 * @param finding                    The {@link TrackedFinding} to categorize.
	 * @param relevantFindingsCategory   The {@link EFindingCategory} that <code>finding</code>would belong to, if it
	 *                                   wasn't ignored/flagged.
	 * @param flaggingInfos              A mapping from {@link TrackedFinding#getId() TrackedFinding IDs} to the existing
	 *                                   toleration/false positive flagging info on that finding.
	 * @return A valid category that the {@link TrackedFinding finding} should be added to. If <code>finding</code> is
	 * assigned a {@link EFindingCategory#EXCLUDED_ADDED}/{@link EFindingCategory#EXCLUDED_CHANGED_CODE} category,
	 * it <b>won't</b> affect the {@link FindingDelta} of the corresponding merge request (i.e., findings with an excluded
	 * path are removed from the analysis scope).
	 */
	private EFindingCategory categorizeFinding(
			TrackedFinding finding, EFindingCategory relevantFindingsCategory,
			Map<String, FindingBlacklistInfo> flaggingInfos
	) {
		// Path exclusion is checked before flagging, so a tolerated or false-positive finding on
		// an excluded path still ends up in an excluded category and never in TOLERATED,
		// FALSE_POSITIVE or PENDING.
		if (isPathExcluded(finding)) {
			return switch (relevantFindingsCategory) {
				case ADDED -> EFindingCategory.EXCLUDED_ADDED;
				case CHANGED_CODE -> EFindingCategory.EXCLUDED_CHANGED_CODE;
				// Only ADDED and CHANGED_CODE reach this method; removed findings take
				// categorizeRemovedFindings, which handles exclusion itself and never consults
				// flagging.
				default -> throw new IllegalArgumentException("Unexpected category: " + relevantFindingsCategory);
			};
		}

		if (flaggingInfos.containsKey(finding.getId())) {
			FindingBlacklistInfo flaggingInfo = flaggingInfos.get(finding.getId());
			// An unresolved approval wins over the flag type: such a finding counts as PENDING
			// whether it is a toleration or a false positive.
			if (!flaggingInfo.getApprovalState().resolved()) {
				return EFindingCategory.PENDING;
			}

			// This switch has no default, so every flag type must map to a category; adding a type
			// without a case here fails to compile.
			return switch (flaggingInfo.getType()) {
				case TOLERATION -> EFindingCategory.TOLERATED;
				case FALSE_POSITIVE -> EFindingCategory.FALSE_POSITIVE;
			};
		} else {
			return relevantFindingsCategory;
		}
	}

	private boolean isPathExcluded(TrackedFinding finding) {
		// A finding is excluded whenever the include/exclude pattern rejects its uniform path,
		// covering both an explicit exclude and a missing include match.
		return !findingsAnnotationIncludeExcludePattern.isIncluded(finding.getLocation().getUniformPath());
	}

	/** A single functional interface so we can use findings extraction code without repetition. */
	@FunctionalInterface
	private interface FindingsExtractor<T> extends Function<T, List<TrackedFinding>> {
	}

	/**
	 * Categories that a {@link TrackedFinding} can be assigned to. Contains the different kinds of findings that can occur
	 * within a {@link FindingDelta} or {@link FindingChurnList}, subdivided as to whether the finding was
	 * {@link EFindingCategory#TOLERATED tolerated}/{@link EFindingCategory#FALSE_POSITIVE marked false positive}/
	 * {@link EFindingCategory#PENDING pending}, or without any flags.
	 */
	private enum EFindingCategory {
		ADDED,
		REMOVED,
		CHANGED_CODE,
		TOLERATED,
		FALSE_POSITIVE,
		PENDING,
		EXCLUDED_ADDED,
		EXCLUDED_CHANGED_CODE,
		EXCLUDED_REMOVED;

	}

}
