/*
 * An analysis step that builds the pull request provider of one Bitbucket Cloud repository from
 * the app installation covering that repository path. The installation is looked up in the
 * read-only installation index. The access token index is opened read-write and handed to the
 * client helper along with the installation. A RepositoryException from the lookup becomes a
 * StorageException, the only checked exception the override may throw. The base class also gets
 * the repository path and the Bitbucket Cloud change retriever class.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClientHelper;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;

/** An analysis step that fetches all open pull requests of a Bitbucket Cloud repository via the Melnevo app. */
@AnalysisStep
public class BitbucketCloudMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<BitbucketCloudMergeRequestProvider, BitbucketCloudPullRequest> {

	/**
	 * Given to the client helper created in createMergeRequestProvider.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameter("repository-path")
	private String repositoryPath;

	/**
	 * Read only to find which app installation covers the repository path.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private BitbucketCloudInstallationIndex installationIndex;

	/**
	 * Write access is needed because the client helper receives it together with the installation,
	 * whose access tokens the client obtains through this index.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private AccessTokenIndex accessTokenIndex;

	@Override
	protected BitbucketCloudMergeRequestProvider createMergeRequestProvider() throws StorageException {
		try {
			return new BitbucketCloudMergeRequestProvider(new BitbucketCloudClientHelper(
					BitbucketCloudRepositoryConnector.findAppInstallation(installationIndex, repositoryPath),
					accessTokenIndex, repositoryPath, LOGGER));
		} catch (RepositoryException e) {
			// The message is copied so callers see why no installation was found.
			throw new StorageException(e.getMessage(), e);
		}
	}

	@Override
	protected String getRepositoryPath() {
		return repositoryPath;
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
		return BitbucketCloudChangeRetriever.class;
	}
}
