/*
 * Pairs a user with a workspace for one membership entry; Jackson fills both fields, and the
 * setters let code replace either one afterwards.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BitbucketCloudWorkspaceMembership {

	@JsonProperty
	private BitbucketCloudUser user;

	@JsonProperty
	private BitbucketCloudWorkspace workspace;

	public BitbucketCloudUser getUser() {
		return user;
	}

	public void setUser(BitbucketCloudUser user) {
		this.user = user;
	}

	public BitbucketCloudWorkspace getWorkspace() {
		return workspace;
	}

	public void setWorkspace(BitbucketCloudWorkspace workspace) {
		this.workspace = workspace;
	}

}
