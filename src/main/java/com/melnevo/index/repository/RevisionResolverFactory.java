/*
 * Picks and builds a revision resolver for a repository connector descriptor. The public entry
 * point tries the git path first and then the URI-based path for SVN and TFS. It returns an empty
 * Optional with a warning when neither path yields a resolver. For git connectors, a repository
 * path is derived per repository type. Credentials come from the descriptor itself (Bitbucket
 * Cloud), from a GitHub app installation token (GitHub), or otherwise from the global external
 * account index. Credential failures reach callers as StorageException; all methods are static and
 * share only the logger.
 */
package com.melnevo.index.repository;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.repository.base.UriBasedRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.GitRevisionResolver;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.gerrit.GerritRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.github.GitHubAppBasedRepositoryAccessHelper;
import com.melnevo.index.repository.git.github.GitHubRepositoryConnectorDescriptor;
import com.melnevo.index.repository.svn.SVNRepositoryConnectorDescriptor;
import com.melnevo.index.repository.svn.SVNRevisionResolver;
import com.melnevo.index.repository.tfs.TfsRepositoryConnectorDescriptor;
import com.melnevo.index.repository.tfs.TfsRevisionResolver;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Creates {@link IRevisionResolver}s from {@link ConnectorDescriptorBase}s.
 */
public class RevisionResolverFactory {

	/**
	 * Also handed to the GitHub app access helper, so its messages go to the same log.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns an {@link IRevisionResolver} for the given {@link ConnectorDescriptorBase}.
	 */
	public static Optional<IRevisionResolver> getRevisionResolver(ConnectorDescriptorBase connectorDescriptor,
			InternalProjectId project, IndexLayer indexLayer) throws StorageException {
		// A null from the git path does not end the method; the same descriptor is still checked
		// against the URI-based branch before giving up.
		if (connectorDescriptor instanceof GitRepositoryConnectorDescriptorBase) {
			IRevisionResolver revisionResolver = getGitBasedRevisionResolverInternal(
					((GitRepositoryConnectorDescriptorBase) (connectorDescriptor)),
					project, indexLayer);
			if (revisionResolver != null) {
				return Optional.of(revisionResolver);
			}
		}
		if (connectorDescriptor instanceof UriBasedRepositoryConnectorDescriptorBase) {
			IRevisionResolver revisionResolver = getRevisionResolverForNonGitConnectors(
					((UriBasedRepositoryConnectorDescriptorBase) (connectorDescriptor)), indexLayer);
			if (revisionResolver != null) {
				return Optional.of(revisionResolver);
			}
		}
		// Reached when the descriptor matches neither branch, or when every matching branch
		// produced null for its repository type.
		LOGGER.warn("No revision resolver that supports: {} yet.",
				connectorDescriptor.connectorEnum.getReadableName());
		return Optional.empty();
	}

	/**
	 * Returns a {@link GitRevisionResolver} for the given {@link GitRepositoryConnectorDescriptorBase}. This is a
	 * specialized variant of {@link #getRevisionResolver(ConnectorDescriptorBase, InternalProjectId, IndexLayer)}
	 * that only supports git based connectors but returns a specialized {@link GitRevisionResolver}.
	 */
	public static Optional<GitRevisionResolver> getGitBasedRevisionResolver(
			GitRepositoryConnectorDescriptorBase gitConnectorDescriptor,
			InternalProjectId project, IndexLayer indexLayer) throws StorageException {
		// Null from the internal method means the repository type has no git resolver, which
		// becomes an empty Optional here.
		return Optional.ofNullable(getGitBasedRevisionResolverInternal(gitConnectorDescriptor, project, indexLayer));
	}

	private static @Nullable IRevisionResolver getRevisionResolverForNonGitConnectors(
			UriBasedRepositoryConnectorDescriptorBase connectorDescriptor, IndexLayer indexLayer)
			throws StorageException {
		IRevisionResolver revisionResolver = null;
		// Types listed in the last case deliberately produce null, which the caller treats as
		// unsupported.
		switch (connectorDescriptor.getRepositoryType()) {
			// readAccount throws instead of returning null, so SVN and TFS resolvers are never
			// built without an account.
			case SVN -> revisionResolver = new SVNRevisionResolver(readAccount(indexLayer, connectorDescriptor),
					CCSMAssert.checkedCast(connectorDescriptor,
							SVNRepositoryConnectorDescriptor.class));
			// Unlike SVN, the TFS resolver also receives the branching flag and the path suffix
			// from the descriptor.
			case TFS -> revisionResolver = new TfsRevisionResolver(readAccount(indexLayer, connectorDescriptor),
					CCSMAssert.checkedCast(connectorDescriptor,
							TfsRepositoryConnectorDescriptor.class),
					connectorDescriptor.branchingEnabled, connectorDescriptor.getPathSuffix());
			case ABAP_GIT, ARTIFICIAL_MERGE_REQUEST, MULTI_VERSION_FILE_SYSTEM, ARTIFACTORY, FILE_SYSTEM, S3 ->
				revisionResolver = null;
		}
		return revisionResolver;
	}

	private static @NonNull ExternalAccount readAccount(IndexLayer indexLayer,
			UriBasedRepositoryConnectorDescriptorBase connectorDescriptor)
			throws StorageException {
		// There are two distinct failures, each with its own message: the connector names no
		// account, or the named account cannot be read.
		String accountIdentifier = CredentialsConnectorModule
				.getAccountIdentifier((ConnectorDescriptorBase) connectorDescriptor).orElseThrow(
						() -> new StorageException(
								"Could not resolve revision: Connector '%s' does not configure an account."
										.formatted(
												connectorDescriptor.getConnectorIdentifier())));
		// The account is looked up by its identifier in the global ExternalAccountIndex.
		return indexLayer.openGlobalIndex(ExternalAccountIndex.class).getExternalAccount(accountIdentifier)
				.orElseThrow(
						() -> new StorageException(
								"Could not resolve revision: Failed to read external account '%s' for connector '%s'.".formatted(
										accountIdentifier, connectorDescriptor.getConnectorIdentifier())));
	}

