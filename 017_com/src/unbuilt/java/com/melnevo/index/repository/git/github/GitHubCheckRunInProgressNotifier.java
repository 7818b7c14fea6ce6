/*
 * Marks a merge request's head commit as "in progress" on GitHub through a check run, and records
 * the check run id per commit in the project's check run index. The constructor searches all
 * projects for a connector that matches the merge request's repository. It fixes the connector,
 * its project storage and a lazily created check run service for the object's lifetime.
 * postCheckRunInProgress first closes older stored check runs on the same branch. Only if the
 * feature toggle is enabled and the voting requirements pass does it post a new check run, and
 * only when none is stored for the commit yet.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.index.repository.git.github.index.GitHubCheckRunIndex;

import com.melnevo.commons.links.MelnevoProjectLinkProvider;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.repository.git.GitRevisionResolver;
import com.melnevo.index.repository.git.common.VoteSupportingGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.VotingRequirementsChecker;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.index.repository.git.github.services.GitHubCheckRunService;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.egit.github.core.RepositoryId;

/**
 * Notify GitHub checks about in progress-status for existing merge requests.
 */
public class GitHubCheckRunInProgressNotifier {
	private static final Logger LOGGER = LogManager.getLogger();

	/** Index layer */
	private final IndexLayer indexLayer;

	/** Global storage system */
	private final GlobalStorageSystem globalStorage;

	/** Context information for checking the voting requirements */
	private final ConnectorConfiguration connectorConfiguration;

	/** Context information for getting external credentials for the repository */
	private final GitHubRepositoryConnectorDescriptor connectorDescriptor;

	/** MR identifier */
	private final MergeRequestIdentifier mergeRequestIdentifier;

	/** Project storage system */
	private final ProjectStorageSystem projectStorage;

	/** Service for interacting with GitHub Check Runs */
	private final SupplierWithException<GitHubCheckRunService, ServiceCallException> gitHubCheckRunService;

	/** Constructor */
	public GitHubCheckRunInProgressNotifier(IndexLayer indexLayer, MergeRequestIdentifier mergeRequestIdentifier)
			throws StorageException, ProjectConfigurationException, ConnectorNotAvailableException {
		this.indexLayer = indexLayer;
		this.mergeRequestIdentifier = mergeRequestIdentifier;
		// The field is set here, and the constructor opens a second storage handle under the same
		// name, which the loop and the service lambda below use.
		globalStorage = indexLayer.openGlobalStorageSystem();

		// Find the first connector that yields a match for the mergeRequestIdentifier
		GlobalStorageSystem globalStorage = indexLayer.openGlobalStorageSystem();
		// Projects are scanned in the order the project index returns them, and the first one that
		// yields a connector wins.
		for (InternalProjectId projectId : globalStorage.openGlobalIndex(ProjectIndex.class)
				.getAllInternalProjectIds()) {

			// A connector qualifies only if it passes two tests: merge request integration must be
			// enabled, and its configuration must build a GitHub repository connector descriptor.
			Optional<ConnectorConfiguration> connectorConfiguration = MergeRequestUtils.guessConnectorFromProject(
					indexLayer.openProjectStorageSystem(projectId), mergeRequestIdentifier.repositoryName,
					List.of(VoteSupportingGitRepositoryConnectorDescriptorBase::hasMergeRequestIntegrationEnabled,
							(ConnectorConfiguration x) -> ConnectorUtils.tryCreateConnectorDescriptor(x)
									.filter(descriptor -> descriptor instanceof GitHubRepositoryConnectorDescriptor)
									.isPresent()));

			if (connectorConfiguration.isPresent()) {
				ConnectorDescriptorBase connectorDescriptor = ConnectorUtils.loadConnector(
						connectorConfiguration.get(),
						new ConfigurationInitializationContext(indexLayer,
								globalStorage.openGlobalIndex(ExternalCredentialsIndex.class)),
						projectId);
				// Guards the cast below, since loading the connector returns the general
				// descriptor type.
				CCSMAssert.isTrue(connectorDescriptor instanceof GitHubRepositoryConnectorDescriptor,
						() -> "Expected descriptor to be of type '"
								+ GitHubRepositoryConnectorDescriptor.class.getSimpleName() + "' but was '"
								+ connectorDescriptor.getClass().getSimpleName() + "'.");

				this.connectorConfiguration = connectorConfiguration.get();
				this.connectorDescriptor = (GitHubRepositoryConnectorDescriptor) connectorDescriptor;
				// Project storage comes from the loaded descriptor's project id, not from the loop
				// variable.
				this.projectStorage = indexLayer
						.openProjectStorageSystem(connectorDescriptor.getProjectId());
				// The memoized supplier creates the GitHub client and service only on the first
				// get() and reuses it afterwards. If no outdated check run needs closing and
				// nothing is posted, no client is created at all.
				this.gitHubCheckRunService = SupplierWithException.memoize(() -> {
					try {
						return new GitHubCheckRunService(
								new GitHubClientHelper(this.connectorDescriptor.getGitHubServerUrl().url(),
										globalStorage.openGlobalIndex(GitHubInstallationIndex.class), LOGGER)
										.createGitHubClient(globalStorage.openGlobalIndex(ServerOptionIndex.class),
												globalStorage.openGlobalIndex(AccessTokenIndex.class),
												mergeRequestIdentifier.repositoryName,
												StorageException::new),
								LOGGER);
					} catch (StorageException e) {
						// The supplier may only throw ServiceCallException, so storage failures
						// while building the client are wrapped.
						throw new ServiceCallException(e);
					}
				});
				// Returning here is what leaves the final fields assigned. Falling out of the loop
				// leads to the exception below.
				return;
			}
		}
		// Thrown when no project has a matching GitHub connector, including when there are no
		// projects at all.
		throw new ConnectorNotAvailableException(
				"Failed to find connector matching merge request identifier " + mergeRequestIdentifier + ".");
	}

