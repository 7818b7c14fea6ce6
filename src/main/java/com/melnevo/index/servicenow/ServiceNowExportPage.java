/*
 * Immutable record of one export page: its page number and the export items it contains. The items
 * list is held exactly as passed in, with no copy.
 */
package com.melnevo.index.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public record ServiceNowExportPage(@JsonProperty int page,
								   @JsonProperty List<ServiceNowExportItem> items)
		implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	@Override
	public int page() {
		return page;
	}

	@JsonProperty
	@Override
	public List<ServiceNowExportItem> items() {
		return items;
	}

}
