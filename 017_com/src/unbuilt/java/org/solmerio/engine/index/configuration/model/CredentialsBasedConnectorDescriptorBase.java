package org.solmerio.engine.index.configuration.model;

import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;

import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import com.melnevo.core.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ICredentialsBasedConnectorDescriptor;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for descriptor of external account based connectors (e.g. commit
 * detection, issue tracker connectors etc.)
 */
public abstract class CredentialsBasedConnectorDescriptorBase

extends ConnectorDescriptorBase implements ICredentialsBasedConnectorDescriptor {

	/** The identifier of the account used by this connector. */
	@ConfigExposed(name = "Account", description = "The account for this connector.")
	protected AccountCredentials accountIdentifier;

	/** The external credentials for this connector. */
	private ExternalCredentials externalCredentials;

	/** Constructor. */
	protected CredentialsBasedConnectorDescriptorBase(
			IConnectorEnum<?> connectorEnum,
			EConnectorType connectorType) {
		super(connectorEnum, connectorType);
	}

	/**
	 * Loads and resolves external "credentials" stored in the store for the
	 * {@link #accountIdentifier}. If this is not possible, an error is thrown.
	 */
	@Override
	public void init(ConfigurationInitializationContext context)
			throws ProjectConfigurationException {
		// Requires accountIdentifier to be set beforehand, otherwise this throws a
		// NullPointerException before any lookup.
		String credentialsName = accountIdentifier.getAccountIdentifier();
		try {
			externalCredentials = context.getExternalCredentialsProvider()
					.getExternalCredentials(credentialsName);
		} catch (StorageException e) {
			// Storage failures are rewrapped so callers see only configuration errors, with the
			// account name and cause kept.
			throw new ProjectConfigurationException(
					"Unable to load account: " + credentialsName, e);
		}

		// A provider returning null means the account is unknown; failing here keeps validate from
		// dereferencing null credentials later.
		if (externalCredentials == null) {
			throw new ProjectConfigurationException(
					"No such account: " + credentialsName);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		// The URL check comes first so unreachable hosts are reported before credentials are
		// tried; validate assumes init succeeded.
		String url = getUrlFromCredentials();
		validateHttpConnection(url);
		validateAccountDetails(url, externalCredentials.username,
				externalCredentials.password);
	}

	/**
	 * Returns a URL from the credentials. If {@link #shouldStripTrailingSlashFromUrl()}
	 * returns true, a trailing slash is removed from the URL.
	 */
	protected final String getUrlFromCredentials() throws ConnectorValidationException {
		String url = externalCredentials.uri;
		if(shouldStripTrailingSlashFromUrl()) {
			url = StringUtils.stripSuffix(url, "/");
		}
		// Emptiness is checked after stripping, so a URL of just "/" is rejected when stripping is
		// on.
		if (StringUtils.isEmpty(url)) {
			throw new ConnectorValidationException("Please enter a valid url!");
		}
		return url;
	}

	/** Returns the external credentials. */
	protected final ExternalCredentials getExternalCredentials() {
		return externalCredentials;
	}

	/** Tests whether given URL provides an HTTP(S) connection */
	protected void validateHttpConnection(String url)
			throws ConnectorValidationException {
		try {
			// A malformed URL raises MalformedURLException, an IOException, so it is reported as a
			// connection failure too.
			URL testUrl = new URL(url);
			URLConnection connection = testUrl.openConnection();
			// Connecting opens a real network connection; for HTTP URLs an unreachable host fails
			// here, but HTTP error status codes are not inspected.
			connection.connect();
		} catch (IOException e) {
			throw new ConnectorValidationException(
					"Could not connect to: " + url, e);
		}
	}

	/**
	 * Returns true if a trailing slash should be stripped from the URL. The
	 * default implementation returns <i>false</i>.
	 */
	protected boolean shouldStripTrailingSlashFromUrl() {
		return false;
	}

	/**
	 * Validates that the account details are correct at the given url. Throws
	 * an exception if the validation fails.
	 */
	protected abstract void validateAccountDetails(String url, String username,
			String password) throws ConnectorValidationException;

	/** {@inheritDoc} */
	@Override
	public void storeConfigurationData(
			SchemaAwareStorageSystem projectStorageSystem) {
		// external credentials are stored in the credentials storage system, so
		// there is no data to store here.
	}

	/** {@inheritDoc} */
	@Override
	public void deleteConfigurationData(
			SchemaAwareStorageSystem projectStorageSystem, String uri) {
		// external credentials are stored in the credentials storage system, no
		// data is saved in this case.
	}

	/** {@inheritDoc} */
	@Override
	public String getAccountIdentifier() {
		// Throws a NullPointerException if no account has been assigned.
		return accountIdentifier.getAccountIdentifier();
	}
	
	/** Sets the account identifier. */
	public void setAccountIdentifier(AccountCredentials accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}
}
