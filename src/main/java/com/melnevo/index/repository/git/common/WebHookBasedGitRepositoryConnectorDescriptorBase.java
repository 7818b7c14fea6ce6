package com.melnevo.index.repository.git.common;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.option.server.ServerOptionIndex;

/**
 * Base class of the descriptors of platforms that notify Melnevo with webhooks about pushes and merge requests. When
 * the configuration is stored, the webhook is created on the platform unless that is disabled.
 */
public abstract class WebHookBasedGitRepositoryConnectorDescriptorBase
		extends GitRepositoryManagementConnectorDescriptorBase {

	@ConfigExposed(name = "Disable automatic webhook creation", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "If set, Melnevo does not create the webhook on the platform. It then has to be set up manually.")
	protected boolean disableAutomaticWebhookCreation = false;

	/** Read by the webhook services: webhooks caused by the configured account's user (Melnevo itself) are ignored. */
	@ConfigExposed(name = "Ignore webhooks from configured user", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "If set, webhooks triggered by the user of the configured account (usually Melnevo itself) do not update the merge requests.")
	protected boolean ignoreWebhooksFromConfiguredUser = false;

	/** The logger of the concrete connector, for reporting webhook problems. */
	private final Logger logger;

	/** Constructor. */
	protected WebHookBasedGitRepositoryConnectorDescriptorBase(ERepositoryConnector type, Logger logger) {
		super(type);
		this.logger = logger;
	}

	@Override
	protected void autoExpose() {
		super.autoExpose();
		if (!enableIgnoreWebhooksFromUserOption()) {
			hideOption("Ignore webhooks from configured user");
		}
	}

	/** Whether the platform offers the option to ignore webhooks from the configured user. */
	protected boolean enableIgnoreWebhooksFromUserOption() {
		return false;
	}

	/** The connector's steps (e.g. the change synchronizer) connect to the repository's URI. */
	@Override
	protected void setConnectorParameters(TriggerBuilder<?> triggerBuilder,
			ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.setConnectorParameters(triggerBuilder, triggerCreator);
		triggerBuilder.setTriggerParameter("repository-uri", getRepositoryUri().toString());
	}

	/** Creates (or updates) the webhook for Melnevo on the platform if it does not exist. */
	protected abstract void ensureHookIsConfigured(ServerOptionIndex serverOptionIndex)
			throws StorageException, ServiceCallException, ConnectorValidationException;

	@Override
	public void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem)
			throws StorageException, ConnectorValidationException {
		super.storeConfigurationDataInternal(projectStorageSystem);
		if (disableAutomaticWebhookCreation) {
			return;
		}
		try {
			ensureHookIsConfigured(getContext().getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class));
		} catch (ServiceCallException e) {
			logger.warn("Could not configure the webhook for repository '{}': {}", getRepositoryPath(),
					e.getMessage(), e);
		}
	}
}
