/*
 * Exposes authentication endpoints under api/authentication. The two GET endpoints report, for
 * every configured authenticator string, whether it allows password changes and authenticator
 * switching, plus which authenticator is active for a given user. The PUT endpoint changes a
 * password in three steps: it verifies the old password, stores a new authenticator string
 * generated from the new password, and then invalidates the user's sessions. When callers change
 * their own password and still have an active session, fresh session and CSRF cookies are sent
 * back.
 */
package com.melnevo.service.authenticate;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.authenticate.AuthenticationRequestHandler;
import com.melnevo.core.authenticate.IUserAuthenticator;
import com.melnevo.core.authenticate.SessionDuration;
import com.melnevo.core.authenticate.SessionIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.text.StringEscapeUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Webservice endpoints for interacting with authenticators and their users. */
@Path("api/authentication")
public class AuthenticationService extends ApiBase {

	/** Builds a display mapping for all available authentication methods. */
	@GET
	@Operation(
			summary = "Get authenticator",
			description = "Retrieves authenticator information.",
			tags = {"Users", "Administration"}
	)
	@RequiresGlobalPermission(EGlobalPermission.CREATE_USERS)
	public AuthenticatorMappingReply getAuthenticatorInformation() throws StorageException {
		// Passes an empty username; if the index yields no user for it, the reply falls back to
		// the HashedStored entry as the active authenticator.
		return createAuthenticatorDisplayMap("");
	}

	/** Builds a display mapping for all available authentication methods available for the given user. */
	@GET
	@Operation(
			summary = "Get authenticator",
			description = "Retrieves authenticator information.",
			tags = {"Users", "Administration"}
	)
	@RequiresBasicPermission(scope = EBasicPermissionScope.USERS, permissions = {EBasicPermission.EDIT}, entityPathParameter = "username")
	@Path("{username}")
	public AuthenticatorMappingReply getAuthenticatorInformationForUser(
			@Parameter(description = "User to retrieve authentication info for") @PathParam(value = "username") String username) throws StorageException {
		// The permission check needs EDIT on the user named in the path; an unknown user also
		// falls back to the HashedStored entry.
		return createAuthenticatorDisplayMap(username);
	}

	/**
	 * The user whose password changes is the one named in the request body, while the path segment
	 * is what the permission annotation checks. Replies 204 with no body, possibly carrying
	 * Set-Cookie headers.
	 */
	@PUT
	@Operation(
			summary = "Update password",
			description = "Updates the user password.",
			tags = {"Administration", "Users"},
			responses = {
					@ApiResponse(
							responseCode = "400",
							description = "Empty password provided or authenticator does not allow password changes"
					),
					@ApiResponse(
							responseCode = "404",
							description = "User could not be found"
					)
			}
	)
	@RequiresBasicPermission(scope = EBasicPermissionScope.USERS, permissions = {EBasicPermission.EDIT}, entityPathParameter = "username")
	@Path("{username}")
	public Response updatePassword(@RequestBody(required = true) PasswordChangeRequest changeRequest,
								   @Context ContainerRequestContext requestContext)
			throws StorageException {
		// Rejects a null, empty or whitespace-only new password before any index is opened.
		if (isEmptyPassword(changeRequest.newPassword)) {
			throw new BadRequestException("Cannot set empty password!");
		}

		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		AuthenticationManager authManager = AuthenticationManager.getInstance();
		UserIndex userIndex = openGlobalIndex(UserIndex.class);

		// The old password is handed to authenticate through UserUtils.wipeAfterUse; a null result
		// covers both an unknown user and a wrong old password.
		User user = UserUtils.wipeAfterUse(
				changeRequest.oldPassword,
				password -> authManager.authenticate(changeRequest.username, password, userIndex, optionIndex, true,
						getIndexLayer().getMessageBroker()));
		if (user == null) {
			throw new BadRequestException(
					"User %s could not be found or old password is incorrect!".formatted(changeRequest.username));
		}

		// The authenticator check inside runs only after the old password is verified, so a wrong
		// password yields the not-found error before any authenticator-related error.
		user = refillAuthenticatorToken(changeRequest, user, userIndex, authManager);

		Response.ResponseBuilder responseBuilder = Response.noContent();
		// The session handling compares the updated user with the caller; if it returns an empty
		// Optional, the response carries no cookies.
		updateSessions(user, getUser(), openGlobalIndex(SessionIndex.class), serviceInfo, requestContext)
				.ifPresent(cookies -> cookies.forEach(cookie -> responseBuilder.header("Set-Cookie", cookie)));

		return responseBuilder.build();
	}

	private User refillAuthenticatorToken(PasswordChangeRequest changeRequest, User user, UserIndex userIndex,
										  AuthenticationManager authManager) throws StorageException {
		// Reloads the stored record by the authenticated user's name, so the authenticator is
		// replaced on the current index entry.
		user = userIndex.getUser(user.getUsername());
		CCSMAssert.isNotNull(user, "User '" + changeRequest.username
				+ "' not found in user index even though their password was just updated.");

		String oldAuthenticator = user.getAuthenticator();
		CCSMAssert.isNotNull(oldAuthenticator,
				() -> "Authenticator for user '" + changeRequest.username + "' was unexpectedly null.");

		// The stored string holds the authenticator name plus its parameters; only the name
		// selects the authenticator.
		String authenticatorName = AuthenticationManager.getAuthenticatorName(oldAuthenticator);
		IUserAuthenticator authenticator = authManager.getAuthenticator(authenticatorName);
		if (!authenticator.allowsPasswordChanges()) {
			throw new BadRequestException("The authenticator does not allow password changes!");
		}

		// The new password is turned into a fresh authenticator string by the same authenticator,
		// again through wipeAfterUse.
		String authenticatorString = UserUtils.wipeAfterUse(changeRequest.newPassword,
				authenticator::generateNewAuthenticator);
		user.setAuthenticator(authenticatorString);
		userIndex.setUser(user, serviceInfo.getMessageBroker());
		return user;
	}

