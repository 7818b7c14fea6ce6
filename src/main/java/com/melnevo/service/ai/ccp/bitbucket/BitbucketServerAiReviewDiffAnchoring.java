package com.melnevo.service.ai.ccp.bitbucket;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.response.AiReviewFinding;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerUtils;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.BitBucketServerPullRequestChanges;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.BitbucketServerDiffPath;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff.BitbucketServerPullRequestDiffs;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Diff-anchoring for the Bitbucket Server CCP comment channel's inline comments: decides, per
 * finding, which file's {@code srcPath} to post the inline comment against and whether the line is
 * in the diff's displayed hunks (see {@link BitbucketServerUtils#lineIsInDiff}).
 */
@NullMarked
final class BitbucketServerAiReviewDiffAnchoring {

	static final String LINE_TYPE_ADDED = "ADDED";
	static final String LINE_TYPE_CONTEXT = "CONTEXT";

	private static final Logger LOGGER = LogManager.getLogger();

	private BitbucketServerAiReviewDiffAnchoring() {
		throw new UtilsInstantiationNotSupportedException();
	}

	static List<AnchoredFinding> anchorFindingsInDiff(BitbucketServerClient client,
													  PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
													  List<AiReviewFinding> findings, BitBucketServerPullRequestChanges changes) throws ServiceCallException {
		PullRequestDiffAnchoring diffAnchoring = fetchDiffAnchoring(client, repositoryIdentifier, pullRequestId,
				changes);
		return findings.stream().map(finding -> tryAnchorInDiff(finding, diffAnchoring, repositoryIdentifier,
						pullRequestId)).flatMap(Optional::stream)
				.toList();
	}

	/**
	 * Everything {@link #tryAnchorInDiff} needs about the pull request's diff, fetched once for all
	 * findings.
	 */
	private record PullRequestDiffAnchoring(Map<String, String> pathToSrcPath,
											Map<String, PairList<Integer, Integer>> pathToDiffRanges,
											Map<String, Map<Integer, Integer>> pathToContextLines,
											Map<String, PairList<Integer, Integer>> pathToChangedLineRanges) {
	}

	private static PullRequestDiffAnchoring fetchDiffAnchoring(BitbucketServerClient client,
															   PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
															   BitBucketServerPullRequestChanges changes) throws ServiceCallException {
		BitbucketServerPullRequestDiffs diffs = client.getPullRequestDiff(repositoryIdentifier, pullRequestId);
		return new PullRequestDiffAnchoring(
				changes.getValues().stream()
						.collect(Collectors.toMap(BitbucketServerDiffPath::getPath, BitbucketServerDiffPath::getSrcPath)),
				diffs.getPathToDiffRightSideRangesMap(), diffs.getPathToDiffLinesMap(),
				diffs.getPathToChangedLinesDiffRightSideRangesMap());
	}

	private static Optional<AnchoredFinding> tryAnchorInDiff(AiReviewFinding finding,
															 PullRequestDiffAnchoring diffAnchoring, PlatformRepositoryIdentifier repositoryIdentifier,
															 long pullRequestId) {
		String path = finding.filePath();
		String srcPath = diffAnchoring.pathToSrcPath().get(path);
		PairList<Integer, Integer> diffRanges = diffAnchoring.pathToDiffRanges().get(path);
		// A file absent from either the changes or the diff cannot be anchored and is dropped with
		// a warning.
		if (srcPath == null || diffRanges == null) {
			LOGGER.warn("Skipping review finding on {}:{} for PR {}!{}: the file is not part of the pull request's diff.",
					path, finding.startLine(), repositoryIdentifier, pullRequestId);
			return Optional.empty();
		}
		// Bitbucket only accepts inline comments on lines shown in the diff hunks, so findings
		// outside them are skipped.
		if (!BitbucketServerUtils.lineIsInDiff(finding.startLine(), diffRanges)) {
			LOGGER.warn("Skipping review finding on {}:{} for PR {}!{}: the line is not shown in the pull request's diff.",
					path, finding.startLine(), repositoryIdentifier, pullRequestId);
			return Optional.empty();
		}
		long line = finding.startLine();
		// Lines in the diff default to ADDED unless listed as unchanged context lines.
		String lineType = LINE_TYPE_ADDED;
		Map<Integer, Integer> contextLines = diffAnchoring.pathToContextLines().get(path);
		if (contextLines != null && contextLines.containsKey(finding.startLine())) {
			// Unchanged lines are anchored as context lines, using the line number mapped in the diff
			line = contextLines.get(finding.startLine());
			lineType = LINE_TYPE_CONTEXT;
		}
		// Only the changed-line ranges are used here, and startLine to endLine is the range
		// matched.
		Integer annotationLine = resolveAnnotationLine(finding, diffAnchoring);
		return Optional.of(new AnchoredFinding(finding, srcPath, line, lineType, annotationLine));
	}

	/**
	 * Resolves the diff line corresponding to the finding's line range within the file's changed
	 * line ranges, or {@code null} if the file has no changed line ranges.
	 */
	private static @Nullable Integer resolveAnnotationLine(AiReviewFinding finding,
														   PullRequestDiffAnchoring diffAnchoring) {
		PairList<Integer, Integer> changedLineRanges =
				diffAnchoring.pathToChangedLineRanges().get(finding.filePath());
		if (changedLineRanges == null || changedLineRanges.isEmpty()) {
			return null;
		}
		return BitbucketServerUtils.getCorrespondingDiffLine(finding.startLine(), finding.endLine(), changedLineRanges);
	}

	/**
	 * A finding paired with everything needed to anchor its inline comment. {@code annotationLine}
	 * is {@code null} if no corresponding diff line could be resolved.
	 */
	record AnchoredFinding(AiReviewFinding finding, String srcPath, long line, String lineType,
						   @Nullable Integer annotationLine) {
	}
}
