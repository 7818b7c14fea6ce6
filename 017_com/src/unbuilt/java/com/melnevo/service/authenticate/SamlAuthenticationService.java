package com.melnevo.service.authenticate;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.saml.SamlAuthenticationOption;
import com.melnevo.core.authenticate.saml.SamlCertificateRefreshTrigger;
import com.melnevo.core.authenticate.saml.SamlConfigurationCache;
import com.melnevo.core.authenticate.saml.SamlUser;
import com.melnevo.core.authenticate.saml.SamlUtils;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.option.IOption;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Accepts HTML forms send by a SAML identity provider to authenticate the current user and extracts the amended name
 * from the SAML response. A cookie with an opaque token is sent back to the client, which can then be used by the
 * client for subsequent requests.
 */
@Path("api/auth/saml")
public class SamlAuthenticationService extends SsoAuthenticationServiceBase {

	/** The HTML ID of the input containing the base64 encoded SAML response. */
	private static final String SAML_RESPONSE_PARAMETER = "SAMLResponse";

	/** The HTML ID of the input containing the SAML state. */
	private static final String SAML_STATE_PARAMETER = "RelayState";

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Redirect-path. The response provides an href containing the redirection target encoded in the
	 * state parameter.
	 */
	@POST
	@Path("authenticate")
	@Operation(summary = "Handles the redirection of the SAML 2.0 Auth authentication.", description = "Redirects the user to the target in their URL.")
	@RequiresNoLogin
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response authenticate(@Context HttpHeaders httpHeaders,
			@FormParam(SAML_RESPONSE_PARAMETER) String samlResponseBase64,
			@FormParam(SAML_STATE_PARAMETER) @DefaultValue("index.html") @Nullable String state)
			throws StorageException {
		
		// A missing or empty SAML response is rejected before any configuration or storage access
		// happens.
		if (StringUtils.isEmpty(samlResponseBase64)) {
			throw new BadRequestException("Invalid SAML response! Expecting parameter SAMLResponse in body!");
		}
		SamlConfigurationCache samlConfigurationCache = SamlConfigurationCache.getInstance();
		// Every configured SAML option is passed in, and the cache resolves which of them the
		// response belongs to.
		SamlUser samlUser = samlConfigurationCache.getUserFromResponse(samlResponseBase64, getSamlOptions());

		User user = determineMelnevoUser(samlUser, getGlobalStorageSystem(), getIndexLayer().getMessageBroker());

		return buildSsoResponse(user, httpHeaders, state);
	}

	/** Determines the Melnevo user instance belonging to the given SAML user. */
	@VisibleForTesting
	/*package*/ static @NonNull User determineMelnevoUser(SamlUser samlUser, GlobalStorageSystem globalStorageSystem,
			IMessageBroker messageBroker)
			throws StorageException {
		String userName = samlUser.getMelnevoUserName();
		UserIndex userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class);
		User user = userIndex.getUser(userName);

		// Users are created only when none exists under the mapped name. Existing users are never
		// overwritten here.
		if (user == null) {
			user = createMelnevoUser(samlUser, userName, globalStorageSystem, messageBroker);
		}

		// createMelnevoUser returns null when auto-creation is disabled for this SAML server. In
		// that case login fails.
		if (user == null) {
			throw new NotFoundException("User " + userName + " doesn't exist in Melnevo. " +
					"Please contact your administrator.");
		}

		// Groups are synchronized on every login, for both new and existing users.
		synchronizeSamlGroups(samlUser, user, globalStorageSystem, messageBroker);

