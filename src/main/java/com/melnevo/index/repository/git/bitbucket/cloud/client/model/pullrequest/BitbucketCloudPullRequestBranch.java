/*
 * Holds the branch name of one pull request endpoint, as read by Jackson.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BitbucketCloudPullRequestBranch {

	@JsonProperty
	private String name;

	public String getName() {
		return name;
	}
}
