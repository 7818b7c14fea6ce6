/*
 * Merges several findings located on one line into a single review comment. The assessment is the
 * worst non-null color among them, and the end line is the furthest end line. Both the Markdown
 * and plain texts list the findings new-first, then by location and id, capped at 10 with a
 * trailing count of the rest. getText and getTextWithoutLinks share buildPlainText and differ only
 * in whether detail links are appended.
 */
package com.melnevo.index.merge_request.comments.comments;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.comments.FindingUtils;

import java.util.List;
import java.util.Objects;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Comment for a Merge Request review that represents a group of findings at the same line.
 */
public class SameLineReviewComment extends MultiFindingReviewCommentBase {

	public SameLineReviewComment(FindingsForReviewComment findingsForReviewComment,
			CommitDescriptor commentedCommit, MelnevoCommitLinkProvider linkProvider) {
		super(findingsForReviewComment, commentedCommit, linkProvider);
	}

	@Override
	public ETrafficLightColor getAssessment() {
		// WORST_FIRST orders the worst colors first, so min picks the worst; if no finding has an
		// assessment, the main finding's color is used.
		return findingsForReviewComment.getAllFindings().stream().map(DetachedFinding::getAssessment).filter(Objects::nonNull)
				.min(ETrafficLightColor.WORST_FIRST).orElse(finding.getAssessment());
	}

	@Override
	public int getEndLine() {
		return findingsForReviewComment.getAllFindings().stream().mapToInt(FindingUtils::getEndLine).max()
				.orElse(getStartLine());
	}

	@Override
	public String getText() {
		return buildPlainText(true);
	}

	@Override
	public String getTextWithoutLinks() {
		return buildPlainText(false);
	}

	@Override
	public String getMarkdownText() {
		// New findings sort first, so the 10-item cap drops older findings before new ones.
		List<TrackedFinding> findingsToComment = getFindingsSortedNewFindingsFirst();
		int totalFindings = findingsToComment.size();
		// With 13 findings, 10 are listed and the tail adds "and 3 more..."; the header still
		// reports all 13.
		int displayCount = Math.min(totalFindings, 10);

		StringBuilder sb = new StringBuilder();
		sb.append(String.format("This line contains %d findings of different types: ", totalFindings));
		for (int i = 0; i < displayCount; i++) {
			TrackedFinding trackedFinding = findingsToComment.get(i);
			// Two spaces before the newline force a Markdown line break, so each finding starts on
			// its own line.
			sb.append("  \n");
			if (isNewFinding(trackedFinding)) {
				sb.append("**[New]** ");
			}
			sb.append(escapeUserEchoedFindings(trackedFinding));
			sb.append(" [(view in Melnevo)](").append(linkProvider.createFindingsDetailLink(trackedFinding.getId()))
					.append(")");
		}
		if (totalFindings > 10) {
			sb.append("  \n").append("and ").append(totalFindings - 10).append(" more...");
		}
		return sb.toString();
	}

	private String buildPlainText(boolean addLinks) {
		List<TrackedFinding> findingsToComment = getFindingsSortedNewFindingsFirst();
		int totalFindings = findingsToComment.size();
		int displayCount = Math.min(totalFindings, 10);

		StringBuilder sb = new StringBuilder();
		sb.append(String.format("This line contains %d findings of different types: ", totalFindings));
		// Plain text separates the header with an empty line and breaks lines with bare newlines,
		// unlike the Markdown form.
		sb.append("\n");
		for (int i = 0; i < displayCount; i++) {
			TrackedFinding trackedFinding = findingsToComment.get(i);
			sb.append("\n");
			if (isNewFinding(trackedFinding)) {
				sb.append("[New] ");
			}
			// Uses the raw message with Markdown escapes removed, whereas the Markdown form uses
			// escapeUserEchoedFindings instead.
			sb.append(MarkupUtils.unescapeMarkdownRelevantSymbols(trackedFinding.getMessage()));
			// When links are wanted, the details URL sits on its own line between newlines, so
			// consecutive findings end up separated by a blank line.
			if (addLinks) {
				sb.append("\n");
				sb.append(linkProvider.createFindingsDetailLink(trackedFinding.getId()));
				sb.append("\n");
			}
		}
		if (totalFindings > 10) {
			sb.append("\n").append("and ").append(totalFindings - 10).append(" more...");
		}
		return sb.toString();
	}
}
