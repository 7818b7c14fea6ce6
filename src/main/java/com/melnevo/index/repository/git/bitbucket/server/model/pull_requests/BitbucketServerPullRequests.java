/*
 * Page of pull requests deserialized from JSON; Jackson uses the private constructor, which
 * forwards page start, last-page flag and values to the pagination base class unchanged.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPagination;

import java.util.Collection;

import org.jetbrains.annotations.TestOnly;

public class BitbucketServerPullRequests extends BitbucketServerPagination<BitbucketServerPullRequest> {

	@JsonCreator
	private BitbucketServerPullRequests(@JsonProperty long nextPageStart, @JsonProperty boolean isLastPage,
										@JsonProperty BitbucketServerPullRequest[] values) {
		super(nextPageStart, isLastPage, values);
	}

	/**
	 * Builds a page for tests, since the constructor is private; an empty collection gives an
	 * empty values array.
	 */
	@TestOnly
	public static BitbucketServerPullRequests createForTesting(long nextPageStart, boolean isLastPage,
															   Collection<BitbucketServerPullRequest> values) {
		return new BitbucketServerPullRequests(nextPageStart, isLastPage,
				values.toArray(new BitbucketServerPullRequest[0]));
	}
}
