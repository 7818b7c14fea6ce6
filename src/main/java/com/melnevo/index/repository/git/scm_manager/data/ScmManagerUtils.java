package com.melnevo.index.repository.git.scm_manager.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerUtils;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.common.voting_info.FindingsVotingInfo;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerCiStatus.CiStatus;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerDiff.Diff;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequestComments.PullRequestComment;

/** Creates the CI status and comments with which Melnevo annotates SCM-Manager pull requests. */
public final class ScmManagerUtils {

	/** The type of Melnevo's CI statuses. */
	private static final String CI_STATUS_TYPE = "melnevo";

	private ScmManagerUtils() {
		throw new AssertionError();
	}

	/** Creates the CI status of the findings vote, linking to the given URL. */
	public static CiStatus buildCiStatus(FindingsVotingInfo findingsVotingInfo, String targetUrl) {
		String status = findingsVotingInfo.isPositiveVote() ? CiStatus.SUCCESS : CiStatus.FAILURE;
		return new CiStatus("findings", CI_STATUS_TYPE, targetUrl, status, "Melnevo Findings");
	}

	/**
	 * Creates one inline comment per diff line that has review comments. Comments outside the lines shown in the
	 * diff are moved to the closest shown line; comments on files outside the diff are left out.
	 */
	public static List<PullRequestComment> createInlineCommentsFromFindings(List<IReviewComment> reviewComments,
			Diff diff) {
		Map<String, PairList<Integer, Integer>> pathToRanges = diff.getPathToDiffRightSideRangesMap();
		Map<String, Map<Integer, Integer>> pathToUnchangedLines = diff.getPathToDiffLinesMap();
		Map<String, Map<Integer, String>> pathToLineHunks = diff.getPathToLineHunkMap();
		List<PullRequestComment> comments = new ArrayList<>();
		reviewComments.stream().collect(Collectors.groupingBy(comment -> comment.getLocation().getUniformPath()))
				.forEach((path, pathComments) -> {
					PairList<Integer, Integer> ranges = pathToRanges.get(path);
					if (ranges == null || ranges.isEmpty()) {
						return;
					}
					pathComments.stream().collect(Collectors.groupingBy(
							comment -> BitbucketServerUtils.getCorrespondingDiffLine(comment, ranges)))
							.forEach((line, lineComments) -> comments.add(new PullRequestComment(
									CcpCommentUtils.createInlineCommentMarkdownContent(lineComments, line), path,
									pathToLineHunks.get(path).get(line), line,
									pathToUnchangedLines.get(path).get(line))));
				});
		return comments;
	}
}
