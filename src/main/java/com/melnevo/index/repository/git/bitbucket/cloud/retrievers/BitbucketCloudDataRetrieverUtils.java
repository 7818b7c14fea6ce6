package com.melnevo.index.repository.git.bitbucket.cloud.retrievers;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudUtils;
import com.melnevo.index.repository.git.bitbucket.cloud.CachingRepositoryFullNameProvider;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClient;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Common service methods for Bitbucket Cloud data retrievers (e.g., {@link BitbucketCloudCommitMessagesRetriever}).
 */
final class BitbucketCloudDataRetrieverUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Retrieves the uri of the repository.
	 *
	 * @param repositoryName      The name of the repository.
	 * @param appInstallation     The installation of the app.
	 * @param accessTokenIndex    The access token index.
	 * @return The constructed {@link URI} for the given repository.
	 * @throws ProjectConfigurationException In case the repository name or the retrieved uri is invalid.
	 * @throws RepositoryException In case of a {@link StorageException} or a {@link ServiceCallException}.
	 */
	public static URI getRepositoryUri(String repositoryName,
									   BitbucketInstallation appInstallation,
									   AccessTokenIndex accessTokenIndex)
			throws ProjectConfigurationException, RepositoryException {
		// Called only to validate that the name splits into two path parts; the result is
		// discarded, and an invalid name fails with a configuration error before any remote call.
		GitRepositoryManagementConnectorDescriptorBase.splitRepositoryPath(
				repositoryName,
				ProjectConfigurationException::new
		);

		try {
			// A new client is created on each call; nothing here reuses connections or caches the
			// repository response.
			BitbucketCloudClient client = new BitbucketCloudClient(appInstallation, accessTokenIndex, LOGGER);
			BitbucketCloudRepository repository = client.getInstallationRepository(
					PlatformRepositoryIdentifier.fromRepositoryPath(repositoryName)
			);

			String repositoryUrl = BitbucketCloudUtils.getHttpCloneUrlFromResponse(repository);
			return UrlUtils.parseUri(repositoryUrl);
		} catch (StorageException | ServiceCallException e) {
			throw new RepositoryException(e);
		} catch (URISyntaxException e) {
			throw new ProjectConfigurationException("Invalid repository uri: " + e.getMessage(), e);
		}
	}

	/**
	 * Retrieves the {@link BitbucketInstallation} for the workspace of the given repository name.
	 */
	public static BitbucketInstallation initializeAppInstallation(
			GlobalStorageSystem globalStorage,
			String repositoryName
	) throws ProjectConfigurationException {
		try {
			// The readable name is first turned into a name built from workspace and repository
			// UUIDs, because the installation is looked up by workspace UUID.
			String repositoryUuidFullName = CachingRepositoryFullNameProvider.getRepositoryUuidFullName(
					repositoryName,
					globalStorage
			);
			Pair<String, String> workspaceAndRepositoryUuids =
					GitRepositoryManagementConnectorDescriptorBase.splitRepositoryPath(
							repositoryUuidFullName,
							ProjectConfigurationException::new
					);
			// Only the workspace part is used; the repository UUID is ignored when finding the
			// installation.
			return BitbucketCloudRepositoryConnectorDescriptor.findInstallationForOrganizationOrUser(
					workspaceAndRepositoryUuids.getFirst(),
					globalStorage
			);
		} catch (ServiceCallException | StorageException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	private BitbucketCloudDataRetrieverUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
