package com.melnevo.service.servicenow.findings;

import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;

/** Decides by the blacklist (exclusion) info of a finding whether it is exported to ServiceNow. */
public class ServiceNowFindingExclusionFilter {

	/** Receives the blacklist info of a finding ({@code null} if none); true keeps the finding. */
	private final Predicate<@Nullable FindingBlacklistInfo> exclusionFilter;

	/** Constructor. */
	public ServiceNowFindingExclusionFilter(Predicate<@Nullable FindingBlacklistInfo> exclusionFilter) {
		this.exclusionFilter = exclusionFilter;
	}

	/** Returns whether the finding with the given blacklist info is exported. */
	public boolean isExported(@Nullable FindingBlacklistInfo blacklistInfo) {
		return exclusionFilter.test(blacklistInfo);
	}

	/**
	 * Returns false for approved false positives (which should not be exported to ServiceNow), true for all other
	 * findings.
	 */
	public static boolean filterApprovedFalsePositives(@Nullable FindingBlacklistInfo blacklistInfo) {
		if (blacklistInfo == null) {
			return true;
		}
		return !(blacklistInfo.getType() == EFindingBlacklistType.FALSE_POSITIVE
				&& blacklistInfo.getApprovalState() instanceof FindingBlacklistInfo.IApprovalState.IResolvedState state
				&& state.approved());
	}
}
