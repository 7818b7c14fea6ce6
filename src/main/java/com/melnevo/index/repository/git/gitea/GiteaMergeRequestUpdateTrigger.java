/*
 * Builds the merge request provider for a Gitea repository named by path and names the annotation
 * trigger class the inherited update logic works with. Unlike the synchronizer step, it takes
 * credentials from the storage systems passed in, not from step parameters.
 */
package com.melnevo.index.repository.git.gitea;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequest;

/** The job that updates a Gitea pull request after a webhook event. */
public class GiteaMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<GiteaMergeRequestProvider, GiteaPullRequest, MergeRequestBuildJob> {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected GiteaMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem, String repositoryPath) throws StorageException {
		// The base class's extractCredentials looks up the credentials for the GITEA connector
		// type and this repository path, in the global and project storage systems given by the
		// caller.
		ExternalAccount credentials = extractCredentials(globalStorageSystem, projectStorageSystem, repositoryPath,
				ERepositoryConnector.GITEA);
		return new GiteaMergeRequestProvider(repositoryPath,
				new GiteaClient(credentials.uri, credentials.username, credentials.password, LOGGER));
	}

	@Override
	protected Class<GiteaMergeRequestAnnotationTrigger> getMergeRequestAnnotationTriggerClass() {
		return GiteaMergeRequestAnnotationTrigger.class;
	}
}
