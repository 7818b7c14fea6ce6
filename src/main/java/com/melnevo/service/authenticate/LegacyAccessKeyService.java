/*
 * Exposes legacy PUT and DELETE endpoints under access-keys/{user} that create a new random access
 * key for a user or remove all of that user's keys. Each request first checks that the named user
 * exists in the global UserIndex, then applies checkServiceAccess, and only then delegates to an
 * AccessKeyService instance obtained from the injected ResourceContext, so the key handling itself
 * lives in that service.
 */
package com.melnevo.service.authenticate;

import org.solmerio.engine.service.authentication.AccessKeyService;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.user.UserIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

@Hidden
@LegacyApi
@Path("access-keys/{user}")
public class LegacyAccessKeyService extends ApiBase {

	/**
	 * Injected by JAX-RS; getResource on it yields an AccessKeyService with its own injections
	 * applied, which constructing it with new would not give.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Creates and returns a new access-key for given user. */
	@PUT
	@RequiresNoPermission
	public String createNewRandomAccessKey(@PathParam("user") String user) throws StorageException {
		// Existence is checked before access, so a request naming an unknown user gets 400 rather
		// than 403, whoever the caller is.
		if (openGlobalIndex(UserIndex.class).getUser(user) == null) {
			throw new BadRequestException("User of query target doesn't exist: " + user);
		}
		checkServiceAccess(user);

		AccessKeyService resource = resourceContext.getResource(AccessKeyService.class);
		return resource.createNewRandomAccessKey(user);
	}

	/** Removes all access keys of given user. */
	@DELETE
	@RequiresNoPermission
	public Response removeAccessKey(@PathParam("user") String user) throws StorageException {
		if (openGlobalIndex(UserIndex.class).getUser(user) == null) {
			throw new BadRequestException("User of query target doesn't exist: " + user);
		}

		// Same order as in createNewRandomAccessKey: an unknown user fails with 400 before any
		// permission is looked at.
		checkServiceAccess(user);

		return LegacyApiUtils.apiCallWithSuccess(AccessKeyService.class, resourceContext,
				resource -> resource.removeAllAccessKeys(user));
	}

	/** Make sure that only own user or users with EDIT permissions may access the service */
	private void checkServiceAccess(String username) {
		// && binds tighter than ||, so access is granted either to the logged-in user acting on
		// their own name or to anyone holding EDIT on the USERS scope for that name; with no
		// logged-in user only the permission check can grant it.
		if (getUser() != null && getUser().getUsername().equals(username)
				|| getPermissions().hasBasicPermission(EBasicPermissionScope.USERS, username, EBasicPermission.EDIT)) {
			return;
		}
		throw new ForbiddenException("You may only edit own user or users for which you have EDIT permissions!");
	}

}
