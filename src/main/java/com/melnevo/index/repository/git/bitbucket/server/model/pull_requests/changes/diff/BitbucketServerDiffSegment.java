package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Segment represents a textblock in a {@link BitbucketServerDiffHunk} of a certain type (unmodified or changed).
 *
 * @param type  The segment type which is either "CONTEXT", "REMOVED" or "ADDED".
 * @param lines The list of {@link BitbucketServerDiffSegmentLine lines} that compose this segment.
 *
 * @see BitbucketServerDiffLine
 * @see BitbucketServerDiffHunk
 */
public record BitbucketServerDiffSegment(@JsonProperty String type, @JsonProperty BitbucketServerDiffSegmentLine[] lines) {

	@JsonCreator
	public BitbucketServerDiffSegment {
	}

	/**
	 * Gets the {@link BitbucketServerDiffLine DiffLines} of this segment.
	 *
	 * @return The list of {@link BitbucketServerDiffLine DiffLines} of this segment.
	 */
	public List<BitbucketServerDiffLine> getDiffLines() {
		List<BitbucketServerDiffLine> lines = new ArrayList<>();
		// Each segment line takes the segment's type as its lineType; a null lines array throws
		// NullPointerException.
		Arrays.asList(this.lines).forEach(line -> lines.add(new BitbucketServerDiffLine(type(), line.source(), line.destination())));

		return lines;
	}

}
