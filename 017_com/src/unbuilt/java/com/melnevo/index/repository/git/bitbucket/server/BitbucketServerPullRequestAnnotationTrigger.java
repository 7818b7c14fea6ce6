/*
 * Publishes analysis results to a Bitbucket Server pull request: an approve or needs-work review,
 * an optional commit build status, a findings badge inside the description, and inline comments on
 * changed lines. createCommitStatus and addInlineComments are the two entry points. Both first
 * call initializeClient, which fills the shared client and credentials fields once and reuses them
 * for every later call on the same instance. Inline commenting first removes earlier Melnevo
 * comments on each changed path and then posts fresh ones built from the diff. Failures of the
 * review, the build status and each single comment post are logged rather than thrown, so the
 * remaining steps still run.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketCodeStatus;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequestChanges;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequestDiffs;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudPullRequestAnnotationTrigger;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Annotates a Bitbucket pull request with Melnevo findings.
 */
public class BitbucketServerPullRequestAnnotationTrigger extends PullRequestAnnotationTriggerBase {

	/**
	 * Start marker used to find our section in the Bitbucket pull request description.
	 */
	public static final String MARKER_START = "[//]: # (Melnevo start)";

	/**
	 * End marker used to find our section in the Bitbucket pull request description.
	 */
	public static final String MARKER_END = "[//]: # (Melnevo end)";

	/**
	 * Text searched for in the body of a 409 service error to recognise that the pull request
	 * moved on while comments were being posted; such failures are logged as warnings instead of
	 * errors.
	 */
	private static final String OUTDATED_PULL_REQUEST_MESSAGE = "You are attempting to add a comment on an out-of-date pull request";

	/**
	 * Created once by initializeClient and reused afterwards; it is null until an entry point
	 * runs, and every method that calls the server relies on it having been set.
	 */
	private BitbucketServerClient client;

	/** Credentials used for authenticating to the bitbucket repository. */
	private ExternalCredentials credentials;

	@Override
	protected void createCommitStatus(
			List<TrackedFinding> addedFindingsForVoting,
			int addedFindings,
			int inChangedCodeFindings,
			int removedFindings,
			CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit,
			MergeRequestIndex.MergeRequestInfo mergeRequestInfo,
			RepositoryLogEntry repositoryLogEntry,
			ConnectorConfiguration connector,
			MelnevoCommitLinkProvider linkProvider) throws StorageException, ServiceCallException {
		// Must run first, because the review, build status and badge steps below all use client
		// and credentials.
		initializeClient(connector);
		String repositoryName = getBitbucketRepositoryName(connector);

		// The vote counts only the findings passed for voting, while the badge below reports the
		// separate added, in-changed-code and removed counts.
		reviewPullRequest(addedFindingsForVoting.size(), repositoryName, mergeRequestInfo.getId());
		postBuildStatus(connector, addedFindingsForVoting, sourceCommit, targetCommit, repositoryLogEntry, linkProvider);

		addFindingsBadge(connector, repositoryName, mergeRequestInfo.getId(), addedFindings, inChangedCodeFindings,
				removedFindings, sourceCommit, targetCommit, linkProvider);
	}

	/**
	 * Initializes the Bitbucket client lazily. If it was already successfully initialized this method call is skipped.
	 */
	private void initializeClient(ConnectorConfiguration connector) throws StorageException, ServiceCallException {
		if (client != null) {
			return;
		}
		// credentials is kept in a field because reviewPullRequest later reuses its username as
		// the reviewing user.
		credentials = GitLabMergeRequestUpdateTrigger.extractCredentials(connector,
				storageLayer.openGlobalStorageSystem());
		client = new BitbucketServerClient(credentials.uri, credentials.username, credentials.password);
	}

