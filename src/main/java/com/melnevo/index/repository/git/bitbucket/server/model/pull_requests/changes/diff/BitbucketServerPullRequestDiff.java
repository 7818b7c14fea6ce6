package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Part of the {@link BitbucketServerPullRequestDiffs BitbucketServerPullRequestDiffs}.<br/>
 */
public class BitbucketServerPullRequestDiff {

	/** The source side of the diff. */
	// we do not need the source field for information we need
	@SuppressWarnings("unused")
	@JsonProperty
	private BitbucketServerDiffSide source;

	/** See: {@link #getDestinationPath destinationPath} */
	@JsonProperty
	private BitbucketServerDiffSide destination;

	/** See: {@link #getHunks hunks} */
	@JsonProperty
	private BitbucketServerDiffHunk[] hunks;

	/**
	 * Each diff refers to a destination path (in the pull request) and reports if the file has been deleted by
	 * destination set to 'null'.
	 */
	public String getDestinationPath() {
		// A null destination marks a deleted file, and callers treat the null path as a signal to
		// skip it.
		if (destination == null) {
			return null;
		}
		return destination.getPath();
	}

	/** A list of {@link BitbucketServerDiffHunk BitbucketServerDiffHunks} */
	public List<BitbucketServerDiffHunk> getHunks() {
		if (hunks == null) {
			return Collections.emptyList();
		}
		return Arrays.asList(this.hunks);
	}

	/**
	 * Gets a {@link PairList} of the destination ranges from the {@link BitbucketServerDiffHunk hunks}
	 */
	public PairList<Integer, Integer> getDestinationRangesFromHunks() {
		PairList<Integer, Integer> ranges = new PairList<>();

		// One pair per hunk, including its context lines; hunks are neither merged nor sorted.
		this.getHunks().forEach(hunk -> ranges.add(hunk.destinationLine(), hunk.getDestinationEndLine()));

		return ranges;
	}

	/**
	 * Gets a {@link PairList} which only contains the regions of the changed lines.
	 * Multiple regions are stored as multiple entries. (E.g. if we have a diff which adds lines 5-10 and 17-24,
	 * then the first entry will be (5, 10) and the second (17, 24).)
	 */
	public PairList<Integer, Integer> getDestinationRangesForChangedLinesOnlyFromHunks() {
		PairList<Integer, Integer> ranges = new PairList<>();

		for (BitbucketServerDiffHunk hunk : this.getHunks()) {
			// get the segments by type
			List<BitbucketServerDiffSegment> changedLinesSegments =
					CollectionUtils.filter(hunk.getSegments(), diffSegment -> "ADDED".equals(diffSegment.type()));

			// determine each regions from the added segments and add the ranges
			for (BitbucketServerDiffSegment segment : changedLinesSegments) {
				// An ADDED segment with an empty lines array throws
				// ArrayIndexOutOfBoundsException. Each range assumes the segment's destination
				// lines are contiguous: first and last only.
				int segmentLines = segment.lines().length;
				ranges.add(
						segment.lines()[0].destination(),
						segment.lines()[segmentLines - 1].destination());
			}
		}

		return ranges;
	}

	/**
	 * Collect all diff lines covered inside this individual {@link BitbucketServerPullRequestDiff diff}.
	 *
	 * @return The list of all diff lines covered inside this individual {@link BitbucketServerPullRequestDiff diff}.
	 */
	public List<BitbucketServerDiffLine> getAllDiffLines() {
		// Order follows hunks, then segments, then lines, as in the response.
		List<BitbucketServerDiffLine> diffLines = new ArrayList<>();

		for (BitbucketServerDiffHunk hunk : this.getHunks()) {
			for (BitbucketServerDiffSegment segment : hunk.getSegments()) {
				diffLines.addAll(segment.getDiffLines());
			}
		}

		return diffLines;
	}

}
