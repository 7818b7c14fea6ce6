package com.melnevo.service.servicenow.software_composition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps only the first item of each violation ID, since the same violation may be found in several builds (e.g. of
 * several branches) and would otherwise be exported several times under the same ID.
 */
public class ServiceNowViolationDeduplicationFilter implements IServiceNowViolationItemFilter {

	@Override
	public List<ServiceNowViolationItem> apply(List<ServiceNowViolationItem> items) {
		Set<String> seenIds = new HashSet<>();
		List<ServiceNowViolationItem> result = new ArrayList<>();
		for (ServiceNowViolationItem item : items) {
			if (seenIds.add(item.violation().getId())) {
				result.add(item);
			}
		}
		return result;
	}
}
