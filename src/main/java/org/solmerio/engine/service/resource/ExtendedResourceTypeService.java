/*
 * Serves the extended resource types of an element, optionally at a commit given as "t". The
 * extended resource type index and the metrics-to-architecture mapping index are both opened with
 * one history option derived from that commit. The uniform path is first resolved to a unique
 * architecture-element path, and only the resolved path is looked up in the type index. A path
 * that cannot be resolved yields an empty set rather than an error.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.EnumSet;
import java.util.Optional;

import org.solmerio.engine.index.resource.EExtendedResourceType;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service to obtain extended resource type entries. */
@Path("api/projects/{project}/ext-resource-type")
public class ExtendedResourceTypeService extends ApiBase {

	/** Get resource types for entity. */
	@GET
	@Path("{uniformPath: .*}")
	@Operation(summary = "Get extended resource types", description = "Returns the extended resource types for an element.", tags = "Source Code")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public EnumSet<EExtendedResourceType> getResourceTypes(
			@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		// The type index is opened before resolution, so it is opened even when the path later
		// fails to resolve.
		ExtendedResourceTypeIndex extendedTypeIndex = openProjectIndex(ExtendedResourceTypeIndex.class,
				historyAccessOption);
		// The mapping index is opened inline with the same history option, keeping resolution and
		// type lookup at the same commit.
		Optional<String> resolvedPath = ResourceServiceUtils.resolveUniqueArchitectureElementPath(
				uniformPath.toString(), openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption));
		if (resolvedPath.isPresent()) {
			return extendedTypeIndex.getResourceTypes(resolvedPath.get());
		}
		// Unlike the language endpoint, an unresolved path is not reported as not found; the
		// caller gets an empty EnumSet instead.
		return EnumSet.noneOf(EExtendedResourceType.class);
	}

}
