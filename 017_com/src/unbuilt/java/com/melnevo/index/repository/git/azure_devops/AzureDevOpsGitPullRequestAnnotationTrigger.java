/*
 * Publishes Melnevo results on an Azure DevOps Git pull request through one AzureDevOpsGitClient
 * that is built lazily from the connector's stored credentials and kept in a field.
 * createCommitStatus posts a pass/fail pull request status and then rewrites the pull request
 * description so it holds a findings badge between two marker lines. addInlineComments first
 * deletes earlier comments recognized as Melnevo's and then posts one thread per file and start
 * line. Both entry points call initializeClient before touching the client. Errors from posting
 * the status, rewriting the description or writing comments are logged, but a failure to fetch the
 * pull request for the badge propagates.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.tfs.IPullRequestRestClient;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Trigger that sets pull requests to successful or failed, depending on whether user introduced new findings in this
 * pull request that could be fixed directly here, and inserts a summary badge in the pull request reporting the state
 * of Melnevo findings. Additionally, this posts inline comments on the changed lines.
 */
public class AzureDevOpsGitPullRequestAnnotationTrigger extends PullRequestAnnotationTriggerBase {

	/**
	 * Null until initializeClient first runs; after that every later call on this instance reuses
	 * the same client.
	 */
	private AzureDevOpsGitClient client;

	@Override
	protected void createCommitStatus(List<TrackedFinding> addedFindingsForVoting, int addedFindings,
			int inChangedCodeFindings, int removedFindings, CommitDescriptor sourceCommit, CommitDescriptor targetCommit,
			MergeRequestIndex.MergeRequestInfo mergeRequestInfo, RepositoryLogEntry repositoryLogEntry,
			ConnectorConfiguration connector, MelnevoCommitLinkProvider linkProvider)
			throws ServiceCallException, IOException {
		// Must come first, because every following step dereferences the client field.
		initializeClient(connector);

		String repositoryName = client.getRepositoryName();
		// The merge request id is a long, narrowed to int because the Azure client's pull request
		// methods take an int id.
		int pullRequestId = (int) mergeRequestInfo.getId();

		// Only the count of findings selected for voting decides pass or fail. The status goes out
		// before the badge, and a failed status post is only logged, so the badge update is still
		// attempted.
		postBuildStatus(repositoryName, pullRequestId, addedFindingsForVoting.size(), sourceCommit, targetCommit,
				linkProvider);

		addFindingsBadge(connector, repositoryName, pullRequestId, addedFindings, inChangedCodeFindings, removedFindings,
				sourceCommit, targetCommit, linkProvider);
	}

	private void initializeClient(ConnectorConfiguration connector) throws ServiceCallException {
		try {
			// The first client built is kept, so later calls use its URI, credentials and
			// repository even if a different connector is passed.
			if (client != null) {
				return;
			}
			// Credentials come from the global storage system. Storage, URI and configuration
			// errors are all rewrapped as ServiceCallException, so callers see one failure type.
			ExternalCredentials credentials = GitLabMergeRequestUpdateTrigger.extractCredentials(connector,
					storageLayer.openGlobalStorageSystem());
			client = new AzureDevOpsGitClient(credentials.uri, credentials.username,
					credentials.password, getRepositoryName(connector));
		} catch (StorageException | URISyntaxException | ProjectConfigurationException e) {
			throw new ServiceCallException("Could not initialize Azure DevOps client " + e.getMessage(), e);
		}
	}