	private static @Nullable GitRevisionResolver getGitBasedRevisionResolverInternal(
			GitRepositoryConnectorDescriptorBase gitConnectorDescriptor,
			InternalProjectId project, IndexLayer indexLayer) throws StorageException {
		// A null path is the only signal for "unsupported type". An empty string, as used for
		// Bitbucket and GitHub, still leads to a resolver.
		String repositoryPath = null;
		ExternalAccount credentials = null;
		switch (gitConnectorDescriptor.getRepositoryType()) {
			// These types share the path getter of the management base class. The cast assumes
			// their descriptors extend it.
			case AZURE_DEVOPS_GIT, GITEA, GITLAB, SCM_MANAGER, BITBUCKET_SERVER ->
				repositoryPath = ((GitRepositoryManagementConnectorDescriptorBase) gitConnectorDescriptor).getRepositoryPath();
			case BITBUCKET -> {
				// The assertion guards the cast on the next line against a descriptor whose type
				// enum and class disagree.
				CCSMAssert.isInstanceOf(gitConnectorDescriptor, BitbucketCloudRepositoryConnectorDescriptor.class);
				BitbucketCloudRepositoryConnectorDescriptor bitbucketCloudConnectorDescriptor = (BitbucketCloudRepositoryConnectorDescriptor) gitConnectorDescriptor;
				try {
					credentials = bitbucketCloudConnectorDescriptor.resolveExternalAccount();
					repositoryPath = "";
				} catch (ConnectorValidationException e) {
					// Validation errors are wrapped so that callers only need to handle
					// StorageException.
					throw new StorageException(e);
				}
			}
			case GERRIT -> {
				CCSMAssert.isInstanceOf(gitConnectorDescriptor, GerritRepositoryConnectorDescriptor.class);
				GerritRepositoryConnectorDescriptor gerritConnectorDescriptor = (GerritRepositoryConnectorDescriptor) gitConnectorDescriptor;
				// For example, Gerrit project "tools" with suffix "core" gives "tools/core". An
				// empty suffix gives "tools/".
				repositoryPath = gerritConnectorDescriptor.getGerritProjectName() + "/" +
						gerritConnectorDescriptor.getPathSuffix();
			}
			case GITHUB -> {
				CCSMAssert.isInstanceOf(gitConnectorDescriptor, GitHubRepositoryConnectorDescriptor.class);
				GitHubRepositoryConnectorDescriptor gitHubConnectorDescriptor = (GitHubRepositoryConnectorDescriptor) gitConnectorDescriptor;
				// GitHub credentials come from the app installation, so the index lookup below is
				// skipped for this type.
				credentials = getExternalAccountForGithubConnector(gitHubConnectorDescriptor, indexLayer);
				repositoryPath = "";
			}
			case GIT -> repositoryPath = gitConnectorDescriptor.getPathSuffix();
			case S3, SVN, TFS, ARTIFICIAL_MERGE_REQUEST, MULTI_VERSION_FILE_SYSTEM, ARTIFACTORY, FILE_SYSTEM,
				 ABAP_GIT -> repositoryPath = null;
		}
		// Non-git repository types end here without opening any index.
		if (repositoryPath == null) {
			return null;
		}

		// This is a fallback for types whose case set no credentials. Unlike readAccount, it never
		// throws. If no identifier is configured, a placeholder identifier is looked up instead.
		// If no account is found, credentials stay null and the resolver is still built without an
		// account.
		if (credentials == null) {
			ExternalAccountIndex credentialsIndex = indexLayer.openGlobalIndex(ExternalAccountIndex.class);
			String accountIdentifier = CredentialsConnectorModule
					.getAccountIdentifier(gitConnectorDescriptor).orElse(
							"account identifier unavailable");
			credentials = credentialsIndex.getExternalAccount(accountIdentifier).orElse(null);
		}

		return new GitRevisionResolver(gitConnectorDescriptor, repositoryPath, project, credentials,
				indexLayer);
	}

	private static ExternalAccount getExternalAccountForGithubConnector(
			GitHubRepositoryConnectorDescriptor gitHubConnectorDescriptor, IndexLayer indexLayer)
			throws StorageException {
		try {
			// The server URL and the repository path are the inputs from which the helper obtains
			// the clone URL and the installation access token.
			String gitHubServerUrl = gitHubConnectorDescriptor.getGitHubServerUrl().url();
			String repositoryPath = gitHubConnectorDescriptor.getRepositoryPath();

			// The helper reads from the global storage system. Its errors are created through the
			// ProjectConfigurationException constructor reference, which the catch below depends
			// on.
			GitHubAppBasedRepositoryAccessHelper<ProjectConfigurationException> repositoryAccessHelper = new GitHubAppBasedRepositoryAccessHelper<>(
					gitHubServerUrl, repositoryPath, indexLayer.openGlobalStorageSystem(),
					ProjectConfigurationException::new,
					LOGGER);
			// The account is built from the clone URL, the fixed name "x-access-token" and a
			// freshly obtained installation access token.
			return new ExternalAccount("github",
					repositoryAccessHelper.getRepositoryCloneUrl(), "x-access-token",
					repositoryAccessHelper.getInstallationAccessToken()
			);
		} catch (ProjectConfigurationException | ServiceCallException e) {
			// Both configuration and service-call failures are rethrown as StorageException,
			// matching the rest of the factory.
			throw new StorageException(e);
		}
	}
}
