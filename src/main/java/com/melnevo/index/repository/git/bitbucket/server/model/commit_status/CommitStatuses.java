/*
 * Page of commit statuses deserialized from JSON: Jackson calls the protected constructor with the
 * page start, last-page flag and values array, which are handed unchanged to the shared pagination
 * base class.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.commit_status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPagination;

import java.util.Collection;

import org.jetbrains.annotations.TestOnly;

public class CommitStatuses extends BitbucketServerPagination<CommitStatus> {

	@JsonCreator
	protected CommitStatuses(@JsonProperty long nextPageStart, @JsonProperty boolean isLastPage,
			@JsonProperty CommitStatus[] values) {
		super(nextPageStart, isLastPage, values);
	}

	/**
	 * Test helper; an empty collection yields an empty values array.
	 */
	@TestOnly
	public static CommitStatuses createForTesting(long nextPageStart, boolean isLastPage,
												  Collection<CommitStatus> values) {
		return new CommitStatuses(nextPageStart, isLastPage, values.toArray(new CommitStatus[0]));
	}
}
