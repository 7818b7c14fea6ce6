/*
 * Holds one category's finding counts for one instance and compares them with the other instance's
 * value. The constructor reads this category's count from each of the three counter sets.
 * computeDifference orients the pair as local and remote, with a missing or foreign other value
 * counting as zero findings. It attaches examples and, when both sides carry details, a detailed
 * diff of missing findings, relative changes and density change. It returns an entry only when
 * that entry reports a real difference.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.index.admin.instance_comparison.comparison.FindingInstanceComparisonDiffEntry;
import com.melnevo.index.admin.instance_comparison.comparison.FindingInstanceComparisonDiffEntry.DetailedFindingInstanceComparisonDiff;
import com.melnevo.index.admin.instance_comparison.comparison.FindingInstanceComparisonDiffEntry.FindingsCount;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryExamples;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.blacklisting.EFindingBlacklistType;

import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.jspecify.annotations.Nullable;

/**
 * The findings of one category of a project: how many are not blacklisted, tolerated and false positives, together
 * with the project's lines of code and unflagged findings, which put a difference into relation.
 */
class FindingsInstanceComparisonValue implements IInstanceComparisonValue {

	/**
	 * Zero counts used for a side that has no value of this category, so a category present on one
	 * instance compares against zeros.
	 */
	private static final FindingsCount NO_FINDINGS = new FindingsCount(0, 0, 0);

	private final String category;

	private final FindingsCount count;

	private final @Nullable FindingsComparisonDetailContribution detail;

	private final int linesOfCode;

	private final int unflaggedFindingsCount;

	FindingsInstanceComparisonValue(String category, CounterSet<String> nonBlacklistedCategories,
			CounterSet<String> toleratedCategories, CounterSet<String> falsePositiveCategories,
			@Nullable FindingsComparisonDetailContribution detail, int linesOfCode, int unflaggedFindingsCount) {
		this.category = category;
		// The argument order must match FindingsCount's normal, tolerated and false-positive
		// components read in computeDifference.
		this.count = new FindingsCount(nonBlacklistedCategories.getValue(category),
				toleratedCategories.getValue(category), falsePositiveCategories.getValue(category));
		this.detail = detail;
		this.linesOfCode = linesOfCode;
		this.unflaggedFindingsCount = unflaggedFindingsCount;
	}

	@Override
	public Optional<FindingInstanceComparisonDiffEntry> computeDifference(@Nullable IInstanceComparisonValue other,
			boolean selfIsLocal, InstanceComparisonContributionBase.ComparisonContext context) {
		// Any other value type is handled like a missing one.
		FindingsInstanceComparisonValue otherFindings = other instanceof FindingsInstanceComparisonValue
				? (FindingsInstanceComparisonValue) other : null;
		// selfIsLocal fixes the orientation, so the density difference below is always local minus
		// remote, whichever side calls.
		FindingsInstanceComparisonValue local = selfIsLocal ? this : otherFindings;
		FindingsInstanceComparisonValue remote = selfIsLocal ? otherFindings : this;
		FindingsCount localCount = local == null ? NO_FINDINGS : local.count;
		FindingsCount remoteCount = remote == null ? NO_FINDINGS : remote.count;

		InstanceComparisonDiffEntryExamples examples = IInstanceComparisonValue.computeExamples(category, this,
				otherFindings, selfIsLocal);
		// When no examples were computed but the counts differ, one finding-list reference is
		// added on the side with more non-blacklisted findings. For example, local 5 against
		// remote 3 marks it missing remotely. Equal normal counts with differing tolerated counts
		// fall to missing locally.
		if (examples == InstanceComparisonDiffEntryExamples.EMPTY && !localCount.equals(remoteCount)) {
			examples = new InstanceComparisonDiffEntryExamples();
			if (localCount.normal() > remoteCount.normal()) {
				examples.addMissingRemote(DetailedInstanceComparisonValue.ofFindingList(category));
			} else {
				examples.addMissingLocal(DetailedInstanceComparisonValue.ofFindingList(category));
			}
		}

		DetailedFindingInstanceComparisonDiff detailedDiff = null;
		// Both sides and both detail contributions must exist; otherwise the entry carries no
		// detailed diff.
		if (local != null && remote != null && local.detail != null && remote.detail != null) {
			detailedDiff = new DetailedFindingInstanceComparisonDiff(countMissing(local.detail, remote.detail),
					countMissing(remote.detail, local.detail), relativeChange(localCount.normal(), remoteCount.normal()),
					relativeChange(local.unflaggedFindingsCount, remote.unflaggedFindingsCount),
					findingsDensity(localCount.normal(), local.linesOfCode)
							- findingsDensity(remoteCount.normal(), remote.linesOfCode));
		}

		// The entry counts as within the accepted deviation only if all three counts are within
		// it.
		double acceptedDeviation = context.getAcceptedComparisonDeviation(category);
		boolean withinAcceptedDeviation = IInstanceComparisonValue.isWithinAcceptedDeviation(localCount.normal(),
				remoteCount.normal(), acceptedDeviation)
				&& IInstanceComparisonValue.isWithinAcceptedDeviation(localCount.tolerated(), remoteCount.tolerated(),
						acceptedDeviation)
				&& IInstanceComparisonValue.isWithinAcceptedDeviation(localCount.falsePositive(),
						remoteCount.falsePositive(), acceptedDeviation);
		FindingInstanceComparisonDiffEntry entry = new FindingInstanceComparisonDiffEntry(category, localCount,
				remoteCount, detailedDiff, examples, withinAcceptedDeviation);
		if (!entry.hasRealDifference()) {
			return Optional.empty();
		}
		return Optional.of(entry);
	}

