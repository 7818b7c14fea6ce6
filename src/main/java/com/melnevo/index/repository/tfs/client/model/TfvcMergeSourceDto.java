/*
 * Holds one merge source read by Jackson from TFS: the server path merged from and the range of
 * versions taken from it.
 */
package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DTO mapping for merge source values returned from TFS
 */
public class TfvcMergeSourceDto {

	@JsonProperty
	private String serverItem;

	@JsonProperty
	private int versionFrom;

	@JsonProperty
	private int versionTo;

	public String getServerItem() {
		return serverItem;
	}

	public int getVersionFrom() {
		return versionFrom;
	}

	public int getVersionTo() {
		return versionTo;
	}
}
