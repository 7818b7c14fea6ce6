package org.solmerio.engine.service.authentication;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.authenticate.AuthenticationRequestHandler;
import com.melnevo.core.authenticate.IUserAuthenticator;
import com.melnevo.core.authenticate.SessionIndex;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * REST API that allows authenticators information to be retrieved and user
 * password to be switched.
 */
@Path("api/authentication")
public class AuthenticationService extends ApiBase {

	/**
	 * POST object sent to change password.
	 */
	private static class PasswordChangeRequest {

		/** Username. */
		@JsonProperty("username")
		public String username;

		/** Old password. */
		@JsonProperty("oldPassword")
		public char[] oldPassword;

		/** New password. */
		@JsonProperty("newPassword")
		public char[] newPassword;
	}

	/**
	 * Map containing, for each authenticator, whether they support password changes
	 * and whether they support switching from them.
	 */
	private static class AuthenticatorMappingReply {

		/** Map from authenticator name to password change support. */
		@JsonProperty("canChangePassword")
		public Map<String, Boolean> canChangePassword = new HashMap<>();

		/** Map from authenticator name to switching support. */
		@JsonProperty("canSwitchAuthenticator")
		public Map<String, Boolean> canSwitchAuthenticator = new HashMap<>();

		/** Display name of the active authenticator. */
		@JsonProperty("active")
		public String active = null;
	}

	/** Returns mapping from authenticator to password change and switch support */
	@GET
	@Operation(summary = "Get authenticator", description = "Retrieves authenticator information", tags = { "Users",
			"Administration" })
	@RequiresGlobalPermission(EGlobalPermission.CREATE_USERS)
	public AuthenticatorMappingReply getAuthenticatorInformation() throws StorageException {
		// The empty username matches no user, so the reply reports "HashedStored" as the active
		// authenticator.
		return createAuthenticatorDisplayMap("");
	}

	/**
	 * Returns mapping from authenticator to password change and switch support, and
	 * which of the authenticators is the active one for this user.
	 */
	@GET
	@Operation(summary = "Get authenticator", description = "Retrieves authenticator information", tags = { "Users",
			"Administration" })
	@RequiresBasicPermission(scope = EBasicPermissionScope.USERS, permissions = EBasicPermission.EDIT, entityPathParameter = "username")
	@Path("{username}")
	public AuthenticatorMappingReply getAuthenticatorInformationForUser(
			@Parameter(description = "User to retrieve authentication info for") @PathParam("username") String username)
			throws StorageException {
		return createAuthenticatorDisplayMap(username);
	}

	/**
	 * Performs a password change for the given user. May only be called when the
	 * earlier password matches, and only when the authenticator allows password
	 * changes and the new password is non-empty.
	 */
	@PUT
	@Operation(summary = "Update password", description = "Updates the user password", tags = { "Administration",
			"Users" }, responses = {
					@ApiResponse(responseCode = "400", description = "Empty password provided or authenticator does not allow password changes"),
					@ApiResponse(responseCode = "404", description = "User could not be found") })
	@RequiresBasicPermission(scope = EBasicPermissionScope.USERS, permissions = EBasicPermission.EDIT, entityPathParameter = "username")
	@Path("{username}")
	public Response updatePassword(
			@RequestBody(required = true) PasswordChangeRequest changeRequest,
			@Context ContainerRequestContext requestContext)
			throws StorageException {
		AuthenticationManager authManager = AuthenticationManager.getInstance();
		UserIndex index = openGlobalIndex(UserIndex.class);
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());
		// The old password array is wiped after authentication, whether or not it succeeds.
		User user = LoginService.wipeAfterUse(changeRequest.oldPassword,
				oldPassword -> authManager.authenticate(changeRequest.username, oldPassword, index, optionIndex, true));
		// A null result covers both an unknown user and a wrong old password; both are reported as
		// not found.
		if (user == null) {
			throw new NotFoundException("User " + changeRequest.username + " could not be found!");
		}
		// Checked only after the old password is verified, so an empty new password cannot be
		// probed without valid credentials.
		if (isEmptyPassword(changeRequest.newPassword)) {
			throw new BadRequestException("Cannot set empty password!");
		}

		// The user was authenticated above, so its authenticator exists
		user = index.getUser(user.getUsername());
		// The stored authenticator string carries the authenticator name; only that name selects
		// the authenticator implementation.
		String authenticatorName = AuthenticationManager.getAuthenticatorName(user.getAuthenticator());
		IUserAuthenticator authenticator = authManager.getAuthenticator(authenticatorName);

		if (!authenticator.allowsPasswordChanges()) {
			throw new BadRequestException("The authenticator does not allow password changes!");
		}

