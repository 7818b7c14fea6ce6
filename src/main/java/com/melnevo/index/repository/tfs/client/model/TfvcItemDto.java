/*
 * Holds one item as read by Jackson from a TFS response, with its path, folder and branch flags,
 * URL and version.
 */
package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DTO mapping for item values returned from TFS
 */
public class TfvcItemDto {

	@JsonProperty("path")
	private String path;

	@JsonProperty
	private boolean isBranch;

	@JsonProperty
	private String url;

	@JsonProperty
	private boolean isFolder;

	/**
	 * The JSON "version" field is read as the changeset number of this item.
	 */
	@JsonProperty("version")
	private int changesetId;

	public String getPath() {
		return path;
	}

	public boolean getIsBranch() {
		return isBranch;
	}

	public boolean getIsFolder() {
		return isFolder;
	}

	public int getChangesetId() {
		return changesetId;
	}

	public String getUrl() {
		return url;
	}
}
