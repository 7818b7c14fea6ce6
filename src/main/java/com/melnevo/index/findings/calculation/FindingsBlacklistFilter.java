package com.melnevo.index.findings.calculation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.blacklisting.FindingBlacklistInfo.IApprovalState;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

/**
 * Filters findings by their exclusion (toleration or false positive flagging) and counts the excluded findings.
 * Rejected exclusions do not exclude a finding; pending exclusions exclude it unless the
 * {@link EPendingExclusionOption} keeps them.
 */
public class FindingsBlacklistFilter {

	private final EBlacklistingOption blacklistingOption;

	private final EPendingExclusionOption pendingExclusionOption;

	/** Constructor. */
	public FindingsBlacklistFilter(EBlacklistingOption blacklistingOption,
			EPendingExclusionOption pendingExclusionOption) {
		this.blacklistingOption = blacklistingOption;
		this.pendingExclusionOption = pendingExclusionOption;
	}

	/**
	 * Returns the findings kept by the options (with and without category filter being the same) and the counts of
	 * non-excluded and excluded findings among the given ones.
	 */
	public FilteredFindingsList applyBlacklistFilter(List<ExtendedTrackedFinding> findings) {
		int nonBlacklisted = 0;
		int tolerated = 0;
		int falsePositives = 0;
		int pendingTolerated = 0;
		int pendingFalsePositives = 0;
		List<ExtendedTrackedFinding> kept = new ArrayList<>();
		for (ExtendedTrackedFinding finding : findings) {
			Optional<FindingBlacklistInfo> info = finding.getBlacklistInfo();
			IApprovalState state = info.map(FindingBlacklistInfo::getApprovalState).orElse(null);
			if (info.isEmpty() || state instanceof IApprovalState.Rejected) {
				nonBlacklisted++;
				if (blacklistingOption.keeps(false)) {
					kept.add(finding);
				}
				continue;
			}
			boolean pending = state instanceof IApprovalState.Pending;
			boolean toleration = info.get().getType() == EFindingBlacklistType.TOLERATION;
			if (pending && toleration) {
				pendingTolerated++;
			} else if (pending) {
				pendingFalsePositives++;
			} else if (toleration) {
				tolerated++;
			} else {
				falsePositives++;
			}
			if ((pending && pendingExclusionOption == EPendingExclusionOption.ALL) || blacklistingOption.keeps(true)) {
				kept.add(finding);
			}
		}
		return new FilteredFindingsList(kept, new ExcludedFindingsCount(nonBlacklisted, tolerated, falsePositives,
				pendingTolerated, pendingFalsePositives), kept);
	}
}
