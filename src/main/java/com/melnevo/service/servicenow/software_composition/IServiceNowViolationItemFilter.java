package com.melnevo.service.servicenow.software_composition;

import java.util.List;

/** Selects the violation items to export to ServiceNow. */
@FunctionalInterface
public interface IServiceNowViolationItemFilter {

	/** Returns the items that are kept (in order). */
	List<ServiceNowViolationItem> apply(List<ServiceNowViolationItem> items);
}
