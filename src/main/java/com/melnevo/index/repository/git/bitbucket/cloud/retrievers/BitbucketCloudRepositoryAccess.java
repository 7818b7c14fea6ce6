/*
 * Resolves, once per instance, how to reach the Bitbucket Cloud repository named in a connector
 * configuration, and produces Git credentials for it on demand. create derives the repository
 * path, finds the app installation for its workspace, opens the access token index and asks the
 * Bitbucket Cloud API for the HTTP clone URL. createExternalAccount then pairs that URI with an
 * installation token fetched through the stored installation and index each time it is called.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.retrievers;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudUtils;

import java.net.URI;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Access to a Bitbucket Cloud repository via an app installation.
 */
final class BitbucketCloudRepositoryAccess {

	private final URI repositoryUri;
	private final BitbucketInstallation appInstallation;
	private final AccessTokenIndex accessTokenIndex;

	private BitbucketCloudRepositoryAccess(URI repositoryUri,
										   BitbucketInstallation appInstallation,
										   AccessTokenIndex accessTokenIndex) {
		this.repositoryUri = repositoryUri;
		this.appInstallation = appInstallation;
		this.accessTokenIndex = accessTokenIndex;
	}

	public static BitbucketCloudRepositoryAccess create(GlobalStorageSystem globalStorage,
														ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, StorageException, RepositoryException {
		// getRepositoryUri checks this path with splitRepositoryPath and reports a path that
		// cannot be split as ProjectConfigurationException.
		String repositoryName = MergeRequestAnnotationTriggerBase.getRepositoryPath(connectorConfiguration);
		// Looked up from the workspace part of the repository's UUID-based full name; it must
		// exist before the clone URL can be requested with its credentials.
		BitbucketInstallation appInstallation = BitbucketCloudDataRetrieverUtils.initializeAppInstallation(
				globalStorage,
				repositoryName
		);
		AccessTokenIndex accessTokenIndex = globalStorage.openGlobalIndex(AccessTokenIndex.class);

		// Calls the Bitbucket Cloud API; storage or service failures surface as
		// RepositoryException, an unparsable clone URL as ProjectConfigurationException.
		URI repositoryUri = BitbucketCloudDataRetrieverUtils.getRepositoryUri(
				repositoryName,
				appInstallation,
				accessTokenIndex
		);
		return new BitbucketCloudRepositoryAccess(repositoryUri, appInstallation, accessTokenIndex);
	}

	public URI getRepositoryUri() {
		return repositoryUri;
	}

	/**
	 * Creates an {@link ExternalAccount} with the generated token for a Bitbucket Cloud app installation.
	 */
	public ExternalAccount createExternalAccount() throws RepositoryException {
		// The user name is the fixed string x-token-auth and the password slot takes the
		// installation token, with the account tied to this repository's clone URI.
		return new ExternalAccount(
				"Generated Bitbucket Cloud Credentials",
				repositoryUri.toString(),
				"x-token-auth",
				getInstallationToken()
		);
	}

	/**
	 * Retrieves the installation token for the maintained installation
	 *
	 * @throws RepositoryException In case the credentials could not be retrieved.
	 */
	private String getInstallationToken() throws RepositoryException {
		try {
			return BitbucketCloudUtils.getInstallationToken(accessTokenIndex, appInstallation);
		} catch (ServiceCallException | StorageException e) {
			// Both checked failure types are wrapped, so callers of createExternalAccount handle
			// only RepositoryException.
			throw new RepositoryException(e);
		}
	}

}