	/** Counts the findings of this category in {@code findings} that {@code others} lacks, by their blacklisting. */
	private FindingsCount countMissing(FindingsComparisonDetailContribution findings,
			FindingsComparisonDetailContribution others) {
		return new FindingsCount(
				countMissing(findings.getNonBlacklistedFindings(category), others.getNonBlacklistedFindings(category),
						null),
				countMissing(findings.getToleratedFindings(category), others.getToleratedFindings(category),
						EFindingBlacklistType.TOLERATION),
				countMissing(findings.getFalsePositiveFindings(category), others.getFalsePositiveFindings(category),
						EFindingBlacklistType.FALSE_POSITIVE));
	}

	private static int countMissing(Set<FindingsComparisonDetailContribution.Finding> findings,
			Set<FindingsComparisonDetailContribution.Finding> others, @Nullable EFindingBlacklistType blacklistType) {
		// Builds the other side's keys once, with the blacklist type folded into each key (null
		// for non-blacklisted findings). It then counts the findings whose key is absent; for
		// example, keys a, b, c against b gives 2.
		Set<String> otherKeys = CollectionUtils.mapToSet(others,
				finding -> FindingsComparisonDetailContribution.toComparableKey(finding, blacklistType));
		return (int) findings.stream().filter(finding -> !otherKeys
				.contains(FindingsComparisonDetailContribution.toComparableKey(finding, blacklistType))).count();
	}

	/** The change of the local count relative to the remote count (0 if both are 0). */
	private static double relativeChange(int local, int remote) {
		// With a zero remote count, any local findings count as a full change of 1. For example,
		// local 4 and remote 0 give 1, while local 6 and remote 4 give 0.5.
		if (remote == 0) {
			return local == 0 ? 0 : 1;
		}
		return (double) (local - remote) / remote;
	}

	/** Findings per thousand lines of code. */
	private static double findingsDensity(int findings, int linesOfCode) {
		// Zero lines, which getLinesOfCode returns when the metric is unknown, yield density 0.
		// For example, 30 findings in 12000 lines give 2.5.
		if (linesOfCode == 0) {
			return 0;
		}
		return findings * 1000.0 / linesOfCode;
	}

	@Override
	public @Nullable FindingsComparisonDetailContribution getDetails() {
		return detail;
	}

	@Override
	public String getValueHumanReadable() {
		return count.toString();
	}
}
