/*
 * Configures a repository connector for SCM-Manager, where most calls go through a client that is
 * built fresh from the resolved credentials and the base class's repository URI. validate checks
 * the repository path format first, then runs the base checks, and then, unless automatic webhook
 * creation is disabled, reads the instance URL setting from the server to confirm access. The
 * overridden repository URI is the HTTP clone URL that the server reports, so it costs one remote
 * call each time it is read, including when commit links are built. Hook setup writes this
 * server's base URL into the repository's settings through the same client. The class getters at
 * the end name the SCM-Manager types used for synchronizing, retrieving, persisting, voting and
 * content updates.
 */
package com.melnevo.index.repository.git.scm_manager;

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

import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

@ConnectorDescriptor
public class ScmManagerRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Relative endpoint path for SCM-Manager web hooks, written without a leading slash.
	 */
	public static final String SCM_MANAGER_HOOK_END_POINT = "api/scm-manager/web-hook";

	/**
	 * Credentials module exposed to the connector configuration; it is built without validation
	 * and keeps trailing slashes.
	 */
	@ExposeConnectorModule
	private final CredentialsConnectorModule credentialsModule = CredentialsConnectorModule
			.withoutValidation(CredentialsConnectorModule.ETrailingSlashHandling.KEEP_TRAILING_SLASH);

	public ScmManagerRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.SCM_MANAGER, LOGGER);
		hideOption("Findings badge position");
		autoExpose();
		hideOption("Enable Agentic Reviews for merge requests");
	}

	@Override
	protected ExternalAccount resolveExternalAccount() throws ConnectorValidationException {
		return credentialsModule.resolveExternalAccount(getContext().getExternalAccountProvider());
	}

	/**
	 * A new client is created on every call. It uses super.getRepositoryUri() rather than the
	 * override below, because the override itself calls getClient and would otherwise recurse
	 * without end.
	 */
	private ScmManagerClient getClient() throws ConnectorValidationException {
		ExternalAccount credentials = this.resolveExternalAccount();
		return new ScmManagerClient(super.getRepositoryUri().toString(), credentials.username, credentials.password,
				LOGGER);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// The result is discarded; the call only makes a malformed repository path fail before the
		// base validation and before any server call.
		GitRepositoryManagementConnectorDescriptorBase.splitRepositoryPath(repositoryPath,
				ConnectorValidationException::new);
		super.validate();

		try {
			// When automatic webhook creation is disabled, validation makes no server request at
			// all.
			if (!disableAutomaticWebhookCreation) {
				getClient().getMelnevoInstanceUrl(
						PlatformRepositoryIdentifier.fromRepositoryPath(getRepositoryPath()));
			}
		} catch (ServiceCallException e) {
			// Any service failure here is reported as a missing MELNEVO role, including network
			// errors.
			throw new ConnectorValidationException(
					"The configured SCM-Manager user lacks the permission role MELNEVO on this repository.", e);
		}
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		return concatenateNonEmptyWithSlash(getRepositoryUri().toString(), "code/changeset/{commitId}");
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		// Commits inside merge requests use the same link as plain commits.
		return getCommitLinkTemplate();
	}

	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		// The server reports the repository's HTTP clone URI. An empty answer becomes a validation
		// error that names the repository path, and a service failure is wrapped in a validation
		// error.
		try {
			return getClient()
					.getRepositoryHttpCloneUri(
							PlatformRepositoryIdentifier.fromRepositoryPath(getRepositoryPath()))
					.orElseThrow(() -> new ConnectorValidationException(
							"Could not retrieve clone URL for repository: " + repositoryPath));
		} catch (ServiceCallException e) {
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	protected void ensureHookIsConfigured(ServerOptionIndex serverOptionIndex)
			throws StorageException, ServiceCallException, ConnectorValidationException {
		// Stores this server's base URL in the repository's settings on SCM-Manager; no web hook
		// is listed or created here.
		getClient().putMelnevoInstanceUrl(
				PlatformRepositoryIdentifier.fromRepositoryPath(getRepositoryPath()),
				BaseUrlOption.getBaseUrl(serverOptionIndex));
	}

	@Override
	public Class<ScmManagerMergeRequestSynchronizer> getPullRequestSynchronizerClass() {
		return ScmManagerMergeRequestSynchronizer.class;
	}

	@Override
	public Class<? extends RepositoryChangeSynchronizerBase> getChangeSynchronizer() {
		return ScmManagerChangeSynchronizer.class;
	}

	@Override
	public Class<? extends RepositoryChangeRetrieverBase> getChangeRetriever() {
		return ScmManagerChangeRetriever.class;
	}

	@Override
	protected Class<? extends RepositoryChangePersisterBase> getChangePersister() {
		return ScmManagerChangePersister.class;
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return ScmManagerMergeRequestAnnotationTrigger.class;
	}

	@Override
	protected Class<? extends RepositoryContentUpdaterBase> getContentUpdater() {
		return ScmManagerContentUpdater.class;
	}
}
