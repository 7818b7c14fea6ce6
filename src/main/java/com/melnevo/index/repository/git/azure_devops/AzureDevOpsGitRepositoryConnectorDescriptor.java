/*
 * Configures the Azure DevOps Git connector. It resolves credentials, builds a fresh client for
 * each operation, and fetches the repository description once through a memoized supplier; the
 * repository URI, hook filtering and hook creation all depend on that description.
 * ensureHookIsConfigured keeps service hooks pointed at the current web-hook end point. It first
 * moves hooks that still target the legacy url, then creates hooks only for the events that no
 * matching hook covers. The remaining getters return the synchronizer, retriever, persister,
 * content updater and annotation trigger classes for this connector.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.tfs.ISubscriptionRestClient;
import com.melnevo.core.utils.HttpRequestUtils;
import com.melnevo.index.repository.RepositoryChangePersisterBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitRepositoryDto;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Connector for Azure DevOps Git repositories.
 */
@ConnectorDescriptor
public class AzureDevOpsGitRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Hooks that target the base url plus this path are moved to AZURE_HOOK_END_POINT by
	 * ensureHookIsConfigured.
	 */
	private static final String LEGACY_AZURE_HOOK_END_POINT = "azure-devops-hook";

	/**
	 * Name of the end point where the WebHook sends commit notifications to.
	 */
	public static final String AZURE_HOOK_END_POINT = "api/azure-devops-git/web-hook";

	/**
	 * The service hook events we need to register to receive notifications about
	 * commits.
	 */
	@VisibleForTesting
	static final Set<String> SERVICE_HOOK_EVENTS = Set.of("git.push", "git.pullrequest.created",
			"git.pullrequest.updated");

	/**
	 * Connector for credentials
	 */
	@ExposeConnectorModule
	private final CredentialsConnectorModule credentialsModule = CredentialsConnectorModule
			.withoutValidation(CredentialsConnectorModule.ETrailingSlashHandling.KEEP_TRAILING_SLASH);

	private AzureDevOpsGitRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.AZURE_DEVOPS_GIT, LOGGER);

		autoExpose();
		hideOption("Enable Agentic Reviews for merge requests");
	}

	@VisibleForTesting
	AzureDevOpsGitRepositoryConnectorDescriptor(String repositoryName) {
		this();
		// Sets the inherited repositoryPath directly; getClient passes it to every client it
		// builds.
		repositoryPath = repositoryName;
	}

	/**
	 * Finds the Azure DevOps repository whose information we want to retrieve
	 * and memoizes it. This is needed because most of the other methods of the
	 * connector need information from the repository.
	 */
	private final SupplierWithException<AzureDevOpsGitRepositoryDto, ConnectorValidationException> memoizedRepository = SupplierWithException
			.memoize(this::fetchRepository);

	@Override
	protected ExternalAccount resolveExternalAccount() throws ConnectorValidationException {
		return credentialsModule.resolveExternalAccount(this.getContext().getExternalAccountProvider());
	}

	/**
	 * Fetches information about the Azure DevOps repository we want to retrieve.
	 */
	private AzureDevOpsGitRepositoryDto fetchRepository() throws ConnectorValidationException {
		// Credentials are resolved anew on each call. The service error's message has its HTML
		// tags removed before it is rethrown as ConnectorValidationException, and a null message
		// becomes an empty string.
		AzureDevOpsGitClient client = getClient();
		try {
			return client.getRepository(client.getRepositoryPath());
		} catch (ServiceCallException e) {
			String cleanMessage = HttpRequestUtils.removeHtmlTags(StringUtils.emptyIfNull(e.getMessage()));
			throw new ConnectorValidationException(cleanMessage, e);
		}
	}

	private AzureDevOpsGitRepositoryDto getRepository() throws ConnectorValidationException {
		// Only the first call runs fetchRepository; later calls reuse the memoized result.
		return memoizedRepository.get();
	}

	private AzureDevOpsGitClient getClient() throws ConnectorValidationException {
		ExternalAccount credentials = resolveExternalAccount();
		// This calls super.getRepositoryUri() rather than the override. The override goes through
		// getRepository, then fetchRepository, then back to getClient, so calling it here would
		// recurse.
		return new AzureDevOpsGitClient(super.getRepositoryUri().toString(), credentials.username, credentials.password,
				this.repositoryPath, ConnectorValidationException::new, LOGGER);
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		// Joins the client's repository url and "commit/{commitId}" with a slash, leaving the
		// {commitId} placeholder in the template.
		return concatenateNonEmptyWithSlash(getClient().getRepositoryUrl(), "commit/{commitId}");
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		// Commits shown inside a merge request use the same link as ordinary commits.
		return getCommitLinkTemplate();
	}

	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		// Reads the remote url of the memoized repository, so the first call triggers the
		// repository fetch.
		return parseUri(getRepository().getRemoteUrl());
	}

	@Override
	protected void ensureHookIsConfigured(ServerOptionIndex serverOptionIndex)
			throws StorageException, ServiceCallException, ConnectorValidationException {
		String legacyUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_AZURE_HOOK_END_POINT;
		String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + AZURE_HOOK_END_POINT;
		AzureDevOpsGitClient client = getClient();
		AzureDevOpsGitRepositoryDto repository = getRepository();

		// Replace hooks that still use the legacy url with hooks using the
		// current url
		List<ISubscriptionRestClient.Subscription> webHooks = client.getHookSubscriptions();
		// Both lookups scan the same subscription list, which is fetched once here and not re-read
		// after hooks are replaced.
		List<ISubscriptionRestClient.Subscription> existingLegacyWebHooks = filterHooksUsingUrlAndEvents(webHooks,
				legacyUrl, SERVICE_HOOK_EVENTS);
		if (!existingLegacyWebHooks.isEmpty()) {
			for (ISubscriptionRestClient.Subscription hook : existingLegacyWebHooks) {
				// Each legacy hook keeps its event type and is re-pointed at expectedUrl.
				client.replaceRepositoryWebHook(hook.id, repository.getId(), repository.getProjectId(), expectedUrl,
						hook.eventType);
			}
		}

		// Events covered by replaced legacy hooks count as done. If legacy hooks exist only for
		// git.push, the two pull request events remain.
		Set<String> remainingEvents = getEventsNotAvailableInWebHooks(existingLegacyWebHooks, SERVICE_HOOK_EVENTS);
		if (remainingEvents.isEmpty()) {
			return;
		}

		// Create missing hooks with the correct event types
		List<ISubscriptionRestClient.Subscription> existingWebHooks = filterHooksUsingUrlAndEvents(webHooks,
				expectedUrl, remainingEvents);

		// If there are at least as many matching hooks as remaining events, nothing is created.
		// For example, two remaining events and two matching hooks return here.
		if (existingWebHooks.size() >= remainingEvents.size()) {
			return;
		}

		// Only events without a hook at expectedUrl are created. With an existing
		// git.pullrequest.created hook, only git.pullrequest.updated is created.
		Set<String> hookEvents = getEventsNotAvailableInWebHooks(existingWebHooks, remainingEvents);
		client.createRepositoryWebHooks(repository.getId(), repository.getProjectId(), expectedUrl, hookEvents);
	}

	@VisibleForTesting
	List<ISubscriptionRestClient.Subscription> filterHooksUsingUrlAndEvents(
			List<ISubscriptionRestClient.Subscription> webHooks, String expectedUrl,
			Collection<String> expectedEvents) throws ConnectorValidationException {
		AzureDevOpsGitRepositoryDto repository = getRepository();
		// A hook matches only if it is enabled, targets expectedUrl, belongs to this repository
		// and project, and has one of the expected event types. The null checks come first, so
		// hooks without consumer or publisher inputs are dropped before those inputs are read.
		return CollectionUtils.filter(webHooks,
				hook -> hook.isEnabled() &&
						hook.consumerInputs != null && expectedUrl.equals(hook.consumerInputs.url) &&
						hook.publisherInputs != null && repository.getId().equals(hook.publisherInputs.repositoryId) &&
						repository.getProjectId().equals(hook.publisherInputs.projectId) &&
						CommonUtils.isOneOf(hook.eventType, expectedEvents));
	}

	/**
	 * Method to get events for which no WebHooks are installed on Azure Dev
	 * Ops.
	 */
	private static Set<String> getEventsNotAvailableInWebHooks(List<ISubscriptionRestClient.Subscription> webHooks,
			Collection<String> eventList) {
		List<String> existingEvents = CollectionUtils.map(webHooks, (subscription) -> subscription.eventType);
		// Returns the events from eventList that no given hook carries, for example {git.push,
		// git.pullrequest.created} minus [git.push] gives {git.pullrequest.created}.
		return CollectionUtils.subtract(eventList, existingEvents);
	}

	@Override
	public Class<? extends RepositoryChangeSynchronizerBase> getChangeSynchronizer() {
		return AzureDevOpsGitChangeSynchronizer.class;
	}

	@Override
	public Class<? extends RepositoryChangeRetrieverBase> getChangeRetriever() {
		return AzureDevOpsGitChangeRetriever.class;
	}

	@Override
	protected Class<? extends RepositoryChangePersisterBase> getChangePersister() {
		return AzureDevOpsGitChangePersister.class;
	}

	@Override
	public Class<AzureDevOpsGitMergeRequestSynchronizer> getPullRequestSynchronizerClass() {
		return AzureDevOpsGitMergeRequestSynchronizer.class;
	}

	@Override
	protected Class<? extends RepositoryContentUpdaterBase> getContentUpdater() {
		return AzureDevOpsGitContentUpdater.class;
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return AzureDevOpsGitMergeRequestAnnotationTrigger.class;
	}
}
