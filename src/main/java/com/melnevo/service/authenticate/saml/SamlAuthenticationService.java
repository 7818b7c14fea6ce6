/*
 * Handles the SAML login callback: the posted response is turned into a SamlUser by the cached
 * SAML configuration, then the relay state is parsed, CSRF is checked unless a bearer token
 * already authenticates the request, and the response is validated against the expected ACS URL
 * and the SSO session that started the login. Only after these checks is the Melnevo user looked
 * up or created, under the user update lock, with its SAML groups and alias synchronized. CSRF and
 * response-validation failures end in a 302 redirect to an error page unless their enforcement is
 * switched off, in which case they are only logged.
 */
package com.melnevo.service.authenticate.saml;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.SSORequestCookieHandler;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.ServerReference;
import com.melnevo.core.authenticate.index.OAuthStateIndex;
import com.melnevo.core.authenticate.saml.SamlAuthenticationOption;
import com.melnevo.core.authenticate.saml.SamlAuthenticationResult;
import com.melnevo.core.authenticate.saml.SamlConfigurationCache;
import com.melnevo.core.authenticate.saml.SamlResponseDetails;
import com.melnevo.core.authenticate.saml.SamlResponseValidationException;
import com.melnevo.core.authenticate.saml.SamlResponseValidator;
import com.melnevo.core.authenticate.saml.SamlUser;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;
import com.melnevo.service.authenticate.SsoAuthenticationServiceBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.RedirectionException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Service handling the SAML authentication callback.
 */
