/*
 * Exposes REST endpoints for server-wide options, all stored in the global ServerOptionIndex under
 * the "server" category. The endpoints return the schema or every option, and read, edit or delete
 * a single option, delegating the work to the helpers in OptionServiceBase. Every endpoint except
 * the single-option read declares the EDIT_SERVER_OPTIONS permission in an annotation. The
 * single-option read checks that permission in code instead, and skips the check for names in a
 * fixed public set.
 */
package org.solmerio.engine.service.option;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.option.OptionDescriptor;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.option.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Server configuration services. */
@Path("api/options/server")
public class ServerOptionService extends OptionServiceBase {

	/** The set of option names that can be read without special permission. */
	private static final Set<String> PUBLIC_READ_OPTION_NAMES = CollectionUtils.asHashSet(
			"ts.blacklisting-option",
			"enforce-global-default-storage",
			"default-external-storage-backend");

	/**
	 * Retrieves the server option schema.
	 */
	@GET
	@Path("schema")
	@Operation(summary = "Get schema", description = "Retrieves server option schema.", tags = "Administration")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS)
	public List<OptionDescriptor> getOptionSchema() {
		// The schema comes from the registry's descriptors alone, so no index is opened.
		return ServerOptionRegistry.getInstance().getOptionDescriptors();
	}

	/**
	 * Retrieves all the server options.
	 */
	@GET
	@Operation(summary = "Get options", description = "Retrieves all available server options.", tags = "Administration")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS)
	public Map<String, IOption> getServerOptions() throws StorageException {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		// This returns every stored option in the "server" category, without the per-name public
		// exemption used for single reads.
		return ServerOptionRegistry.getInstance().getOptions("server", serverOptionIndex);
	}

	/**
	 * Retrieves a single server option. Note: Most options require {@link EGlobalPermission#EDIT_SERVER_OPTIONS} to be
	 * read, but the options in {@link #PUBLIC_READ_OPTION_NAMES} can be read without permission.
	 * 
	 * @param optionId
	 *            the option id to retrieve
	 */
	@GET
	@Operation(
			summary = "Get option",
			description = "Retrieves the server option identified by the given name.",
			responses = {
					@ApiResponse(responseCode = "404", description = "Unknown option name provided")
			},
			tags = "Administration"
	)
	@RequiresNoPermission(description = "EDIT_SERVER_OPTIONS permission needed for most options, "
			+ "but some options (PUBLIC_READ_OPTION_NAMES) can be read without permission")
	@Path("{optionId}")
	public IOption getSingleServerOption(
			@Parameter(description = "Name of the option to retrieve.") @PathParam("optionId") String optionId)
			throws StorageException {
		// For example, "enforce-global-default-storage" skips the check, while any other id,
		// including one with a selector suffix, must pass it before the index is opened.
		if (!PUBLIC_READ_OPTION_NAMES.contains(optionId)) {
			getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS);
		}
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		// An unknown option name ends in the 404 described in the operation annotation, raised by
		// the shared helper.
		return getSingleOption("server", optionId, serverOptionIndex,
				ServerOptionRegistry.getInstance());
	}

	/**
	 * Edits the given server option.
	 */
	@PUT
	@Operation(
			summary = "Edit options",
			description = "Edits the specified server option",
			responses = {
					@ApiResponse(responseCode = "404", description = "No descriptor for option found."),
					@ApiResponse(responseCode = "400", description = "Could not parse the given option.")
			},
			tags = "Administration"
	)
	@Path("{optionId}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS)
	public void editServerOption(
			@Parameter(description = "Name of the option to edit") @PathParam("optionId") String optionId,
			@Parameter(description = "If the option should be saved despite failing validation") @QueryParam("save-if-validation-fails") boolean saveIfValidationFails,
			@RequestBody(required = true) byte[] optionJson) throws StorageException {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		// When the query parameter is absent, JAX-RS leaves the primitive boolean false, so
		// validation is enforced by default.
		editOption(ServerOptionRegistry.getInstance(), optionJson, "server", optionId,
				saveIfValidationFails, serverOptionIndex);
	}

	/**
	 * Deletes the given server option.
	 * 
	 * @param optionId
	 *            The name of the option to delete.
	 */
	@DELETE
	@Operation(
			summary = "Delete option",
			description = "Deletes the specified server option",
			tags = "Administration"
	)
	@Path("{optionId}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS)
	public void deleteProjectOption(
			@Parameter(description = "Name of the option to delete") @PathParam("optionId") String optionId)
			throws StorageException {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		// The name is not checked against the schema before deletion, unlike editing and single
		// reads.
		deleteOption("server", optionId, serverOptionIndex);
	}
}