	/** Posts check run and stores check run ID. */
	public void postCheckRunInProgress(String headRevision)
			throws StorageException, ServiceCallException, ConnectorValidationException {
		// A separate client helper is built here, only for fetching the installation token used to
		// resolve the commit.
		GitHubClientHelper clientHelper = new GitHubClientHelper(connectorDescriptor.getGitHubServerUrl().url(),
				globalStorage.openGlobalIndex(GitHubInstallationIndex.class),
				LOGGER);

		// Resolving the head revision needs repository access, so credentials are fetched first.
		// An unresolvable revision ends the call with a StorageException before anything is closed
		// or posted.
		CommitDescriptor commit = resolveCommitDescriptor(connectorDescriptor, headRevision,
				getExternalCredentials(connectorDescriptor, clientHelper));
		GitHubCheckRunIndex gitHubCheckRunIndex = projectStorage.openProjectIndex(GitHubCheckRunIndex.class, null);

		// Outdated check runs are closed before the feature toggle and voting checks, so this
		// cleanup runs even when no new check run will be posted.
		closeOutdatedCheckRuns(gitHubCheckRunIndex, commit, mergeRequestIdentifier.repositoryName);
		boolean notificationEnabled = EFeatureToggle.ENABLE_MERGE_REQUEST_ANALYSIS_IN_PROGRESS_NOTIFICATION
				.isEnabled();
		if (!notificationEnabled) {
			return;
		}

		// The voting requirements checker signals "do not post" by throwing
		// VotingException.Skipped, which is logged at debug level and ends the call normally.
		try {
			new VotingRequirementsChecker(globalStorage, projectStorage)
					.checkVotingRequirements(false, commit, connectorConfiguration, null, null, null);
		} catch (VotingException.Skipped skipCause) {
			LOGGER.atDebug().withThrowable(skipCause)
					.log("Posting \"In Progress\" check run for commit '{}' was skipped", commit);
			return;
		}
		// A stored id for this commit means a check run was already posted, so repeated calls for
		// the same commit post at most one.
		Optional<Long> existingId = gitHubCheckRunIndex.readId(commit);
		if (existingId.isPresent()) {
			return;
		}
		// The id is stored only after GitHub accepts the check run. If posting throws, nothing is
		// recorded and a later call tries again.
		Long checkRunId = postCheckRun(createCheckRunInProgress(headRevision), mergeRequestIdentifier.repositoryName);
		gitHubCheckRunIndex.storeId(commit, checkRunId);
	}

