package com.melnevo.core.tfs;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.rest.client.Retrofit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A connection to a collection of an Azure DevOps Server / Team Foundation Server (or Azure DevOps Services) through
 * its REST API, authenticating with user name and password or personal access token (basic or NTLM).
 */
public class TfsConnection implements ITfsConnection {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The factory in use. */
	private static volatile ITfsConnectionFactory factory = TfsConnection::new;

	/** Whether {@link #initializeTfsLibrary()} ran. */
	private static volatile boolean initialized;

	private final String collectionUrl;

	private final Retrofit retrofit;

	/** Creates a connection to the collection at the URI of the account with its credentials. */
	public TfsConnection(ExternalAccount account) throws TfsException {
		if (StringUtils.isEmpty(account.uri)) {
			throw new TfsException("The account " + account.accountName + " has no URL of a TFS collection.");
		}
		collectionUrl = StringUtils.ensureEndsWith(account.uri, "/");
		Retrofit.Builder builder = Retrofit.builder(collectionUrl).withInteractionLogger(LOGGER);
		if (StringUtils.isEmpty(account.username) && StringUtils.isEmpty(account.password)) {
			builder.withNoAuthentication();
		} else {
			builder.withBasicNTLMAuthentication(StringUtils.emptyIfNull(account.username),
					StringUtils.emptyIfNull(account.password));
		}
		retrofit = MelnevoTfsConnectionAdvisor.advise(builder).build();
	}

	/**
	 * Prepares the use of TFS connections; called once at start. Connections use the REST API of the servers, so no
	 * native libraries need to be loaded.
	 */
	public static synchronized void initializeTfsLibrary() {
		if (initialized) {
			return;
		}
		initialized = true;
		LOGGER.debug("TFS connections use the REST API of the servers.");
	}

	/** Returns the factory in use. */
	/* package */ static ITfsConnectionFactory getFactory() {
		return factory;
	}

	/** Sets the factory in use. */
	/* package */ static void setFactory(ITfsConnectionFactory newFactory) {
		factory = newFactory;
	}

	@Override
	public ITfsVersionControlClient versionControl() {
		return new TfsVersionControlClient(retrofit.create(ITfvcRestClient.class));
	}

	@Override
	public ITfsIdentityClient identityClient() {
		return new TfsIdentityClient(new RestIdentityManagementService(retrofit.create(IIdentitiesRestClient.class)));
	}

	@Override
	public String getCollectionUrl() {
		return collectionUrl;
	}

	@Override
	public void close() {
		// the HTTP clients release their connections when idle
	}
}
