package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response body mapping for the list of work items associated with a particular changeset.
 */
public class AssociatedWorkItemsResponseBody {

	/**
	 * Jackson maps the JSON "value" array here; the getter returns null when the field is absent.
	 */
	@JsonProperty
	private List<AssociatedWorkItemDto> value;

	public List<AssociatedWorkItemDto> getAssociatedWorkItems() {
		return value;
	}
}
