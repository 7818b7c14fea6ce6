/*
 * Exposes user listing, lookup, create-or-update and deletion under the "users" path. Each call
 * gets a UserService instance and forwards to it. Lookup and delete first run basic permission
 * checks on the USERS scope against the resolved names, while listing and put forward directly.
 * getUser also accepts ":current" in place of a name and resolves it from the request's login
 * through the global user index.
 */
package com.melnevo.service.user;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * The users webservice
 */
@Path("users")
@LegacyApi
@Hidden
public class LegacyUserService extends ApiBase {

	/**
	 * Alternative target to use instead of the user name in the
	 * {@link #getUser(String)} method, which refers to the current user
	 * (independent of the login mechanism).
	 */
	private static final String CURRENT_USER_TARGET = ":current";

	/**
	 * Injected by the JAX-RS runtime. Each method asks it for a UserService, so the delegate comes
	 * back with its own injected fields filled in.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Returns all the users
	 */
	@GET
	@RequiresNoPermission
	public List<UserWithActivity> getAllUsers() throws StorageException {
		UserService resource = resourceContext.getResource(UserService.class);

		return resource.getAllUsers();
	}

	/**
	 * Returns the user with the given id, or the current user in case target is
	 * {@link #CURRENT_USER_TARGET}.
	 */
	@GET
	@Path("{user}")
	@RequiresNoPermission
	public User getUser(@PathParam("user") String username) throws StorageException {
		UserService resource = resourceContext.getResource(UserService.class);

		// For ":current" the name is replaced by the logged-in user's name. A null is returned,
		// skipping the permission check below, when the global index has no such user; JAX-RS
		// turns a null entity into an empty 204 response.
		if (username.equals(CURRENT_USER_TARGET)) {
			username = serviceInfo.getUser().getUsername();
			UserIndex index = openGlobalIndex(UserIndex.class);
			User user = index.getUser(username);
			if (user == null) {
				return null;
			}
		}

		getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, username, EBasicPermission.VIEW);

		return resource.getUser(username);
	}

	/**
	 * Creates or updates a user
	 */
	@PUT
	@RequiresNoPermission
	public Response putUser(@RequestBody UserService.UserData user) throws StorageException {
		UserService resource = resourceContext.getResource(UserService.class);

		// The key passed is the userName field of the body itself, so the body alone decides which
		// user is created or updated.
		resource.putUser(user.userName, user);

		return LegacyApiUtils.plainTextSuccess();
	}

	@DELETE
	@Path("{users}")
	@RequiresNoPermission
	public Response deleteUsers(
			@Parameter(description = "The user names to delete. May be either a single user name or a comma separated list of names.") @PathParam("users") List<String> userNames)
			throws StorageException {
		// Each path value is split on commas and the pieces flattened, so "alice,bob" gives
		// [alice, bob]. String.split drops trailing empty pieces, so "alice," gives just [alice].
		List<String> names = userNames.stream().flatMap(list -> Arrays.stream(list.split(","))).toList();
		// DELETE permission for every name is checked before the delegate is even obtained.
		getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.USERS, names, EBasicPermission.DELETE);

		UserService resource = resourceContext.getResource(UserService.class);

		String result = resource.deleteUser(names);
		// An empty result string becomes the standard plain-text success, and any other text is
		// returned as the plain-text body instead.
		if (result.isEmpty()) {
			return LegacyApiUtils.plainTextSuccess();
		}
		return LegacyApiUtils.plainText(result);
	}
}
