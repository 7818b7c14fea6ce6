package com.melnevo.service.servicenow;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.index.servicenow.ServiceNowExportPage;

/**
 * Splits export items into pages whose JSON size stays below the payload limit of ServiceNow requests. An item larger
 * than the limit gets a page of its own.
 */
public final class ServiceNowResponseSizePaginator {

	/** The maximal size of the items of a page in bytes (leaving room for the rest of the response). */
	private static final int MAX_PAGE_SIZE_BYTES = 4 * 1024 * 1024;

	private ServiceNowResponseSizePaginator() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the pages of the items, in order (at least one page, which may be empty). */
	public static List<ServiceNowExportPage> paginate(List<ServiceNowExportItem> items) {
		List<ServiceNowExportPage> pages = new ArrayList<>();
		List<ServiceNowExportItem> currentItems = new ArrayList<>();
		long currentSize = 0;
		for (ServiceNowExportItem item : items) {
			int itemSize = JsonUtils.serializeToJSON(item).getBytes(StandardCharsets.UTF_8).length;
			if (!currentItems.isEmpty() && currentSize + itemSize > MAX_PAGE_SIZE_BYTES) {
				pages.add(new ServiceNowExportPage(pages.size(), currentItems));
				currentItems = new ArrayList<>();
				currentSize = 0;
			}
			currentItems.add(item);
			currentSize += itemSize;
		}
		if (!currentItems.isEmpty() || pages.isEmpty()) {
			pages.add(new ServiceNowExportPage(pages.size(), currentItems));
		}
		return pages;
	}
}
