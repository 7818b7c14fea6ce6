package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightAnnotation;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.BitBucketServerPullRequestChanges;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.BitbucketServerDiffPath;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff.BitbucketServerPullRequestDiffs;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerInlinePullRequestComment;
import com.melnevo.index.repository.git.common.CcpCommentUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

public final class BitbucketServerUtils {

	// Webhook events
	/** Webhook-event that is sent when a ref is modified in a repo */
	public static final String BITBUCKET_DATA_CENTER_PUSH_EVENT = "repo:refs_changed";

	/** Webhook-event that is sent when a pull-request is created */
	public static final String BITBUCKET_DATA_CENTER_PULL_REQUEST_OPENED = "pr:opened";

	/** Webhook-event that is sent when a pull-request is updated */
	public static final String BITBUCKET_DATA_CENTER_PULL_REQUEST_MODIFIED = "pr:modified";

	/** Webhook-event that is sent when a pull-request is merged */
	public static final String BITBUCKET_DATA_CENTER_PULL_REQUEST_MERGED = "pr:merged";

	/** Webhook-event that is sent when a pull-request is declined */
	public static final String BITBUCKET_DATA_CENTER_PULL_REQUEST_DECLINED = "pr:declined";

	/** Webhook-event that is sent when a pull-request's source-branch is updated */
	public static final String BITBUCKET_DATA_CENTER_PULL_REQUEST_SRC_BRANCH_UPDATED = "pr:from_ref_updated";

	/** Webhook-event that is sent when a pull-request is deleted */
	public static final String BITBUCKET_DATA_CENTER_PULL_REQUEST_DELETED = "pr:deleted";

	/**
	 * Webhook-event that is sent when a comment is added to a pull-request or to
	 * single lines in the diff of the pull-request
	 */
	public static final String BITBUCKET_DATA_CENTER_PULL_REQUEST_COMMENT_ADDED = "pr:comment:added";

	/** Identifier for comments and code-insight annotations created by Melnevo */
	public static final String MELNEVO_INSIGHT_PREFIX = "Melnevo -";

	/** Maximum number of characters of a comment */
	private static final int INLINE_COMMENT_CHARACTER_LIMIT = 2000;

	/**
	 * @return a comment containing the {@code text}, which is not visible to the user. It can be used to pass metadata.
	 */
	public static String buildInvisibleMarkdownComment(String text) {
		// Markdown treats this as an unused link reference definition, so nothing is rendered.
		// Text containing ")" would end it early.
		return "[//]: # (" + text + ")";
	}

	/**
	 * Creates a list of code insight annotations from comments. Each annotation
	 * represents a finding which is highlighted in the code view of Bitbucket. If
	 * multiple Comments belong to one line, a separate annotation for every comment
	 * is created.
	 */
	@VisibleForTesting
	public static List<BitbucketServerCodeInsightAnnotation> createCodeInsightAnnotationsFromFindings(
			List<IReviewComment> reviewComments,
			BitbucketServerPullRequestDiffs diffs, boolean shouldAddMelnevoPrefix) {
		List<BitbucketServerCodeInsightAnnotation> annotationsToBeAdded = new ArrayList<>();
		Map<String, List<IReviewComment>> pathToFindings = reviewComments.stream()
				.collect(Collectors.groupingBy(reviewComment -> reviewComment.getLocation().getUniformPath()));
		// Annotations can be placed only on changed lines, so findings are snapped to those
		// ranges.
		Map<String, PairList<Integer, Integer>> pathToChangedLinesDiffRangesMap = diffs
				.getPathToChangedLinesDiffRightSideRangesMap();
		pathToFindings.forEach((path, findingsList) -> annotationsToBeAdded
				.addAll(getCodeInsightAnnotationsForPath(path, findingsList, pathToChangedLinesDiffRangesMap.get(path),
						shouldAddMelnevoPrefix)));
		return annotationsToBeAdded;
	}