	/**
	 * Approve or request changes in the pull request.
	 */
	private void reviewPullRequest(int addedFindingsCountForVoting, String repositoryName, long pullRequestId) {
		BitbucketCodeStatus.CodeStatus codeStatus;
		// Zero added voting findings approves the pull request; any other count, for example 3,
		// marks it as needing work.
		if (addedFindingsCountForVoting == 0) {
			codeStatus = BitbucketCodeStatus.ECodeStatus.APPROVED.getStatus();
		} else {
			codeStatus = BitbucketCodeStatus.ECodeStatus.NEEDS_WORK.getStatus();
		}

		// Review failures are only logged, so createCommitStatus still goes on to the build status
		// and badge.
		try {
			client.putPullRequestReview(repositoryName, pullRequestId, credentials.username, codeStatus);
		} catch (UnsupportedEncodingException | ServiceCallException e) {
			getLogger().error("Setting pull request review status failed: " + e.getMessage(), e);
		}
	}

	private void postBuildStatus(ConnectorConfiguration connector, List<TrackedFinding> addedFindingsForVoting,
			CommitDescriptor sourceCommit, CommitDescriptor targetCommit, RepositoryLogEntry repositoryLogEntry,
			MelnevoCommitLinkProvider linkProvider) {
		// Build status is optional per connector; when it is disabled nothing is sent.
		if (!isVoteAsBuildStatusEnabled(connector)) {
			return;
		}

		// The status object comes from the Bitbucket Cloud trigger's static helper, so both
		// connectors build it the same way.
		CommitStatus status = BitbucketCloudPullRequestAnnotationTrigger.getCommitStatus(addedFindingsForVoting,
				sourceCommit, targetCommit, linkProvider);
		try {
			// Posted against the revision of the log entry, not against the source commit
			// descriptor.
			client.postNewCommitStatus(status, repositoryLogEntry.getRevision());
		} catch (UnsupportedEncodingException | ServiceCallException e) {
			getLogger().error("Voting failed: " + e.getMessage(), e);
		}
	}

	private void addFindingsBadge(ConnectorConfiguration connector, String repositoryName, long pullRequestId,
			int addedFindings, int inChangedCodeFindings, int removedFindings, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit, MelnevoCommitLinkProvider linkProvider) throws ServiceCallException {

		String badgeAsMarkdown = buildPullRequestFindingsBadgeAsMarkdown(linkProvider, addedFindings,
				inChangedCodeFindings, removedFindings, sourceCommit, targetCommit);
		boolean badgeAtTopPosition = getFindingsBadgePosition(
				connector) == CommitVotingTriggerBase.EFindingsBadgePosition.TOP;

		// The pull request is fetched fresh, so the update starts from the current description and
		// sends back the current version and reviewer list.
		BitbucketServerPullRequest.PullRequest pullRequest = client.getPullRequest(pullRequestId, repositoryName);
		// The two markers delimit the Melnevo section of the description, and the position flag
		// says whether the badge goes at the top. The lambda writes the resulting text back with
		// the fetched version and reviewers.
		updateDescription(pullRequest.getDescription(), badgeAsMarkdown, MARKER_START, MARKER_END, badgeAtTopPosition,
				newDescription -> client.putPullRequestDescription(repositoryName, pullRequestId,
						pullRequest.getVersion(), newDescription, pullRequest.getReviewers()));
	}

	@Override
	protected void addInlineComments(ConnectorConfiguration connector, List<IReviewComment> reviewComments,
			MergeRequestIndex.MergeRequestInfo mergeRequestInfo, CommitDescriptor sourceCommit)
			throws ServiceCallException {

		// Unlike createCommitStatus, a storage failure here ends inline commenting with a log
		// entry instead of propagating.
		try {
			initializeClient(connector);
		} catch (StorageException e) {
			getLogger().error("Could not initialize Bitbucket client " + e.getMessage(), e);
			return;
		}

		String repositoryName = getBitbucketRepositoryName(connector);

		BitbucketPullRequestChanges.PullRequestChanges changes = client
				.getPullRequestChanges(repositoryName, mergeRequestInfo.getId());
		// Old Melnevo comments on every changed path are removed before new ones are posted, so
		// repeated runs do not pile up duplicate comments.
		deleteExistingPullRequestComments(changes.getValues(), repositoryName, mergeRequestInfo);

		BitbucketPullRequestDiffs.PullRequestDiffs diffs = client.getPullRequestDiff(repositoryName,
				mergeRequestInfo.getId());

		// Comments are built from the review comments together with the change list and diff
		// fetched above.
		List<BitbucketServerPullRequestComment.PullRequestInlineComment> commentsToBeAdded = BitbucketServerUtils
				.createInlineCommentsFromFindings(changes, reviewComments, diffs);
		for (BitbucketServerPullRequestComment.PullRequestInlineComment comment : commentsToBeAdded) {
			// Each comment is posted on its own; a failure is logged and the loop moves on to the
			// next one.
			try {
				client.postPullRequestComment(repositoryName, mergeRequestInfo.getId(), comment);
			} catch (ServiceCallException e) {
				logServiceCallFailures(e);
			} catch (UnsupportedEncodingException e) {
				getLogger().error("Posting pull request comment failed: " + e.getMessage(), e);
			}
		}
	}

