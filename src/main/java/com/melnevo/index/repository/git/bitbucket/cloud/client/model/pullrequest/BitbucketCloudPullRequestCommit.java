/*
 * Holds the commit hash of one pull request endpoint, filled by Jackson.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BitbucketCloudPullRequestCommit {

	@JsonProperty
	private String hash;

	public String getHash() {
		return hash;
	}
}
