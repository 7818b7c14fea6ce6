package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A Line represents a single line in a diff, a line could be removed, added or unchanged. An unchanged line can exist
 * in two versions - a source and a destination version. In this case, we use the {@link #sourceLine()} and {@link
 * #destinationLine()} fields to note which source and destination line corresponds. E.g.:
 * <pre>
 * Source      ->    Destination
 *    2              2
 *             -     3
 *             -     4
 *             +     3
 *             +     4
 *    3              5
 * </pre>
 *
 * @param lineType        One of "CONTEXT", "ADDED", "REMOVED".
 * @param sourceLine      The corresponding line number in the source file/blob. Might not be present.
 * @param destinationLine The corresponding line number in the destination file/blob. Might not be present.
 *
 * @see BitbucketServerPullRequestDiff
 * @see BitbucketServerDiffSegment
 */
public record BitbucketServerDiffLine(@JsonProperty String lineType, @JsonProperty int sourceLine,
									  @JsonProperty int destinationLine) {

	/**
	 * Absent line numbers deserialize as 0 because the components are primitive int, so 0 means
	 * "not present" for ADDED or REMOVED lines.
	 */
	@JsonCreator
	public BitbucketServerDiffLine {
	}

}
