/*
 * Creates the GitLab merge request provider for the base update trigger. Unlike the synchronizer
 * step, it gets everything from storage, keyed by the repository path and the GITLAB connector
 * type. Credentials give the client its URI and password, and the stored connector configuration
 * supplies the build include/exclude patterns through VotingConnectorUtils. It also names the
 * GitLab annotation trigger class.
 */
package com.melnevo.index.repository.git.gitlab;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommitStatus;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;

/** The job that updates a GitLab merge request after a webhook event. */
public class GitLabMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<GitLabMergeRequestProvider, GitLabMergeRequest, GitLabCommitStatus> {

	/**
	 * Shared by every client this trigger creates.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Both storage systems are needed because credentials are extracted from global and project
	 * storage, while the connector configuration is read from project storage only.
	 */
	@Override
	protected GitLabMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem, String repositoryPath) throws StorageException {
		// The GITLAB constant selects the connector whose account applies to this repository path.
		ExternalAccount credentials = extractCredentials(globalStorageSystem, projectStorageSystem, repositoryPath,
				ERepositoryConnector.GITLAB);
		// Looked up separately from the credentials because the build patterns live in the
		// connector configuration.
		ConnectorConfiguration connector = extractConnectorConfiguration(projectStorageSystem, repositoryPath,
				ERepositoryConnector.GITLAB);
		// Same provider construction as the synchronizer step, but the build patterns come from
		// the stored connector configuration instead of step parameters.
		return new GitLabMergeRequestProvider(repositoryPath,
				new GitLabClient(credentials.uri, credentials.password, LOGGER),
				VotingConnectorUtils.getBuildIncludeExcludePatterns(connector));
	}

	/**
	 * The base class uses this class for the follow-up annotation job.
	 */
	@Override
	protected Class<GitLabMergeRequestAnnotationTrigger> getMergeRequestAnnotationTriggerClass() {
		return GitLabMergeRequestAnnotationTrigger.class;
	}
}
