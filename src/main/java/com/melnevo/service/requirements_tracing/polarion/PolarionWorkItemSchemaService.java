/*
 * Exposes two PUT endpoints that take a connector configuration in the request body, load that
 * connector, require it to be the Polarion connector, and fetch either its work item link roles or
 * its work item types. Each endpoint wraps the fetched list in a result object. On storage,
 * configuration, Polarion server, session or interruption failures, each endpoint logs the error
 * and returns a result that carries only a message. Access needs view permission on the external
 * tool account named in the path.
 */
package com.melnevo.service.requirements_tracing.polarion;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.requirements_tracing.connectors.polarion.PolarionRequirementsManagementToolConnectorDescriptor;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.requirements_tracing.polarion.result.PolarionWorkItemLinkRolesResult;
import com.melnevo.service.requirements_tracing.polarion.result.PolarionWorkItemTypeResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service for the Polarion work item schema
 */
@Path("api/spec-items/polarion/{accountName}/work-items")
public class PolarionWorkItemSchemaService extends ApiBase {


	private static final Logger LOGGER = LogManager.getLogger();


	/**
	 * The accountName path parameter is read only by the permission check, which uses it as the
	 * entity; the method takes the connector only from the request body.
	 */
	@PUT
	@Path("link-roles")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW, entityPathParameter = "accountName")
	@Operation(summary = "Get Polarion link roles", description = "Returns the link roles for a Polarion project.", tags = {
			"Specification Items", "Connectors"})
	public PolarionWorkItemLinkRolesResult getPolarionWorkItemLinkRoles(
			@RequestBody ConnectorConfiguration connectorConfiguration) {
		ConnectorDescriptorBase connector;
		try {
			// loadConnector throws for any connector not named as Polarion, so the cast on the
			// next line is reached only for the Polarion connector.
			connector = loadConnector(connectorConfiguration);
			List<PolarionWorkItemLinkRole> workItemLinkRoles =
					((PolarionRequirementsManagementToolConnectorDescriptor) connector).fetchPolarionWorkItemLinkRoles();
			// Roles whose id is exactly "parent" are dropped, so roles [parent, relates_to] return
			// only [relates_to]; the match is case-sensitive.
			return new PolarionWorkItemLinkRolesResult(workItemLinkRoles.stream()
					.filter(linkRole -> !linkRole.getId().equals("parent")).collect(Collectors.toList()));
		} catch (StorageException | ProjectConfigurationException | PolarionServerException |
				 PolarionSessionException | InterruptedException e) {
			String errorMessage = "Error while fetching link roles from Polarion";
			LOGGER.error(errorMessage, e);
			// The error result joins the fixed text, a colon, a newline and the exception's
			// message, and that constructor leaves the role list empty.
			return new PolarionWorkItemLinkRolesResult(errorMessage + ":\n" + e.getMessage());
		}

	}

	@PUT
	@Path("types")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW, entityPathParameter = "accountName")
	@Operation(summary = "Get Polarion work item types", description = "Returns the work item types for a Polarion project.", tags = {
			"Specification Items", "Connectors"})
	public PolarionWorkItemTypeResult getPolarionWorkItemTypes(
			@RequestBody ConnectorConfiguration connectorConfiguration) {
		ConnectorDescriptorBase connector;
		try {
			connector = loadConnector(connectorConfiguration);
			List<PolarionWorkItemType> workItemTypes =
					((PolarionRequirementsManagementToolConnectorDescriptor) connector).fetchPolarionWorkItemTypes();
			// Unlike the link roles, work item types are returned unfiltered.
			return new PolarionWorkItemTypeResult(workItemTypes);
		} catch (StorageException | ProjectConfigurationException | PolarionServerException |
				 PolarionSessionException | InterruptedException e) {
			String errorMessage = "Error while fetching work item types from Polarion";
			LOGGER.error(errorMessage, e);
			return new PolarionWorkItemTypeResult(errorMessage + ":\n" + e.getMessage());
		}

	}


	/**
	 * Builds the context from the current user's name, the index layer and the global external
	 * account index opened here, with reason OTHER; opening the index may throw StorageException.
	 */
	private ConfigurationInitializationContext getInitializationContext() throws StorageException {
		return new ConfigurationInitializationContext(getUser().getUsername(), getIndexLayer(),
				openGlobalIndex(ExternalAccountIndex.class),
				ConfigurationInitializationContext.EInitializationReason.OTHER);
	}

	private ConnectorDescriptorBase loadConnector(ConnectorConfiguration connectorConfiguration)
			throws StorageException, ProjectConfigurationException {
		// Loading is delegated to ConnectorUtils with a fresh initialization context on each call.
		ConnectorDescriptorBase connector =
				ConnectorUtils.loadConnector(connectorConfiguration, getInitializationContext(), null);

		// Any other tool's connector is rejected with ProjectConfigurationException, which both
		// endpoints catch and turn into an error result instead of a failed cast.
		if (!connector.getName().equals(ERequirementsManagementTool.POLARION.getReadableName())) {
			throw new ProjectConfigurationException("Service called with invalid connector descriptor: " + connector.getName());
		}
		return connector;
	}
}
