package com.melnevo.service.user;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.autocomplete.IAutocompletionService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Collection;
import java.util.List;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresUserPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.user.User;

/**
 * API of the service to manage users.
 */
public interface UserServiceApi extends IAutocompletionService<String> {

	/**
	 * Gets information about all users visible to the current user
	 */
	@GET
	@RequiresNoPermission(description = "Only users visible to the user are returned in the "
			+ "get all queries.")
	@Operation(summary = "Get all users", description = "Returns a list of all users.", tags = {
			"Users" })
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	List<? extends User> getAllUsers() throws StorageException;

	/**
	 * Gets information about an user
	 */
	@GET
	@Path(value = "{user}")
	@Operation(summary = "Get user", description = "Returns information about one user.", tags = {
			"Users" })
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	@RequiresUserPermission(EBasicPermission.VIEW)
	User getUser(@PathParam( value = "user") String userName) throws StorageException;

	/**
	 * Creates a new user or overwrites an existing one.
	 */
	@PUT
	@Path(value = "{user}")
	@Operation(summary = "Update user", description = "Creates a new user or overwrites an existing one.", tags = {
			"Users" })
	@RequiresNoPermission(description = "The user needs either " + "CREATE_USER or EDIT user permissions to create "
			+ "or edit the user and EDIT permissions on the groups " + "the user is added to or removed from.")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	void putUser(@PathParam( value = "user") String userName, @RequestBody(required = true) UserService.UserData userData) throws StorageException;

	/**
	 * Deletes the given users.
	 */
	@DELETE
	@Path(value = "{users}")
	@Operation(summary = "Delete users", description = "Deletes the given users.", tags = {
			"Users" })
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	@RequiresUserPermission(value = EBasicPermission.DELETE, entityPathParameter = "users")
	String deleteUsers(
			@Parameter(description = "The user names to delete. May be either a single user name or a comma separated list of names.") @PathParam("users") List<String> userNames) throws StorageException;

	/**
	 * Performs the given batch operation on users.
	 */
	@POST
	@Operation(summary = "Edit users", description = "Performs given user operation.", tags = { "Users" })
	@PublicApi(since = EMelnevoVersion.VERSION_5_5_1)
	@RequiresNoPermission(description = "Needs delete permission.")
	String editUsers(UserBatchOperation batchOperation) throws StorageException;

	/**
	 * An autocompletion service to autocomplete a user
	 */
	@Override
	@GET
	@Path(value = "find")
	@Tag(name = "Users")
	@ServiceType(EServiceType.WEB_UI)
	@RequiresNoPermission
	Collection<String> findWithAutocompletion(@QueryParam(value = "token") String token, @QueryParam(value = "regex") boolean regex, @QueryParam(value = "max_matches") @DefaultValue("50") int maxMatches) throws StorageException;
}
