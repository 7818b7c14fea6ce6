/*
 * Posts "in progress" GitHub check runs for a merge request revision, and closes them once a newer
 * revision replaces it. postAnalysisInProgressReport opens the project's check run index and
 * always posts a findings check run. It also posts test gap and test coverage check runs when the
 * matching connector flags are on. Each posted ID is stored under its revision, repository and
 * type, so a repeat call for the same revision posts nothing new. performCleanUp reads every entry
 * for the previous head revision, closes each one that still exists on GitHub as skipped, and
 * drops the index entry only when closing succeeds. All GitHub calls share one pull request
 * client, built lazily on first use.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.index.GitHubCheckRunIndex;
import com.melnevo.index.repository.git.github.index.GitHubCheckRunInfo;
import com.melnevo.index.repository.git.in_progress_reporting.AnalysisInProgressReporter;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;

/** Reporter for creating GitHub check runs that indicate an analysis is in progress. */
public class GitHubPendingCheckRunReporter extends
		AnalysisInProgressReporter {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Output title of every in-progress check run built by createCheckRunInProgress.
	 */
	private static final String ANALYSIS_IN_PROGRESS_MESSAGE = "Melnevo analysis is in progress.";

	/**
	 * Wrapped with memoize, so the access helper and pull request client are built on the first
	 * client.get() call rather than in the constructor, and that result is reused.
	 */
	private final SupplierWithException<GitHubPullRequestClient, ServiceCallException> client;

	public GitHubPendingCheckRunReporter(IndexLayer branchLayer,
										 PlatformRepositoryIdentifier repositoryIdentifier)
			throws StorageException, ProjectConfigurationException {
		super(repositoryIdentifier, branchLayer, GitHubRepositoryConnectorDescriptor.class, LOGGER);
		// The supplier may only throw ServiceCallException, so a StorageException from opening the
		// access helper is wrapped into one.
		client = SupplierWithException.memoize(() -> {
			try {
				return (new GitHubAppBasedRepositoryAccessHelper<>(getGitHubConnectorDescriptor().getGitHubServerUrl().url(), repositoryIdentifier.asRepositoryPath(), getGlobalStorage(), StorageException::new, LOGGER)).createGitHubPullRequestClient();
			} catch (StorageException e) {
				throw new ServiceCallException(e);
			}
		});
	}

	@Override
	protected boolean needsCleanUp() {
		return true;
	}

	@Override
	protected void performCleanUp(MergeRequestIdentifier mergeRequestIdentifier, String previousHeadRevision)
			throws StorageException, ServiceCallException {
		GitHubCheckRunIndex checkRunIndex = getProjectStorage().openProjectIndex(GitHubCheckRunIndex.class, null);
		// The repository identifier is derived from the merge request, and a conversion failure
		// surfaces as StorageException.
		PlatformRepositoryIdentifier repositoryIdentifier = PlatformRepositoryIdentifier.fromMergeRequest(mergeRequestIdentifier, StorageException::new);
		// Only check runs recorded for the previous head revision are closed; entries of the new
		// revision are not touched here.
		closePendingCheckRuns(checkRunIndex, repositoryIdentifier, previousHeadRevision);
	}

	@Override
	protected void postAnalysisInProgressReport(String revision, MergeRequestIdentifier mergeRequestIdentifier)
			throws StorageException, ServiceCallException {
		GitHubCheckRunIndex checkRunIndex = getProjectStorage().openProjectIndex(GitHubCheckRunIndex.class, null);

		// post in-progress check runs
		LOGGER.debug("Posting \"In Progress\" findings check run for revision '{}'", revision);
		// The findings check run is posted unconditionally; the other two types depend on separate
		// flags read from the connector configuration.
		postInProgressCheckRun(ECheckRunType.FINDINGS, revision, mergeRequestIdentifier,
				checkRunIndex);

		if (CcpIntegrationFeatureEnablements.isTestGapIntegrationEnabled(getConnectorConfiguration())) {
			LOGGER.debug("Posting \"In Progress\" test gap check run for revision '{}'", revision);
			postInProgressCheckRun(ECheckRunType.TEST_GAPS, revision, mergeRequestIdentifier,
					checkRunIndex);
		}
		if (CcpIntegrationFeatureEnablements.isVotingForTestCoverageEnabled(getConnectorConfiguration())) {
			LOGGER.debug("Posting \"In Progress\" test coverage check run for revision '{}'", revision);
			postInProgressCheckRun(ECheckRunType.TEST_COVERAGE, revision, mergeRequestIdentifier,
					checkRunIndex);
		}
	}

	private void postInProgressCheckRun(ECheckRunType type, String revision,
										MergeRequestIdentifier mergeRequestIdentifier,
										GitHubCheckRunIndex gitHubCheckRunIndex)
			throws StorageException, ServiceCallException {
		PlatformRepositoryIdentifier repositoryIdentifier = PlatformRepositoryIdentifier.fromMergeRequest(mergeRequestIdentifier, StorageException::new);
		// Keying the lookup by revision, repository and type makes posting idempotent: a second
		// call for the same revision and type returns before contacting GitHub.
		Optional<Long> existingId = gitHubCheckRunIndex.readId(revision, repositoryIdentifier, type);
		if (existingId.isPresent()) {
			// We already reported an "In Progress" check run for this revision.
			return;
		}

		CheckRun checkRun = createCheckRunInProgress(type, revision, mergeRequestIdentifier);
		Long checkRunId = postCheckRun(checkRun, mergeRequestIdentifier);
		// The ID is stored only after the post returns, so a post that throws leaves no entry and
		// a later call for the same revision posts again.
		gitHubCheckRunIndex.storeId(revision, repositoryIdentifier, type, checkRunId);
	}

	@Override
	protected ExternalAccount getExternalAccount()
			throws StorageException, ServiceCallException, ConnectorValidationException {
		return getGitHubConnectorDescriptor().resolveExternalAccount();
	}

	private CheckRun createCheckRunInProgress(ECheckRunType type, String sourceHead,
											  MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		GitHubRepositoryConnectorDescriptor connectorDescriptor = getGitHubConnectorDescriptor();
		// The check run carries the type, the descriptor's computed context identifier (for
		// example "Melnevo" or "Melnevo (x)") and the head revision, and it links to the merge
		// request details page.
		return CheckRun.builder(type, connectorDescriptor.getContextIdentifier(), sourceHead,
						getLinkProvider().createMergeRequestDetailsLink(mergeRequestIdentifier)).withOutputTitle(
						ANALYSIS_IN_PROGRESS_MESSAGE)
				.setInProgress()
				.build();
	}

	private Long postCheckRun(CheckRun checkRun, MergeRequestIdentifier mergeRequestIdentifier)
			throws ServiceCallException {
		// The target repository comes from the merge request's repository path, not from an
		// identifier computed by the caller.
		return client.get().createCheckRun(PlatformRepositoryIdentifier.fromRepositoryPath(mergeRequestIdentifier.repositoryPath()), checkRun);
	}

	private void closePendingCheckRuns(
			GitHubCheckRunIndex gitHubCheckRunIndex,
			PlatformRepositoryIdentifier repositoryIdentifier,
			String revision
	) throws StorageException, com.melnevo.commons.service.client.ServiceCallException {
		for (GitHubCheckRunInfo checkRunEntry : gitHubCheckRunIndex.readEntriesForRevision(revision,
				repositoryIdentifier)) {
			long checkRunId = checkRunEntry.getCheckRunId();
			// A check run that GitHub no longer returns is skipped, and its index entry is left in
			// place.
			Optional<CheckRun> existingCheckRun = client.get().getCheckRunById(repositoryIdentifier, checkRunId);
			if (existingCheckRun.isPresent()) {
				// The entry is removed only when closeCheckRun returns true; otherwise it stays
				// and would be picked up again by a later cleanup of the same revision.
				if (client.get().closeCheckRun(existingCheckRun.get(), repositoryIdentifier, "Skipped due to merge request update",
						"Skipped because a newer commit was found on the source branch.")) {
					gitHubCheckRunIndex.removeCheckRun(revision, repositoryIdentifier,
							checkRunEntry.getCheckRunType());
				}
			}
		}
	}

	private GitHubRepositoryConnectorDescriptor getGitHubConnectorDescriptor() {
		// The cast relies on the descriptor being a GitHub one; the constructor passes
		// GitHubRepositoryConnectorDescriptor.class to the superclass.
		return (GitHubRepositoryConnectorDescriptor) getConnectorDescriptor();
	}
}
