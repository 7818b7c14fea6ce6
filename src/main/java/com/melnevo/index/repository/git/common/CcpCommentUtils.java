package com.melnevo.index.repository.git.common;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.comments.comments.TestGapReviewComment;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.SchedulingParameters;

/**
 * Creates the comments Melnevo posts on code collaboration platforms (CCP) and recognizes them again, so that
 * outdated ones can be updated or deleted.
 */
public final class CcpCommentUtils {

	/** Hidden marker contained in the test gap summary comment. */
	private static final String TEST_GAP_SUMMARY_MARKER = "<!-- melnevo-test-gap-summary -->";

	/** Part of the links of finding comments (to the finding details); the finding id is their "id" parameter. */
	private static final Pattern FINDING_LINK_PATTERN = Pattern.compile("findings/details/[^\\s)]*?[?&]id=([^&\\s)]+)");

	/** Part of the badge image URLs. */
	private static final String BADGE_URL_PART = "api/badges/";

	/** The markdown prefix of test gap comments. */
	private static final String TEST_GAP_MARKDOWN_PREFIX = "**" + TestGapReviewComment.TEST_GAP_COMMENT_START.trim() + "**";

	/** Markdown links and URLs, which differ between otherwise equal comments (e.g. by commit). */
	private static final Pattern LINK_PATTERN = Pattern.compile("\\]\\([^)]*\\)|https?://\\S+");

	/** Backslash-escaped characters that are relevant in markdown. */
	private static final Pattern ESCAPED_SYMBOL_PATTERN = Pattern.compile("\\\\([\\\\`*_{}\\[\\]()#+\\-.!|<>~])");

	private CcpCommentUtils() {
		// static utility
	}

	/** Creates the markdown of an inline comment for the given review comments at one line. */
	public static String createInlineCommentMarkdownContent(List<? extends IReviewComment> comments, int line) {
		if (comments.size() == 1) {
			return comments.getFirst().getMarkdownText();
		}
		return comments.stream().map(comment -> "- " + comment.getMarkdownText())
				.collect(Collectors.joining("\n", "Line " + line + ":\n", ""));
	}

	/** Creates the markdown of the comment summarizing the test gaps of a merge request. */
	public static String createTestGapSummaryCommentMarkdownContent(SchedulingParameters schedulingParams,
			List<? extends IReviewComment> testGapComments, MergeRequestIdentifier mergeRequestIdentifier) {
		StringBuilder content = new StringBuilder(TEST_GAP_SUMMARY_MARKER).append("\n**Test Gaps** (")
				.append(testGapComments.size()).append(")\n");
		for (IReviewComment comment : testGapComments) {
			content.append("\n- `").append(comment.getLocation().getUniformPath()).append("` line ")
					.append(comment.getStartLine()).append(": ").append(comment.getMarkdownText());
		}
		return content.toString();
	}

	/** Returns a text region for the location; locations without lines are mapped to the first line. */
	public static TextRegionLocation toTextRegionLocation(ElementLocation location) {
		if (location instanceof TextRegionLocation textRegion) {
			return textRegion;
		}
		return new TextRegionLocation(location.getUniformPath(), 0, 0, 1, 1);
	}

	/** Replaces markdown-relevant symbols escaped by a backslash by their HTML hex entity. */
	public static String convertEscapedMarkdownRelevantSymbolsToHexUnicode(String markdown) {
		Matcher matcher = ESCAPED_SYMBOL_PATTERN.matcher(markdown);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			matcher.appendReplacement(result,
					Matcher.quoteReplacement("&#x" + Integer.toHexString(matcher.group(1).charAt(0)) + ";"));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/** Returns whether the comment is a Melnevo comment about findings. */
	public static boolean isMelnevoFindingsComment(String text) {
		return FINDING_LINK_PATTERN.matcher(text).find();
	}

	/** Returns whether the comment is a Melnevo (markdown) test gap comment. */
	public static boolean isMarkdownMelnevoTestGapComment(String text) {
		return text.contains(TEST_GAP_MARKDOWN_PREFIX);
	}

	/** Returns whether the comment is a Melnevo test gap summary comment. */
	public static boolean isMelnevoTestGapSummaryComment(String text) {
		return text.contains(TEST_GAP_SUMMARY_MARKER);
	}

	/**
	 * Returns whether the comment is a Melnevo (markdown) test gap comment other than the test gap summary comment,
	 * i.e. an inline test gap comment.
	 */
	public static boolean isMelnevoInlineTestGapComment(String text) {
		return isMarkdownMelnevoTestGapComment(text) && !isMelnevoTestGapSummaryComment(text);
	}

	/** Returns whether the comment shows Melnevo badges. */
	public static boolean isMelnevoBadgeComment(String text) {
		return text.contains(BADGE_URL_PART);
	}

	/** Returns whether the comment was created by Melnevo and may be deleted when it is outdated. */
	public static boolean isDeletableMelnevoComment(String text) {
		return isMelnevoFindingsComment(text) || isMarkdownMelnevoTestGapComment(text)
				|| isMelnevoTestGapSummaryComment(text) || isMelnevoBadgeComment(text);
	}

	/** Returns the id of the (first) finding the comment links to. */
	public static Optional<String> extractFindingIdFromComment(String text) {
		Matcher matcher = FINDING_LINK_PATTERN.matcher(text);
		if (!matcher.find()) {
			return Optional.empty();
		}
		return Optional.of(URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8));
	}

	/** Returns the normalized text of a test gap comment, or empty for other comments. */
	public static Optional<String> extractNormalizedTestGapComment(String text) {
		if (!isMarkdownMelnevoTestGapComment(text)) {
			return Optional.empty();
		}
		return Optional.of(normalizeCommentText(text));
	}

	/** Normalizes the comment text for comparisons: links and URLs are removed, whitespace is collapsed. */
	public static String normalizeCommentText(String text) {
		return LINK_PATTERN.matcher(text).replaceAll("]").replaceAll("\\s+", " ").trim();
	}
}