	/**
	 * Creates a list of inline pull request comments from comments. Each comment in
	 * the result represents a single line in the diff on which comments have to be
	 * placed. If multiple comments belong to one line, these are merged to one
	 * formatted comment for that line. Since a diff is displayed on the diff view
	 * of Bitbucket and so the file contains only changed lines and context lines,
	 * the function also shifts the comments to an approximately correct diff line.
	 */
	@VisibleForTesting
	static List<BitbucketServerInlinePullRequestComment> createInlineComments(
			BitBucketServerPullRequestChanges changes, List<IReviewComment> reviewComments,
			BitbucketServerPullRequestDiffs diffs) {
		List<BitbucketServerInlinePullRequestComment> commentsToBeAdded = new ArrayList<>();
		// Collectors.toMap throws IllegalStateException if two changes report the same path.
		Map<String, String> pathToSrcPath = changes.getValues().stream().collect(Collectors
				.toMap(BitbucketServerDiffPath::getPath, BitbucketServerDiffPath::getSrcPath));
		Map<String, List<IReviewComment>> pathToComments = reviewComments.stream()
				.collect(Collectors.groupingBy(reviewComment -> reviewComment.getLocation().getUniformPath()));
		// Inline comments use all right-side ranges, context lines included. Annotations above use
		// only changed-line ranges.
		Map<String, PairList<Integer, Integer>> pathToDiffRangesMap = diffs.getPathToDiffRightSideRangesMap();
		Map<String, Map<Integer, Integer>> pathToDiffContextLinesMap = diffs.getPathToDiffLinesMap();
		pathToComments.forEach((path, comments) -> commentsToBeAdded.addAll(getInlineCommentsForPath(path,
				pathToSrcPath.get(path), comments, changes.getToHash(), changes.getFromHash(),
				pathToDiffRangesMap.get(path), pathToDiffContextLinesMap.get(path))));
		return commentsToBeAdded;
	}

	/**
	 * Takes all comments belonging to a file and processes them for the
	 * corresponding diff line. If necessary, the {@link IReviewComment}s are moved
	 * to the closest line in the diff.
	 */
	private static List<BitbucketServerCodeInsightAnnotation> getCodeInsightAnnotationsForPath(String path,
			List<IReviewComment> reviewComments,
			PairList<Integer, Integer> diffRanges, boolean shouldAddMelnevoPrefix) {
		List<BitbucketServerCodeInsightAnnotation> annotations = new ArrayList<>();
		// Files with no changed ranges get no annotations. This also keeps getClosestLineInDiff
		// away from an empty list.
		if (diffRangesEmpty(diffRanges)) {
			return annotations;
		}

		// Several findings on the same diff line stay separate, each becoming its own annotation.
		Map<Integer, List<IReviewComment>> reviewCommentsByLine = reviewComments.stream()
				.collect(Collectors.groupingBy(finding -> getCorrespondingDiffLine(finding, diffRanges)));

		reviewCommentsByLine.forEach((line, reviewCommentsForLine) -> annotations
				.addAll(getCodeInsightAnnotations(path, reviewCommentsForLine, line, shouldAddMelnevoPrefix)));
		return annotations;
	}


