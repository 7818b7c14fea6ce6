package com.melnevo.service.servicenow.software_composition;

import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.repository.sca.IgnoreViolationRule;

import java.util.List;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Determines whether selected violations are excluded for exporting.
 */
public class ServiceNowViolationExclusionFilter implements IServiceNowViolationItemFilter {

	/**
	 * Receives the list of ignore rules that match an item; returning true keeps the item in the
	 * export and false drops it.
	 */
	private final Predicate<List<IgnoreViolationRule>> exclusionFilter;

	public ServiceNowViolationExclusionFilter(Predicate<List<IgnoreViolationRule>> exclusionFilter) {
		this.exclusionFilter = exclusionFilter;
	}

	@Override
	public List<ServiceNowViolationItem> apply(List<ServiceNowViolationItem> items) {
		return CollectionUtils.filter(items, item -> exclusionFilter.test(item.matchingIgnoreRules()));
	}

	/**
	 * Returns false if a finding is a false-positive and has an exclusion rule
	 * which was approved. Approved false-positives should not be exported to
	 * ServiceNow.
	 */
	public static boolean filterApprovedFalsePositives(List<IgnoreViolationRule> ignoreRules) {
		// A violation that matches no ignore rule is never excluded.
		if (ignoreRules.isEmpty()) {
			return true;
		}
		// Only the first matching rule decides, which keeps this filter consistent with the
		// exclusion state reported by the exporter.
		IgnoreViolationRule ignoreRule = ignoreRules.getFirst();
		EFindingBlacklistType flaggingType = ignoreRule.ignoreFilters().flaggingType();
		// A null flagging type or a non-approved rule keeps the item, so only approved false
		// positives are dropped.
		return !(flaggingType == EFindingBlacklistType.FALSE_POSITIVE && ignoreRule.isApproved());
	}
}
