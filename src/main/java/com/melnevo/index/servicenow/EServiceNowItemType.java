package com.melnevo.index.servicenow;

/**
 * The kinds of vulnerability items exported to ServiceNow. The type is part of each item's fully qualified id, so
 * updates coming back from ServiceNow are routed to the findings or the violations of a project.
 */
public enum EServiceNowItemType {

	/** A finding of the analysis. */
	FINDING,

	/** A violation of the software composition analysis. */
	VIOLATION
}
