package com.melnevo.core.analysis.configuration.model.connectors.authentication;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorModuleBase;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Optional;

import org.solmerio.engine.core.optional.OptionalWithException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/** Connector definition for all source code providers that require to authenticate using a username/password. */
public class CredentialsConnectorModule extends ConnectorModuleBase {

	/** Ordering hint for the account setting. */
	private static final int ACCOUNT_ORDERING_HINT = 20;

	/** The key used for the account identifier parameter. */
	public static final String ACCOUNT_IDENTIFIER = "Account";

	/** A no-op account details validation. */
	private static final AccountDetailsValidation NO_ACCOUNT_DETAILS_VALIDATION = (uri, username, password) -> {
		/* just do nothing */ };

	/** Error that is thrown when external accounts are not present. */
	public static final String EXTERNAL_CREDENTIALS_NOT_FOUND_ERROR_MESSAGE = "External accounts not found: ";

	/** Placeholder for when an account identifier is not available in the UI. */
	public static final String UNAVAILABLE_ACCOUNT_IDENTIFIER = "account identifier unavailable";

	/** Configuration option to select the external account in the UI. */
	@ConfigExposed(name = ACCOUNT_IDENTIFIER, orderingHint = ACCOUNT_ORDERING_HINT, description =
			"The account for this connector.", required = true)
	private @Nullable AccountCredentials account;

	/** Additional validation that should be performed on the credentials. */
	private final AccountDetailsValidation accountDetailsValidation;

	/** An option to configure the handling of trailing slashes in the configured URI. */
	private final ETrailingSlashHandling trailingSlashHandling;

	/** The scope to be used for account credential validation in the validate() step. */
	private final EValidationScope validationScope;

	/** Constructor. */
	public CredentialsConnectorModule(AccountDetailsValidation accountDetailsValidation,
									  ETrailingSlashHandling trailingSlashHandling,
									  EValidationScope validationScope) {
		this.accountDetailsValidation = accountDetailsValidation;
		this.trailingSlashHandling = trailingSlashHandling;
		this.validationScope = validationScope;
	}

	/**
	 * Constructor.
	 *
	 * @param accountDetailsValidation Additional account credential validation.
	 * @param trailingSlashHandling    Whether trailing slashes should be kept in URIs.
	 */
	public CredentialsConnectorModule(AccountDetailsValidation accountDetailsValidation,
									  ETrailingSlashHandling trailingSlashHandling) {
		// Production default checks both the account and that its URI is reachable.
		this(accountDetailsValidation, trailingSlashHandling, EValidationScope.ACCOUNT_AND_CONNECTION);
	}

	/**
	 * Use this constructor for testing. It uses default implementations for additional details validation and
	 * trailing slash handling.
	 */
	@TestOnly
	public CredentialsConnectorModule() {
		// ACCOUNT_ONLY with a no-op hook means validation only checks that the account resolves,
		// without contacting its URI.
		this(NO_ACCOUNT_DETAILS_VALIDATION, ETrailingSlashHandling.KEEP_TRAILING_SLASH, EValidationScope.ACCOUNT_ONLY);
	}

	/**
	 * Creates a module that performs no validations against external sources. Use this for connectors that have
	 * credentials, but external sources must not be contacted during configuration.
	 */
	public static CredentialsConnectorModule withoutValidation(ETrailingSlashHandling trailingSlashHandling) {
		// NONE skips even the account lookup, not just the connection check.
		return new CredentialsConnectorModule(NO_ACCOUNT_DETAILS_VALIDATION, trailingSlashHandling,
				EValidationScope.NONE);
	}

	/** Returns the account identifier when set. */
	public static Optional<String> getAccountIdentifier(ConnectorDescriptorBase connector) {
		// Empty when the connector has no such option; the value is always read for the default
		// code scope.
		return Optional.ofNullable(connector.getOptionByName(CredentialsConnectorModule.ACCOUNT_IDENTIFIER)).map(
				option -> option.retrieveValueAsString(CodeScopeName.DEFAULT));
	}

	/**
	 * If Account identifier in metadata, generates the credentials for the account identifier.
	 *
	 * @param optionName           identifier of the account option to set, for example
	 *                             {@link CredentialsConnectorModule#ACCOUNT_IDENTIFIER}.
	 *                             The value of that option will be read, interpreted as an account identifier and the
	 *                             corresponding account will be looked up in storage.
	 * @param connector   The configuration that needs an account option to be set to a
	 *                             previously stored identifier. The retrieved identifier will be written into the
	 *                             {@link CredentialsConnectorModule#ACCOUNT_IDENTIFIER} option.
	 * @param externalAccountIndex The index where we have collected all existing accounts.
	 */
	public static void setGeneratedAccountCredentialsOption(String optionName,
															ConnectorConfiguration connector,
															ExternalAccountIndex externalAccountIndex) throws ProjectConfigurationException {
		String optionValue = connector.getOptionValue(optionName);
		try {
			// Nothing is written when the option is unset or when no account matches the
			// identifier; the option then keeps its previous value.
			OptionalWithException.ofNullable(optionValue).flatMap(
					accountIdentifier -> AccountCredentials.createOptionsFromAutoGeneratedIdentifier(accountIdentifier,
							externalAccountIndex)).ifPresent(
					account -> connector.setOptionValue(ACCOUNT_IDENTIFIER, account.accountName));
		} catch (StorageException e) {
			// Storage failures during the lookup are rethrown with the raw identifier so the
			// failing option value can be traced.
			throw new ProjectConfigurationException("Could not generate account from identifier: " + optionValue, e);
		}
	}

