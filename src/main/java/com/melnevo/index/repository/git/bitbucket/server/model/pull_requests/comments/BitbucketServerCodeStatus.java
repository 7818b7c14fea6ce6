package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A code status field in which we can set files as reviewed/needs work.
 *
 * @param status Either "APPROVED", "NEEDS_WORK" or "UNAPPROVED".
 */
public record BitbucketServerCodeStatus(@JsonProperty String status) {

	/**
	 * Status is kept as a raw string; values are not checked.
	 */
	@JsonCreator
	public BitbucketServerCodeStatus {
	}

}
