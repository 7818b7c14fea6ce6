/*
 * An analysis step that builds the merge request provider for one repository from its step
 * parameters, leaving the synchronization itself to the base class. It looks up the external
 * account named by the account identifier, creates a client from its URI, username and password,
 * and pairs it with an API-only fetch strategy backed by the webhook payload index. The step's
 * build include/exclude parameters are handed to the provider for build job filtering.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerRepositoryIdentifier;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.repository.base.IncludeExcludeStepParameter;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.index.BitbucketServerWebhookPayloadIndex;
import com.melnevo.index.repository.git.bitbucket.server.merge_request_fetch_strategy.BitbucketServerMergeRequestDataFetchStrategyFactory;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An analysis step that fetches all open pull requests from bitbucket and creates a {@link BitbucketServerClient} for
 * the specified host from the credentials the step is provided.
 */
@AnalysisStep
public class BitbucketServerMergeRequestSynchronizer extends
		MergeRequestSynchronizerBase<BitbucketServerMergeRequestProvider, BitbucketServerPullRequest> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Parsed into a Bitbucket Server repository identifier for the provider and also returned
	 * unchanged by getRepositoryPath.
	 */
	@StepParameter(value = "repository-path")
	private String repositoryPath;

	/**
	 * Names the external account whose URI and credentials are used to build the client.
	 */
	@StepParameter(value = "account-identifier")
	private String accountIdentifier;

	/**
	 * Parameters carrying the "build-" prefix form the include/exclude patterns that the provider
	 * passes on to its build job handler.
	 */
	@StepParameterObject(namePrefix = "build-")
	private final IncludeExcludeStepParameter<IncludeExcludeRegexSupport> buildPatternSupport = new IncludeExcludeStepParameter<>(
			IncludeExcludeRegexSupport::new);

	/**
	 * Declared with read-write access and handed to the fetch strategy together with the client.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BitbucketServerWebhookPayloadIndex webhookPayloadIndex;

	@Override
	protected BitbucketServerMergeRequestProvider createMergeRequestProvider() throws StorageException {
		ExternalAccount credentials = getExternalAccount(accountIdentifier);
		BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username,
				credentials.password, LOGGER);
		// Unlike the update trigger, which uses the cache-first strategy, this step uses the
		// API-only strategy for the same client and index.
		return new BitbucketServerMergeRequestProvider(
				BitbucketServerRepositoryIdentifier.fromRepositoryPath(repositoryPath), client,
				BitbucketServerMergeRequestDataFetchStrategyFactory.createApiOnlyStrategy(client,
						webhookPayloadIndex), buildPatternSupport.get());
	}

	@Override
	protected String getRepositoryPath() {
		return repositoryPath;
	}

	/**
	 * Tells the base class which change retriever belongs with this Bitbucket Server step.
	 */
	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
		return BitbucketServerChangeRetriever.class;
	}
}