	/**
	 * Creates an inline pull request comment for each line that has at least one
	 * comment belonging to it.<br>
	 * If multiple comments belong to one line, all comments are formatted together
	 * in one comment. The comment is placed in the diff view on the line on which
	 * the first comment was made.
	 */
	private static List<BitbucketServerInlinePullRequestComment> getInlineCommentsForPath(String path,
			String srcPath, List<IReviewComment> reviewComments, String toHash, String fromHash,
			PairList<Integer, Integer> diffRanges,
			Map<Integer, Integer> contextLinesMap) {
		List<BitbucketServerInlinePullRequestComment> fileComments = new ArrayList<>();
		// Same guard as for annotations. Without it, the closest-line lookup would fail on an
		// empty range list.
		if (diffRangesEmpty(diffRanges)) {
			return fileComments;
		}

		Map<Integer, List<IReviewComment>> reviewCommentsByLine = reviewComments.stream()
				.collect(Collectors.groupingBy(finding -> getCorrespondingDiffLine(finding, diffRanges)));
		reviewCommentsByLine.forEach((line, reviewCommentsForLine) -> {
			String lineType = "ADDED";
			// Context lines are posted with type CONTEXT, and their number is replaced through the
			// context map. All other lines are posted as ADDED.
			if (contextLinesMap.containsKey(line)) {
				lineType = "CONTEXT";
				line = contextLinesMap.get(line);
			}
			// Uses the line after the context remapping, so the text refers to the line the
			// comment is placed on.
			var text = buildCompatibleMarkdownCommentContent(line, reviewCommentsForLine);
			fileComments.add(new BitbucketServerInlinePullRequestComment(
					text, fromHash, toHash, path, srcPath, line, lineType));
		});

		return fileComments;
	}

	private static String buildCompatibleMarkdownCommentContent(int line, List<IReviewComment> reviewCommentsForLine) {
		String markdownText = CcpCommentUtils.createInlineCommentMarkdownContent(reviewCommentsForLine, line);
		// Truncation runs after escaping, so the limit applies to the text as actually sent.
		String compatibleMarkdownText = CcpCommentUtils.convertEscapedMarkdownRelevantSymbolsToHexUnicode(markdownText);
		return ensureCommentCharacterLimit(compatibleMarkdownText);
	}

	private static boolean diffRangesEmpty(PairList<Integer, Integer> diffRanges) {
		return CollectionUtils.isNullOrEmpty(diffRanges);
	}

	private static Collection<BitbucketServerCodeInsightAnnotation> getCodeInsightAnnotations(String path,
			List<IReviewComment> reviewComments,
			Integer line, boolean shouldAddMelnevoPrefix) {
		return CollectionUtils.map(reviewComments,
				comment -> createCodeInsightAnnotation(path, line, comment, shouldAddMelnevoPrefix));
	}

	private static BitbucketServerCodeInsightAnnotation createCodeInsightAnnotation(String path, Integer line,
																					IReviewComment comment, boolean shouldAddMelnevoPrefix) {
		String text;
		if (shouldAddMelnevoPrefix) {
			text = String.join(" ", MELNEVO_INSIGHT_PREFIX, comment.getTextWithoutLinks());
		} else {
			text = comment.getTextWithoutLinks();
		}

		// Notes the real start line whenever the finding was snapped to another diff line.
		if (comment.getStartLine() != line) {
			text += " " + String.format("(comment was moved to visible diff, actual start line: %d)", comment.getStartLine());
		}

		// The limit is applied after the move note is appended, so the note itself can be cut off.
		text = ensureCommentCharacterLimit(text);

		// RED maps to HIGH and GREEN to LOW. Every other assessment maps to MEDIUM.
		String severity = switch (comment.getAssessment()) {
			case RED -> "HIGH";
			case GREEN -> "LOW";
			default -> "MEDIUM";
		};

		// Only the Security and Correctness categories get a type. All others send null.
		String type = switch (comment.getCategory()) {
			case "Security" -> "VULNERABILITY";
			case "Correctness" -> "BUG";
			default -> null;
		};

		return new BitbucketServerCodeInsightAnnotation(path, line, text, severity, comment.getMelnevoDetailsUrl(),
				type, "melnevo");
	}

	/** A comment is cut off, if it is longer than {@link #INLINE_COMMENT_CHARACTER_LIMIT} characters */
	public static @NonNull String ensureCommentCharacterLimit(String text) {
		if (text.length() > INLINE_COMMENT_CHARACTER_LIMIT) {
			// Keeps the total at the limit including the ellipsis. A 2500-character text becomes
			// 1997 characters plus "...", 2000 in all.
			return text.substring(0, INLINE_COMMENT_CHARACTER_LIMIT - 3) + "...";
		}
		return text;
	}

