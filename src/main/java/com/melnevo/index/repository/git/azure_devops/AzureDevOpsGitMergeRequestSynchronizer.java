/*
 * An analysis step that builds the pull request provider for one Azure DevOps Git repository from
 * its injected step parameters. createMergeRequestProvider looks up the external account named by
 * the account-identifier parameter and wraps a client built from it and the repository path in the
 * provider. The other two overrides give the base class the same repository path and the change
 * retriever class. The fields are read, not checked, so they must be injected before the provider
 * is created.
 */
package com.melnevo.index.repository.git.azure_devops;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestDto;

/** An analysis step that fetches all active pull requests of an Azure DevOps Git repository. */
@AnalysisStep
public class AzureDevOpsGitMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<AzureDevOpsGitMergeRequestProvider, AzureDevOpsGitPullRequestDto> {

	/**
	 * Handed to each client this step creates, which receives it together with the credentials.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameter("repository-path")
	private String repositoryPath;

	@StepParameter("account-identifier")
	private String accountIdentifier;

	@Override
	protected AzureDevOpsGitMergeRequestProvider createMergeRequestProvider() throws StorageException {
		// The account is found by the identifier parameter; any failure of the lookup surfaces as
		// the StorageException this method declares.
		ExternalAccount credentials = getExternalAccount(accountIdentifier);
		// StorageException::new is passed to the client, so the client can create the same
		// exception type this method throws.
		return new AzureDevOpsGitMergeRequestProvider(repositoryPath,
				new AzureDevOpsGitClient(credentials, repositoryPath, StorageException::new, LOGGER));
	}

	@Override
	protected String getRepositoryPath() {
		return repositoryPath;
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
		return AzureDevOpsGitChangeRetriever.class;
	}
}
