/*
 * Locates, from a repository identifier, the first project in the project index whose guessed
 * connector turns into a descriptor of exactly the requested Git connector type, then loads that
 * descriptor and opens its project storage. It then runs a fixed reporting sequence for a merge
 * request head revision: optional cleanup of the previous revision, a feature-toggle gate, a
 * voting-requirements check, and finally a post. Subclasses supply the post and the external
 * account, and can opt into cleanup by overriding needsCleanUp and performCleanUp. The storages,
 * descriptor and configuration resolved at construction are shared with subclasses through
 * protected getters, and the descriptor also drives labeled-commit resolution and link building.
 */
package com.melnevo.index.repository.git.in_progress_reporting;

import com.google.common.base.Preconditions;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.links.MelnevoProjectLinkProvider;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.repository.git.GitRevisionResolver;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.VotingRequirementsChecker;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

public abstract class AnalysisInProgressReporter {

	private final IndexLayer indexLayer;
	private final ConnectorConfiguration connectorConfiguration;
	private final GitRepositoryManagementConnectorDescriptorBase connectorDescriptor;
	private final ProjectStorageSystem projectStorage;
	private final GlobalStorageSystem globalStorage;
	private final Logger logger;
	private final PublicProjectId publicProjectId;

	/**
	 * May only be used for testing.
	 */
	@TestOnly
	protected AnalysisInProgressReporter(IndexLayer indexLayer, ConnectorConfiguration connectorConfiguration,
										 GitRepositoryManagementConnectorDescriptorBase connectorDescriptor,
										 ProjectStorageSystem projectStorage,
										 Logger logger, PublicProjectId publicProjectId) throws StorageException {
		this.indexLayer = indexLayer;
		this.globalStorage = indexLayer.openGlobalStorageSystem();
		this.connectorConfiguration = connectorConfiguration;
		this.connectorDescriptor = connectorDescriptor;
		this.projectStorage = projectStorage;
		this.logger = logger;
		this.publicProjectId = publicProjectId;
	}