		// The new password array is wiped once the new authenticator string has been generated
		// from it.
		String authenticatorString = LoginService.wipeAfterUse(changeRequest.newPassword,
				authenticator::generateNewAuthenticator);
		user.setAuthenticator(authenticatorString);
		// The user must be stored before the sessions are invalidated, otherwise a new session
		// could still be issued against the old password.
		index.setUser(user, serviceInfo.getMessageBroker());

		// The current user is passed so that a caller changing their own password can get a
		// replacement session cookie.
		return updateSessions(user, getUser(), openGlobalIndex(SessionIndex.class), serviceInfo, requestContext,
				Response.noContent());
	}

	/** Invalidates all user sessions for the given user and sends a new session cookie if needed. */
	public static Response updateSessions(User updatedUser, User currentUser, SessionIndex sessionIndex,
			IMelnevoServiceInfo serviceInfo, ContainerRequestContext requestContext, Response.ResponseBuilder responseBuilder)
			throws StorageException {
		AuthenticationRequestHandler authenticationRequestHandler = serviceInfo.getAuthenticationRequestHandler();
		// Stays null unless the caller changed their own password and holds a valid session
		// cookie; null means no new cookie is sent.
		Duration currentSessionRemaining = null;
		// if the password has been changed for the currently logged in user and
		// this user has logged in using the session cookie, we will create a new
		// cookie with the remaining left of the current session,
		// so the new cookie and the old cookie will "end at the same time".
		if (Objects.equals(currentUser.getUsername(), updatedUser.getUsername()) &&
				authenticationRequestHandler.hasValidSessionCookie(requestContext, sessionIndex)) {
			Instant sessionCookieExpiration =
					authenticationRequestHandler.getSessionCookieExpiration(requestContext, sessionIndex).orElseThrow(
							() -> new NoSuchElementException(
									"got null session cookie expiration even though there was a valid session cookie?"));
			// Example: a cookie expiring in 40 minutes yields a 40 minute duration, so the
			// replacement cookie expires at the same moment as the old one.
			currentSessionRemaining = Duration.between(DateTimeUtils.now(), sessionCookieExpiration);
		}

		// This invalidates all sessions of the updated user, including the caller's current one,
		// which is why the replacement cookie is issued afterwards.
		UserUtils.invalidateUserSession(updatedUser.getUsername(), sessionIndex, serviceInfo.getMessageBroker());
		if (currentSessionRemaining != null) {
			return authenticationRequestHandler.createSessionCookieHeader(updatedUser, responseBuilder,
					requestContext.getHeaders(), serviceInfo.getServerConfiguration(), sessionIndex,
					currentSessionRemaining, null);
		}
		return responseBuilder.build();
	}

	/** Returns password change and switch support for the given user. */
	private AuthenticatorMappingReply createAuthenticatorDisplayMap(String username) throws StorageException {
		UserIndex index = openGlobalIndex(UserIndex.class);
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());
		User user = index.getUser(username);
		return createAuthenticatorDisplayMap(optionIndex, user);
	}

	/** Returns password change and switch support for the given user. */
	private static AuthenticatorMappingReply createAuthenticatorDisplayMap(ServerOptionIndex optionIndex,
			User user) throws StorageException {
		AuthenticationManager authManager = AuthenticationManager.getInstance();
		AuthenticatorMappingReply reply = new AuthenticatorMappingReply();
		// Map keys are the full authenticator strings, while the implementation lookup uses the
		// name extracted from each string.
		for (String authenticatorString : authManager.getAuthenticatorNames(optionIndex)) {
			String authenticatorName = AuthenticationManager.getAuthenticatorName(authenticatorString);
			IUserAuthenticator authenticator = authManager.getAuthenticator(authenticatorName);
			reply.canChangePassword.put(authenticatorString, authenticator.allowsPasswordChanges());
			reply.canSwitchAuthenticator.put(authenticatorString, authenticator.allowsSwitching());
		}
		if (user == null) {
			// A user not found in the index is reported with the default "HashedStored"
			// authenticator instead of failing.
			reply.active = "HashedStored";
		} else {
			String authenticator = user.getAuthenticator();
			String authenticatorName = AuthenticationManager.getAuthenticatorName(authenticator);
			reply.active = authManager.getAuthenticator(authenticatorName).getDisplayName(authenticator);
		}
		return reply;
	}

	/** Returns whether the given password is empty (or only whitespace). */
	public static boolean isEmptyPassword(char[] password) {
		// Null and zero-length arrays count as empty, as do arrays made only of whitespace, e.g.
		// three spaces.
		if (password == null || password.length == 0) {
			return true;
		}
		for (char character : password) {
			if (!Character.isWhitespace(character)) {
				return false;
			}
		}
		return true;
	}
}
