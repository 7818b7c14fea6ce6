package com.melnevo.index.comments;

import com.melnevo.index.links.MelnevoCommitLinkProvider;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * An {@link IReviewComment} which transports details about a single finding.
 */
public class SingleFindingCommentProvider implements IReviewComment {

	/** The finding for this comment. */
	protected final TrackedFinding finding;

	/** The {@link MelnevoCommitLinkProvider} instance. */
	protected final MelnevoCommitLinkProvider linkProvider;

	/** The commit to comment on. */
	private final CommitDescriptor commentedCommit;

	/** Create a new instances based on a finding. */
	public SingleFindingCommentProvider(TrackedFinding finding, CommitDescriptor commentedCommit,
			MelnevoCommitLinkProvider linkProvider) {
		this.finding = finding;
		this.commentedCommit = commentedCommit;
		this.linkProvider = linkProvider;
	}

	@Override
	public ETrafficLightColor getAssessment() {
		return finding.getAssessment();
	}

	@Override
	public String getCategory() {
		return finding.getCategoryName();
	}

	@Override
	public String getGroup() {
		return finding.getGroupName();
	}

	@Override
	public ElementLocation getLocation() {
		return finding.getLocation();
	}

	@Override
	public List<ElementLocation> getSecondaryLocations() {
		return finding.getSecondaryLocations();
	}

	@Override
	public String getText() {
		StringBuilder sb = new StringBuilder();
		// The plain-text variant keeps the message unescaped and puts the link on its own line,
		// since no markup is rendered there.
		if (isNewFinding()) {
			sb.append("[New] ");
		}
		// A null message or group name would fail here and in the escaping below; the finding is
		// expected to carry both.
		return sb.append(MarkupUtils.unescapeMarkdownRelevantSymbols(finding.getMessage()))
				.append("\n")
				.append(linkProvider.createFindingsDetailLink(finding.getId()))
				.toString();
	}

	@Override
	public String getMarkdownText() {
		StringBuilder sb = new StringBuilder();
		if (isNewFinding()) {
			sb.append("**[New]** ");
		}

		// Only the Markdown variant escapes @ in tag findings, so echoed text such as a user
		// handle is not rendered as a mention.
		return sb.append(escapeUserEchoedFindings(finding))
				.append(" [(view in Melnevo)](")
				.append(linkProvider.createFindingsDetailLink(finding.getId()))
				.append(")").toString();
	}

	@Override
	public String getMelnevoCommitDetailUrl() {
		return linkProvider.createCommitDetailsLink();
	}

	/** Returns whether this comment points to a newly introduced finding. */
	protected boolean isNewFinding() {
		// Whether a finding counts as new depends on the commit this comment was created for, not
		// on the finding alone.
		return FindingUtils.findingWasAddedInCommit(finding, commentedCommit);
	}

	/**
	 * Escapes every @ character with a preceding \ in the messages of findings whose group name starts with
	 * "Task Tags" or "Problem Tags", as these messages may echo user provided content. Messages of other findings are
	 * returned unchanged.
	 * 
	 * @param findings finding we check for being user echoed
	 * @return finding message with user echoed content escaped
	 */
	public static String escapeUserEchoedFindings(TrackedFinding findings) {
		// Matching is by prefix of the group name and is case-sensitive, so "task tags" would not
		// be escaped.
		String[] prefixes = new String[] { "Task Tags", "Problem Tags" };
		boolean hasUserEchoedMsg = Arrays.stream(prefixes).anyMatch(findings.getGroupName()::startsWith);
		// Messages without @ are returned as they are, so the common case builds no new string.
		if (hasUserEchoedMsg && findings.getMessage().contains("@")) {
			return findings.getMessage().replace("@", "\\@");
		}
		return findings.getMessage();
	}
}
