/*
 * Finds users visible to the caller who have no authenticator or whose username matches the
 * forbidden-character pattern, and either lists them or repairs them. The GET endpoint only
 * reports. The POST endpoint recomputes the same list, deletes each user with an invalid username
 * and sets the authenticator of the rest to "DenyAll". Both share getInvalidUsers, so they apply
 * the same criteria.
 */
package com.melnevo.service.user.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Endpoint to find invalid users, i.e. users without an authenticator or with
 * forbidden characters in their username, and to fix or delete them.
 */
@Path("api/user/debug/invalid-users")
public class DebugInvalidUserService extends ApiBase {

	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get invalid users", description = "Returns the inconsistent users.", tags = { "Debugging" })
	public String getInvalidUsers() throws StorageException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);

		List<User> invalidUsers = getInvalidUsers(userIndex);

		if (invalidUsers.isEmpty()) {
			return "All good!";
		}

		StringBuilder result = new StringBuilder("Invalid users:\n\n");

		// Each line reads like "First Last [login] authenticator = null"; a user listed only for a
		// bad username shows its existing authenticator.
		for (User invalidUser : invalidUsers) {
			result.append(formatUser(invalidUser));
			result.append(" authenticator = ");
			result.append(invalidUser.getAuthenticator());
			result.append("\n");
		}

		return result.toString();
	}

	@POST
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Fix invalid users", description = "Returns invalid users and deletes/fixes them. " +
			"The authenticator for users without a valid authentication method " +
			"will be set to 'DenyAll' and users with invalid characters in their username " +
			"will be deleted (otherwise, nothing is changed).", tags = { "Debugging" })
	public String fixInvalidUsers() throws StorageException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);

		// The list is computed anew on each call, not taken from an earlier GET.
		List<User> invalidUsers = getInvalidUsers(userIndex);

		if (invalidUsers.isEmpty()) {
			return "No invalid users found. Nothing to do.";
		}

		StringBuilder result = new StringBuilder();
		for (User invalidUser : invalidUsers) {
			// The username test comes first, so a user with both faults is deleted rather than
			// given an authenticator.
			if (hasInvalidUsername(invalidUser)) {
				UserUtils.deleteUser(invalidUser, getIndexLayer(), serviceInfo.getMessageBroker());
				result.append("Deleted user with invalid username: ");
				result.append(formatUser(invalidUser));
				result.append("\n");
			} else {
				fixAuthenticator(invalidUser, userIndex);
				result.append("Fixed authenticator for user ");
				result.append(formatUser(invalidUser));
				result.append("\n");
			}
		}

		return result.toString();
	}

	private void fixAuthenticator(User invalidUser, UserIndex userIndex) throws StorageException {
		// The change is written back through setUser along with the message broker; without that
		// call, only the in-memory object would change.
		invalidUser.setAuthenticator("DenyAll");
		userIndex.setUser(invalidUser, serviceInfo.getMessageBroker());
	}

	private static String formatUser(User invalidUser) {
		return String.format("%s %s [%s]",
				invalidUser.getFirstName(), invalidUser.getLastName(), invalidUser.getUsername());
	}

	/**
	 * Only users visible under the caller's permissions are checked, so others are never reported,
	 * fixed or deleted here.
	 */
	private List<User> getInvalidUsers(UserIndex userIndex) throws StorageException {
		return PermissionFilterUtils.getVisibleUsers(getPermissions(), userIndex).stream()
			.filter(user -> !hasAuthenticatorSet(user) || hasInvalidUsername(user))
			.collect(Collectors.toList());
	}

	private static boolean hasAuthenticatorSet(User user) {
		return user.getAuthenticator() != null;
	}

	private static boolean hasInvalidUsername(User user) {
		// matches() succeeds only if the pattern covers the entire username, not just some part of
		// it.
		return UserIndex.USERNAME_FORBIDDEN_CHARACTERS_REGEX.matcher(user.getUsername()).matches();
	}

}
