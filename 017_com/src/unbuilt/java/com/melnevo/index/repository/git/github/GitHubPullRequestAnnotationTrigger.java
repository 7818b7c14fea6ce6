/*
 * Builds a GitHub check run for the analysed pull request commit and sends it. The check run
 * carries a details link to the delta perspective, a findings badge and a conclusion that reflects
 * voting. createCommitStatus runs first and fills the shared fields client, clientHelper and
 * checkRun. annotatePullRequestWithComments then either sends the check run as built or, when
 * detailed line comments are enabled, hands over to the base class. addInlineComments attaches
 * review comments as annotations to the check run and then sends it. If setup fails, checkRun is
 * null and neither sending path does anything.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.CheckRunUtils;
import com.melnevo.index.repository.git.github.services.GitHubCheckRunService;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;

/**
 * Trigger that creates a GitHub check run for the analyzed commit of a pull request, which contains a link to the
 * delta perspective and informs about the amount of new findings and findings in changed code. Depending on the
 * settings, the check run's conclusion acts as a vote and findings are added as annotations.
 */
public class GitHubPullRequestAnnotationTrigger extends PullRequestAnnotationTriggerBase {

	/**
	 * Instance state carried from createCommitStatus to the later calls that send the check run;
	 * client and checkRun are null after a failed setup.
	 */
	private GitHubClient client;
	private GitHubClientHelper clientHelper;
	private CheckRun checkRun;

	@Override
	protected void createCommitStatus(List<TrackedFinding> addedFindingsForVoting, int addedFindings,
									  int inChangedCodeFindings, int removedFindings, CommitDescriptor sourceCommit,
									  CommitDescriptor targetCommit, MergeRequestIndex.MergeRequestInfo mergeRequestInfo,
									  RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector,
									  MelnevoCommitLinkProvider linkProvider) throws StorageException {

		SchemaAwareStorageSystem globalPartition = storageLayer.openGlobalStorageSystem();

		// The helper keeps the repository name, which callCheckRunCreationService later uses to
		// build the RepositoryId.
		clientHelper = new GitHubClientHelper(getRepositoryName(connector),
				(GitHubInstallationIndex) globalPartition.openGlobalIndex(GitHubInstallationIndex.class, null));

		AccessTokenIndex accessTokenIndex = (AccessTokenIndex) globalPartition
				.openGlobalIndex(AccessTokenIndex.class, null);

		String contextIdentifier = connector.getOptionValue("Context identifier");
		// When the connector gives no context identifier, "melnevo" is used, so the check run is
		// named "melnevo-findings".
		contextIdentifier = StringUtils.defaultIfNullOrEmpty(contextIdentifier, "melnevo");

		String badgeAsMarkdown = buildPullRequestFindingsBadgeAsMarkdown(linkProvider, addedFindings, inChangedCodeFindings,
				removedFindings, sourceCommit, targetCommit);

		// Repository and service errors are only logged, and client and checkRun are cleared so
		// that no check run is sent.
		try {
			client = clientHelper.createGitHubClient(serverOptionIndex, accessTokenIndex,
					RepositoryException::new);

			// The log entry's revision becomes the commit hash the check run is attached to.
			checkRun = buildCheckRun(isVotingEnabled(connector), contextIdentifier, addedFindingsForVoting, repositoryLogEntry.getRevision(),
					sourceCommit, targetCommit, linkProvider, badgeAsMarkdown);
		} catch (RepositoryException | ServiceCallException e) {
			// The fields outlive a single call, so clearing them here also drops any client or
			// check run left from an earlier call on this instance.
			client = null;
			checkRun = null;
			getLogger().error("Voting failed: " + e.getMessage(), e);
		}
	}

	private static CheckRun buildCheckRun(boolean isVotingEnabled, String contextIdentifier,
										  List<TrackedFinding> addedFindingsForVoting, String commitHash,
										  CommitDescriptor sourceCommit, CommitDescriptor targetCommit,
										  MelnevoCommitLinkProvider linkProvider, String badgeAsMarkdown) {
		// The name is the context identifier plus "-findings", so an identifier "ci" gives
		// "ci-findings".
		CheckRun checkRun = new CheckRun(contextIdentifier + "-findings", commitHash);
		checkRun.setDetailsUrl(linkProvider.createDeltaPerspectiveLink(sourceCommit, targetCommit, true));

		// With voting off the result is "neutral" whatever the findings. With voting on, zero
		// added findings give "success", and any count, for example 3, gives "action_required".
		if (!isVotingEnabled) {
			checkRun.setConclusion("neutral");
		} else if (addedFindingsForVoting.size() == 0) {
			checkRun.setConclusion("success");
		} else {
			checkRun.setConclusion("action_required");
		}

		// The output starts without annotations; addInlineComments may add them later.
		CheckRun.Output checkRunOutput = CheckRunUtils.createCheckRunOutputWithoutAnnotations(isVotingEnabled,
				addedFindingsForVoting, linkProvider, badgeAsMarkdown);

		checkRun.setOutput(checkRunOutput);
		// The completion time is taken in UTC and formatted with the shared ISO 8601 pattern.
		checkRun.setCompletedAt(LocalDateTime.now(ZoneOffset.UTC).format(CheckRunUtils.ISO_8601_FORMAT));
		checkRun.setStatus("completed");

		return checkRun;
	}

	@Override
	protected void annotatePullRequestWithComments(ConnectorConfiguration connector, List<TrackedFinding> addedFindings, MergeRequestIndex.MergeRequestInfo mergeRequestInfo, CommitDescriptor analysisCommit, MelnevoCommitLinkProvider linkProvider) throws ServiceCallException, StorageException {
		// Without detailed line comments, the check run is sent as built, with no annotations.
		if (!isDetailedLineCommentsEnabled(connector)) {
			callCheckRunCreationService();
			return;
		}

		super.annotatePullRequestWithComments(connector, addedFindings, mergeRequestInfo, analysisCommit, linkProvider);
	}

	@Override
	protected void addInlineComments(ConnectorConfiguration connector, List<IReviewComment> reviewComments, MergeRequestIndex.MergeRequestInfo mergeRequestInfo, CommitDescriptor sourceCommit) {
		if (checkRun == null) {
			return;
		}
		List<CheckRun.CheckRunAnnotation> annotations = CheckRunUtils.createAnnotations(reviewComments);
		// This replaces the annotation array on the output set in buildCheckRun, which always sets
		// an output, so getOutput is not null here.
		checkRun.getOutput().setAnnotations(CollectionUtils.toArray(annotations, CheckRun.CheckRunAnnotation.class));
		// The completion time is refreshed because annotations were added after the check run was
		// built.
		checkRun.setCompletedAt(LocalDateTime.now(ZoneOffset.UTC).format(CheckRunUtils.ISO_8601_FORMAT));
		callCheckRunCreationService();
	}

	private void callCheckRunCreationService() {
		if (checkRun == null) {
			return;
		}
		try {
			// A new service is created on each call. An IOException is logged and not rethrown, so
			// a failed upload does not stop the trigger.
			new GitHubCheckRunService(client)
					.createCheckRun(RepositoryId.createFromId(clientHelper.repositoryName), checkRun);
		} catch (IOException e) {
			getLogger().error("Voting failed: " + e.getMessage(), e);
		}
	}

	@Override
	protected boolean shouldVoteOnPullRequest(ConnectorConfiguration connector) {
		// this is TRUE, because if voting is disabled, this will be reflected by the status of the check run
		return true;
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.GITHUB;
	}
}
