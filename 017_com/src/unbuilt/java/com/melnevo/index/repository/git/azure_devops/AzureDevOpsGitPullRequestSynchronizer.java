package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.tfs.IPullRequestRestClient;
import com.melnevo.index.repository.git.common.PullRequestSynchronizerBase;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * A processor that fetches the pull requests that are currently active and re-associates each of them in the merge
 * request index with its latest source commit and target branch.
 */
@ASolmeRioProcessor
public class AzureDevOpsGitPullRequestSynchronizer extends PullRequestSynchronizerBase {

	/**
	 * The name of the repository whose pull requests are synchronized.
	 */
	@ASolmeRioFieldParameter(parameter = "repository-name", attribute = "value")
	public String repositoryName;

	/**
	 * An identifier that maps to credentials that contain the personal access token authorized to the project provided
	 * by the repository.
	 */
	@ASolmeRioFieldParameter(parameter = "auth", attribute = "account-credentials")
	public String accountIdentifier;

	@Override
	public Void process() throws SolmeRioException {
		ExternalCredentials credentials;
		try {
			// Credentials supply the service URI and personal access token for the client.
			credentials = getExternalCredentials(accountIdentifier);

			AzureDevOpsGitClient client = new AzureDevOpsGitClient(credentials.uri, credentials.username,
					credentials.password, repositoryName);

			// Only active pull requests are reassociated; closed ones are left untouched here.
			List<IPullRequestRestClient.PullRequest> pullRequests = client.getActivePullRequests(client.getRepositoryName());
			for (IPullRequestRestClient.PullRequest pullRequest : pullRequests) {
				// Associates each pull request with the latest source commit it was merged from,
				// keyed by the configured repository name.
				mergeRequestIndex.reassociateMergeRequest(repositoryName, pullRequest.getId(),
						pullRequest.getLastMergeSourceCommitId(), pullRequest.getTargetBranch());
			}

		} catch (RepositoryException | URISyntaxException | IOException | ProjectConfigurationException e) {
			// All failures abort the processor; pull requests already reassociated stay changed.
			throw new SolmeRioException(e);
		}

		// The processor has no result value.
		return null;
	}

}
