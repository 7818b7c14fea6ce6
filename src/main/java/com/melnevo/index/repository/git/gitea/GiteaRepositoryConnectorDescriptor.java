/*
 * Describes the Gitea repository connector. It names the step classes for change synchronizing,
 * retrieving, persisting, updating and merge requests, builds commit link templates and registers
 * the repository webhook. Credentials come from the exposed credentials module, and each API
 * operation builds a fresh GiteaClient from them and the base-class server URI. validate checks
 * the repository path first, then the account's permissions, depending on the webhook and voting
 * settings.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.RepositoryChangePersisterBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.gitea.data.GiteaRepository;
import com.melnevo.index.repository.git.gitea.data.GiteaRepositoryPermissions;
import com.melnevo.index.repository.git.gitea.data.GiteaWebhook;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;

@ConnectorDescriptor
public class GiteaRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@ExposeConnectorModule
	private final CredentialsConnectorModule credentialsModule = CredentialsConnectorModule.withoutValidation(
			CredentialsConnectorModule.ETrailingSlashHandling.KEEP_TRAILING_SLASH);

	public static final String GITEA_WEBHOOK_ENDPOINT = "api/gitea/web-hook";

	public GiteaRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GITEA, LOGGER);

		defaultBranchName = GiteaUtils.MAIN_BRANCH;

		autoExpose();

		hideOption("Enable Agentic Reviews for merge requests");
	}

	@Override
	protected ExternalAccount resolveExternalAccount() throws ConnectorValidationException {
		return credentialsModule.resolveExternalAccount(getContext().getExternalAccountProvider());
	}

	@Override
	public Class<GiteaMergeRequestSynchronizer> getPullRequestSynchronizerClass() {
		return GiteaMergeRequestSynchronizer.class;
	}

	@Override
	public Class<? extends RepositoryChangeSynchronizerBase> getChangeSynchronizer() {
		return GiteaChangeSynchronizer.class;
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return GiteaMergeRequestAnnotationTrigger.class;
	}

	@Override
	public Class<? extends RepositoryChangeRetrieverBase> getChangeRetriever() {
		return GiteaChangeRetriever.class;
	}

	@Override
	protected Class<? extends RepositoryChangePersisterBase> getChangePersister() {
		return GiteaChangePersister.class;
	}

	@Override
	protected Class<? extends RepositoryContentUpdaterBase> getContentUpdater() {
		return GiteaContentUpdater.class;
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		// Calls super.getRepositoryUri because this class's own override queries the API and
		// returns the clone URL. Empty parts are skipped, and the template ends in the repository
		// path followed by commit/{commitId}.
		return concatenateNonEmptyWithSlash(super.getRepositoryUri().toString(), getRepositoryPath(), "commit/{commitId}");
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		// The {mergeRequestId} and {commitId} placeholders are left for later substitution, and
		// the server address again comes from the base class.
		return concatenateNonEmptyWithSlash(super.getRepositoryUri().toString(), getRepositoryPath(),
				"pulls/{mergeRequestId}/commits/{commitId}");
	}

	/**
	 * Resolves the account anew on every call, so each caller gets its own client pointed at the
	 * base-class URI.
	 */
	private @NonNull GiteaClient getClient() throws ConnectorValidationException {
		ExternalAccount credentials = this.resolveExternalAccount();
		return new GiteaClient(super.getRepositoryUri().toString(), credentials.username, credentials.password, LOGGER);
	}

	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		// Each call resolves credentials and makes one repository API request, and failures
		// surface as ConnectorValidationException.
		return parseUri(GiteaUtils.getRepositoryCloneUrl(getClient(), this.repositoryPath));
	}

	@Override
	protected void ensureHookIsConfigured(ServerOptionIndex serverOptionIndex)
			throws StorageException, ServiceCallException, ConnectorValidationException {
		// Plain concatenation, so no slash is added between the base URL and the endpoint path.
		String webhookUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + GITEA_WEBHOOK_ENDPOINT;
		String[] eventsOfInterest = {
			"push",
			"pull_request"
		};

		PlatformRepositoryIdentifier repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryPath(this.getRepositoryPath());
		GiteaClient client = getClient();

		List<GiteaWebhook> existingHooks = client.getRepositoryWebhooks(repositoryIdentifier);

		// An existing hook counts only if its URL is exactly equal, it is active, and its events
		// include both push and pull_request. Extra events do not matter, so push, pull_request
		// and issues still matches.
		boolean hookAlreadyExists = existingHooks.stream()
				.anyMatch(webhook -> webhookUrl.equals(webhook.config().url())
						&& webhook.active()
						&& CollectionUtils.asHashSet(webhook.events()).containsAll(Arrays.asList(eventsOfInterest)));
		if (hookAlreadyExists) {
			return;
		}

		// Register the pull-request-only event alongside "push".
		String[] eventsFinal = {
			"push",
			"pull_request_only",
		};

		// Otherwise a new hook is created, and existing hooks with the same URL that failed the
		// check are left untouched.
		client.createRepositoryWebhook(repositoryIdentifier, webhookUrl, eventsFinal);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// Rejects a repository path that cannot be split, with the ConnectorValidationException
		// constructor building the error. This runs before the permission check, so a malformed
		// path never reaches the API.
		GitRepositoryManagementConnectorDescriptorBase.splitRepositoryPath(getRepositoryPath(),
				ConnectorValidationException::new);
		validatePermissions();
	}

	private void validatePermissions() throws ConnectorValidationException {
		boolean isVotingEnabled = findingsIntegrationEnabled && findingsVotingEnabled;
		// With webhook creation off and voting off, no permission is needed and the API is not
		// contacted.
		if (this.disableAutomaticWebhookCreation && !isVotingEnabled) {
			return;
		}
		GiteaRepositoryPermissions giteaRepositoryPermissions = fetchRepositoryPermissions();
		if (giteaRepositoryPermissions.admin()) {
			return;
		}

		// %1$s names the missing permission, and %2$s names the feature in both places.
		String missingPermissionMessage = "Missing permissions! "
				+ "Melnevo needs %1$s for %2$s. Please either disable %2$s or grant the required permissions.";
		// Admin was already ruled out, so this throws whenever automatic webhook creation is
		// enabled.
		if (!this.disableAutomaticWebhookCreation) {
			throw new ConnectorValidationException(String.format(missingPermissionMessage,
					"admin access to the repository", "automatic webhook creation"));
		}
		// Reached only with webhook creation disabled, so voting alone needs push permission: a
		// non-admin account with push passes, one without fails.
		if (isVotingEnabled && !giteaRepositoryPermissions.push()) {
			throw new ConnectorValidationException(
					String.format(missingPermissionMessage, "write access to the code of the repository",
							"'Voting for Findings'"));
		}
	}

	private GiteaRepositoryPermissions fetchRepositoryPermissions() throws ConnectorValidationException {
		GiteaRepository giteaRepository;
		try {
			giteaRepository =
					getClient().getRepository(PlatformRepositoryIdentifier.fromRepositoryPath(this.getRepositoryPath()));
		} catch (ServiceCallException e) {
			// Wraps API failures so that callers of validate see only
			// ConnectorValidationException, with the cause kept.
			throw new ConnectorValidationException(
					"Could not fetch information about the repository to validate the required permissions.", e);
		}
		return giteaRepository.permissions();
	}

}
