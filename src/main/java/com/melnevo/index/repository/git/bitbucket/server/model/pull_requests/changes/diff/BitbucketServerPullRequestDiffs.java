package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.IParsedDiffHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * This model is used to hold information about <i>all</i> diffs of a pull request.
 * <p>
 * No pagination is registered.
 */
public class BitbucketServerPullRequestDiffs implements IParsedDiffHandler<BitbucketServerPullRequestDiff> {

	/** The hash the diffs start from. */
	@JsonProperty
	private String fromHash;

	/**
	 * The hash the diffs lead to.
	 */
	@JsonProperty
	private String toHash;

	/** See: {@link #getDiffs() diffs} */
	@JsonProperty
	private BitbucketServerPullRequestDiff[] diffs = {};

	/** Only needed for testing */
	@VisibleForTesting
	public BitbucketServerPullRequestDiffs() {
	}

	/**
	 * The List of {@link BitbucketServerPullRequestDiff BitbucketServerPullRequestDiffs}.
	 */
	private List<BitbucketServerPullRequestDiff> getDiffs() {
		return Arrays.asList(diffs);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public Map<String, PairList<Integer, Integer>> getPathToDiffRightSideRangesMap() {
		// Duplicate destination paths overwrite earlier entries, so the last diff for a path wins.
		Map<String, PairList<Integer, Integer>> result = new HashMap<>();

		this.getRightSideDiffs().forEach(diff -> result.put(
				diff.getDestinationPath(), diff.getDestinationRangesFromHunks()));

		return result;
	}

	/**
	 * Maps each destination path to the ranges of its added lines.
	 */
	public Map<String, PairList<Integer, Integer>> getPathToChangedLinesDiffRightSideRangesMap() {
		Map<String, PairList<Integer, Integer>> result = new HashMap<>();

		this.getRightSideDiffs().forEach(diff -> result.put(
				diff.getDestinationPath(), diff.getDestinationRangesForChangedLinesOnlyFromHunks()));

		return result;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public Map<String, Map<Integer, Integer>> getPathToDiffLinesMap() {
		Map<String, Map<Integer, Integer>> result = new HashMap<>();

		// Only CONTEXT lines have both sides, which is why the map is limited to them.
		this.getRightSideDiffs().forEach(diff -> {
			// only consider lines without modification for this map
			// those lines are present in the source and destination
			Map<Integer, Integer> contextLinesMap =
					diff.getAllDiffLines().stream().filter(line -> line.lineType().equals("CONTEXT"))
							.collect(Collectors.toMap(BitbucketServerDiffLine::destinationLine,
									BitbucketServerDiffLine::sourceLine));
			// Collectors.toMap throws IllegalStateException if two CONTEXT lines share a
			// destination line, for example from overlapping hunks.
			result.put(diff.getDestinationPath(), contextLinesMap);
		});

		return result;
	}

	/**
	 * This function strips every diff that has a {@code getDestinationPath() == null} or has no hunks.
	 * We only care about destination path (file present after pull request).
	 */
	@Override
	public List<BitbucketServerPullRequestDiff> getRightSideDiffs() {
		// Diffs without hunks are dropped as well, so the maps above never hold empty range lists.
		return CollectionUtils
				.filter(this.getDiffs(), diff -> diff.getDestinationPath() != null && !diff.getHunks().isEmpty());
	}
}
