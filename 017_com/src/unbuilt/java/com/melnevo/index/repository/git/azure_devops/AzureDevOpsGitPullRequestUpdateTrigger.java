/*
 * Supplies the Azure DevOps pieces of the generic pull request update flow. These include fetching
 * a pull request with the credentials stored for the repository, judging whether it is closed,
 * reading its source head commit and normalized target branch, and creating the annotation trigger
 * that publishes results. A new client is built on every fetch; nothing is cached between calls.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.tfs.IPullRequestRestClient;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.common.PullRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;

import java.io.IOException;
import java.net.URISyntaxException;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Responsible for evaluating changes triggered by a pull request update.
 */
public class AzureDevOpsGitPullRequestUpdateTrigger extends PullRequestUpdateTriggerBase<IPullRequestRestClient.PullRequest> {

	@Override
	protected IPullRequestRestClient.PullRequest fetchPullRequest(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, String repositoryName, long pullRequestId)
			throws StorageException, ServiceCallException, URISyntaxException, IOException,
			ProjectConfigurationException {
		// Credentials are looked up by repository name for the Azure DevOps Git connector type,
		// using both the global and the project storage systems.
		ExternalCredentials credentials = GitLabMergeRequestUpdateTrigger.extractCredentials(globalStorageSystem,
				projectStorageSystem, repositoryName, ERepositoryConnector.AZURE_DEVOPS_GIT);
		AzureDevOpsGitClient client = new AzureDevOpsGitClient(credentials.uri, credentials.username,
				credentials.password, repositoryName);
		// The long id is narrowed to int because the client takes int ids.
		return client.getPullRequest((int) pullRequestId);
	}

	@Override
	protected boolean isClosed(IPullRequestRestClient.PullRequest pullRequest) {
		// Any status other than exactly "active", including null, counts as closed.
		return !"active".equals(pullRequest.getStatus());
	}

	@Override
	protected String getSourceHeadCommitSha1(IPullRequestRestClient.PullRequest pullRequest) {
		// The last merge source commit is taken as the head of the source branch.
		return pullRequest.getLastMergeSourceCommitId();
	}

	@Override
	protected String getTargetBranch(IPullRequestRestClient.PullRequest pullRequest) {
		// Turns a full ref into a branch name, e.g. "refs/heads/main" becomes "main".
		return StringUtils.stripPrefix(pullRequest.getTargetBranch(), "refs/heads/");
	}

	@Override
	protected PullRequestAnnotationTriggerBase createPullRequestAnnotationTrigger() {
		return new AzureDevOpsGitPullRequestAnnotationTrigger();
	}

}
