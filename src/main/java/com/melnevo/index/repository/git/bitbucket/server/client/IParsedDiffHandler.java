package com.melnevo.index.repository.git.bitbucket.server.client;

import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.PairList;

/**
 * The diff of a pull request as a platform reports it, with the views needed to place comments in the diff view.
 *
 * @param <T> the platform's type of the diff of one file
 */
public interface IParsedDiffHandler<T> {

	/** Returns, per path after the change, the ranges of lines (first and last line) shown in the diff view. */
	Map<String, PairList<Integer, Integer>> getPathToDiffRightSideRangesMap();

	/** Returns, per path after the change, the unchanged lines shown in the diff, from new to old line number. */
	Map<String, Map<Integer, Integer>> getPathToDiffLinesMap();

	/** Returns the diffs of the files that exist after the change. */
	List<T> getRightSideDiffs();
}
