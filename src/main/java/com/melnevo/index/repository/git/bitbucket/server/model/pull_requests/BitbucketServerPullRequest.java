/*
 * Serializable Jackson model of a Bitbucket Server pull request; the JSON toRef and fromRef
 * objects fill the target and source branch components. Reviewers are kept as an array, exposed as
 * a list by getReviewers and replaced only through copies from withChangedReviewers.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public record BitbucketServerPullRequest(@JsonProperty long id, @JsonProperty int version,
										 @JsonProperty String state,
										 @JsonProperty String title, @JsonProperty String description,
										 @JsonProperty("toRef") BitbucketServerBranch targetBranch,
										 @JsonProperty("fromRef") BitbucketServerBranch sourceBranch,
										 @JsonProperty BitbucketServerAuthor author,
										 @JsonProperty BitbucketServerReviewer[] reviewers,
										 @JsonProperty long createdDate, @JsonProperty long updatedDate) implements Serializable {

	@JsonCreator
	public BitbucketServerPullRequest {
	}

	/**
	 * Returns a copy with every other component kept; a null list throws NullPointerException.
	 */
	public BitbucketServerPullRequest withChangedReviewers(List<BitbucketServerReviewer> newReviewers) {
		return new BitbucketServerPullRequest(id, version, state, title, description, targetBranch, sourceBranch,
				author, newReviewers.toArray(new BitbucketServerReviewer[0]), createdDate, updatedDate);
	}

	/**
	 * Null reviewers, such as when the JSON omits them, yield an empty list; otherwise the result
	 * is a fixed-size view over the array.
	 */
	public List<BitbucketServerReviewer> getReviewers() {
		if (reviewers == null) {
			return CollectionUtils.emptyList();
		}
		return Arrays.asList(reviewers);
	}
}
