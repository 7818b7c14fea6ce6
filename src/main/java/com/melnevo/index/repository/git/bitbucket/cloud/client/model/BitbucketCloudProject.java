package com.melnevo.index.repository.git.bitbucket.cloud.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A project of a Bitbucket Cloud workspace, grouping repositories. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BitbucketCloudProject {

	@JsonProperty("key")
	private String key;

	/** Returns the key of the project. */
	public String getKey() {
		return key;
	}
}