	/** Sets the account credentials. */
	public void setExternalAccount(AccountCredentials credentials) {
		this.account = credentials;
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
	}

	@Override
	protected void validate(ConfigurationInitializationContext context) throws ConnectorValidationException {
		// Validation goes through the scope, so under NONE the account is never resolved and no
		// lookup or connection is attempted; the supplier defers the lookup until the scope asks
		// for it.
		this.validationScope.validate(() -> resolveExternalAccount(context.getExternalAccountProvider()),
				accountDetailsValidation);
	}

	/** Cleans up and validates the submitted configuration. */
	private String preprocessUri(String uri)
			throws ConnectorValidationException {
		// Trimming runs before the emptiness check, so a URI of only "/" is rejected under
		// STRIP_TRAILING_SLASH but kept under KEEP_TRAILING_SLASH.
		uri = trailingSlashHandling.trim(uri);
		if (StringUtils.isEmpty(uri)) {
			throw new ConnectorValidationException("Please enter a valid url!");
		}
		return uri;
	}

	/** Validates URI URL formatting and attempts to connect to it. */
	private static void validateHttpConnection(String uri) throws ConnectorValidationException {
		try {
			// Malformed or non-absolute URIs surface as IllegalArgumentException from URI.create
			// or toURL and are reported like connection failures.
			URL url = URI.create(uri).toURL();
			URLConnection connection = url.openConnection();
			// Opening the connection alone does no network I/O; connect() is what actually
			// contacts the host.
			connection.connect();
		} catch (IOException | IllegalArgumentException e) {
			throw new ConnectorValidationException("Could not connect to: " + uri, e);
		}
	}

	/** Resolves the current account. */
	public ExternalAccount resolveExternalAccount(IExternalAccountProvider externalAccountProvider)
			throws ConnectorValidationException {
		try {
			String accountName = getCredentialsName();
			// A name that has no stored account, including the placeholder returned while no
			// account is set, ends here with a validation error that names it.
			ExternalAccount externalAccount = externalAccountProvider.getExternalAccount(accountName)
					.orElseThrow(() -> new ConnectorValidationException(
							EXTERNAL_CREDENTIALS_NOT_FOUND_ERROR_MESSAGE + accountName));
			// Returns a copy whose URI has passed through the trailing slash handling and the
			// emptiness check, so validations see the same URI the connector will use.
			return new ExternalAccount(
					externalAccount.accountName,
					preprocessUri(externalAccount.uri),
					externalAccount.username,
					externalAccount.password,
					externalAccount.connectorTypeInfo
			);
		} catch (StorageException e) {
			throw new ConnectorValidationException("Failed to resolve external accounts.", e);
		}
	}

	/**
	 * Sets the necessary information on the trigger builder for the module to work in the analysis.
	 */
	public void applyToTrigger(TriggerBuilder<?> triggerBuilder) {
		applyAccountToTrigger(triggerBuilder, getCredentialsName());
	}

	/** Sets the given account identifier as parameter on the trigger builder. */
	public static void applyAccountToTrigger(TriggerBuilder<?> triggerBuilder, String accountIdentifier) {
		triggerBuilder.setTriggerParameter("account-identifier", accountIdentifier);
	}

	/** Returns the current account credentials name. */
	public String getCredentialsName() {
		// Falls back to a placeholder instead of null, so callers like applyToTrigger always get a
		// non-null string even before an account is set.
		return Optional.ofNullable(account)
				.map(AccountCredentials::accountIdentifier)
				.orElse(UNAVAILABLE_ACCOUNT_IDENTIFIER);
	}

	public enum ETrailingSlashHandling {
		STRIP_TRAILING_SLASH {
			@Override
			public String trim(String uri) {
				return StringUtils.stripSuffix(uri, "/");
			}
		},
		KEEP_TRAILING_SLASH {
			@Override
			public String trim(String uri) {
				return uri;
			}
		};

		public abstract String trim(String uri);
	}

	/**
	 * The scope which should be used for connectivity and account credentials validation in the {@link
	 * CredentialsConnectorModule}.
	 */
	public enum EValidationScope {
		ACCOUNT_AND_CONNECTION {
			@Override
			public void validate(SupplierWithException<ExternalAccount, ConnectorValidationException> accountSupplier,
								 AccountDetailsValidation accountDetailsValidation)
					throws ConnectorValidationException {
				ExternalAccount account = accountSupplier.get();
				// The connection is checked before the custom hook, so an unreachable host fails
				// before the hook runs.
				validateHttpConnection(account.uri);
				accountDetailsValidation.validate(account.uri, account.username, account.password);
			}
		},
		ACCOUNT_ONLY {
			@Override
			public void validate(SupplierWithException<ExternalAccount, ConnectorValidationException> accountSupplier,
								 AccountDetailsValidation accountDetailsValidation)
					throws ConnectorValidationException {
				ExternalAccount account = accountSupplier.get();
				accountDetailsValidation.validate(account.uri, account.username, account.password);
			}
		},
		NONE {
			@Override
			public void validate(SupplierWithException<ExternalAccount, ConnectorValidationException> accountSupplier,
								 AccountDetailsValidation accountDetailsValidationn) {
				// nothing to do in this scope
			}
		};

		public abstract void validate(
				SupplierWithException<ExternalAccount, ConnectorValidationException> accountSupplier,
				AccountDetailsValidation accountDetailsValidation)
				throws ConnectorValidationException;
	}

	/** Additional credentials validation hook. */
	@FunctionalInterface
	public interface AccountDetailsValidation {
		void validate(String url, String username, String password) throws ConnectorValidationException;
	}

}
