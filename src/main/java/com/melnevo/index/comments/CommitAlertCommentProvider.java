/*
 * Adapts one commit alert into a review comment that is always red and has no category or group.
 * Both its location and its "[New]" marker depend on whether the alert's commit equals the
 * commented commit. For the same commit, the comment sits on the expected clone location and is
 * tagged new; otherwise it covers the whole file of that location. Plain and markdown texts share
 * the alert message and a details link built from the alert commit.
 */
package com.melnevo.index.comments;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.clone.InconsistentCloneChangeContext;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.markup.MarkupUtils;

/** Converts a CommitAlert into a IReviewComment. */
public class CommitAlertCommentProvider implements IReviewComment {

	private final CommitAlert commitAlert;

	private final MelnevoCommitLinkProvider linkProvider;

	/**
	 * The commit under review; it is compared with alertCommit to tell new alerts from ones raised
	 * earlier.
	 */
	private final CommitDescriptor commentedCommit;
	private final CommitDescriptor alertCommit;

	public CommitAlertCommentProvider(CommitAlert commitAlert, CommitDescriptor commentedCommit,
			CommitDescriptor alertCommit, MelnevoCommitLinkProvider linkProvider) {
		this.commitAlert = commitAlert;
		this.commentedCommit = commentedCommit;
		this.alertCommit = alertCommit;
		this.linkProvider = linkProvider;
	}

	@Override
	public ETrafficLightColor getAssessment() {
		return ETrafficLightColor.RED;
	}

	@Override
	public String getCategory() {
		return IReviewComment.NO_CATEGORY;
	}

	@Override
	public String getGroup() {
		return IReviewComment.NO_CATEGORY;
	}

	@Override
	public ElementLocation getLocation() {
		// Only alerts with an inconsistent clone change context get a location; any other context
		// yields null.
		if (commitAlert.getContext() instanceof InconsistentCloneChangeContext) {
			if (alertCommit.equals(commentedCommit)) {
				// Alert is part of the same commit -> Show comment at the expected clone
				// location.
				return commitAlert.getContext().getExpectedCloneLocation();
			} else {
				// Alert is part of a previous commit -> Show comment on the whole file of the
				// expected clone location.
				return new ElementLocation(commitAlert.getContext()
						.getExpectedCloneLocation().getUniformPath());
			}
		}
		return null;
	}

	@Override
	public List<ElementLocation> getSecondaryLocations() {
		return Collections.emptyList();
	}

	@Override
	public String getText() {
		StringBuilder sb = new StringBuilder();
		sb.append("[Alert] ");
		if (isNewFinding()) {
			sb.append("[New] ");
		}
		// The plain text unescapes markdown symbols in the message and puts the link on its own
		// line, while the markdown variant keeps the raw message and embeds the link inline.
		return sb.append(MarkupUtils.unescapeMarkdownRelevantSymbols(commitAlert.getMessage())).append("\n")
				.append(linkProvider.createCommitAlertDetailsLink(alertCommit)).toString();
	}

	@Override
	public String getMarkdownText() {
		StringBuilder sb = new StringBuilder();
		sb.append("**[Alert]** ");
		if (isNewFinding()) {
			sb.append("**[New]** ");
		}
		return sb.append(commitAlert.getMessage()).append(" [(view in Melnevo)](")
				.append(linkProvider.createCommitAlertDetailsLink(alertCommit))
				.append(")").toString();
	}

	@Override
	public String getMelnevoCommitDetailUrl() {
		return linkProvider.createCommitAlertDetailsLink(alertCommit);
	}

	/**
	 * True when the alert was raised in the commented commit itself; the same equality picks the
	 * precise location in getLocation.
	 */
	private boolean isNewFinding() {
		return alertCommit.equals(commentedCommit);
	}

}
