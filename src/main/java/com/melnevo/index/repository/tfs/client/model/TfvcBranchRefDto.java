package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/** DTO mapping for branch reference values returned from TFS */
public class TfvcBranchRefDto {

	/**
	 * Set only by Jackson during deserialization.
	 */
	@JsonProperty
	private String path;

	public String getPath() {
		return path;
	}
}
