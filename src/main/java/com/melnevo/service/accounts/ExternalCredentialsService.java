/*
 * Serves the REST resource api/external-credentials, which lists, looks up, creates, updates and
 * deletes stored accounts for external tools and keeps their permission entries in step. Request
 * bodies arrive as ExternalCredentialsData and are turned into ExternalCredentials by
 * createExternalCredentialsFromData, which resolves the connector enum name and rejects unknown
 * types before anything is stored in the global ExternalCredentialsIndex. Every value sent back to
 * clients carries MASKED_PASSWORD instead of the real password, and updateElement swaps the stored
 * password back in when the mask is returned unchanged. Updates and deletes first collect the
 * connectors in every project that is not being deleted whose "Account" option names the account.
 * An update loads those connectors against the new values before writing and then rewrites their
 * stored configuration data, while a delete is refused as long as any project uses the account,
 * unless validation is skipped.
 */
package com.melnevo.service.accounts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.IConnectorEnum;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import org.solmerio.engine.service.base.ElementListServiceBase;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.commons.service.ServiceUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service, which manages external credentials. As credentials are connector specific, additional information
 * about the according external tool and connector are required to create correct connectors.
 */
@Path("api/external-credentials")
public class ExternalCredentialsService
		extends ElementListServiceBase<ExternalCredentialsService.ExternalCredentialsData> {

	/**
	 * Allows to register a consumer that can hook into the account validation process to check assumptions about the state of the system, update it or exit out of the validation.
	 */
	static Consumer<ConfigurationInitializationContext> validateConnectorsTestingHook = null;

	/**
	 * Used only to log connector validation failures, each of which is also reported back to the
	 * caller.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Placeholder that ExternalCredentialsData puts in place of the real password on every read.
	 * When an update sends it back for an existing account whose uri is unchanged, updateElement
	 * keeps the stored password instead of storing this text.
	 */
	public static final String MASKED_PASSWORD = "_#_mskd_#_";

	/**
	 * Flag to skip revalidation of connectors affected by the updated or deleted credentials.
	 */
	private static final String SKIP_CONNECTOR_VALIDATION = "skip-connector-validation";

	/**
	 * Requires no permission of its own because the visibility filter drops every account the
	 * caller may not see, so an empty permission set yields an empty list rather than an error.
	 */
	@GET
	@Operation(summary = "Get all external credentials", description = "Retrieves all available external credentials in the system.", tags = "External Credentials")
	@RequiresNoPermission(description = "No permissions needed, as the service will only return credentials visible to current user.")
	public List<ExternalCredentialsData> getAllExternalCredentials() throws StorageException {
		// Each visible account is wrapped by the ExternalCredentialsData constructor that masks
		// the password, so the list never carries a real password.
		return CollectionUtils.map(
				PermissionFilterUtils
						.getVisibleExternalCredentials(getPermissions(), openGlobalIndex(ExternalCredentialsIndex.class)),
				ExternalCredentialsData::new);
	}

	/**
	 * Unlike the listing, this lookup goes through getElement, which reads the index without the
	 * visibility filter, so a name taken by an account the caller cannot see is still reported as
	 * existing.
	 */
	@GET
	@RequiresNoPermission(description = "No permissions needed, as the service should check whether the credentials already exists"
			+ " for every user to prohibit overwriting credentials not visible for the current user")
	@Path("{externalCredentialsName}")
	@Operation(summary = "Check if external credentials exist", description = "Checks if the external credentials identified by the given name exist.", tags = "External Credentials", responses = @ApiResponse(responseCode = "404", description = "External credentials with given name do not exist."))

	public ExternalCredentialsData externalCredentialsExist(
			@PathParam("externalCredentialsName") @Parameter(description = "Name of the external credentials to check")
					String externalCredentialsName)
			throws StorageException {

		// getElement below returns null for an unknown name and otherwise a copy with the password
		// masked.
		return getElementWithExistsCheck(externalCredentialsName);
	}

	/**
	 * Needs DELETE on the named account. A request without the skip flag binds it to false, so the
	 * usage check runs by default.
	 */
	@DELETE
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.DELETE, entityPathParameter = "externalCredentialsName")
	@Operation(summary = "Delete external credentials", description = "Deletes the external credentials identified by the given name from the system", tags = "External Credentials", responses = {
			@ApiResponse(responseCode = "404", description = "External credentials identified by the given name do not exist in the system."),
			@ApiResponse(responseCode = "400", description = "External credentials identified by the given name are used by at least one existing project."),
			@ApiResponse(responseCode = "400", description = "External credentials identified by the given name refer to an unknown connector or connector type."),
			@ApiResponse(responseCode = "400", description = "Update of external credentials rejected due to project validation error.") })
	@Path("{externalCredentialsName}")
	public void deleteExternalCredentials(
			@PathParam("externalCredentialsName") @Parameter(description = "Name of the external credentials to delete") String externalCredentialsName,
			@QueryParam(SKIP_CONNECTOR_VALIDATION) @Parameter(description = "Skip connector validation for connectors using the account.") boolean skipValidation)
			throws StorageException {
		// The stored record is looked up first, so an unknown name fails before any project is
		// scanned for usage.
		ExternalCredentialsData externalCredentials = getElementWithExistsCheck(externalCredentialsName);
		deleteExternalCredentials(externalCredentials, skipValidation);
	}

	/**
	 * Needs the global create permission, since the account does not exist yet to carry a
	 * per-account permission.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS)
	@Operation(summary = "Create external credentials", description = "Creates new external credentials.", tags = "External Credentials", responses = {
			@ApiResponse(responseCode = "400", description = "External credentials identified by the given name refer to an unknown connector or connector type."),
			@ApiResponse(responseCode = "400", description = "Account name in the provided credentials is null or empty."),
			@ApiResponse(responseCode = "400", description = "Account URI in the provided credentials is null or empty.") })
	public void createExternalCredentials(
			@RequestBody(required = true) ExternalCredentialsData newValue)
			throws StorageException {
		// The createElement override below validates and stores the values, and the
		// createPermissions override makes the caller owner of the new account.
		createElementAndPermissions(newValue);
	}

	/**
	 * Needs EDIT on the account named in the path. The body name must match that path name, which
	 * the private overload enforces.
	 */
	@PUT
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.EDIT, entityPathParameter = "externalCredentialsName")
	@Operation(summary = "Update external credentials", description = "Updates the external credentials identified by the given name with the value in the request body.", tags = "External Credentials", responses = {
			@ApiResponse(responseCode = "400", description = "External credentials identified by the given name refer to an unknown connector or connector type."),
			@ApiResponse(responseCode = "400", description = "Account name in the provided credentials is null or empty."),
			@ApiResponse(responseCode = "400", description = "Account URI in the provided credentials is null or empty."),
			@ApiResponse(responseCode = "400", description = "Account name in the provided external credentials is different from the account name in the existing credentials.") })
	@Path("{externalCredentialsName}")
	@SuppressWarnings("unused")
	public void updateExternalCredentials(
			@QueryParam(SKIP_CONNECTOR_VALIDATION) @Parameter(description = "Skip connector validation for connectors using the account.") boolean skipValidation,
			@RequestBody(required = true) ExternalCredentialsData newValue,
			@PathParam("externalCredentialsName") @Parameter(description = "Name of the old external credentials.") String externalCredentialsName)
			throws StorageException {
		// The exists check turns an unknown name into the 404 error before any validation or
		// update.
		ExternalCredentialsData externalCredentials = getElementWithExistsCheck(externalCredentialsName);
		// Passes the stored record as the old value, so later steps can compare names and reach
		// the old uri.
		updateExternalCredentials(externalCredentials, newValue, skipValidation);
	}

	/** Returns the names of the external credentials that the current user may see. */
	protected List<String> listElementNames() throws StorageException {
		// Applies the same visibility filter as getAllExternalCredentials but keeps only the
		// names.
		return CollectionUtils.map(
				PermissionFilterUtils
						.getVisibleExternalCredentials(getPermissions(), openGlobalIndex(ExternalCredentialsIndex.class)),
				account -> account.credentialsName);
	}

	/** {@inheritDoc} */
	@Override
	protected void createPermissions(ExternalCredentialsData newElement) throws StorageException {
		// The owner entry is keyed by the account name, the same key that deletePermissions later
		// clears.
		getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
				newElement.credentialsName);
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalCredentialsData getElement(String elementName) throws StorageException {
		// A null from the index means no account of that name exists, and null is passed on
		// unchanged to the caller.
		ExternalCredentials externalCredentials = openGlobalIndex(ExternalCredentialsIndex.class)
				.getExternalCredentials(elementName);
		if (externalCredentials == null) {
			return null;
		}
		// Wrapping masks the password, so even internal lookups through this method never hold the
		// real one.
		return new ExternalCredentialsData(externalCredentials);
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(ExternalCredentialsData externalCredentials) throws StorageException {
		// The data is converted back into ExternalCredentials first, so an unknown connector type
		// or enum name makes the delete fail with a BadRequestException before the index is
		// touched.
		openGlobalIndex(ExternalCredentialsIndex.class)
				.deleteExternalCredentials(createExternalCredentialsFromData(externalCredentials));
	}

	/** {@inheritDoc} */
	@Override
	protected void deletePermissions(ExternalCredentialsData externalCredentials) throws StorageException {
		// Removes every basic role assignment made for this account name, not just the owner entry
		// created on creation.
		getPermissions().createPermissionModifier().removeBasicRoleInstanceAssignments(
				EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, externalCredentials.credentialsName);
	}

	/**
	 * Tries to update the old external credentials with the new ones, validating and updating all connectors that
	 * use them.
	 *
	 * @param oldExternalCredentials the old credentials
	 * @param newExternalCredentials the new credentials
	 * @param skipValidation         whether to skip the project validation
	 */
	private void updateExternalCredentials(ExternalCredentialsData oldExternalCredentials,
			ExternalCredentialsData newExternalCredentials, boolean skipValidation)
			throws StorageException {
		// Converting and validating come first, so a bad connector type, an empty name or uri, or
		// an invalid address is rejected before any project is scanned or anything is written.
		ExternalCredentials actualCredentials = createExternalCredentialsFromData(newExternalCredentials);
		validateExternalCredentials(actualCredentials);

		// Both names are non-empty at this point, because validation rejected empty ones. For
		// example, a path naming "build" with a body naming "build2" is refused here even if
		// nothing else changed.
		if (!oldExternalCredentials.credentialsName.equals(newExternalCredentials.credentialsName)) {
			throw new BadRequestException("Accounts can't be renamed. Delete old account and create a new one instead.");
		}

		// Find connectors using this account
		ListMap<PublicProjectId, ConnectorConfiguration> affectedConnectorsByProject = getAffectedConnectorsByProject(
				newExternalCredentials.credentialsName);

		// Create a replacing wrapper, so we can pass the actual account as replacement (instead of getting it from storage)
		ReplacingExternalCredentialsProvider replacingExternalCredentialsProvider = new ReplacingExternalCredentialsProvider(
				openGlobalIndex(ExternalCredentialsIndex.class),
				newExternalCredentials.credentialsName, actualCredentials);

		// The context hands the replacing provider to connector loading, so both validation and
		// the later mapping update see the new account values rather than the stored ones.
		ConfigurationInitializationContext initializationContext = new ConfigurationInitializationContext(
				getIndexLayer(), replacingExternalCredentialsProvider);

		// Check that connectors work
		if (!skipValidation) {
			// Validation runs before the account is written, so a failing connector leaves the
			// stored account unchanged. With validation skipped, the account is stored and the
			// mapping index rewritten even if some connectors would fail to load.
			validateConnectors(affectedConnectorsByProject, initializationContext);
		}

		// Update account in storage
		updateElement(oldExternalCredentials, newExternalCredentials);

		// Write changed repository configurations into mapping index
		updateRepositoryToTriggerMappingIndex(affectedConnectorsByProject, initializationContext,
				oldExternalCredentials.uri);
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(ExternalCredentialsData oldExternalCredentials,
			ExternalCredentialsData newExternalCredentials)
			throws StorageException, BadRequestException {
		// Writes the new values under the account name and decides which password to store.
		ExternalCredentialsIndex credentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class);

		// Defaults to the password exactly as sent, which is stored when no account of this name
		// exists yet or when a real password was provided.
		String password = newExternalCredentials.password;

		ExternalCredentials existingCredentials = credentialsIndex
				.getExternalCredentials(newExternalCredentials.credentialsName);

		// Only a request that sends back the exact mask for an existing account keeps the stored
		// password.
		if (existingCredentials != null && MASKED_PASSWORD.equals(newExternalCredentials.password)) {
			// Example: a client reads an account, changes only the username and sends the mask
			// back. The uris match, so the stored password is kept. If the uri had also changed,
			// the request is refused here, so a stored password is never carried over to a
			// different uri.
			if (!StringUtils.equals(existingCredentials.uri, newExternalCredentials.uri)) {
				throw new BadRequestException("The password must be provided again when changing the account uri.");
			}
			password = existingCredentials.password;
		}

		// The two-argument converter is used so the resolved password replaces the one in the
		// request data.
		credentialsIndex
				.setExternalCredentials(createExternalCredentialsFromData(newExternalCredentials, password));
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(ExternalCredentialsData newExternalCredentials)
			throws StorageException, BadRequestException {
		// Conversion can already fail with a BadRequestException for an unknown connector type,
		// before the name and uri checks run.
		ExternalCredentials actualCredentials = createExternalCredentialsFromData(newExternalCredentials);
		// Nothing reaches the index unless the name and uri pass validation.
		validateExternalCredentials(actualCredentials);
		openGlobalIndex(ExternalCredentialsIndex.class).setExternalCredentials(actualCredentials);
	}

	/** Method throws exception if the external credentials are invalid. */
	private static void validateExternalCredentials(ExternalCredentials newExternalCredentials)
			throws BadRequestException {
		// The checks run in order, so a request with both an empty name and an empty uri reports
		// only the name.
		if (StringUtils.isEmpty(newExternalCredentials.credentialsName)) {
			throw new BadRequestException("Account name can't be null or empty.");
		}

		// The empty check comes before the address check, so a missing uri gets its own message
		// rather than the generic invalid-address one.
		if (StringUtils.isEmpty(newExternalCredentials.uri)) {
			throw new BadRequestException("Account uri can't be null or empty.");
		}

		// Any address refused by ServiceUtils gets this message, which points to a missing
		// protocol only as a likely cause.
		if (!ServiceUtils.isValidServerAddress(newExternalCredentials.uri)) {
			throw new BadRequestException("Account uri is not valid. (Is it missing a protocol?)");
		}
	}

	/** Returns all connectors, grouped by project, which use the account with the given name. */
	private ListMap<PublicProjectId, ConnectorConfiguration> getAffectedConnectorsByProject(
			String credentialsName)
			throws StorageException {
		// Reads the configuration of every project on each call, so its cost grows with the number
		// of projects.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		ListMap<PublicProjectId, ConnectorConfiguration> affectedConnectorsByProject = new ListMap<>();

		// Get all affected connectors
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			// Projects that are being deleted are ignored, so their connectors neither block a
			// delete nor get validated on update.
			if (projectInfo.isDeleting()) {
				continue;
			}

			// The configuration comes from each project's meta index in that project's own storage
			// system.
			ProjectConfiguration configuration = serviceInfo.getProjectStorageSystem(projectInfo)
					.openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class);

			List<ConnectorConfiguration> connectors = getConnectorsUsingAccount(configuration, credentialsName);
			// Only projects with at least one matching connector get a key, so getKeys() is
			// exactly the set of projects using the account, which the delete check relies on.
			if (!connectors.isEmpty()) {
				affectedConnectorsByProject.addAll(projectInfo.getPrimaryPublicId(), connectors);
			}
		}
		// Projects are keyed by their primary public id, which validation and the mapping update
		// resolve back to internal ids.
		return affectedConnectorsByProject;
	}

	/** Tries to load all given connectors and throws exception if loading fails. */
	private void validateConnectors(
			ListMap<PublicProjectId, ConnectorConfiguration> affectedConnectorsByProject,
			ConfigurationInitializationContext initializationContext) throws StorageException {
		// The hook is a static field with package access and receives the same context used for
		// validation, before any connector is loaded.
		if (validateConnectorsTestingHook != null) {
			validateConnectorsTestingHook.accept(initializationContext);
		}

		// Failures are collected instead of thrown at once, so one response lists every failing
		// connector. For example, two failing connectors in one project put two messages under
		// that project.
		ListMap<PublicProjectId, String> errorsByProject = new ListMap<>();
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		for (PublicProjectId projectId : affectedConnectorsByProject.getKeys()) {
			for (ConnectorConfiguration connectorConfiguration : affectedConnectorsByProject
					.getCollection(projectId)) {
				try {
					// The loader needs the internal project id, so each public id is resolved
					// through the project index.
					ConnectorUtils.loadAndValidateConnector(connectorConfiguration, initializationContext,
							projectIndex.resolveToInternalId(projectId));
				} catch (Exception e) {
					// Any exception counts as a failure, and its message becomes the text reported
					// for that project.
					LOGGER.warn("Rejected update of external credentials due to project validation error.", e);
					errorsByProject.add(projectId, e.getMessage());
				}
			}
		}

		// One error anywhere rejects the whole update, and the body built by collectionsToArrays
		// holds each project's messages as an array.
		if (!errorsByProject.getKeys().isEmpty()) {
			throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
					.entity(errorsByProject.collectionsToArrays(String.class)).build());
		}
	}

	/** Returns all connectors (from the given configuration), which use the account for the given name. */
	private static List<ConnectorConfiguration> getConnectorsUsingAccount(ProjectConfiguration configuration,
			String credentialsName) {
		// Example: with credentials "ci", a connector whose "Account" option is "ci" matches, but
		// "CI" does not, because the comparison is exact.
		List<ConnectorConfiguration> affectedConnectors = new ArrayList<>();
		for (ConnectorConfiguration connectorConfiguration : configuration.getConnectors()) {
			String account = connectorConfiguration.getOptionValue("Account");
			// Calling equals on the credentials name keeps connectors without an "Account" option,
			// whose value may be null, from matching.
			if (credentialsName.equals(account)) {
				affectedConnectors.add(connectorConfiguration);
			}
		}
		return affectedConnectors;
	}

	/** Creates external credentials from external credentials data. */
	@SuppressWarnings("unchecked")
	private static ExternalCredentials createExternalCredentialsFromData(
			ExternalCredentialsData externalCredentialsData) throws BadRequestException {
		// Uses the password carried in the data, which is the mask for any value built from stored
		// credentials.
		return createExternalCredentialsFromData(externalCredentialsData, externalCredentialsData.password);
	}

	/** Creates external credentials from external credentials data. */
	@SuppressWarnings("unchecked")
	private static ExternalCredentials createExternalCredentialsFromData(
			ExternalCredentialsData externalCredentialsData, String password) throws BadRequestException {
		// get the enum name
		ExternalCredentials.ConnectorTypeInfo connectorTypeInfo = null;
		// Without type info the account is stored with null type info and needs no enum
		// resolution.
		if (externalCredentialsData.connectorTypeInfo != null) {
			String connectorEnumName = externalCredentialsData.connectorTypeInfo.connectorEnum;
			IConnectorEnum<?> connectorEnum;
			// The connector type picks which enum the name is looked up in, and types outside
			// these three are refused.
			switch (externalCredentialsData.connectorTypeInfo.connectorType) {
				case ISSUE_TRACKER:
					// The lookup ignores case, and the null check below covers names that match no
					// constant.
					connectorEnum = EnumUtils
							.valueOfIgnoreCase(EIssueTracker.class, connectorEnumName);
					break;
				case SOURCE_CODE_REPOSITORY:
					connectorEnum = EnumUtils
							.valueOfIgnoreCase(ERepositoryConnector.class, connectorEnumName);
					break;
				case REQUIREMENTS_MANAGEMENT_TOOL:
					connectorEnum = EnumUtils
							.valueOfIgnoreCase(ERequirementsManagementTool.class, connectorEnumName);
					break;
				default:
					throw new BadRequestException(
							"Unknown connector type: " + externalCredentialsData.connectorTypeInfo.connectorType);
			}
			// Reports the name as sent, not the resolved enum, so the caller sees exactly what was
			// refused.
			if (connectorEnum == null) {
				throw new BadRequestException("Invalid connector enum value: " + connectorEnumName);
			}

			// The resolved enum replaces the raw name, so stored credentials hold a real constant.
			connectorTypeInfo = new ExternalCredentials.ConnectorTypeInfo(
					externalCredentialsData.connectorTypeInfo.connectorType, connectorEnum);
		}

		// The password is passed in separately, so updateElement can substitute the stored one
		// while every other field comes from the request.
		return new ExternalCredentials(externalCredentialsData.credentialsName, externalCredentialsData.uri,
				externalCredentialsData.username, password, connectorTypeInfo);
	}

	/** Tries to delete external credentials. Throws exception if some project still uses them. */
	private void deleteExternalCredentials(ExternalCredentialsData externalCredentials, boolean skipValidation)
			throws StorageException {
		// The usage check only blocks a delete and never validates connectors. With the flag set,
		// the account is removed even while connectors still name it.
		if (!skipValidation) {
			ListMap<PublicProjectId, ConnectorConfiguration> affectedConnectorsByProject = getAffectedConnectorsByProject(
					externalCredentials.credentialsName);
			ListMap<PublicProjectId, String> errorsByProject = new ListMap<>();
			for (PublicProjectId project : affectedConnectorsByProject.getKeys()) {
				// Every project using the account gets the same fixed message, however many of its
				// connectors reference it.
				errorsByProject.add(project, "Credentials are used by this project.");
			}

			if (!errorsByProject.getKeys().isEmpty()) {
				// Uses the same per-project array body as connector validation, so clients can
				// read both refusals the same way.
				throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
						.entity(errorsByProject.collectionsToArrays(String.class)).build());
			}
		}
		// Runs only after the usage check passed or was skipped and removes both the stored
		// account and its role assignments.
		deleteElementAndPermissions(externalCredentials);
	}

	/** Loads new credentials for the connectors and updates them in the mapping index. */
	private void updateRepositoryToTriggerMappingIndex(
			ListMap<PublicProjectId, ConnectorConfiguration> connectors,
			ConfigurationInitializationContext context, String oldURI) throws StorageException {
		// Runs after the account is stored, so a failure here leaves the new account in place,
		// with earlier connectors already rewritten.
		for (Map.Entry<PublicProjectId, List<ConnectorConfiguration>> connector : connectors) {
			PublicProjectId projectId = connector.getKey();
			// Each project's storage system is opened once and shared by all of that project's
			// connectors.
			ProjectStorageSystem projectStorageSystem = getIndexLayer().openProjectStorageSystem(projectId);
			for (ConnectorConfiguration conConfig : connector.getValue()) {
				try {
					// Loading through the context yields a descriptor built with the new account
					// values from the replacing provider.
					ConnectorDescriptorBase connectorDescriptor = ConnectorUtils
							.loadConnector(conConfig, context, getIndexLayer().resolveToInternalProjectId(projectId));
					// New data is stored before data under the old uri is deleted, so each
					// connector keeps data throughout.
					connectorDescriptor.storeConfigurationData(projectStorageSystem);
					connectorDescriptor.deleteConfigurationData(projectStorageSystem, oldURI);
				} catch (ProjectConfigurationException e) {
					// A configuration error is rethrown as a StorageException naming the public
					// project id, which stops the remaining connectors.
					throw new StorageException("Could not update credentials in project " + projectId, e);
				}
			}
		}
	}

	/**
	 * Serializable and exportable data class to store external credentials information.
	 */
	@ExportToTypeScript
	public static final class ExternalCredentialsData {
		/**
		 * These names are shared by the field annotations and the creator parameters, so reading
		 * and writing JSON use identical keys.
		 */
		private static final String CREDENTIALS_NAME_PROPERTY = "credentialsName";
		private static final String URI_PROPERTY = "uri";
		private static final String USERNAME_PROPERTY = "username";
		private static final String PASSWORD_PROPERTY = "password";
		private static final String CONNECTOR_TYPE_INFO_PROPERTY = "connectorTypeInfo";

		/** Display name of these credentials. */
		@JsonProperty(CREDENTIALS_NAME_PROPERTY)
		public final String credentialsName;

		/** The base-URI which describes the end-point of the target tool. */
		@JsonProperty(URI_PROPERTY)
		public final String uri;

		/** Username. */
		@JsonProperty(USERNAME_PROPERTY)
		public final String username;

		/** Password of this account or "_#_mskd_#_" for existing credentials. */
		@JsonProperty(PASSWORD_PROPERTY)
		public final String password;

		/**
		 * If present, these credentials can be used to automatically create connectors. If {@code null}, the
		 * credentials may still be used, but connectors must be created manually by using them.
		 */
		@JsonProperty(CONNECTOR_TYPE_INFO_PROPERTY)
		public final @Nullable
		ConnectorTypeInfoData connectorTypeInfo;

		/**
		 * Construct this class based on a existing external credentials.
		 *
		 * @param externalCredentials external credentials to use as blueprint
		 */
		public ExternalCredentialsData(ExternalCredentials externalCredentials) {
			// Copies the stored values field by field for sending to clients.
			this.credentialsName = externalCredentials.credentialsName;
			this.uri = externalCredentials.uri;
			this.username = externalCredentials.username;
			// The real password is never copied. This is the only place the mask enters a value
			// built from stored credentials.
			this.password = MASKED_PASSWORD;
			// A null type info in the stored credentials stays null, so JSON readers see no
			// connector type.
			if (externalCredentials.connectorTypeInfo == null) {
				this.connectorTypeInfo = null;
			} else {
				this.connectorTypeInfo = new ConnectorTypeInfoData(externalCredentials.connectorTypeInfo);
			}
		}

		/**
		 * Create external credentials data from constructor arguments.
		 */
		@JsonCreator
		public ExternalCredentialsData(@JsonProperty(CREDENTIALS_NAME_PROPERTY) String credentialsName,
				@JsonProperty(URI_PROPERTY) String uri, @JsonProperty(USERNAME_PROPERTY) String username,
				@JsonProperty(PASSWORD_PROPERTY) String password,
				@JsonProperty(CONNECTOR_TYPE_INFO_PROPERTY) ConnectorTypeInfoData connectorTypeInfo) {
			// Stores request values as given with no checks, because validation happens when the
			// service converts the data.
			this.credentialsName = credentialsName;
			this.uri = uri;
			this.username = username;
			this.password = password;
			this.connectorTypeInfo = connectorTypeInfo;
		}
	}

	/**
	 * Holds information about the connector type that credentials belong to.
	 */
	@ExportToTypeScript
	public static final class ConnectorTypeInfoData {
		/**
		 * Shared by the field annotations and the creator parameters, so both directions of JSON
		 * mapping use the same keys.
		 */
		private static final String CONNECTOR_TYPE_PROPERTY = "connectorType";
		private static final String CONNECTOR_ENUM_PROPERTY = "connectorEnum";

		/** The type of the connector. */
		@JsonProperty(CONNECTOR_TYPE_PROPERTY)
		public final EConnectorType connectorType;

		/** The name of the enum that defines the connector at a finer granularity. */
		@JsonProperty(CONNECTOR_ENUM_PROPERTY)
		public final String connectorEnum;

		/**
		 * Constructor for JACKSON deserialization
		 */
		@JsonCreator
		public ConnectorTypeInfoData(@JsonProperty(CONNECTOR_TYPE_PROPERTY) EConnectorType connectorType,
				@JsonProperty(CONNECTOR_ENUM_PROPERTY) String connectorEnum) {
			// The enum name is kept as a raw string here and is only resolved and checked by the
			// service's converter.
			this.connectorType = connectorType;
			this.connectorEnum = connectorEnum;
		}

		/**
		 * Builds the outgoing form from stored type info, which always holds a resolved enum.
		 */
		public ConnectorTypeInfoData(ExternalCredentials.ConnectorTypeInfo connectorTypeInfo) {
			this.connectorType = connectorTypeInfo.connectorType;
			// The constant's exact name is sent, which the converter's case-ignoring lookup maps
			// back to the same constant when a client returns it.
			this.connectorEnum = connectorTypeInfo.connectorEnum.name();
		}
	}
}
