/*
 * Describes one item for a TFS item request: its path, the revision to read and how far to
 * recurse, written by Jackson into the JSON request fields.
 */
package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TfvcItemDescriptorDto {

	@JsonProperty
	private String path;

	@JsonProperty("recursionLevel")
	private final ETfvcRecursionType recursionLevel;

	@JsonProperty("version")
	private final String revision;

	@JsonProperty
	private final String versionOption = "none";

	@JsonProperty("versionType")
	private final ETfvcVersionType versionType;

	public String getPath() {
		return path;
	}

	public TfvcItemDescriptorDto(String path, String revision, ETfvcRecursionType recursionLevel) {
		// The revision is always sent with the changeset version type, the only one the public
		// constructor offers.
		this(path, revision, recursionLevel, ETfvcVersionType.CHANGESET);
	}

	private TfvcItemDescriptorDto(String path, String revision, ETfvcRecursionType recursionLevel,
								  ETfvcVersionType versionType) {
		this.path = path;
		this.recursionLevel = recursionLevel;
		this.revision = revision;
		this.versionType = versionType;
	}

}
