package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Segment line entry.
 *
 * @param source      The line number in the source information of a changed file.
 * @param destination The line number in the destination information of a changed file.
 */
public record BitbucketServerDiffSegmentLine(@JsonProperty int source, @JsonProperty int destination) {

	/**
	 * A missing source or destination deserializes as 0 since both are primitive ints.
	 */
	@JsonCreator
	public BitbucketServerDiffSegmentLine {
	}

}
