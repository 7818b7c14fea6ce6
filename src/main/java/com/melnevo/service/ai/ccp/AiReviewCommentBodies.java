package com.melnevo.service.ai.ccp;

import com.melnevo.index.ai.merge_request.response.AiReviewFinding;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingSeverity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Templates for the chat comments Melnevo posts on the merge request.
 * <p>
 * Summary comment layout:
 * <ol>
 * <li>{@code ## Melnevo Agentic Review} heading;
 * <li>agent-supplied summary paragraph (if any);
 * <li>review-comment count line, followed by the placement sentence when some findings couldn't
 * be placed on the diff;
 * <li>"View in Melnevo" hyperlink (when the Melnevo MR-view URL is available).
 * </ol>
 * <p>
 * Inline-comment layout: the severity-prefixed finding followed by the "View in Melnevo" link
 * (when available).
 */
@NullMarked
public final class AiReviewCommentBodies {

	/**
	 * The chat text shown while a CCP-triggered review runs, without a link to Melnevo.
	 */
	public static final String IN_PROGRESS_PLAIN_TEXT = "Agentic review is running. This may take a while.";

	private AiReviewCommentBodies() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * The "review started" note posted when a {@code /melnevo review} trigger is picked up: the
	 * {@link #IN_PROGRESS_PLAIN_TEXT} plus a link to the MR in Melnevo.
	 */
	public static String buildInProgressBody(String melnevoMergeRequestUrl) {
		// Example: for the URL "u", this yields the plain text followed by " Check [Melnevo's
		// Merge Request View](u) for progress.".
		return (IN_PROGRESS_PLAIN_TEXT + " Check [Melnevo's Merge Request View](%s) for progress.")
				.formatted(melnevoMergeRequestUrl);
	}

	/**
	 * The note posted on a superseded {@code /melnevo review} trigger when a different review is already in flight,
	 * pointing at that in-flight review's trigger note.
	 */
	public static String buildCanceledReviewBody(long inFlightTriggerNoteId) {
		return "Canceled agentic review in favor of the in-flight agentic review (note %s)."
				.formatted(inFlightTriggerNoteId);
	}

	/**
	 * The marker goes first and is separated by a blank line, so the note can be recognized as
	 * belonging to this review; with a null URL no link is appended.
	 */
	public static String buildInlineCommentBody(String reviewIdMarker, AiReviewFinding finding,
			@Nullable String melnevoMergeRequestUrl) {
		StringBuilder body = new StringBuilder();
		body.append(reviewIdMarker).append("\n\n");
		body.append("**").append(severityLabel(finding.severity())).append(":** ").append(finding.description());
		body.append(buildViewInMelnevoLink(melnevoMergeRequestUrl));
		return body.toString();
	}

	/**
	 * @param placedFindingCount how many of {@link AiReviewResponse#findings()} could be placed on the diff; a
	 *            placement sentence is added when this is lower.
	 */
	public static String buildSummaryBody(String reviewIdMarker, AiReviewResponse response, int placedFindingCount,
			@Nullable String melnevoMergeRequestUrl) {
		StringBuilder body = new StringBuilder();
		body.append(reviewIdMarker).append("\n\n");
		body.append("## Melnevo Agentic Review\n\n");

		// A null or empty summary adds nothing, not even blank lines, so the heading is followed
		// directly by the counts.
		if (!StringUtils.isEmpty(response.summaryComment())) {
			body.append(response.summaryComment()).append("\n\n");
		}

		// Each sentence is italicized on its own and the results are joined by a space, e.g. "_3
		// review comments (1 major, 2 minor)._ _Only 2 could be placed on the merge request's
		// diff; the rest did not match it._".
		String italicizedCounts = buildReviewCommentCountSentences(response, placedFindingCount).stream()
				.map(sentence -> "_" + sentence + "_").collect(Collectors.joining(" "));
		body.append(italicizedCounts);

		body.append(buildViewInMelnevoLink(melnevoMergeRequestUrl));

		return body.toString();
	}

	/**
	 * The human-readable {@code details} of the Code Insights report: the agent's overall comment followed by the
	 * review-comment count, so the same content the summary note carries is visible from the report's side.
	 *
	 * @param placedFindingCount see {@link #buildSummaryBody}.
	 */
	public static String buildCodeInsightsReportDetails(AiReviewResponse response, int placedFindingCount) {
		StringBuilder details = new StringBuilder();
		if (!StringUtils.isEmpty(response.summaryComment())) {
			details.append(response.summaryComment()).append("\n\n");
		}
		details.append(String.join(" ", buildReviewCommentCountSentences(response, placedFindingCount)));
		return details.toString();
	}

	/**
	 * The review-comment count as one or two plain sentences — a count line, plus a placement sentence when some
	 * findings couldn't be placed on the diff. Shared verbatim by the summary note ({@link #buildSummaryBody}) and the
	 * Code Insights report ({@link #buildCodeInsightsReportDetails}) so both sides report the exact same thing — only
	 * the containing context (italicized-and-joined vs. merely joined) differs, which is why this returns the raw
	 * sentences instead of one pre-composed string.
	 *
	 * @param placedFindingCount see {@link #buildSummaryBody}.
	 */
	public static List<String> buildReviewCommentCountSentences(AiReviewResponse response, int placedFindingCount) {
		int findingCount = response.findings().size();
		// With no findings, the placement count is ignored and only one sentence is returned.
		if (findingCount == 0) {
			return List.of("No review comments.");
		}

		long majors = response.findings().stream().filter(f -> f.severity() == EAiReviewFindingSeverity.MAJOR).count();
		// Every finding that is not MAJOR is counted as minor, so the two counts always add up to
		// the total.
		long minors = findingCount - majors;

		List<String> sentences = new ArrayList<>();
		sentences.add(findingCount + " " + StringUtils.pluralize("review comment", findingCount) + " (" + majors
				+ " major, " + minors + " minor).");
		// A placed count equal to or above the total adds no sentence; the placed count is not
		// validated, so a negative value is printed as it is.
		if (placedFindingCount < findingCount) {
			sentences.add("Only " + placedFindingCount
					+ " could be placed on the merge request's diff; the rest did not match it.");
		}
		return sentences;
	}

	/**
	 * Wraps {@code token} in an HTML comment; e.g. {@code review-id: <uuid>} becomes {@code <!--
	 * review-id: <uuid> -->}.
	 */
	public static String buildHtmlInvisibleMarker(String token) {
		return "<!-- " + token + " -->";
	}

	/**
	 * Builds the plain-text annotation message for a finding.
	 */
	public static String buildAnnotationMessage(AiReviewFinding finding) {
		return severityLabel(finding.severity()) + ": " + finding.description();
	}

	/**
	 * Returns the markdown-formatted "View in Melnevo" link when a URL is available, or the empty string otherwise.
	 */
	private static String buildViewInMelnevoLink(@Nullable String melnevoMergeRequestUrl) {
		if (melnevoMergeRequestUrl == null) {
			return "";
		}
		return "\n\n[View in Melnevo](" + melnevoMergeRequestUrl + ")";
	}

	private static String severityLabel(EAiReviewFindingSeverity severity) {
		// The switch has no default, so adding a severity constant breaks compilation here until a
		// label is given for it.
		return switch (severity) {
		case MAJOR -> "Major";
		case MINOR -> "Minor";
		};
	}
}