@Path("api/auth/saml/authenticate")
public class SamlAuthenticationService extends SsoAuthenticationServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String SAML_RESPONSE_PARAMETER = "SAMLResponse";

	/** The "state" parameter name passed to the SAML callback as the relay state. */
	public static final String SAML_STATE_PARAMETER = "RelayState";

	/**
	 * Handles the redirection of the SAML 2.0 Auth authentication. Redirects the user to the target in their URL.
	 */
	@POST
	@Operation(summary = "Handles the redirection of the SAML 2.0 Auth authentication.", description = "Redirects the user to the target in their URL.")
	@RequiresNoLogin
	@Consumes("application/x-www-form-urlencoded")
	public Response authenticateWithSaml(@FormParam(SAML_RESPONSE_PARAMETER) String samlResponse,
			@FormParam(SAML_STATE_PARAMETER) @Nullable String state, @Context ContainerRequestContext requestContext)
			throws StorageException {
		// A missing or empty form field is rejected with 400 before the SAML configuration is
		// consulted.
		if (StringUtils.isEmpty(samlResponse)) {
			throw new BadRequestException("Invalid SAML response! Expecting parameter " + SAML_RESPONSE_PARAMETER
					+ " in body!");
		}

		// The catch only logs BadRequestException with the raw response and rethrows it; redirects
		// and NotFoundException pass through without this log entry.
		try {
			// All configured SAML options are handed over; the one that matched is reachable later
			// through samlUser.getSamlServer().
			SamlAuthenticationResult authenticationResult = SamlConfigurationCache.getInstance()
					.getUserFromResponse(samlResponse, getSamlOptions());
			SamlUser samlUser = authenticationResult.user();
			// A null or empty state yields an empty map, so the CSRF token falls back to an empty
			// string and the redirect URL to null.
			Map<String, String> parameters = parseRelayState(state);

			String csrfToken = parameters.getOrDefault("csrf", "");
			String melnevoUserName = samlUser.getMelnevoUserName();
			// Both checks run before determineMelnevoUser, so nothing is written to the user index
			// for a request that fails them while enforcement is on.
			if (isBearerTokenAuthenticated(requestContext, melnevoUserName)) {
				LOGGER.debug("Skipping CSRF validation for bearer-token authenticated SAML callback (user {})",
						melnevoUserName);
			} else {
				validateCsrfToken(csrfToken, requestContext, melnevoUserName);
			}
			validateSamlResponse(authenticationResult, requestContext);

			User user = determineMelnevoUser(samlUser, getGlobalStorageSystem(),
					getIndexLayer().getMessageBroker());
			// May be null when the relay state carries no url entry; buildSsoResponse receives it
			// as is.
			String redirectUrl = parameters.get("url");
			LOGGER.debug("SAML redirect URL: {} for user {}", redirectUrl, user.getUsername());

			return buildSsoResponse(user, redirectUrl);
		} catch (BadRequestException e) {
			LOGGER.debug("Invalid SAML response: {}", samlResponse, e);
			throw e;
		}
	}

	/**
	 * Parses the RelayState and returns its parameters. The RelayState contains parameters as
	 * "{@code key1=value1###key2=value2###...}".
	 */
	public static Map<String, String> parseRelayState(@Nullable String relayState) {
		// Example: "csrf=abc###url=/x?a=b" splits into "csrf=abc" and "url=/x?a=b", giving csrf to
		// "abc" and url to "/x?a=b".
		Map<String, String> parameters = new HashMap<>();

		// Returns a fresh mutable map, so callers get the same type whether or not a state was
		// sent.
		if (StringUtils.isEmpty(relayState)) {
			return parameters;
		}
		String[] params = relayState.split("###");

		for (String param : params) {
			// The limit of 2 splits only at the first '=', so values such as URLs with query
			// parameters keep their own '=' characters.
			String[] keyValue = param.split("=", 2);

			// Pieces without any '=' are dropped silently.
			if (keyValue.length == 2) {
				String key = keyValue[0];
				String value = keyValue[1];
				// A repeated key keeps the value of its last occurrence.
				parameters.put(key, value);
			}
		}

		return parameters;
	}

	/**
	 * Failures of performCsrfValidation arrive as IllegalArgumentException or StorageException;
	 * both are handled the same way here.
	 */
	private void validateCsrfToken(@Nullable String csrfToken, ContainerRequestContext requestContext,
			String melnevoUserName) {
		try {
			performCsrfValidation(csrfToken, requestContext);
		} catch (IllegalArgumentException | StorageException e) {
			// With enforcement disabled the failure is only logged and the login continues.
			if (isCsrfEnforcementDisabled()) {
				LOGGER.warn("CSRF validation failed for SAML user {}. Enforcement is disabled. Allowing login.",
						melnevoUserName, e);
			} else {
				LOGGER.error("CSRF validation failed for SAML user {}. Aborting login.", melnevoUserName, e);
				// A 302 redirect to an error page with the code "SamlCsrf" is returned instead of
				// a 4xx status.
				throw new RedirectionException("Failed to login via SAML.", 302,
						buildErrorURI("SamlCsrf"));
			}
		}
	}

	/**
	 * Checks whether the current request carries a valid bearer token. In this case the user is already authenticated
	 * and the CSRF token validation is skipped.
	 */
	private boolean isBearerTokenAuthenticated(ContainerRequestContext requestContext, String melnevoUserName) {
		// A storage failure counts as not bearer-authenticated, so the CSRF check then runs.
		try {
			return serviceInfo.getAuthenticationRequestHandler().isAuthenticatedViaBearerToken(requestContext);
		} catch (StorageException e) {
			LOGGER.error("Failed to determine bearer-token authentication state for user {}. "
					+ "Falling back to regular validation.", melnevoUserName, e);
			return false;
		}
	}

	private void validateSamlResponse(SamlAuthenticationResult authenticationResult,
			ContainerRequestContext requestContext) {
		String melnevoUserName = authenticationResult.user().getMelnevoUserName();
		SamlResponseDetails details = authenticationResult.responseDetails();
		// A missing cookie becomes null, which validateInResponseToSession rejects.
		String ssoCookieValue = SSORequestCookieHandler.getSSOCookieValue(requestContext).orElse(null);

		try {
			// The expected ACS URL is built from the matched server option and the base URI of the
			// current request.
			String expectedAcsUrl = authenticationResult.user().getSamlServer().getAcsUrl(
					serviceInfo.getRequestBaseUri());
			OAuthStateIndex stateIndex = openGlobalIndex(OAuthStateIndex.class);
			// This runs before the state lookup, so a response failing these checks leaves the
			// InResponseTo entry in the state index untouched.
			SamlResponseValidator.validate(details, expectedAcsUrl);
			validateInResponseToSession(details.inResponseTo(), ssoCookieValue, stateIndex);
		} catch (SamlResponseValidationException | StorageException e) {
			// In dry-run mode the failure is logged as a warning and the login goes on.
			if (isSamlResponseValidationDisabled()) {
				LOGGER.warn("SAML response validation failed for user {} (dry-run, allowing login): {}",
						melnevoUserName, e.getMessage(), e);
			} else {
				LOGGER.error("SAML response validation failed for user {}. Aborting login.", melnevoUserName, e);
				throw new RedirectionException("Failed to login via SAML.", 302,
						buildErrorURI("SamlResponseValidation"));
			}
		}
	}

	/**
	 * Validates that the SAML response stems from a request that was initiated by the same session that is now trying
	 * to consume the response.
	 */
	@VisibleForTesting
	static void validateInResponseToSession(@Nullable String inResponseTo, @Nullable String ssoCookieValue,
			OAuthStateIndex stateIndex) throws StorageException {
		// The cookie and InResponseTo are checked for emptiness before the state index is touched.
		if (StringUtils.isEmpty(ssoCookieValue)) {
			throw new SamlResponseValidationException("SSO session cookie is missing.");
		}
		if (StringUtils.isEmpty(inResponseTo)) {
			throw new SamlResponseValidationException("SAML response has no InResponseTo.");
		}

		// The stored value for this InResponseTo is the session id that started the login; null
		// ends validation.
		String storedSessionId = stateIndex.validateAndConsume(inResponseTo);
		if (storedSessionId == null) {
			throw new SamlResponseValidationException("InResponseTo is unknown, expired, or already consumed.");
		}
		// The stored id comes first in the comparison because it is known to be non-null here,
		// while the cookie value was only checked for emptiness.
		if (!storedSessionId.equals(ssoCookieValue)) {
			throw new SamlResponseValidationException(
					"InResponseTo does not belong to the current session.");
		}
	}

	/**
	 * Determines the Melnevo user to use. Either returns an existing user or creates a new one.
	 */
	@VisibleForTesting
	static @NonNull User determineMelnevoUser(SamlUser samlUser, GlobalStorageSystem globalStorageSystem,
			IMessageBroker messageBroker) throws StorageException {
		String userName = samlUser.getMelnevoUserName();
		UserIndex userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class);

		// The lock makes lookup and creation of the user atomic, e.g. for parallel logins of the same user.
		return userIndex.computeWithUserUpdateLock(userName, () -> {
			// Reading inside the lock means a parallel login cannot create the same user a second
			// time between lookup and creation.
			User user = userIndex.getUser(userName);

			if (user == null) {
				// Returns null when the matched server does not auto-create users.
				user = createMelnevoUser(samlUser, userName, globalStorageSystem, messageBroker);
			}
			// Reached only when auto-creation is off; the 404 is not a BadRequestException, so the
			// callback does not log it.
			if (user == null) {
				throw new NotFoundException(
						"User " + userName + " doesn't exist in Melnevo. Please contact your administrator.");
			}

			// Groups and alias are synchronized on every login, for existing and newly created
			// users alike.
			synchronizeSamlGroups(samlUser, user, globalStorageSystem, messageBroker);
			synchronizeAliases(samlUser, user, userIndex, messageBroker);
			return user;
		});
	}

	/**
	 * Called only from createMelnevoUser, so delegate groups are pulled in for new users before
	 * they are first stored. A failing delegate server is logged and skipped, so it neither blocks
	 * the login nor stops the other servers.
	 */
	private static void synchronizeDelegateGroups(SamlUser samlUser, User user, GlobalStorageSystem globalStorageSystem,
			IMessageBroker messageBroker) throws StorageException {
		for (ServerReference delegateServer : samlUser.getSamlServer().getGroupDelegateServers()) {
			EAuthenticationTool authenticationTool = delegateServer.authenticationTool();
			String serverName = delegateServer.serverName();
			IAuthenticationToolProvider provider = AuthenticationToolUtils
					.getProvider(authenticationTool, globalStorageSystem, messageBroker);
			try {
				provider.createSynchronizeUserGroupsStrategy(serverName).synchronizeUserGroups(user);
			} catch (AuthenticationToolException e) {
				LOGGER.warn("Could not synchronizer user from {}: {}", authenticationTool, serverName, e);
			}
		}
	}

	private static User createMelnevoUser(SamlUser samlUser, String userName, GlobalStorageSystem globalStorageSystem,
			IMessageBroker messageBroker) throws BadRequestException, StorageException {
		SamlAuthenticationOption samlServer = samlUser.getSamlServer();
		// Returning null lets determineMelnevoUser answer with 404.
		if (!samlServer.autoCreateUsers) {
			return null;
		}

		// Missing attributes become empty strings, so the user is created even without mail or
		// name.
		String mail = samlUser.getFirstAttributeValue(samlServer.mailAttribute).orElse("");
		String firstName = samlUser.getFirstAttributeValue(samlServer.firstNameAttribute).orElse("");
		String lastName = samlUser.getFirstAttributeValue(samlServer.lastNameAttribute).orElse("");
		User user = new User(userName, firstName, lastName, mail, "SAML only");

		if (!StringUtils.isEmpty(samlServer.newUserGroup)) {
			UserGroupIndex groupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class);
			// An unknown default group aborts creation with 400 before the user is stored.
			if (groupIndex.getUserGroup(samlServer.newUserGroup) == null) {
				throw new BadRequestException("Default user group " + samlServer.newUserGroup
						+ " is not known to Melnevo. Please contact your administrator.");
			}
			UserGroupUtils.addUserToGroups(user, List.of(samlServer.newUserGroup), groupIndex);
		}
		synchronizeDelegateGroups(samlUser, user, globalStorageSystem, messageBroker);
		// The user is written only after default and delegate groups are set, followed by a cache
		// invalidation so group lookups see the new member.
		globalStorageSystem.openGlobalIndex(UserIndex.class).setUser(user, messageBroker);
		UserGroupUtils.invalidateCaches(messageBroker);
		return user;
	}

	/**
	 * Retrieves the SAML options from the option store.
	 */
	private List<SamlAuthenticationOption> getSamlOptions() throws StorageException {
		// Every entry stored under the SAML option id is cast to SamlAuthenticationOption.
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		return CollectionUtils
				.map(ServerOptionRegistry.getServerMultiOptionAll(ESsoAuthenticatorType.SAML.getOptionId(),
						optionIndex).values(), option -> (SamlAuthenticationOption) option);
	}

	/**
	 * If {@link SamlAuthenticationOption#synchronizeGroups} is set to {@code true}, this method will synchronize
	 * the groups of the user based on the group names provided by the SAML response.
	 */
	private static void synchronizeSamlGroups(SamlUser samlUser, User user, GlobalStorageSystem globalStorageSystem,
			IMessageBroker messageBroker) throws StorageException {
		SamlAuthenticationOption samlServer = samlUser.getSamlServer();
		if (!samlServer.synchronizeGroups) {
			return;
		}

		List<String> groupNamesFromSaml = determineGroupNamesFromSamlResponse(samlUser, samlServer);

		UserGroupIndex groupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class);
		// Only groups whose authentication tool is SAML take part, so memberships in groups from
		// other sources are never removed here. Example: SAML groups {A, B} in Melnevo and {B, C}
		// in the response give remove [A] and add [C].
		List<String> groupNamesFromMelnevo = groupIndex.getGroupsForUser(user).stream()
				.filter(group -> group.getAuthenticationTool() == EAuthenticationTool.SAML).map(UserGroup::getName)
				.toList();
		List<String> groupsToRemove = new ArrayList<>(CollectionUtils.differenceSet(groupNamesFromMelnevo,
				groupNamesFromSaml));
		List<String> groupsToAdd = new ArrayList<>(CollectionUtils.differenceSet(groupNamesFromSaml,
				groupNamesFromMelnevo));

		// When nothing differs, no write and no cache invalidation happen.
		if (!groupsToRemove.isEmpty() || !groupsToAdd.isEmpty()) {
			updateMelnevoGroups(user, groupIndex, groupsToRemove, groupsToAdd, samlServer.displayName,
					globalStorageSystem.openGlobalIndex(UserIndex.class), messageBroker);
		}
	}

	private static List<String> determineGroupNamesFromSamlResponse(SamlUser samlUser,
			SamlAuthenticationOption samlServer) {
		// Include is applied before exclude, and each pattern must match the whole name. Example:
		// include "dev-.*" and exclude ".*-old" turn ["dev-a", "dev-old", "ops"] into ["dev-a"].
		List<String> groupNamesFromSaml = samlUser.getAttributeValues(samlServer.groupsAttribute);
		if (!StringUtils.isEmpty(samlServer.groupsIncludePattern)) {
			// Patterns are compiled on each login; an invalid pattern throws
			// PatternSyntaxException.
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
	 * Updates the Melnevo groups of the user. Considers groups that cannot be mapped to SAML groups.
	 */
	private static void updateMelnevoGroups(User user, UserGroupIndex groupIndex, List<String> groupsToRemove,
			List<String> groupsToAdd, String removeServer, UserIndex userIndex, IMessageBroker messageBroker)
			throws StorageException {
		// Update the group memberships
		if (!groupsToRemove.isEmpty()) {
			// Removals happen before additions; both change the same user object, which is stored
			// once afterwards.
			UserGroupUtils.removeUserFromGroups(user, groupsToRemove, groupIndex);
		}
		if (!groupsToAdd.isEmpty()) {
			// The list may shrink, since existing groups from other sources are dropped.
			groupsToAdd = createMissingGroups(groupIndex, groupsToAdd, removeServer);
			UserGroupUtils.addUserToGroups(user, groupsToAdd, groupIndex);
		}
		userIndex.setUser(user, messageBroker);
		UserGroupUtils.invalidateCaches(messageBroker);
	}

	/**
	 * @return the subset of the given groups which originate from SAML, e.g. existing groups originating from other
	 * servers are filtered out.
	 */
	private static List<String> createMissingGroups(UserGroupIndex groupIndex, List<String> groupsToAdd,
			String remoteServer) throws StorageException {
		// The result is read by index alongside groupsToAdd, with a null entry for a group that
		// does not exist yet.
		List<UserGroup> groups = groupIndex.getUserGroups(groupsToAdd);
		List<String> filteredGroupNames = new ArrayList<>();
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i) == null) {
				// Missing groups are created as SAML groups with the server's display name, so
				// later synchronizations treat them as SAML-owned.
				groupIndex.setGroup(
						new UserGroup(groupsToAdd.get(i), EAuthenticationTool.SAML, groupsToAdd.get(i), remoteServer));
				filteredGroupNames.add(groupsToAdd.get(i));
			} else if (groups.get(i).getAuthenticationTool() == EAuthenticationTool.SAML) {
				filteredGroupNames.add(groupsToAdd.get(i));
			} else {
				// An existing group of another authentication tool is skipped rather than joined.
				LOGGER.warn(
						"Ignoring passed group {} when synchronizing SAML groups, as this group originates not from SAML.",
						groupsToAdd.get(i));
			}
		}
		return filteredGroupNames;
	}

	private static void synchronizeAliases(SamlUser samlUser, User user, UserIndex userIndex,
			IMessageBroker messageBroker) throws StorageException {
		SamlAuthenticationOption samlServer = samlUser.getSamlServer();
		if (StringUtils.isEmpty(samlServer.userAliasAttribute)) {
			return;
		}
		// Only the first value of the alias attribute is taken.
		Optional<String> optionalAlias = samlUser.getFirstAttributeValue(samlServer.userAliasAttribute);
		if (optionalAlias.isEmpty()) {
			return;
		}
		String alias = optionalAlias.get();
		// The user is stored only when the alias is new, so repeated logins do not rewrite it.
		if (!user.getAliases().contains(alias)) {
			user.addAliases(alias);
			userIndex.setUser(user, messageBroker);
		}
	}

}
