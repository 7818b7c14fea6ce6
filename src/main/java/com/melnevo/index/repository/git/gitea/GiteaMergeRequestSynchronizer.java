/*
 * Supplies a merge request synchronizer step for Gitea. The inherited step logic gets its
 * provider, repository path and change retriever class from the overrides here. The two step
 * parameters name the repository and the external account whose URI, username and password
 * authenticate the Gitea client.
 */
package com.melnevo.index.repository.git.gitea;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequest;

/** An analysis step that fetches all open pull requests of a Gitea repository with the connector's account. */
@AnalysisStep
public class GiteaMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<GiteaMergeRequestProvider, GiteaPullRequest> {

	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameter("repository-path")
	private String repositoryPath;

	@StepParameter("account-identifier")
	private String accountIdentifier;

	@Override
	protected GiteaMergeRequestProvider createMergeRequestProvider() throws StorageException {
		ExternalAccount credentials = getExternalAccount(accountIdentifier);
		// Each call builds a new provider and client from the account's URI, username and
		// password. The repository path given to the provider is the same one reported by
		// getRepositoryPath.
		return new GiteaMergeRequestProvider(repositoryPath,
				new GiteaClient(credentials.uri, credentials.username, credentials.password, LOGGER));
	}

	@Override
	protected String getRepositoryPath() {
		return repositoryPath;
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
		return GiteaChangeRetriever.class;
	}
}
