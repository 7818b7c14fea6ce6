package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** DTO mapping for changes in a changeset which have tfs server item and change type */
public class TfvcChangeDto {

	@JsonProperty
	private TfvcItemDto item;

	/**
	 * May be null when the change carries no merge sources.
	 */
	@JsonProperty
	private List<TfvcMergeSourceDto> mergeSources;

	@JsonProperty
	private TfvcChangeTypeDto changeType;

	/**
	 * The JSON field "sourceServerItem" is exposed here under the name serverItem.
	 */
	@JsonProperty(value = "sourceServerItem")
	private String serverItem;

	public TfvcItemDto getItem() {
		return item;
	}

	public List<TfvcMergeSourceDto> getMergeSources() {
		return mergeSources;
	}

	public TfvcChangeTypeDto getChangeType() {
		return changeType;
	}

	public String getServerItem() {
		return serverItem;
	}
}
