package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPagination;

/**
 * A paginated resource of {@link BitbucketServerPullRequestComment BitbucketServerPullRequestComments}.
 * A comment object can have replies. Thus, a structure of multiple comment object messages can arise.
 */
public class BitbucketServerPullRequestComments extends BitbucketServerPagination<BitbucketServerPullRequestComment> {

	/** Used by Jackson. */
	@JsonCreator
	private BitbucketServerPullRequestComments(@JsonProperty long nextPageStart, @JsonProperty boolean isLastPage,
											   @JsonProperty BitbucketServerPullRequestComment[] values) {
		super(nextPageStart, isLastPage, values);
	}

}
