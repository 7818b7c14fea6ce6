package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPagination;

/**
 * A paginated resource of {@link BitbucketServerDiffPath}s.
 */
public class BitBucketServerPullRequestChanges
		extends BitbucketServerPagination<BitbucketServerDiffPath> {

	/** See: {@link #getFromHash()} */
	@JsonProperty
	private String fromHash;

	/**
	 * See: {@link #getToHash()}
	 */
	@JsonProperty
	private String toHash;

	/** Used by Jackson. */
	@JsonCreator
	public BitBucketServerPullRequestChanges(@JsonProperty long nextPageStart,
											 @JsonProperty boolean isLastPage,
											 @JsonProperty BitbucketServerDiffPath[] values) {
		// Jackson fills fromHash and toHash by field after this constructor runs, so they stay
		// null until deserialization completes; the pagination state goes to the superclass.
		super(nextPageStart, isLastPage, values);
	}

	/** See {@link #fromHash} */
	public String getFromHash() {
		// Null when the JSON carries no fromHash.
		return fromHash;
	}

	/** See {@link #toHash} */
	public String getToHash() {
		return toHash;
	}
}