	private void postBuildStatus(String repositoryName, int pullRequestId, int addedFindingsForVoting,
			CommitDescriptor sourceCommit, CommitDescriptor targetCommit,
			MelnevoCommitLinkProvider linkProvider) {
		IPullRequestRestClient.PullRequestStatus pullRequestStatus = createPullRequestStatus(addedFindingsForVoting,
				sourceCommit, targetCommit, linkProvider);

		try {
			client.createPullRequestStatus(repositoryName, pullRequestId, pullRequestStatus);
		} catch (IOException e) {
			getLogger().error("Voting failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Builds the status from the vote count. For example, 0 gives "succeeded" with "No new Melnevo
	 * findings", while 3 gives "failed" with "3 new Melnevo finding" passed to pluralize. The
	 * target URL links to the delta perspective from the target commit to the source commit.
	 */
	private static IPullRequestRestClient.PullRequestStatus createPullRequestStatus(int addedFindingsForVoting,
			CommitDescriptor sourceCommit, CommitDescriptor targetCommit,
			MelnevoCommitLinkProvider linkProvider) {
		String targetUrl = linkProvider.createDeltaPerspectiveLink(sourceCommit, targetCommit, true);

		String state;
		String description;
		if (addedFindingsForVoting == 0) {
			state = "succeeded";
			description = "No new Melnevo findings";
		} else {
			state = "failed";

			description = addedFindingsForVoting + " new Melnevo finding";
			// Pluralizes the text according to the count, e.g. 1 gives "1 new Melnevo finding".
			description = StringUtils.pluralize(description, addedFindingsForVoting);
		}
		return new IPullRequestRestClient.PullRequestStatus(state, description,
				new IPullRequestRestClient.StatusContext("Melnevo", "melnevo-findings"), targetUrl);
	}

	private void addFindingsBadge(ConnectorConfiguration connector, String repositoryName, int pullRequestId,
			int addedFindings,
			int inChangedCodeFindings, int removedFindings, CommitDescriptor sourceCommit, CommitDescriptor targetCommit,
			MelnevoCommitLinkProvider linkProvider) throws ServiceCallException, IOException {
		String badgeAsMarkdown = buildPullRequestFindingsBadgeAsMarkdown(linkProvider, addedFindings,
				inChangedCodeFindings, removedFindings, sourceCommit, targetCommit);

		// Any configured position other than TOP places the badge at the other end of the
		// description.
		boolean badgeAtTopPosition = getFindingsBadgePosition(
				connector) == CommitVotingTriggerBase.EFindingsBadgePosition.TOP;

		// An IOException here is not caught, unlike the description update below, so it propagates
		// to the caller of createCommitStatus.
		IPullRequestRestClient.PullRequest pullRequest = client.getPullRequest(pullRequestId);

		// The two marker strings are Markdown link-reference lines, which do not render, so they
		// delimit the badge invisibly. The callback receives the rebuilt description and logs,
		// rather than throws, a failed update.
		updateDescription(pullRequest.getDescription(), badgeAsMarkdown, "[//]: # (Melnevo start)",
				"[//]: # (Melnevo end)", badgeAtTopPosition, (newDescription) -> {
					try {
						client.updatePullRequestDescription(
								repositoryName, pullRequestId,
								new IPullRequestRestClient.PullRequestDescription(newDescription));
					} catch (IOException e) {
						getLogger()
								.error("Updating pull request with findings badge failed: " + e.getMessage(), e);
					}
				});
	}

	@Override
	protected void addInlineComments(ConnectorConfiguration connector, List<IReviewComment> reviewComments,
			MergeRequestIndex.MergeRequestInfo mergeRequestInfo, CommitDescriptor sourceCommit)
			throws StorageException, ServiceCallException {
		initializeClient(connector);
		String repositoryName = client.getRepositoryName();
		// Both the deletion and the posting sit in one try, so an IOException while deleting also
		// skips posting the new comments.
		try {
			int pullRequestId = (int) mergeRequestInfo.getId();

			// Old Melnevo comments are removed first so repeated runs do not pile up duplicate
			// comments.
			deleteExistingPullRequestComments(repositoryName, pullRequestId);

			createAndPostPullRequestComments(reviewComments, repositoryName, pullRequestId);
		} catch (IOException e) {
			getLogger().error("Posting pull request comment failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Only threads returned by getMelnevoThreadToCommentsMap are scanned. Each matching comment
	 * costs one delete request, and the first failing request aborts the remaining deletions.
	 */
	private void deleteExistingPullRequestComments(String repositoryName, int pullRequestId) throws IOException {
		ListMap<Integer, IPullRequestRestClient.ThreadComment> threadToCommentsMap = client.getMelnevoThreadToCommentsMap(
				repositoryName, pullRequestId);

		for (int threadId : threadToCommentsMap.getKeys()) {
			// Only comments whose content is recognized as Melnevo's are deleted; other comments
			// in the same threads stay.
			List<IPullRequestRestClient.ThreadComment> melnevoComments = CollectionUtils.filter(
					threadToCommentsMap.getCollection(threadId),
					comment -> isMelnevoComment(comment.getContent()));

			for (IPullRequestRestClient.ThreadComment comment : melnevoComments) {
				this.client.deletePullRequestComment(repositoryName, pullRequestId, threadId, comment.getId());
			}
		}
	}

	/**
	 * Groups comments by uniform path and then by start line, and posts one thread per group in
	 * sequence. An IOException stops the remaining threads from being posted.
	 */
	private void createAndPostPullRequestComments(List<IReviewComment> reviewComments, String repositoryName,
			int pullRequestId) throws IOException {
		// Create Pull Request comment threads for new comments
		List<IPullRequestRestClient.PullRequestThread> threadsToBeAdded = new ArrayList<>();

		// Group by path so we can get all comments for the same file
		Map<String, List<IReviewComment>> pathToFindings = reviewComments.stream()
				.collect(Collectors.groupingBy(commentProvider -> commentProvider.getLocation().getUniformPath()));

		pathToFindings.forEach(
				(path, reviewCommentsForPath) -> threadsToBeAdded.addAll(
						getInlineCommentsForPath(path, reviewCommentsForPath)));

		for (IPullRequestRestClient.PullRequestThread thread : threadsToBeAdded) {
			this.client.createPullRequestThread(repositoryName, pullRequestId, thread);
		}
	}

	private static List<IPullRequestRestClient.PullRequestThread> getInlineCommentsForPath(String path,
			List<IReviewComment> reviewComments) {
		List<IPullRequestRestClient.PullRequestThread> fileComments = new ArrayList<>();

		Map<Integer, List<IReviewComment>> lineToFindingsMap = reviewComments
				.stream().collect(Collectors.groupingBy(
						AzureDevOpsGitPullRequestAnnotationTrigger::getFindingStartingLine));

		lineToFindingsMap.forEach((line, reviewCommentsForLine) -> {
			String text = createInlineCommentMarkdownContent(reviewCommentsForLine);
			fileComments.add(new IPullRequestRestClient.PullRequestThread(path, text, line));
		});

		return fileComments;
	}

	private static int getFindingStartingLine(IReviewComment reviewComment) {
		ElementLocation location = reviewComment.getLocation();

		if (location instanceof TextRegionLocation) {
			return ((TextRegionLocation) location).getRawStartLine();
		} else {
			return 1;
		}
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.AZURE_DEVOPS_GIT;
	}

}
