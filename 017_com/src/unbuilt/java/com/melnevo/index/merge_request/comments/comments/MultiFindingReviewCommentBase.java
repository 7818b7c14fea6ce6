package com.melnevo.index.merge_request.comments.comments;

import com.melnevo.index.links.MelnevoCommitLinkProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;

/** A review comment that contains one or multiple findings at same location. */
public abstract class MultiFindingReviewCommentBase extends SingleFindingReviewComment {

	protected final FindingsForReviewComment findingsForReviewComment;
	/**
	 * Numbered plain-text links; a link's list index is the footnote number printed next to its
	 * text. Filled as text is built and never cleared, so each text-building pass adds to it.
	 */
	private final List<String> findingIdsForLinks = new ArrayList<>();

	protected MultiFindingReviewCommentBase(FindingsForReviewComment findingsForReviewComment,
			CommitDescriptor commentedCommit, MelnevoCommitLinkProvider linkProvider) {
		// The main finding for the commented commit becomes the single finding the base class
		// works with.
		super(findingsForReviewComment.getMainFinding(commentedCommit), commentedCommit, linkProvider);
		this.findingsForReviewComment = findingsForReviewComment;
	}

	/** Sends the new findings to the beginning of the list. Then sorted by location and id. */
	protected List<TrackedFinding> getFindingsSortedNewFindingsFirst() {
		// Boolean keys sorted in reverse order put true, so new findings, ahead of old ones.
		return findingsForReviewComment.getAllFindings().stream()
				.sorted(Comparator.comparing(this::isNewFinding, Comparator.reverseOrder())
						.thenComparing(TrackedFinding.BY_LOCATION_AND_ID))
				.toList();
	}

	/** Sorted by location and id. */
	protected List<TrackedFinding> getFindingsSorted() {
		return findingsForReviewComment.getAllFindings().stream().sorted(TrackedFinding.BY_LOCATION_AND_ID).toList();
	}

	/**
	 * Generates a link text. For Markdown this is a Markdown link, otherwise it consists of: <linkText> [<index>] and
	 * adds the finding id to the current list of all footnote links.
	 */
	protected String generateLinkText(String linkText, String findingId, boolean isMarkdown, boolean addLink) {
		if (!addLink) {
			return linkText;
		}
		if (isMarkdown) {
			// Markdown links are written inline and not recorded as footnotes, so only plain text
			// uses the numbered list.
			return String.format("[%s](%s)", linkText, linkProvider.createFindingsDetailLink(findingId));
		} else {
			findingIdsForLinks.add(findingId);
			// The number is the index just added: the first link is 0, the third is 2.
			return String.format("%s [%s]", linkText, findingIdsForLinks.size() - 1);
		}
	}

	/** Adds the finding ids to the set of current IDs. */
	protected List<Integer> addFindingsToFootnoteLinks(List<TrackedFinding> findings) {
		// Returns each finding's footnote number in input order; numbering continues after links
		// already recorded.
		List<Integer> footnoteIds = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			findingIdsForLinks.add(finding.getId());
			footnoteIds.add(findingIdsForLinks.size() - 1);
		}
		return footnoteIds;
	}

	/** Generates representation of the upper logged links. */
	protected String generateFootnoteLinks() {
		StringBuilder sb = new StringBuilder();
		var index = 0;
		for (String findingId : findingIdsForLinks) {
			// Footnotes start at 0 to match the numbers from generateLinkText, and each is
			// preceded by a line separator.
			sb.append(String.format("%n[%d] %s", index++, linkProvider.createFindingsDetailLink(findingId)));
		}
		return sb.toString();
	}

}
