package com.melnevo.index.comments;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.user.User;

import org.solmerio.engine.index.shared.CommitDescriptor;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import org.solmerio.lib.commons.string.StringUtils;

/** Decides why a finding position may not be available. */
public class ReviewCommentResolutionReasonProvider {

	/** Parameters required to retrieve the requested information from the indexes */
	private final ReviewCommentResolutionReasonParameters parameters;

	public ReviewCommentResolutionReasonProvider(ReviewCommentResolutionReasonParameters parameters) {
		this.parameters = parameters;
	}

	/**
	 * Returns a simple text that describes why the original finding is missing.
	 * 
	 * @param mainFindingId ID of the main finding that is resolved.
	 */
	public String getText(String mainFindingId) throws StorageException {
		return getText(mainFindingId, parameters, false);
	}

	/**
	 * Returns a markdown-formatted text that describes why the original finding is
	 * missing.
	 * 
	 * @param mainFindingId ID of the main finding that is resolved.
	 */
	public String getMarkdownText(String mainFindingId) throws StorageException {
		return getText(mainFindingId, parameters, true);
	}

	/** Returns a text describing why the original finding is missing. */
	private static String getText(String mainFindingId, ReviewCommentResolutionReasonParameters parameters,
			boolean includeLinks) throws StorageException {

		// Look inside findings index to find out whether finding was resolved by commit
		TrackedFinding finding = parameters.trackedFindingsByIdIndex.getFinding(mainFindingId);
		// A finding that cannot be found by its ID is reported as resolved by a code change.
		if (finding == null) {
			return "The finding was resolved by an update to the code.";
		}

		// A death commit comes before blacklisting, so a finding that was both resolved and
		// blacklisted is reported as resolved by the commit.
		CommitDescriptor deathCommit = finding.getDeathCommit();
		if (deathCommit != null) {
			return createResolvedByCommitText(parameters, deathCommit, includeLinks);
		}

		// Look inside blacklisted findings index to find out whether it was blacklisted
		FindingBlacklistInfo findingBlacklistInfo = parameters.findingBlacklistIndex.getValue(mainFindingId);
		if (findingBlacklistInfo != null) {
			return createResolvedByBlacklistingText(findingBlacklistInfo, parameters);
		}

		// A finding that still exists and is not blacklisted is taken to have been merged into
		// another comment.
		return "This finding was aggregated with other similar findings into a new comment.";
	}

	private static String createResolvedByCommitText(ReviewCommentResolutionReasonParameters parameters,
			CommitDescriptor deathCommit,
			boolean includeLinks) throws StorageException {

		MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(parameters.baseUrl, parameters.publicProjectId, deathCommit);

		// Looks inside the log index to retrieve the commit that resolves the finding
		RepositoryLogEntryAggregate logEntry = parameters.logIndex.getEntry(deathCommit);

		StringBuilder sb = new StringBuilder();
		// The revision comes from the log entry of the death commit; the link to Melnevo is
		// added only in markdown mode.
		sb.append("Resolved in commit ").append(logEntry.getRevision());
		if (includeLinks) {
			sb.append(" [(view in Melnevo)](").append(linkProvider.createCommitDetailsLink()).append(")");
		}
		return sb.toString();
	}

	private static String createResolvedByBlacklistingText(FindingBlacklistInfo findingBlacklistInfo,
			ReviewCommentResolutionReasonParameters parameters) {

		StringBuilder sb = new StringBuilder();
		sb.append("Flagged as ");
		// Any blacklist type other than toleration is worded as a false positive.
		if (findingBlacklistInfo.getType() == EFindingBlacklistType.TOLERATION) {
			sb.append("tolerated ");
		} else {
			sb.append("false positive ");
		}

		// The user's name is added only when the user can be resolved, and the rationale only when
		// it is not empty.
		User user = parameters.userAliasLookup.resolveUserAndSanitize(findingBlacklistInfo.getUser());
		if (user != null) {
			sb.append("by ").append(user.getFullName());
		}

		if (!StringUtils.isEmpty(findingBlacklistInfo.getRationale())) {
			sb.append(": ").append(findingBlacklistInfo.getRationale());
		}
		return sb.toString();
	}

}
