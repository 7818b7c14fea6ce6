/*
 * Looks up the external account that a repository connector is configured with and feeds its
 * identifier into trigger setup. resolveExternalAccount asks the context's external account
 * provider for the configured identifier and turns both an absent account and a storage failure
 * into ConnectorValidationException. setConnectorParameters records the identifier as a trigger
 * parameter and as the scheduling remote resource, then delegates to the URI-based superclass. The
 * accountIdentifier field must be set, by configuration or the testing setter, before either
 * method runs, because both dereference it.
 */
package com.melnevo.index.repository.base;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;

import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.TestOnly;
/**
 * Base class for repository connectors that need to fetch credentials from external accounts.
 */
public abstract class CredentialsBasedRepositoryConnectorDescriptorBase extends UriBasedRepositoryConnectorDescriptorBase {

	@ConfigExposed(name = "Account", description = "The account for this connector.", required = true, orderingHint = 20)
	protected AccountCredentials accountIdentifier;

	public static final String EXTERNAL_CREDENTIALS_NOT_FOUND_ERROR_MESSAGE = "External accounts not found: ";

	protected CredentialsBasedRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType,
			String defaultBranchName) {
		super(connectorType, defaultBranchName);
	}

	/**
	 * Tries to resolve the external account from the external account provider.
	 */
	@Override
	protected ExternalAccount resolveExternalAccount() throws ConnectorValidationException {
		try {
			// An empty lookup result becomes a validation error whose message is the constant
			// prefix plus the identifier, e.g. "External accounts not found: acc-1".
			ExternalAccount externalAccount = getContext().getExternalAccountProvider()
					.getExternalAccount(accountIdentifier.accountIdentifier()).orElseThrow(() -> new
							ConnectorValidationException(
							EXTERNAL_CREDENTIALS_NOT_FOUND_ERROR_MESSAGE + accountIdentifier.accountIdentifier()));
			return externalAccount;
		} catch (StorageException e) {
			// The StorageException is kept as the cause, so callers handle one exception type for
			// both a failed lookup and a missing account.
			throw new ConnectorValidationException(
					"Error initializing account based repository from account " + accountIdentifier.accountIdentifier()
							+ ": " + e.getMessage(), e);
		}
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder<?> triggerBuilder,
			ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// The same identifier is also handed to the RateLimitableResource configured for
		// scheduling below.
		triggerBuilder.setTriggerParameter("account-identifier", getAccountIdentifier());

		// Account based trigger may fetch data from remote resources (repositories)
		triggerBuilder
				.configureScheduling(config -> config.setRemoteResource(new RateLimitableResource(getAccountIdentifier())));

		// The superclass's parameters are added after the account ones.
		super.setConnectorParameters(triggerBuilder, triggerCreator);
	}

	/**
	 * Testing method to directly set the account identifier.
	 */
	@TestOnly
	public void setAccountIdentifierForTesting(AccountCredentials accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}

	/**
	 * Returns the identifier of the external  account.
	 */
	public String getAccountIdentifier() {
		return accountIdentifier.accountIdentifier();
	}
}
