/*
 * Holds the avatar link that Jackson fills from a user's JSON links object.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BitbucketCloudAccountLinks {

	@SuppressWarnings("unused")
	@JsonProperty
	private BitbucketCloudLink avatar;

}
