/*
 * Groups one side of a pull request, its branch, commit and repository, as read from JSON. The
 * pull request model reads branch names, the source commit hash and the source repository uuid
 * through these getters.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;

public class BitbucketCloudPullRequestEndpoint {

	@JsonProperty
	private BitbucketCloudPullRequestBranch branch;

	@JsonProperty
	private BitbucketCloudPullRequestCommit commit;

	@JsonProperty
	private BitbucketCloudRepository repository;

	public BitbucketCloudPullRequestBranch getBranch() {
		return branch;
	}

	public BitbucketCloudPullRequestCommit getCommit() {
		return commit;
	}

	public BitbucketCloudRepository getRepository() {
		return repository;
	}

}
