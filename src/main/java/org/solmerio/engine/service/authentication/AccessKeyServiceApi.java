/*
 * Declares the HTTP contract for a user's access keys: POST creates a key, DELETE revokes a chosen
 * set and GET lists their metadata. All three read the user from the path parameter user, which
 * the implementing class's @Path template supplies. Each requires the EDIT user permission,
 * listing included.
 */
package org.solmerio.engine.service.authentication;

import com.melnevo.core.authenticate.melnevo.accesskeys.AccessKeyDTO;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.service.framework.authorization.RequiresUserPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

public interface AccessKeyServiceApi {

	/**
	 * The response body is the generated key string returned by the implementation.
	 */
	@POST
	@Operation(summary = "Generate Access Key", description = "Generates a new access key.", tags = "Users")
	@RequiresUserPermission(EBasicPermission.EDIT)
	String createNewRandomAccessKey(@PathParam("user") String username) throws StorageException;

	/**
	 * The keys arrive as repeated keys query parameters gathered into a Set, so duplicates
	 * collapse, and an absent parameter gives an empty set.
	 */
	@DELETE
	@Operation(summary = "Revoke Access Keys", description = "Revokes the given access key of the user.", tags = "Users")
	@RequiresUserPermission(EBasicPermission.EDIT)
	void removeAccessKeys(@PathParam("user") String username, @QueryParam("keys") Set<String> keysToBeRemoved)
			throws StorageException;

	@GET
	@Operation(summary = "List Access Keys Metadata", description = "List the metadata of all access keys of the user", tags = "Users")
	@RequiresUserPermission(EBasicPermission.EDIT)
	List<AccessKeyDTO> getAccessKeysMetadata(@PathParam("user") String username) throws StorageException;
}