	private static Optional<List<NewCookie>> updateSessions(User updatedUser, User currentUser,
															SessionIndex sessionIndex, IMelnevoServiceInfo serviceInfo, ContainerRequestContext requestContext)
			throws StorageException {
		// When the caller changed someone else's password, all of that user's sessions are
		// invalidated and the caller's own session is left untouched.
		if (!(currentUser.getUsername().equals(updatedUser.getUsername()))) {
			UserUtils.invalidateUserSession(updatedUser.getUsername(), sessionIndex,
					serviceInfo.getMessageBroker());
			return Optional.empty();
		}

		AuthenticationRequestHandler authenticationRequestHandler = serviceInfo.getAuthenticationRequestHandler();

		// Reads the caller's session duration before invalidateUserSession runs, so it still comes
		// from the session the request carried.
		Optional<SessionDuration> sessionDuration = authenticationRequestHandler.getSessionDuration(requestContext,
				sessionIndex);
		UserUtils.invalidateUserSession(updatedUser.getUsername(), sessionIndex, serviceInfo.getMessageBroker());

		// New session and CSRF cookies are created only for an active session with the earlier
		// duration; otherwise the caller receives no cookies after the invalidation.
		if (!sessionDuration.isEmpty() && sessionDuration.get().isSessionActive()) {
			return Optional.of(authenticationRequestHandler.createSessionAndCsrfCookies(updatedUser,
					serviceInfo.getRequestBaseUri(), sessionIndex, null, sessionDuration.get()));
		}
		return Optional.empty();
	}

	private AuthenticatorMappingReply createAuthenticatorDisplayMap(String username) throws StorageException {
		UserIndex index = openGlobalIndex(UserIndex.class);
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);

		User user = index.getUser(username);
		return createAuthenticatorDisplayMap(optionIndex, user);
	}

	/**
	 * Builds the authenticator display mapping, using the given user's authenticator as the active one or the hashed
	 * stored authenticator if no user is given.
	 */
	private static AuthenticatorMappingReply createAuthenticatorDisplayMap(ServerOptionIndex optionIndex, User user)
			throws StorageException {
		// Both maps are keyed by the full configured authenticator string, while lookups use only
		// the name extracted from it.
		AuthenticationManager authManager = AuthenticationManager.getInstance();

		Map<String, Boolean> canChangePassword = new HashMap<>();
		Map<String, Boolean> canSwitchAuthenticator = new HashMap<>();
		for (String authenticatorString : authManager.getAuthenticatorNames(optionIndex)) {
			String authenticatorName = AuthenticationManager.getAuthenticatorName(authenticatorString);
			IUserAuthenticator authenticator = authManager.getAuthenticator(authenticatorName);
			canChangePassword.put(authenticatorString, authenticator.allowsPasswordChanges());
			canSwitchAuthenticator.put(authenticatorString, authenticator.allowsSwitching());
		}

		String active;
		String activeDisplayName;
		// No user means the reply reports HashedStored for both the active name and its display
		// name.
		if (user == null) {
			active = "HashedStored";
			activeDisplayName = "HashedStored";
		} else {
			String authenticatorString = user.getAuthenticator();
			Preconditions.checkState(authenticatorString != null, "Authenticator for user '%s' was unexpectedly null.",
					StringEscapeUtils.escapeJava(user.getUsername()));
			// Splits at the first colon only: "Name:a:b" gives active "Name" and parameters "a:b".
			// A string without a colon uses the whole string as both the name and the parameters.
			String[] authenticatorParts = authenticatorString.split(":", 2);
			active = authenticatorParts[0];
			String authenticationParameters = authenticatorString;
			if (authenticatorParts.length == 2) {
				authenticationParameters = authenticatorParts[1];
			}
			// The display name comes from the authenticator chosen by the prefix and is formatted
			// from the parameters.
			activeDisplayName = authManager.getAuthenticator(authenticatorParts[0]).getDisplayName(
					authenticationParameters);
		}

		return new AuthenticatorMappingReply(canChangePassword, canSwitchAuthenticator, active, activeDisplayName);
	}

	/**
	 * Returns true for null, an empty array or only whitespace: {' ', '\t'} gives true, while {'
	 * ', 'a'} gives false at the first non-whitespace character.
	 */
	public static boolean isEmptyPassword(char[] password) {
		if (password == null) {
			return true;
		}
		for (char character : password) {
			if (!Character.isWhitespace(character)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Used as request body for password changes.
	 */
	public record PasswordChangeRequest(@JsonProperty String username, @JsonProperty char[] oldPassword,
										@JsonProperty char[] newPassword) {
		/**
		 * Marks the compact canonical constructor as the creator so Jackson binds the three JSON
		 * properties straight into the record.
		 */
		@JsonCreator
		public PasswordChangeRequest {
		}
	}

	/** Single mapping showing display names and usable actions for authenticators. */
	public record AuthenticatorMappingReply(@JsonProperty Map<String, Boolean> canChangePassword,
											@JsonProperty Map<String, Boolean> canSwitchAuthenticator,
											@JsonProperty String active,
											@JsonProperty String activeDisplayName) {
	}
}
