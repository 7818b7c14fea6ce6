/*
 * Holds the resolved author, assignees and reviewers of a merge request; the JSON-creator compact
 * constructor passes both lists through CollectionUtils.emptyIfNull, so null lists become empty
 * ones.
 */
package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.UserInfo;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

public record MergeRequestUserResolution(
	@JsonProperty UserInfo author,
	@JsonProperty List<UserInfo> assignees,
	@JsonProperty List<UserInfo> reviewers
) {

	@JsonCreator
	public MergeRequestUserResolution {
		assignees = CollectionUtils.emptyIfNull(assignees);
		reviewers = CollectionUtils.emptyIfNull(reviewers);
	}
}
