/*
 * Exposes a PUT endpoint that takes a connector configuration in the request body and returns the
 * link roles reported by that connector's external tool. loadConnector first builds a descriptor
 * from the configuration, using the project index layer and the global external-account index.
 * verifyCorrectAccountName then checks that the URL account, which the VIEW permission check is
 * made against, is the connector's own account. Only connectors providing a link-role resolver are
 * answered. A failed remote call becomes an error-carrying response instead of an exception.
 */
package com.melnevo.service.requirements_tracing.schema;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.issues.IExternalToolLinkRoleResolverProvider;
import com.melnevo.index.issues.IssueTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.model.ExternalToolIssueFieldResultBase;
import com.melnevo.index.issues.model.ExternalToolLinkRole;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/spec-items/default/{accountName}/schema")
public class DefaultSpecItemSchemaService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Injected from the URL path. It names the account the permission annotation checks, and it
	 * must equal the loaded connector's account identifier.
	 */
	@PathParam("accountName")
	private String accountName;

	@PUT
	@Path("link-roles")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW, entityPathParameter = "accountName")
	@Operation(summary = "Get link roles", description = "Returns the link roles for a specific connector.", responses = {
			@ApiResponse(responseCode = "400", description = "The account from the path did not match the one in the connector configuration")}, tags = {
			"Specification Items", "Connectors"})
	public GetLinkRolesResponse getLinkRoles(
			@RequestBody ConnectorConfiguration connectorConfiguration
	) throws StorageException, ProjectConfigurationException {
		// Loading must come before the account check, because the account identifier is read from
		// the loaded descriptor.
		IssueTrackerConnectorDescriptorBase connector = loadConnector(connectorConfiguration);
		verifyCorrectAccountName(connector);

		// Connectors without a link-role resolver fall through to the configuration exception
		// below.
		if (connector instanceof IExternalToolLinkRoleResolverProvider provider) {
			try {
				return new GetLinkRolesResponse(provider.getLinkRoleResolver().loadLinkRoles());
			} catch (ServiceCallException e) {
				String errorMessage = "Error while fetching link roles from: " + connector.getName();
				LOGGER.error(errorMessage, e);
				return new GetLinkRolesResponse(errorMessage + ":\n" + e.getMessage());
			}
		}

		throw new ProjectConfigurationException(
				"Service called with invalid connector descriptor: " + connector.getName());
	}

	private void verifyCorrectAccountName(
			IssueTrackerConnectorDescriptorBase connector
	) {
		// A connector without an account identifier yields null here. Null never equals the path
		// value, so such configurations are rejected with 400.
		String connectorAccountIdentifier =
				CredentialsConnectorModule.getAccountIdentifier(connector).orElse(null);
		if (!accountName.equals(connectorAccountIdentifier)) {
			throw new BadRequestException(
					"Account name from URL (%s) does not match the one from connector configuration (%s)".formatted(
							accountName, connectorAccountIdentifier));
		}
	}

	/**
	 * Result of the link-role lookup. On success the base-class message is empty and linkRoles
	 * holds the loaded roles. On failure the message is set and linkRoles is an empty list, so the
	 * list is never null.
	 */
	public static class GetLinkRolesResponse extends ExternalToolIssueFieldResultBase {
		@JsonProperty
		private final List<ExternalToolLinkRole> linkRoles;

		private GetLinkRolesResponse(List<ExternalToolLinkRole> linkRoles) {
			super("");
			this.linkRoles = linkRoles;
		}

		private GetLinkRolesResponse(String errorMessage) {
			super(errorMessage);
			this.linkRoles = Collections.emptyList();
		}

		public List<ExternalToolLinkRole> getLinkRoles() {
			return linkRoles;
		}
	}

	private IssueTrackerConnectorDescriptorBase loadConnector(
			ConnectorConfiguration connectorConfiguration
	) throws StorageException, ProjectConfigurationException {

		GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();
		// Builds the descriptor from the configuration with a context made of the project index
		// layer and the opened global external-account index.
		ConnectorDescriptorBase connector = ConnectorUtils.loadConnector(connectorConfiguration,
				new ConfigurationInitializationContext(getIndexLayer(),
						(IExternalAccountProvider) globalStorageSystem.openGlobalIndex(ExternalAccountIndex.class)), null);
		// Only issue-tracker descriptors are accepted, because the caller needs that type for the
		// account lookup and the link-role check. Any other descriptor is reported as a
		// configuration error.
		if (connector instanceof IssueTrackerConnectorDescriptorBase credentialsBasedConnector) {
			return credentialsBasedConnector;
		}

		throw new ProjectConfigurationException(
				"Service called with invalid connector descriptor: " + connector.getName());
	}
}
