package com.melnevo.service.servicenow;

import java.util.List;

import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.index.servicenow.ServiceNowExportPage;

/** Splits the items of an export into pages (e.g. to comply with the payload size limits of ServiceNow). */
@FunctionalInterface
public interface IServiceNowPaginator {

	/** Returns the pages of the items, in order. */
	List<ServiceNowExportPage> paginate(List<ServiceNowExportItem> items);
}
