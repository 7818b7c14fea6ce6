package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/**
 * A Hunk is an element of the JSON array "hunks".
 *
 * @param sourceLine      The first line of the source file in this hunk.
 * @param destinationLine The first line of the destination file in this hunk.
 * @param sourceSpan      The total count of lines of the source file that are part of the hunk.
 * @param destinationSpan The total count of lines of the destination file that are part of the hunk.
 * @param segments        The array of segments that compose this hunk.
 *
 * @see BitbucketServerPullRequestDiff
 * @see BitbucketServerDiffSegment
 */
public record BitbucketServerDiffHunk(@JsonProperty int sourceLine, @JsonProperty int destinationLine,
									  @JsonProperty int sourceSpan, @JsonProperty int destinationSpan,
									  @JsonProperty BitbucketServerDiffSegment[] segments) {

	@JsonCreator
	public BitbucketServerDiffHunk {
	}

	/**
	 * Gets the last line in the destination range covered by this hunk.
	 *
	 * @return A 1-based line number of the destination range covered by this hunk end.
	 */
	public int getDestinationEndLine() {
		// Inclusive end, so a span of 0 gives an end one line before the start. Example:
		// destinationLine 10, destinationSpan 5 covers lines 10 to 14.
		return destinationLine + destinationSpan - 1;
	}

	/**
	 * Gets the list of segments contained in this hunk.
	 *
	 * @return The list of segments contained in this hunk.
	 */
	public List<BitbucketServerDiffSegment> getSegments() {
		// The list is backed by the array, so set is written through, and a null segments array
		// throws NullPointerException.
		return Arrays.asList(this.segments);
	}

}
