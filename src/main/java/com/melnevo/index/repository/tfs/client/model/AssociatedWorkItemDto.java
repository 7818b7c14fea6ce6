package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/** DTO mapping for WorkItems returned from the TFS Client */
public class AssociatedWorkItemDto {

	/**
	 * Filled by Jackson from the "id" field; toString returns only this number.
	 */
	@JsonProperty
	private int id;

	@Override
	public String toString() {
		return Integer.toString(id);
	}

	public int getId() {
		return id;
	}
}
