/*
 * Answers GET requests for a resource or sub-tree's directory information. A resolution strategy
 * is picked for the requested uniform path and asked for the container info at the point in
 * history named by the "t" parameter. A missing container is only logged, and the null is returned
 * unchanged rather than raised as an exception.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.index.resource.ContainerInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.index.resource.resolution_strategy.IResourceResolutionStrategy;
import com.melnevo.index.resource.resolution_strategy.ResourceResolutionStrategyFactory;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for retrieving resource informations for resources/resource sub-trees by their uniform path.
 */
@Path("api/projects/{project}/directory")
@Cache(maxAge = 1)
public class ResourceInfoService extends ApiBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** GET implementation of the service */
	@GET
	@Operation(summary = "Get the resource/directory information", description = "Retrieves the resource/directory information for a resource or a resource sub-tree.", tags = { "Project" }, responses = {
			@ApiResponse(responseCode = "404", description = "The resource for the given uniform path could not be found.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public ContainerInfo getResourceInfo(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to retrieve the resource/directory information for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
			throws StorageException {
		// The strategy depends on both the path and the project's storage, so it is chosen again
		// on every request instead of being kept in a field.
		IResourceResolutionStrategy resourceResolutionStrategy = ResourceResolutionStrategyFactory
				.getStrategy(uniformPath, getProjectStorageSystem());
		// The commit descriptor is resolved here into the history option that fixes which branch
		// and time the lookup reads from.
		ContainerInfo container = resourceResolutionStrategy.getContainerInfoForPath(uniformPath,
				determineHistoryOption(commit));
		// A null result means the strategy found nothing for this path at that point in history;
		// no exception is thrown here.
		if (container == null) {
			LOGGER.warn("The resource for the uniform path " + uniformPath + " could not be found.");
		}
		// The result may be null; callers get no separate not-found signal from this method.
		return container;
	}

}
