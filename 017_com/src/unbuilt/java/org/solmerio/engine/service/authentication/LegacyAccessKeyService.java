/*
 * Keeps the older access-keys/{user} endpoints working, hidden from the API docs, by forwarding to
 * an AccessKeyService instance taken from the resource context. No framework permission is
 * declared; each method first rejects an unknown user with 400, then rejects callers who are
 * neither that user nor hold EDIT on them with 403, and only then forwards. PUT creates a key;
 * DELETE removes all keys of the user.
 */
package org.solmerio.engine.service.authentication;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.user.UserIndex;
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
import com.melnevo.service.base.ApiBase;

@Hidden
@LegacyApi
@Path("access-keys/{user}")
public class LegacyAccessKeyService extends ApiBase {
	/**
	 * Used to obtain AccessKeyService so that it gets the framework's injection, which a plain new
	 * would skip.
	 */
	@Context
	private ResourceContext resourceContext;

	@PUT
	@RequiresNoPermission
	public String createNewRandomAccessKey(@PathParam("user") String userName) throws StorageException {
		// Existence is checked before access, so an unknown user yields 400 even for a caller
		// without rights.
		if (openGlobalIndex(UserIndex.class).getUser(userName) == null) {
			throw new BadRequestException("User of query target doesn't exist: " + userName);
		}

		checkServiceAccess(userName);

		AccessKeyService resource = resourceContext.getResource(AccessKeyService.class);
		return resource.createNewRandomAccessKey(userName);
	}

	@DELETE
	@RequiresNoPermission
	public Response removeAccessKey(@PathParam("user") String userName) throws StorageException {
		if (openGlobalIndex(UserIndex.class).getUser(userName) == null) {
			throw new BadRequestException("User of query target doesn't exist: " + userName);
		}

		checkServiceAccess(userName);

		// LegacyApiUtils turns the void removal into the Response returned here.
		return LegacyApiUtils.apiCallWithSuccess(AccessKeyService.class, resourceContext,
				resource -> resource.removeAllAccessKeys(userName));
	}

	/**
	 * Passes if the logged-in user has the same name, or holds EDIT in USERS scope for that name;
	 * a caller "a" acting on "b" needs that permission on "b". The null check lets an anonymous
	 * caller reach the permission test.
	 */
	private void checkServiceAccess(String username) {
		if ((getUser() != null && getUser().getUsername().equals(username)) ||
				getPermissions().hasBasicPermission(EBasicPermissionScope.USERS, username, EBasicPermission.EDIT)) {
			return;
		}
		throw new ForbiddenException("You may only edit own user or users for which you have EDIT permissions!");
	}
}
