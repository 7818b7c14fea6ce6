/*
 * The job that builds an Azure DevOps pull request provider for a repository path given at call
 * time, once a service hook event has arrived. The credentials come from the global and project
 * storage systems through extractCredentials, using the Azure DevOps Git connector kind. The
 * provider wraps a client built from those credentials and the path. The job also names the
 * annotation trigger class that follows the update.
 */
package com.melnevo.index.repository.git.azure_devops;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestDto;

/** The job that updates an Azure DevOps pull request after a service hook event. */
public class AzureDevOpsGitMergeRequestUpdateTrigger extends
		MergeRequestUpdateTriggerBase<AzureDevOpsGitMergeRequestProvider, AzureDevOpsGitPullRequestDto, MergeRequestBuildJob> {

	/**
	 * Passed to every client the job creates.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected AzureDevOpsGitMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem, String repositoryPath) throws StorageException {
		// The connector kind tells extractCredentials which kind of connector's account to use for
		// this repository path.
		ExternalAccount credentials = extractCredentials(globalStorageSystem, projectStorageSystem, repositoryPath,
				ERepositoryConnector.AZURE_DEVOPS_GIT);
		// This builds the client the same way as the synchronizer step, so both paths talk to
		// Azure DevOps in the same way.
		return new AzureDevOpsGitMergeRequestProvider(repositoryPath,
				new AzureDevOpsGitClient(credentials, repositoryPath, StorageException::new, LOGGER));
	}

	@Override
	protected Class<AzureDevOpsGitMergeRequestAnnotationTrigger> getMergeRequestAnnotationTriggerClass() {
		// The Azure DevOps trigger that annotates the pull request after it has been updated.
		return AzureDevOpsGitMergeRequestAnnotationTrigger.class;
	}
}
