package com.melnevo.index.repository.git.bitbucket.cloud.client;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudWorkspace;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

/**
 * Accesses the pull requests of one Bitbucket Cloud repository through the app installation of its workspace. Each
 * access uses the current access token of the installation, which is renewed when it expires.
 */
public class BitbucketCloudClientHelper {

	private final BitbucketInstallation installation;

	private final AccessTokenIndex accessTokenIndex;

	private final String repositoryPath;

	private final PlatformRepositoryIdentifier repository;

	private final @Nullable Logger interactionLogger;

	/** Constructor. */
	public BitbucketCloudClientHelper(BitbucketInstallation installation, AccessTokenIndex accessTokenIndex,
			String repositoryPath, @Nullable Logger interactionLogger) {
		this.installation = installation;
		this.accessTokenIndex = accessTokenIndex;
		this.repositoryPath = repositoryPath;
		this.repository = PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath);
		this.interactionLogger = interactionLogger;
	}

	/** Returns a client with the current access token of the installation. */
	public BitbucketCloudClient getClient() throws ServiceCallException, StorageException {
		return new BitbucketCloudClient(installation, accessTokenIndex, interactionLogger);
	}

	/** Returns the repository path ("workspace/repository"). */
	public String getRepositoryPath() {
		return repositoryPath;
	}

	/** Returns the repository. */
	public PlatformRepositoryIdentifier getRepository() {
		return repository;
	}

	/** Returns the open pull requests of the repository. */
	public List<BitbucketCloudPullRequest> getAllPullRequests()
			throws ServiceCallException, JsonSerializationException, StorageException {
		return getClient().getOpenPullRequests(repository);
	}

	/** Returns the pull request. */
	public BitbucketCloudPullRequest getPullRequest(long id) throws ServiceCallException {
		return getClientOrFail().getPullRequest(repository, id);
	}

	/** Returns the full hash of the commit with the given (abbreviated) hash. */
	public String getFullCommitHash(String hash) throws ServiceCallException {
		return getClientOrFail().getFullCommitHash(repository, hash);
	}

	/** Returns the URL of the pull request in the web UI. */
	public String getPullRequestUrl(long id) {
		return "https://bitbucket.org/" + repositoryPath + "/pull-requests/" + id;
	}

	/** Returns the workspace of the given repository. */
	public BitbucketCloudWorkspace getWorkspace(BitbucketCloudRepository repository) throws ServiceCallException {
		return getClientOrFail().getWorkspace(StringUtils.getFirstPart(repository.getFullName(), '/'));
	}

	private BitbucketCloudClient getClientOrFail() throws ServiceCallException {
		try {
			return getClient();
		} catch (StorageException e) {
			throw new ServiceCallException("Could not read the access token of the Bitbucket app installation", e);
		}
	}
}