	/**
	 * Determines the corresponding line in the diff view for a given
	 * {@code reviewComment}.
	 * <ul>
	 * <li>Finds lines that match the start & end lines of the location</li>
	 * <li>If no lines match, finds the next available line in the diff</li>
	 * </ul>
	 *
	 * @param reviewComment the change in the file which should be annotated
	 * @param diffRanges    the line-changes of the pull request (list of
	 *                      [startLine, endLine])
	 * @return the line number in the diff for the requested file
	 */
	public static int getCorrespondingDiffLine(IReviewComment reviewComment,
			@NonNull PairList<Integer, Integer> diffRanges) {
		ElementLocation findingLocation = reviewComment.getLocation();
		if (findingLocation instanceof TextRegionLocation regionLocation) {
			return getCorrespondingDiffLine(regionLocation.getRawStartLine(), regionLocation.getRawEndLine(), diffRanges);
		} else {
			// Locations without a text region have no lines, so they go to the lowest range start
			// greater than 1. With ranges [1,4] and [8,9] that is 8, not 1.
			return getClosestLineInDiff(1, diffRanges);
		}
	}

	/**
	 * Determines the corresponding line in the diff view for a given
	 * {@code startLine} & {@code endLine}
	 * <ul>
	 * <li>Finds a lines that matches the start line of the location</li>
	 * <li>Finds a line that matches the end line of the location</li>
	 * <li>Finds the next available line in the diff</li>
	 * </ul>
	 *
	 * @param startLine  start line of the change in the file which should be annotated
	 * @param endLine    end line of the change in the file which should be annotated
	 * @param diffRanges the line-changes of the pull request (list of
	 *                   [startLine, endLine])
	 * @return the line number in the diff for the requested file
	 */
	public static int getCorrespondingDiffLine(int startLine, int endLine,
											   @NonNull PairList<Integer, Integer> diffRanges) {
		// Start line is checked before end line, so a finding that overlaps the diff at both ends
		// is anchored where it begins.
		if (lineIsInDiff(startLine, diffRanges)) {
			return startLine;
		}
		if (lineIsInDiff(endLine, diffRanges)) {
			return endLine;
		}

		// Only the start line is used for the fallback. A finding spanning a whole range without
		// touching its bounds jumps to the next range after its start.
		return getClosestLineInDiff(startLine, diffRanges);
	}

	private static int getClosestLineInDiff(int line, PairList<Integer, Integer> diffRanges) {
		PairList<Integer, Integer> filteredRanges = diffRanges
				.filter((start, end) -> line < start && line < end);
		if (filteredRanges.isEmpty()) {
			// If the line is not in the diff and after all diff ranges, take the highest line.
			return Collections.max(diffRanges.getSecondList());
		}
		// Otherwise, take the first line of the next range after the line.
		return Collections.min(filteredRanges.getFirstList());
	}

	/**
	 * @return {@code true} if the requested {@code line} is present in the changed
	 *         code of the given diff. Else {@code false}.
	 */
	public static boolean lineIsInDiff(int line, @NonNull PairList<Integer, Integer> diffRanges) {
		return diffRanges.anyMatch((start, end) -> line >= start && line <= end);
	}

	public static String getHttpCloneUrlFromResponse(BitbucketInstallationRepositories.InstallationRepository repository)
			throws ConnectorValidationException {
		// An absent clone URL is reported as a validation error rather than returning null.
		return repository.getHttpCloneUrl().orElseThrow(
				() -> new ConnectorValidationException("Missing clone URL in response!"));
	}

	/**
	 * Blocks instantiation, including through reflection, since this class holds only static
	 * helpers.
	 */
	private BitbucketServerUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