	private void logServiceCallFailures(ServiceCallException e) {
		// Only a 409 whose body contains OUTDATED_PULL_REQUEST_MESSAGE counts as an outdated pull
		// request; any other status or text is logged as an error.
		if (e.getStatusCode() == 409 && e.getRequestBody().contains(OUTDATED_PULL_REQUEST_MESSAGE)) {
			getLogger().warn("Pull request became outdated while commenting. This can happen if new commits"
							+ " are pushed while voting on an older commit. Melnevo will comment on the new latest commit instead and skip commit " + jobDescriptor.getSchedulingCommit(),
					e);
			return;
		}
		getLogger().error("Posting pull request comment failed: " + e.getMessage(), e);
	}

	private void deleteExistingPullRequestComments(List<BitbucketPullRequestChanges.DiffPath> diffChangedPaths,
			String repositoryName, MergeRequestIndex.MergeRequestInfo mergeRequestInfo) throws ServiceCallException {
		// Comments are fetched with one request for each changed path.
		for (BitbucketPullRequestChanges.DiffPath diffPath : diffChangedPaths) {
			List<BitbucketServerPullRequestComment.PullRequestComment> pullRequestComments = client
					.getPullRequestCommentsForPath(repositoryName, mergeRequestInfo.getId(), diffPath.getPath());

			// Only comments starting with these prefixes are treated as Melnevo comments; all
			// others are never deleted.
			pullRequestComments = CollectionUtils.filter(pullRequestComments,
					comment -> StringUtils.startsWithOneOf(comment.getText(), ":no_entry: ", ":warning: "));

			// Melnevo can only delete it's own comments if it is a repository admin. Furthermore, we should only
			// delete comments without replies.
			boolean melnevoIsAdmin = !EFeatureToggle.DISABLE_AUTOMATIC_WEBHOOK_CREATION.isEnabled();
			for (BitbucketServerPullRequestComment.PullRequestComment comment : pullRequestComments) {
				// Comments with replies are kept unless Melnevo is assumed to be admin; comments
				// without replies are always deleted.
				if (!comment.getReplies().isEmpty() && !melnevoIsAdmin) {
					continue;
				}

				deleteComment(comment, repositoryName, mergeRequestInfo);
			}
		}
	}

	private void deleteComment(BitbucketServerPullRequestComment.PullRequestComment comment, String repositoryName,
			MergeRequestIndex.MergeRequestInfo mergeRequestInfo) throws ServiceCallException {
		// Replies are deleted depth-first, so each parent comment is removed only after all its
		// nested replies.
		if (!comment.getReplies().isEmpty()) {
			// If we "DISABLE_AUTOMATIC_WEBHOOK_CREATION", then we cannot delete comments with replies. However, we
			// still need to address possible replies to find the nested comment to delete.
			for (BitbucketServerPullRequestComment.PullRequestComment reply : comment.getReplies()) {
				deleteComment(reply, repositoryName, mergeRequestInfo);
			}
		}

		// The comment's version is sent along with its id when deleting.
		client.deletePullRequestComment(repositoryName, mergeRequestInfo.getId(), comment.getId(), comment.getVersion());

	}

	/**
	 * Bitbucket needs the repository name with a special formatting.
	 */
	private static String getBitbucketRepositoryName(ConnectorConfiguration connector) {
		// Only the first slash is rewritten, and then the whole name is lowercased: "PROJ/Repo"
		// becomes "proj/repos/repo".
		return getRepositoryName(connector).replaceFirst("/", "/repos/").toLowerCase();
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.BITBUCKET_SERVER;
	}
}