	/**
	 * Closes the stored check runs of the branch whose commits are older than the
	 * given webhook commit and removes them from the index.
	 */
	private void closeOutdatedCheckRuns(GitHubCheckRunIndex gitHubCheckRunIndex, CommitDescriptor webHookCommit,
			String repositoryName)
			throws StorageException, ServiceCallException {
		for (Pair<CommitDescriptor, Long> commitAndId : gitHubCheckRunIndex
				.readIdsForBranch(webHookCommit.getBranchName())) {
			CommitDescriptor checkRunCommit = commitAndId.getFirst();
			long checkRunId = commitAndId.getSecond();
			// Only strictly older commits are closed. For a webhook commit with timestamp 200, a
			// stored commit at 150 is closed, while one at 200 or 250 is kept.
			if (webHookCommit.getTimestamp() > checkRunCommit.getTimestamp()) {
				RepositoryId repositoryId = RepositoryId.createFromId(repositoryName);
				Optional<CheckRun> existingCheckRun = gitHubCheckRunService.get().getCheckRunById(repositoryId, checkRunId);
				// The index entry is removed only if the check run exists and closing it reports
				// success. Otherwise the entry stays, so the next webhook on this branch tries
				// again.
				if (existingCheckRun.isPresent() && gitHubCheckRunService.get()
						.closeCheckRun(existingCheckRun.get(), repositoryId,
								"Skipped because a newer commit was found on the source branch.")) {
					gitHubCheckRunIndex.removeCheckRun(checkRunCommit);
				} else {
					LOGGER.debug("Could not fetch existing check run found for ID '{}'. Retrying next time.",
							checkRunId);
				}
			} else {
				LOGGER.debug(
						"Keeping check run '{}', because its commit '{}' is more recent than the received webhook commit '{}'.",
						checkRunId, checkRunCommit, webHookCommit);
			}
		}
	}

	/**
	 * Turns a revision string into a full commit descriptor, including branch and timestamp, using
	 * the connector's repository and project. It throws a StorageException when the revision
	 * cannot be resolved.
	 */
	private CommitDescriptor resolveCommitDescriptor(GitHubRepositoryConnectorDescriptor connector, String headRevision,
			ExternalCredentials externalCredentials)
			throws StorageException {
		return new GitRevisionResolver(connector, connector.getRepositoryName(), connector.getProjectId(),
				externalCredentials, indexLayer)
						.resolveToCommitDescriptor(headRevision).orElseThrow(() -> new StorageException(
								"Failed to resolve commit for revision '" + headRevision + "'."));
	}

	/**
	 * Builds credentials that use the GitHub installation token as the password, with user name
	 * "x-access-token", for the connector's repository URI.
	 */
	private ExternalCredentials getExternalCredentials(GitHubRepositoryConnectorDescriptor connector,
			GitHubClientHelper clientHelper) throws StorageException, ServiceCallException,
			ConnectorValidationException {
		return new ExternalCredentials("GitHub Credentials", connector.getRepositoryUri().toString(), "x-access-token",
				clientHelper
						.getInstallationToken(globalStorage.openGlobalIndex(ServerOptionIndex.class),
								globalStorage.openGlobalIndex(AccessTokenIndex.class), connector.getRepositoryName(),
								message -> new StorageException("Failed to get installation token.")));
	}

	/**
	 * The check run name is the connector's context identifier, or "melnevo" when that is null or
	 * empty. Its details link points to the merge request page of the project's primary public
	 * project id.
	 */
	private CheckRun createCheckRunInProgress(String sourceHead) throws StorageException {
		return CheckRun
				.builder(
						StringUtils.defaultIfNullOrEmpty(connectorDescriptor.getContextIdentifier(), "melnevo"),
						sourceHead,
						getLinkProvider(globalStorage,
								indexLayer.resolveToPrimaryPublicProjectId(connectorDescriptor.getProjectId()))
										.createMergeRequestDetailsLink(mergeRequestIdentifier))
				.withInProgressOutputSummary("Melnevo analysis is in progress.")
				.setInProgress()
				.build();
	}

	/**
	 * I/O failures from the GitHub call are rethrown as ServiceCallException, the same exception
	 * type the lazy service supplier uses.
	 */
	private Long postCheckRun(CheckRun checkRun, String repositoryName) throws ServiceCallException {
		try {
			return gitHubCheckRunService.get().createCheckRun(RepositoryId.createFromId(repositoryName), checkRun);
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

	/**
	 * Combines the server's configured base URL with the public project id to build links.
	 */
	private static MelnevoProjectLinkProvider getLinkProvider(GlobalStorageSystem globalStorageSystem,
			PublicProjectId projectId) throws StorageException {
		return new MelnevoProjectLinkProvider(BaseUrlOption.getBaseUrl(globalStorageSystem), projectId);
	}

	/** Exception that indicates that no matching connector was found. */
	public static class ConnectorNotAvailableException extends Exception {
		private static final long serialVersionUID = -1L;

		/**
		 * The constructor is private, so only the notifier itself creates this exception.
		 */
		private ConnectorNotAvailableException(String message) {
			super(message);
		}
	}
}