	protected AnalysisInProgressReporter(PlatformRepositoryIdentifier repositoryIdentifier, IndexLayer indexLayer,
										 Class<? extends GitRepositoryManagementConnectorDescriptorBase> descriptorType,
										 Logger logger) throws StorageException, ProjectConfigurationException {
		this.indexLayer = indexLayer;
		// Global storage must be open before the scan below, because loadConnectorDescriptor reads
		// the external account index from it.
		this.globalStorage = indexLayer.openGlobalStorageSystem();
		this.logger = logger;

		ProjectIndex projectIndex = globalStorage.openGlobalIndex(ProjectIndex.class);
		// Projects are tried in the order the index lists them, and the first match wins; with no
		// projects, or no match, the loop ends and the exception below is thrown.
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			// The single predicate accepts a configuration only if a descriptor can be created
			// from it and its runtime class equals descriptorType exactly, so subclasses of that
			// type do not match.
			Optional<ConnectorConfiguration> guessedConnector = MergeRequestUtils.guessConnectorFromProject(indexLayer,
					projectInfo.getInternalId(), repositoryIdentifier.asRepositoryPath(),
					List.of(configuration -> ConnectorUtils.tryCreateConnectorDescriptor(configuration)
							.filter(descriptor -> descriptor.getClass().equals(descriptorType))
							.isPresent()));
			if (guessedConnector.isPresent()) {
				connectorConfiguration = guessedConnector.get();
				connectorDescriptor = loadConnectorDescriptor(connectorConfiguration, indexLayer,
						projectInfo.getInternalId(), descriptorType);
				// Storage is opened for the project id the loaded descriptor reports.
				projectStorage = indexLayer.openProjectStorageSystem(connectorDescriptor.getProjectId());
				publicProjectId = projectInfo.getPrimaryPublicId();
				// Returning here stops the scan at the first match and is the only path on which
				// all remaining final fields get assigned.
				return;
			}
		}
		throw new ConnectorNotAvailableException(
				"Failed to find connector matching repository identifier '%s'."
						.formatted(repositoryIdentifier.asRepositoryPath()));
	}

	/** Returns {@code true} if cleanup actions should be performed. */
	protected boolean needsCleanUp() {
		// With this default, reportAnalysisInProgress never calls performCleanUp.
		return false;
	}

	/**
	 * Loads the connector's descriptor; the precondition and Class.cast check its type at runtime.
	 */
	private <T extends GitRepositoryManagementConnectorDescriptorBase> T loadConnectorDescriptor(
			ConnectorConfiguration connectorConfiguration, IndexLayer indexLayer, InternalProjectId projectId,
			Class<T> descriptorType) throws ProjectConfigurationException, StorageException {
		ConnectorDescriptorBase connectorDescriptor = ConnectorUtils.loadConnector(connectorConfiguration,
				new ConfigurationInitializationContext(indexLayer, globalStorage.openGlobalIndex(ExternalAccountIndex.class)),
				projectId);
		// A descriptor whose class differs from descriptorType, including a subclass, fails with
		// IllegalArgumentException, so the cast below cannot fail.
		Preconditions.checkArgument(connectorDescriptor.getClass().equals(descriptorType),
				"Expected descriptor to be of type '%s' but was '%s'.",
				descriptorType.getName(), connectorDescriptor.getClass().getName());
		return descriptorType.cast(connectorDescriptor);
	}

	/**
	 * Generic reporting flow for in progress. Performs various checks before we send out any request. Also instructs to
	 * perform cleanup actions when required.
	 */
	public void reportAnalysisInProgress(String headRevision, MergeRequestIdentifier mergeRequestIdentifier,
						String sourceBranchName, @Nullable String previousHeadRevision)
			throws StorageException, ServiceCallException, ProjectConfigurationException {
		// Cleanup needs a subclass opt-in and a moved head: previous "abc" with head "def" cleans
		// up, while a null previous revision or an equal one skips it. It runs before the toggle
		// check, so it still happens when notifications are disabled.
		if (needsCleanUp() && previousHeadRevision != null && !previousHeadRevision.equals(headRevision)) {
			performCleanUp(mergeRequestIdentifier, previousHeadRevision);
		}

		// With the toggle off, neither the voting check nor the post is run.
		if (isInProgressNotificationDisabled()) {
			return;
		}
		try {
			checkVotingRequirements(headRevision, mergeRequestIdentifier, sourceBranchName);
		} catch (VotingException.Skipped skipCause) {
			logger.debug("Posting \"In Progress\" check run for revision '{}' was skipped", headRevision, skipCause);
			return;
		}

		postAnalysisInProgressReport(headRevision, mergeRequestIdentifier);
	}

	@VisibleForTesting
	public void checkVotingRequirements(String headRevision, MergeRequestIdentifier mergeRequestIdentifier,
										String sourceBranchName)
			throws VotingException.Skipped, StorageException, ServiceCallException, ProjectConfigurationException {
		Optional<CommitDescriptor> labeledCommit = resolveLabeledCommit(headRevision);
		VotingRequirementsChecker votingRequirementsChecker = initVotingRequirementsChecker();
		// If the head revision resolves to a labeled commit, the full commit-based check runs;
		// otherwise only commit-independent requirements are checked against the analyzed branch
		// name.
		if (labeledCommit.isPresent()) {
			votingRequirementsChecker.checkVotingRequirements(false, labeledCommit.get(), mergeRequestIdentifier,
					connectorConfiguration, null, null, null);
		} else {
			// The raw source branch is mapped through the connector's branch transformation, so
			// the check sees the branch name under which it is analyzed.
			String analyzedBranchName = connectorDescriptor.getBranchTransformation()
					.applyWithoutMatchingEmptyString(sourceBranchName);
			votingRequirementsChecker.checkCommitIndependentVotingRequirements(null, mergeRequestIdentifier,
					analyzedBranchName, connectorConfiguration);
		}
	}

	private static boolean isInProgressNotificationDisabled() {
		// The toggle is read on every call, so a change takes effect without creating a new
		// reporter.
		return !EFeatureToggle.ENABLE_MERGE_REQUEST_ANALYSIS_IN_PROGRESS_NOTIFICATION.isEnabled();
	}

	protected void performCleanUp(MergeRequestIdentifier mergeRequestIdentifier, String previousHeadRevision)
			throws StorageException, ServiceCallException {
	}

	@VisibleForTesting
	protected VotingRequirementsChecker initVotingRequirementsChecker() {
		// A new checker is built on each call, bound to the public project id and storages
		// resolved at construction.
		return new VotingRequirementsChecker(publicProjectId, globalStorage, projectStorage);
	}

	/** Posts analysis in progress report */
	protected abstract void postAnalysisInProgressReport(String headRevision, MergeRequestIdentifier mergeRequestIdentifier)
			throws StorageException, ServiceCallException;

	protected abstract ExternalAccount getExternalAccount()
			throws StorageException, ServiceCallException, ConnectorValidationException;

	protected MelnevoProjectLinkProvider getLinkProvider() throws StorageException {
		// Links combine the configured base URL with the primary public id resolved from the
		// descriptor's project id.
		return new MelnevoProjectLinkProvider(BaseUrlOption.getBaseUrl(globalStorage),
				indexLayer.resolveToPrimaryPublicProjectId(connectorDescriptor.getProjectId()));
	}

	@VisibleForTesting
	public Optional<CommitDescriptor> resolveLabeledCommit(String headRevision) throws StorageException, ServiceCallException, ConnectorValidationException {
		// A new resolver is built for each call, so getExternalAccount is invoked every time a
		// labeled commit is resolved.
		return new GitRevisionResolver(connectorDescriptor, connectorDescriptor.getRepositoryPath(),
				connectorDescriptor.getProjectId(), getExternalAccount(), indexLayer).resolveLabeledCommit(headRevision);
	}

	protected GlobalStorageSystem getGlobalStorage() {
		return globalStorage;
	}

	protected ProjectStorageSystem getProjectStorage() {
		return projectStorage;
	}

	protected GitRepositoryManagementConnectorDescriptorBase getConnectorDescriptor() {
		return connectorDescriptor;
	}

	protected ConnectorConfiguration getConnectorConfiguration() {
		return connectorConfiguration;
	}

	/**
	 * Raised only by the scanning constructor when no project's connector matches the repository
	 * path; its private constructor keeps it from being created elsewhere.
	 */
	public static class ConnectorNotAvailableException extends ProjectConfigurationException {
		private static final long serialVersionUID = 1L;

		private ConnectorNotAvailableException(String message) {
			super(message);
		}
	}
}
