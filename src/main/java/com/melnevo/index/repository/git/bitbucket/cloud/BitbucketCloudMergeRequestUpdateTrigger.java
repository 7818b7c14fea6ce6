/*
 * The job that builds a Bitbucket Cloud pull request provider for a repository path after a web
 * hook event. The static createClientHelper finds the app installation for the path in the global
 * installation index. It pairs that installation with the global access token index in a new
 * helper. The annotation trigger calls the same factory, so both jobs reach the repository the
 * same way. Unlike the synchronizer step, the indexes are opened from the global storage system
 * passed in, not injected as fields.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClientHelper;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;

/** The job that updates a Bitbucket Cloud pull request after a web hook event. */
public class BitbucketCloudMergeRequestUpdateTrigger extends
		MergeRequestUpdateTriggerBase<BitbucketCloudMergeRequestProvider, BitbucketCloudPullRequest, MergeRequestBuildJob> {

	/**
	 * Passed to every client helper this class creates, including the ones made for the annotation
	 * trigger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected BitbucketCloudMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem, String repositoryPath) throws StorageException {
		// Only the global storage system and the path are used to build the helper.
		return new BitbucketCloudMergeRequestProvider(createClientHelper(globalStorageSystem, repositoryPath));
	}

	/** Creates the helper accessing the repository through the app installation of its workspace. */
	static BitbucketCloudClientHelper createClientHelper(GlobalStorageSystem globalStorageSystem,
			String repositoryPath) throws StorageException {
		try {
			// Both indexes are opened from the given storage system on every call, so each helper
			// gets its own index handles.
			return new BitbucketCloudClientHelper(BitbucketCloudRepositoryConnector.findAppInstallation(
					globalStorageSystem.openGlobalIndex(BitbucketCloudInstallationIndex.class), repositoryPath),
					globalStorageSystem.openGlobalIndex(AccessTokenIndex.class), repositoryPath, LOGGER);
		} catch (RepositoryException e) {
			// A missing installation is reported as a StorageException, so the caller can handle
			// it like other storage failures.
			throw new StorageException(e.getMessage(), e);
		}
	}

	@Override
	protected Class<BitbucketCloudMergeRequestAnnotationTrigger> getMergeRequestAnnotationTriggerClass() {
		// The Bitbucket Cloud annotation trigger, which rebuilds its helper through
		// createClientHelper.
		return BitbucketCloudMergeRequestAnnotationTrigger.class;
	}
}
