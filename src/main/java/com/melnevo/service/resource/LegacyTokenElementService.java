/*
 * Serves the content of a file in a project through two hidden legacy GET routes: one returns
 * basic token element info and one, under /formatted, returns formatted info. Both handlers turn
 * the optional commit from query parameter t into a history option with determineHistoryOption.
 * They pass that option, the project's storage system and the uniform path to static helpers in
 * TokenElementServiceUtils.
 */
package com.melnevo.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Both routes share this base path. JAX-RS prefers the template with more literal characters, so a
 * uniform path beginning with formatted/ is routed to the formatted handler with the rest as its
 * path.
 */
@Hidden
@LegacyApi
@Path("/p/{project}/content")
public class LegacyTokenElementService extends ApiBase {

	/**
	 * Returns unformatted token element info. When t is absent, commit is null and is passed as
	 * such to determineHistoryOption.
	 */
	@GET
	@Path("/{uniformPath : .*}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public BasicTokenElementInfo getTokenElementInfo(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time "
					+ "(in milliseconds since 1970) for which the data should be provided. This can optionally "
					+ "be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(
					description = "Uniform path to obtain the token element info for",
					required = true,
					allowEmptyValue = true
			) @PathParam("uniformPath") UniformPath uniformPath) throws StorageException {
		// This helper takes path, storage and history in that order, while the formatted helper
		// takes storage, history and path, so keep the orders straight when editing either call.
		return TokenElementServiceUtils.retrieveElement(uniformPath, getProjectStorageSystem(),
				determineHistoryOption(commit));
	}

	/**
	 * Takes the same parameters as the unformatted route but yields FormattedTokenElementInfo.
	 */
	@GET
	@Path("/formatted/{uniformPath : .*}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FormattedTokenElementInfo getFormattedTokenElementInfo(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time "
					+ "(in milliseconds since 1970) for which the data should be provided. This can optionally "
					+ "be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(
					description = "Uniform path to obtain the token element info for",
					required = true,
					allowEmptyValue = true
			) @PathParam("uniformPath") UniformPath uniformPath) throws StorageException {
		return TokenElementServiceUtils.getFormattedTokenElementInfo(getProjectStorageSystem(),
				determineHistoryOption(commit), uniformPath);
	}
}
