/*
 * Offers two legacy GET endpoints under p/{project}/content: a plain uniform path returns a
 * BasicTokenElementInfo, and a path under formatted/ returns a FormattedTokenElementInfo. Both
 * turn the optional t parameter into a history option with the inherited determineHistoryOption.
 * Both then read from the project storage system through TokenElementServiceUtils. Both templates
 * end in .*, and JAX-RS prefers the template with more literal characters. A request for
 * formatted/x therefore goes to the formatted method, so a uniform path starting with formatted/
 * cannot be reached through the plain endpoint.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Provides access to token element information in older interface. */
@Hidden
@LegacyApi
@Path("p/{project}/content")
public class LegacyTokenElementService extends ApiBase {

	/**
	 * Provides the {@link BasicTokenElementInfo} matching a given
	 * uniform path at a given time.
	 */
	@GET
	@Path("{uniformPath : .*}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public BasicTokenElementInfo getTokenElementInfo(
			@Parameter(
					description = "This parameter can be used to pass a timestamp giving the time "
							+ "(in milliseconds since 1970) for which the data should be provided. "
							+ "This can optionally be prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(
					description = "Uniform path to obtain the token element info for",
					required = true, allowEmptyValue = true)
			@PathParam("uniformPath") UniformPath uniformPath) throws StorageException {
		// The argument order is path, storage, history. The formatted call below takes storage,
		// history, path and then the flag, so keep the orders apart when editing either call.
		return TokenElementServiceUtils.retrieveElement(uniformPath, getProjectStorageSystem(),
				determineHistoryOption(commit));
	}

	/**
	 * Provides the {@link FormattedTokenElementInfo} matching a given
	 * uniform path at a given commit.
	 */
	@GET
	@Path("formatted/{uniformPath : .*}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FormattedTokenElementInfo getFormattedTokenElementInfo(
			@Parameter(
					description = "This parameter can be used to pass a timestamp giving the time "
							+ "(in milliseconds since 1970) for which the data should be provided. "
							+ "This can optionally be prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(
					description = "Uniform path to obtain the token element info for",
					required = true, allowEmptyValue = true)
			@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "If the output should be pretty-printed")
			@QueryParam("pretty")
			boolean pretty) throws StorageException {
		// A missing pretty parameter binds to false, because JAX-RS gives a primitive boolean its
		// default value when the query parameter is absent.
		return TokenElementServiceUtils.getFormattedTokenElementInfo(getProjectStorageSystem(),
				determineHistoryOption(commit), uniformPath, pretty);
	}

}