		return user;
	}

	/**
	 * Creates a user with the given identifier if this is allowed per configuration.
	 *
	 * @return the new user or null if automatic user creation is not enabled.
	 */
	private static User createMelnevoUser(SamlUser samlUser, String userName, GlobalStorageSystem globalStorageSystem,
			IMessageBroker messageBroker) throws BadRequestException, StorageException {
		SamlAuthenticationOption samlServer = samlUser.getSamlServer();
		if (!samlServer.autoCreateUsers) {
			return null;
		}
		// Missing attributes become empty strings, so a new user may have no name or mail.
		String mail = samlUser.getFirstAttributeValue(samlServer.mailAttribute).orElse("");
		String firstName = samlUser.getFirstAttributeValue(samlServer.firstNameAttribute).orElse("");
		String lastName = samlUser.getFirstAttributeValue(samlServer.lastNameAttribute).orElse("");
		User user = new User(userName, firstName, lastName, mail, "SAML only");

		if (!StringUtils.isEmpty(samlServer.newUserGroup)) {
			UserGroupIndex groupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class);
			// A configured default group that does not exist aborts the login before the user is
			// stored.
			if (groupIndex.getUserGroup(samlServer.newUserGroup) == null) {
				throw new BadRequestException(
						"Default user group " + samlServer.newUserGroup + " is not known to Melnevo. " +
								"Please contact your administrator.");
			}
			UserGroupUtils.addUserToGroups(user, List.of(samlServer.newUserGroup), groupIndex);
		}

		// The user is persisted before the group caches are invalidated, so readers reload the
		// updated membership.
		globalStorageSystem.openGlobalIndex(UserIndex.class).setUser(user, messageBroker);
		UserGroupUtils.invalidateCaches(messageBroker);
		return user;
	}

	private List<SamlAuthenticationOption> getSamlOptions() throws StorageException {
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		return CollectionUtils.map(
				ServerOptionRegistry.getServerMultiOptionAll(ESsoAuthenticatorType.SAML.getOptionId(), optionIndex).values(),
				it -> (SamlAuthenticationOption) it);
	}

	/**
	 * Synchronizes the SAML groups of the user with the groups in Melnevo, creating new groups if necessary and
	 * handling addition/removal of groups.
	 */
	private static void synchronizeSamlGroups(SamlUser samlUser, User user, GlobalStorageSystem globalStorageSystem,
			IMessageBroker messageBroker)
			throws StorageException {
		SamlAuthenticationOption samlServer = samlUser.getSamlServer();
		if (!samlServer.synchronizeGroups) {
			return;
		}

		List<String> groupNamesFromSaml = determineGroupNamesFromSamlResponse(samlUser, samlServer);
		UserGroupIndex groupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class);
		// Only groups that came from SAML are considered. Memberships from other authentication
		// tools are never removed by synchronization.
		List<UserGroup> groupsFromMelnevo = CollectionUtils.filter(groupIndex.getGroupsForUser(user),
				group -> group.getAuthenticationTool() == EAuthenticationTool.SAML);
		List<String> groupNamesFromMelnevo = CollectionUtils.map(groupsFromMelnevo, UserGroup::getName);

		// Group names are compared as exact strings, and duplicates collapse into sets.
		List<String> groupsToRemove = new ArrayList<>(
				CollectionUtils.differenceSet(groupNamesFromMelnevo, groupNamesFromSaml));
		List<String> groupsToAdd = new ArrayList<>(
				CollectionUtils.differenceSet(groupNamesFromSaml, groupNamesFromMelnevo));

		// Storage is written only when membership actually changed, which avoids a write on every
		// login.
		if (!groupsToRemove.isEmpty() || !groupsToAdd.isEmpty()) {
			updateMelnevoGroups(user, groupIndex, groupsToRemove, groupsToAdd, samlServer.displayName,
					globalStorageSystem, messageBroker);
		}
	}

	/**
	 * Returns the list of SAML groups the user belongs to as specified by the given SAML configuration,
	 * filtered by inclusion and exclusion patterns.
	 */
	private static List<String> determineGroupNamesFromSamlResponse(SamlUser samlUser,
			SamlAuthenticationOption samlServer) {
		// The include filter runs before the exclude filter, so a name must match the include
		// pattern and must not match the exclude pattern. Both patterns use full-string matches.
		List<String> groupNamesFromSaml = samlUser.getAttributeValues(samlServer.groupsAttribute);

		if (!StringUtils.isEmpty(samlServer.groupsIncludePattern)) {
			// Patterns are compiled on each call, so an invalid configured pattern makes the login
			// throw.
			Pattern includePattern = Pattern.compile(samlServer.groupsIncludePattern);
			groupNamesFromSaml = CollectionUtils.filter(groupNamesFromSaml,
					name -> includePattern.matcher(name).matches());
		}
		if (!StringUtils.isEmpty(samlServer.groupsExcludePattern)) {
			Pattern excludePattern = Pattern.compile(samlServer.groupsExcludePattern);
			groupNamesFromSaml = CollectionUtils.filter(groupNamesFromSaml,
					name -> !excludePattern.matcher(name).matches());
		}
		return groupNamesFromSaml;
	}

	/**
	 * Updates the groups of the given user by removing the given groups and adding the given
	 * new groups. Newly added groups are created if necessary, but existing groups are not overwritten in any way.
	 */
	private static void updateMelnevoGroups(User user, UserGroupIndex groupIndex, List<String> groupsToRemove,
			List<String> groupsToAdd, String removeServer,
			GlobalStorageSystem globalStorageSystem, IMessageBroker messageBroker) throws StorageException {
		if (!groupsToRemove.isEmpty()) {
			// Removal runs before addition, and the two lists are disjoint by how they are built.
			UserGroupUtils.removeUserFromGroups(user, groupsToRemove, groupIndex);
		}

		if (!groupsToAdd.isEmpty()) {
			// Names that clash with non-SAML groups are dropped here, so the user never joins a
			// group owned by another authentication tool.
			groupsToAdd = createMissingGroups(groupIndex, groupsToAdd, removeServer);
			UserGroupUtils.addUserToGroups(user, groupsToAdd, groupIndex);
		}

		globalStorageSystem.openGlobalIndex(UserIndex.class).setUser(user, messageBroker);
		UserGroupUtils.invalidateCaches(messageBroker);
	}

	/**
	 * Creates the given groups where they do not exist and returns the updated list of groups. Filters out any groups
	 * with the same name that exist and do not originate from SAML.
	 */
	private static List<String> createMissingGroups(UserGroupIndex groupIndex, List<String> groupsToAdd,
			String remoteServer)
			throws StorageException {
		// The lookup result lines up by index with groupsToAdd, and an entry is null where no
		// group exists under that name.
		List<UserGroup> groups = groupIndex.getUserGroups(groupsToAdd);
		List<String> filteredGroupNames = new ArrayList<>();
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i) == null) {
				// The new group uses the name as its description and is tagged with the SAML
				// server's display name.
				groupIndex.setGroup(new UserGroup(groupsToAdd.get(i), EAuthenticationTool.SAML, groupsToAdd.get(i), remoteServer));
				filteredGroupNames.add(groupsToAdd.get(i));
			} else if (groups.get(i).getAuthenticationTool() == EAuthenticationTool.SAML) {
				filteredGroupNames.add(groupsToAdd.get(i));
			} else {
				LOGGER.warn("Ignoring passed group " + groupsToAdd.get(i) + " when synchronizing SAML groups, as this "
						+ "group originates not from SAML.");
			}
		}
		return filteredGroupNames;
	}

	/** Returns the service provider metadata for the service with the given name. */
	@GET
	@Path("sp-configuration")
	@Operation(summary = "Returns the configuration of the service provider that is stored at the named option.", description = "This is meant to simplify the "
			+ "configuration of the identity provider.", responses = {
			@ApiResponse(responseCode = "200", description = "Metadata XML", content = @Content(mediaType = MediaType.APPLICATION_XML)),
			@ApiResponse(responseCode = "404", description = "No SAML option with the provided name found") })
	@RequiresNoLogin
	@Produces(MediaType.APPLICATION_XML)
	public Response getStoredServiceProviderConfiguration(@QueryParam("name") String name) {
		try {
			SamlAuthenticationOption samlAuthenticationOption = getSamlAuthenticationOption(name);
			List<String> hints = new ArrayList<>();
			String xml = SamlUtils.createServiceProviderConfiguration(samlAuthenticationOption,
					determineServiceLocationUrl(hints),
					hints);
			// The XML is returned as bytes so that the declared XML media type is sent unchanged.
			return Response.ok(StringUtils.stringToBytes(xml), MediaType.APPLICATION_XML_TYPE).build();
		} catch (StorageException e) {
			// Storage failures are reported as client errors.
			throw new BadRequestException(e);
		}
	}

	@POST
	@Path("sp-configuration/certificate/generate")
	@Operation(summary = "Generate Service Provider certificate", description = "Generates a new certificate for the service provider stored at the named option.", responses = {
			@ApiResponse(responseCode = "200", description = "Whether the certificate could be updated", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = boolean.class))),
			@ApiResponse(responseCode = "404", description = "No SAML option with the provided name found") })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public boolean regenerateStoredServiceProviderCertificate(@QueryParam("name") String name) {
		try {
			// This call is made only to throw NotFoundException for unknown names before a renewal
			// is attempted.
			getSamlAuthenticationOption(name);
			return SamlCertificateRefreshTrigger.renewSamlCertificate(name, getIndexLayer(),
					true);
		} catch (StorageException e) {
			throw new BadRequestException(e);
		}
	}

	private SamlAuthenticationOption getSamlAuthenticationOption(String name) throws StorageException {
		IOption option = openGlobalIndex(ServerOptionIndex.class)
				.getOption(buildSamlAuthenticationOptionKey(name));
		if (option instanceof SamlAuthenticationOption) {
			return (SamlAuthenticationOption) option;
		} else {
			throw new NotFoundException("No SAML configuration of this name found: " + name);
		}
	}

	private static String buildSamlAuthenticationOptionKey(String name) {
		// SAML options are stored under this prefix. For example, name "corp" becomes key
		// "server:corp".
		return "server:" + name;
	}

	/** Returns the SAML metadata from the given URL. */
	@GET
	@Path("idp-metadata")
	@Operation(summary = "Returns the SAML metadata from the given URL.", description = "This is meant to simplify SAML configuration in Melnevo.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getSamlIdentityProviderMetadata(@QueryParam("idp-url") String idpUrl) throws IOException {
		// The URL comes straight from the query parameter. A missing or malformed URL makes the
		// builder throw.
		Request request = new Request.Builder().url(idpUrl).build();
		try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
			// The body is read before the status check, so the error log can include up to 1024
			// characters of it.
			String responseBody = response.body().string();
			if (!response.isSuccessful()) {
				LOGGER.error("HTTP Error code " + response.code() + " when retrieving metadata from '" + idpUrl +
						"'. Response starts with:\n" + StringUtils.truncateWithEllipsis(responseBody, 1024));
				throw new InternalServerErrorException(response.message());
			}
			return responseBody;
		}
	}

	/** Returns the service provider metadata for the service passed to the server. */
	@POST
	@Path("sp-configuration")
	@Operation(summary = "Returns the configuration of the service provider that is passed to this service.", description = "This is meant to simplify the "
			+ "configuration of the identity provider.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public SamlServiceProviderConfiguration getEditedServiceProviderConfiguration(@QueryParam("name") String name,
			SamlAuthenticationOption option) {
		List<String> hints = new ArrayList<>();
		try {
			IOption existingOption = openGlobalIndex(ServerOptionIndex.class)
					.getOption(buildSamlAuthenticationOptionKey(name));
			if (existingOption != null) {
				// This merges the stored option into the submitted one when an option of that name
				// exists.
				option.integrateExistingOption(existingOption);
			}
			return new SamlServiceProviderConfiguration(SamlUtils.createServiceProviderConfiguration(option,
					determineServiceLocationUrl(hints),
					hints), hints);
		} catch (BadRequestException | StorageException e) {
			// Failures are returned as a placeholder with a hint, not as an HTTP error, so the
			// editor can show the message.
			return new SamlServiceProviderConfiguration("<missing>",
					Collections.singletonList("Failed to create metadata: " + e.getMessage()));
		}
	}

	/**
	 * The URL of the service the user authenticates at and which has the service provider certificate.
	 * Returns null if no base URL has been configured so far.
	 */
	private String determineServiceLocationUrl(List<String> hints) throws StorageException {
		String baseUrl = BaseUrlOption.getBaseUrl(openGlobalIndex(ServerOptionIndex.class));
		if (baseUrl == null) {
			hints.add("Base URL not yet configured, so location of consumer service is missing!");
			return null;
		}
		// Surrounding slashes are trimmed from the prefix, and exactly one trailing slash is added
		// when it is non-empty. For example, "/ts/" becomes "ts/". The base URL is assumed to end
		// with a slash.
		String urlPrefix = StringUtils
				.stripSuffix(StringUtils.stripPrefix(serviceInfo.getServerConfiguration().getUrlPrefix(), "/"), "/");
		if (!StringUtils.isEmpty(urlPrefix)) {
			urlPrefix += "/";
		}
		return baseUrl + urlPrefix + "api/auth/saml/authenticate";
	}

	/** Bean for SAML Service provider configuration. */
	@ExportToTypeScript
	private static class SamlServiceProviderConfiguration {

		/** Hints on missing configuration information. */
		@JsonProperty("hints")
		private final List<String> hints = new ArrayList<>();

		/** XML metadata of the Melnevo service provider. */
		@JsonProperty("metadataXml")
		private final String metadataXml;

		private SamlServiceProviderConfiguration(String metadataXml, List<String> hints) {
			this.metadataXml = metadataXml;
			// The hints are copied, so later changes to the caller's list do not affect this bean.
			this.hints.addAll(hints);
		}
	}

}
