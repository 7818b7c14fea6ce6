package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DTO mapping for author reference values returned from TFS
 */
public class TfvcIdentityRefDto {

	/**
	 * Both fields are filled only by Jackson and stay null when missing from the JSON.
	 */
	@JsonProperty
	String id;

	@JsonProperty
	String uniqueName;

	public String getId() {
		return id;
	}

	public String getUniqueName() {
		return uniqueName;
	}
}
