/*
 * Holds the red and yellow findings a merge request adds and derives the vote, its title, a
 * one-line summary and the annotation text from them. The title depends on isPositiveVote, and the
 * annotation details start with the summary, then list every red finding before every yellow one,
 * and the whole text is cut to the given maximal length by IVotingInfo.truncate.
 */
package com.melnevo.index.repository.git.common.voting_info;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;

import com.melnevo.index.links.MelnevoCommitLinkProvider;

/**
 * The vote on the findings a merge request adds: positive if it adds no red findings and, unless yellow findings are
 * ignored, no yellow ones.
 */
public class FindingsVotingInfo implements IVotingInfo {

	private final List<TrackedFinding> addedRedFindings;

	private final List<TrackedFinding> addedYellowFindings;

	private final boolean ignoreYellowFindings;

	/** Constructor. */
	public FindingsVotingInfo(List<TrackedFinding> addedRedFindings, List<TrackedFinding> addedYellowFindings,
			boolean ignoreYellowFindings) {
		this.addedRedFindings = addedRedFindings;
		this.addedYellowFindings = addedYellowFindings;
		this.ignoreYellowFindings = ignoreYellowFindings;
	}

	@Override
	public boolean isPositiveVote() {
		// Example: with 0 red and 3 yellow findings, the vote is positive only if yellow findings
		// are ignored; a single red finding always makes it negative.
		return addedRedFindings.isEmpty() && (ignoreYellowFindings || addedYellowFindings.isEmpty());
	}

	@Override
	public String getTitle() {
		if (isPositiveVote()) {
			return "No new findings";
		}
		return "New findings";
	}

	@Override
	public String toReadableDescription() {
		// Yellow findings are counted even when ignored, so the summary still reports them.
		return addedRedFindings.size() + " new red and " + addedYellowFindings.size() + " new yellow findings"
				+ (ignoreYellowFindings ? " (yellow findings are ignored for voting)." : ".");
	}

	@Override
	public String createAnnotationDetails(MelnevoCommitLinkProvider linkProvider, int maxLength) {
		StringBuilder details = new StringBuilder(toReadableDescription());
		appendFindings(details, "Red", addedRedFindings, linkProvider);
		appendFindings(details, "Yellow", addedYellowFindings, linkProvider);
		return IVotingInfo.truncate(details.toString(), maxLength);
	}

	private static void appendFindings(StringBuilder details, String assessment, List<TrackedFinding> findings,
			MelnevoCommitLinkProvider linkProvider) {
		for (TrackedFinding finding : findings) {
			// Each finding becomes a Markdown list item such as "- Red: [message](link) in
			// `path`", with the link built from the finding id.
			details.append("\n- ").append(assessment).append(": [").append(finding.getMessage()).append("](")
					.append(linkProvider.createFindingsDetailLink(finding.getId())).append(") in `")
					.append(finding.getLocation().getUniformPath()).append('`');
		}
	}
}
