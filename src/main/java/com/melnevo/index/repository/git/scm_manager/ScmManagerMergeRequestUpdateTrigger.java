/*
 * Creates the SCM-Manager provider for the base update trigger, using credentials extracted from
 * storage for the repository path under the SCM_MANAGER connector type. It also names the
 * SCM-Manager annotation trigger class. Build jobs are typed as plain MergeRequestBuildJob, and no
 * connector configuration or build patterns are read here.
 */
package com.melnevo.index.repository.git.scm_manager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequests.PullRequest;

/** The job that updates an SCM-Manager pull request after a webhook event. */
public class ScmManagerMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<ScmManagerMergeRequestProvider, PullRequest, MergeRequestBuildJob> {

	/**
	 * Handed to each ScmManagerClient this trigger creates.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Credential extraction needs both the global and the project storage system.
	 */
	@Override
	protected ScmManagerMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem, String repositoryPath) throws StorageException {
		// The extracted account goes to the client as a whole, and a StorageException from the
		// extraction propagates.
		return new ScmManagerMergeRequestProvider(repositoryPath, new ScmManagerClient(
				extractCredentials(globalStorageSystem, projectStorageSystem, repositoryPath,
						ERepositoryConnector.SCM_MANAGER), LOGGER));
	}

	/**
	 * The base class uses this class for the follow-up annotation job.
	 */
	@Override
	protected Class<ScmManagerMergeRequestAnnotationTrigger> getMergeRequestAnnotationTriggerClass() {
		return ScmManagerMergeRequestAnnotationTrigger.class;
	}
}
