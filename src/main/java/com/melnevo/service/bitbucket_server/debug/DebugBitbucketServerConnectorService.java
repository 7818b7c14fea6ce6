/*
 * Serves an admin-only debug endpoint that reports the versions of the Bitbucket Server instances
 * reachable through a project's connectors. getServerVersions reads the connector configurations
 * from the project's MetaIndex and keeps only Bitbucket Server connectors. For each one, it looks
 * up the external account named by the "Account" option in the global index and queries the server
 * with that account's credentials. Results go into a set, so connectors reporting the same version
 * string produce one entry. A storage failure while reading configurations, or a failed server
 * call, aborts the request with an internal server error, while a failed account lookup only logs
 * and skips that connector.
 */
package com.melnevo.service.bitbucket_server.debug;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * Service to debug metadata related to Bitbucket Server connectors.
 */
@NullMarked
@Path("api/projects/{project}/bitbucket-server/debug")
public class DebugBitbucketServerConnectorService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Retrieves the version information for all the Bitbucket Server instances
	 * the project is configured to connect to.
	 */
	@GET
	@Path("version")
	@Operation(summary = "Get the version information of all the Bitbucket Server instances connected to the project.", tags = {
			"Debugging",
			"Voting Connectors"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Set<String> getServerVersions() {
		// Connectors of another type, connectors without an account option and connectors whose
		// account lookup fails all yield empty Optionals, which flatMap drops; a project with no
		// connectors gets an empty set.
		return streamAllProjectConnectorConfigurations()
				.map(this::getServerVersion)
				.flatMap(Optional::stream)
				.collect(Collectors.toSet());
	}

	private Stream<ConnectorConfiguration> streamAllProjectConnectorConfigurations() {
		try {
			// The connector list comes from the ProjectConfiguration value stored in the project's
			// MetaIndex, so the result reflects the stored configuration, not live repository
			// state.
			return openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class)
					.getConnectors().stream();
		} catch (StorageException e) {
			// Turning the storage error into an HTTP 500 makes the whole endpoint fail instead of
			// returning a partial set.
			throw new InternalServerErrorException(e);
		}
	}

	private Optional<String> getServerVersion(ConnectorConfiguration connector) {
		// The match compares the raw type string with the enum's readable name, so only an exact
		// string match counts as a Bitbucket Server connector.
		if (!connector.getRawType().equals(ERepositoryConnector.BITBUCKET_SERVER.getReadableName())) {
			return Optional.empty();
		}
		// A missing option becomes an empty Optional through ofNullable, so no lookup is attempted
		// with a null account name.
		return Optional.ofNullable(connector.getOptionValue("Account"))
				.flatMap(this::getExternalAccount)
				.map(DebugBitbucketServerConnectorService::getServerVersion);
	}

	private Optional<ExternalAccount> getExternalAccount(String accountName) {
		try {
			return openGlobalIndex(ExternalAccountIndex.class).getExternalAccount(accountName);
		} catch (StorageException e) {
			// The error is logged and treated like an absent account, so one unreadable account
			// does not fail the request for the other connectors.
			LOGGER.atError().withThrowable(e).log("Could not find external account with name '{}'.",
					accountName);
			return Optional.empty();
		}
	}

	private static String getServerVersion(ExternalAccount account) {
		try {
			// A new client is built for every call from the account's URI, username and password,
			// and nothing is cached between requests.
			return new BitbucketServerClient(account.uri, account.username, account.password, null)
					.getServerVersion();
		} catch (ServiceCallException e) {
			// Unlike account lookup errors, a failing server call aborts the entire request; the
			// message names the server URI so the failing instance can be identified.
			throw new InternalServerErrorException("Failed to retrieve server version of '%s'.".formatted(account.uri),
					e);
		}
	}

}
