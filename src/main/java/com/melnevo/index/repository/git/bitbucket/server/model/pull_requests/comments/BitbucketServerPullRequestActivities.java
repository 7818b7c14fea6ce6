/*
 * Deserializes one page of pull request activities from JSON: Jackson calls the private
 * constructor with the next page offset, last-page flag and activity array, and the shared
 * pagination base class keeps them.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPagination;

/**
 * A paginated resource of {@link BitbucketServerPullRequestActivity BitbucketServerPullRequestActivities}.
 */
public class BitbucketServerPullRequestActivities extends BitbucketServerPagination<BitbucketServerPullRequestActivity> {

	/** Used by Jackson. */
	@JsonCreator
	private BitbucketServerPullRequestActivities(@JsonProperty long nextPageStart, @JsonProperty boolean isLastPage,
												 @JsonProperty BitbucketServerPullRequestActivity[] values) {
		// All three values go to the base class unchanged, since this class declares no fields of
		// its own.
		super(nextPageStart, isLastPage, values);
	}
}
